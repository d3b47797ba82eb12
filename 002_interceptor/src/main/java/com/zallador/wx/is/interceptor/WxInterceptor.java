package com.zallador.wx.is.interceptor;

import com.google.gson.Gson;
import com.zallador.util.IDataMap;
import com.zallador.wx.is.interceptor.logger.Logger;
import com.zallador.wx.is.interceptor.measure.MeasurementRuntimeGraphStore;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowException;
import com.wm.util.ServerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Invoke chain processor that runs the configured pre, post and error services around an
 * intercepted service. A single instance is created when the class loads.
 */
public class WxInterceptor implements InvokeChainProcessor {

	public static boolean WX_INTERCEPTOR_ENABLE = false;

	private static InterceptorStore interceptorStore = new InterceptorStore();

	/**
	 * Concurrent map that backs circularInvocationSet, so the set can be shared across threads
	 * invoking services.
	 */
	private static Map<ContextService, Boolean> concurrentCircularInvocationMap = new ConcurrentHashMap<ContextService, Boolean>();
	private static Set<ContextService> circularInvocationSet = null;

	/**
	 * Declared after the static fields that init() uses, so those fields are already assigned when
	 * the constructor runs.
	 */
	private static WxInterceptor instance = new WxInterceptor();

	private static MeasurementRuntimeGraphStore measurementRuntimeGraphStore = MeasurementRuntimeGraphStore.getInstance();

	private WxInterceptor() {
		// hide constructor
		init();
	}

	public static WxInterceptor getInstance() {
		return instance;
	}

	private static void init() {
		Logger.logInfo("Initializing WxInterceptor!");
		// get global config
		Logger.logInfo("Reading config...");
		circularInvocationSet = Collections.newSetFromMap(concurrentCircularInvocationMap);
		InterceptorConfig.readConfig(interceptorStore);
	}

	public void reloadConfig() {
		Logger.logInfo("Reloading config");
		InterceptorConfig.readConfig(interceptorStore);
	}

	/**
	 * @see com.wm.app.b2b.server.invoke.InvokeChainProcessor#process(Iterator, BaseService, IData, ServiceStatus)
	 */
	@Override
	public void process(Iterator chain, BaseService baseService, IData pipeline, ServiceStatus status) throws ServerException
	{
		// ISRuntimeException, InvokeException and ServiceException pass through to the caller. Any
		// other exception is logged, and the call then continues down the chain uninterrupted.
		try {
			// retrieve the identifier for the service just invoked
			String baseServiceName = baseService.getNSName().getFullName();
			Logger.logTrace("WxInterceptor got invoked for service " + baseServiceName);
			List<InterceptorService> interceptorServiceList = getInterceptorServiceList(baseServiceName);

			if (interceptorServiceList != null && interceptorServiceList.size() > 0) {
				// interception is active for this service
				handleServiceInterception(chain, baseService, pipeline, status, interceptorServiceList, baseServiceName);
				// The next chain element is reached inside handleServiceInterception, so returning
				// here keeps it from being invoked twice.
				return;
			}

		} catch (ISRuntimeException isre) {
			Logger.logError("ISRuntimeException occured: " + isre);			
			throw isre;
		} catch (InvokeException invokeException){
			throw invokeException; 
			
		} catch (ServiceException see) {
			Logger.logError("com.wm.app.b2b.server.ServiceException occured: " + see);
			throw see;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("An error occured when processing the invoke chain: " + e);
		}

		// WX interceptor is calling into the next element
		invokeNextInChain(chain, baseService, pipeline, status);
	}

	/**
	 * Combines the stored interceptors with an ad hoc measurement interceptor. The result is never
	 * null, and an empty list means no interception.
	 */
	private List<InterceptorService> getInterceptorServiceList(String baseServiceName) {
		List<InterceptorService> dynamicInterceptorServiceList = new ArrayList<InterceptorService>();

		// see if we have an interceptor for this service
		List<InterceptorService> staticInterceptorServiceList = interceptorStore.getInterceptServices(baseServiceName);
		if (staticInterceptorServiceList != null) {
			dynamicInterceptorServiceList.addAll(staticInterceptorServiceList);
		}

		// now check if the measure services feature kicked in
		if (measurementRuntimeGraphStore.isMeasureService(baseServiceName)) {
			InterceptorService is = measurementRuntimeGraphStore.createAdHocInterceptor(baseServiceName);
			dynamicInterceptorServiceList.add(is);
		}

		return dynamicInterceptorServiceList;
	}

	/**
	 * This method handles the case if a service is actually intercepted.
	 * 
	 * @throws ServerException
	 * @throws FlowException
	 */
	public void handleServiceInterception(Iterator chain, BaseService baseService, IData pipeline, ServiceStatus status, List<InterceptorService> interceptorServiceList, String baseServiceName) throws ServerException,
			FlowException {
		InvokeException invokeException = null;
		Logger.logDebug("Intercepted call to service " + baseServiceName);

		WxInterceptorProcessor interceptorProcessor = new WxInterceptorProcessor(baseServiceName, interceptorServiceList, circularInvocationSet);

		interceptorProcessor.invokePreServices(pipeline);
		// When a pre service cancels the call, the pipeline becomes the return value and neither
		// the service nor the post services run.
		if (interceptorProcessor.cancelServiceInvocation()) {
			// service will not be invoked
			status.setReturnValue(pipeline);
			return;
		}

		try {
			this.invokeNextInChain(chain, baseService, pipeline, status);
		} catch (InvokeException invokeE) {
			invokeException = invokeE;
			Throwable cause = invokeE.getCause();
			// Error services run only when the cause is a FlowException. Other invoke failures
			// skip them but still reach the post services.
			if (cause instanceof FlowException) {
				// caught flow exception, invoke all error handling services
				interceptorProcessor.invokeErrorServices(pipeline);
			}
		}

		// we have to call the post services in any case, because the user
		// anticipates the post services to run also in the error case
		interceptorProcessor.invokePostServices(pipeline, invokeException == null);
		Logger.logDebug("WxInterceptor finished for service " + baseServiceName);

		// if we caught an InvokeException above, we know that the service has
		// been invoked but it trhough an exception
		if (invokeException != null) {
			// The exception is held back until the post services have finished, and is then
			// rethrown or dropped as the processor decides.
			if (interceptorProcessor.rethrowServiceException()) {
				// rethrows the exception
				Logger.logDebug("WxInterceptor rethrows service exception");
				throw invokeException;
			}
		}
	}

	@Deprecated
	private void handleServerEvents(String baseServiceName, IData pipeline) {
		// update the store with any change in the namespace
		String serviceName = null;
		IDataMap im = new IDataMap(pipeline);
		// listen for events which modify interceptors
		if (baseServiceName.equals("wm.server.ns:makeNode") || baseServiceName.equals("wm.server.ns:putNode")) {
			// clear interceptor(s) of the created or updated node

			serviceName = im.getAsString("node_nsName");
			if (serviceName != null && !serviceName.equals("")) {
				interceptorStore.clear(serviceName);
			}
		} else if (baseServiceName.equals("wm.server.nsimpl:deleteNodes")) {
			// clear interceptors of the deleted nodes

			IData[] nodes = im.getAsIDataArray("nodes");
			// A null "nodes" entry in the pipeline would throw here.
			for (IData node : nodes) {
				IDataCursor idc = node.getCursor();
				String serviceNameTmp = IDataUtil.getString(idc, "node_nsName");
				interceptorStore.clear(serviceNameTmp);
				idc.destroy();
			}
		} else if (baseServiceName.equals("wm.server.ns:moveNode")) {
			// clear any interceptors of the moved service
			serviceName = im.getAsString("source");
			if (serviceName != null && !serviceName.equals("")) {
				interceptorStore.clear(serviceName);
			}
		} else if (baseServiceName.equals("wm.server.packages:packageReload")) {
			// package reload could remove services, so clear all interceptors
			interceptorStore.clearAll();
		}
	}

	/**
	 * Calls the next process in the invoke chain.
	 * 
	 * @param chain
	 *            Iterator
	 * @param baseService
	 *            BaseService
	 * @param pipeline
	 *            IData
	 * @param status
	 *            ServiceStatus
	 * @throws ServerException
	 */
	private void invokeNextInChain(Iterator chain, BaseService baseService, IData pipeline, ServiceStatus status) throws ServerException {
		// An exhausted chain ends processing without an error.
		if (chain.hasNext()) {
			((InvokeChainProcessor) chain.next()).process(chain, baseService, pipeline, status);
		}
	}

	/**
	 * Adds an interceptor to the store
	 * 
	 * @param is
	 *            InterceptorService
	 */
	public static int addInterceptor(InterceptorService is) {
		interceptorStore.addInterceptor(is);
		return is.getId();
	}

	/**
	 * Deletes an interceptor from the store
	 * 
	 * @param id
	 *            the id of the interceptor
	 */
	public static InterceptorService removeInterceptor(int id) {
		Logger.logInfo("Removing interceptor with id " + id);

		return interceptorStore.removeInterceptor(id);
	}

	public static List<InterceptorService> listInterceptServices() {
		return interceptorStore.getInterceptServices();
	}

	public static String listInterceptServicesAsJson() {
		List<InterceptorService> iList = interceptorStore.getInterceptServices();
		Gson gson = new Gson();
		return gson.toJson(iList);
	}

	public void toogleInterceptorState(int id) {
		// An id that is not in the store throws NullPointerException only if getInterceptService
		// returns null for it.
		interceptorStore.getInterceptService(id).toggleActiveState();
	}

	public boolean isInterceptorActive(int id) {
		return interceptorStore.getInterceptService(id).isActive();
	}

	/**
	 * Adds a measurement to the measurement graph store
	 * 
	 * @param serviceName
	 * @param runtime
	 */
	public void addMeasurement(String serviceName, double runtime) {
		measurementRuntimeGraphStore.addMeasurement(serviceName, runtime);
	}

	/**
	 * Registers a service for measuring
	 * 
	 * @param serviceName
	 */
	public void registerRootServiceForMeasurement(String serviceName) {
		measurementRuntimeGraphStore.registerRootServiceForMeasurement(serviceName);
	}

	public static String getMeasurementGraphAsJson() {
		return measurementRuntimeGraphStore.getGraphAsJsonString();
	}

	public void logError(String msg) {
		Logger.logError(msg);
	}

	public void logInfo(String msg) {
		Logger.logInfo(msg);
	}
}
