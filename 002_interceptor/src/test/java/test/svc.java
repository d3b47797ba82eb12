package test;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.flow.FlowException;
import com.wm.lang.ns.NSName;
import com.wm.util.ServerException;
import com.zallador.util.IDataMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Java services of the interceptor tests, in the folder test.svc.
 */
public final class svc {

	/**
	 * Counts reentries; the cap of 5 in reenter and refail bounds recursion if nested calls are
	 * intercepted again.
	 */
	public static final AtomicInteger REENTERED = new AtomicInteger();

	public static final void echo(IData pipeline) {
		new IDataMap(pipeline).put("echoed", "yes");
	}

	public static final void outer(IData pipeline) throws ServerException {
		Service.doInvoke(NSName.create("test.svc:echo"), pipeline);
	}

	public static final void fail(IData pipeline) throws FlowException {
		throw new FlowException("failed");
	}

	/** Pre-service: upper-cases the name and notes what the wrapper held. */
	public static final void upper(IData pipeline) {
		IDataMap wrapper = new IDataMap(pipeline);
		// Pre- and post-services get a wrapper: the service pipeline sits under __pipeline,
		// interceptor data beside it.
		IDataMap input = new IDataMap((IData) wrapper.get("__pipeline"));
		input.put("name", String.valueOf(input.get("name")).toUpperCase());
		IData[] parameters = (IData[]) wrapper.get("__interceptorParameters");
		input.put("preSaw", wrapper.get("__interceptedServiceName") + "|" + wrapper.get("__interceptorId") + "|"
				+ (parameters == null ? "" : new IDataMap(parameters[0]).get("value")));
		IDataMap storage = new IDataMap();
		storage.put("seen", "pre");
		// Put into the wrapper, not the pipeline, so the interceptor hands it on to the
		// post-service.
		wrapper.put("__interceptorStorage", storage.getIData());
	}

	/** Post-service: notes whether the service succeeded and what the pre-service stored. */
	public static final void post(IData pipeline) {
		IDataMap wrapper = new IDataMap(pipeline);
		IDataMap output = new IDataMap((IData) wrapper.get("__pipeline"));
		output.put("succeeded", wrapper.get("__serviceInvocationSucceeded"));
		output.put("stored", new IDataMap((IData) wrapper.get("__interceptorStorage")).get("seen"));
	}

	public static final void cancel(IData pipeline) {
		// The value "true" cancels the service and its post-services.
		new IDataMap(pipeline).put("__cancelServiceInvocation", "true");
	}

	/** Error service: notes the failed service and its parameter, and rethrows as the input's "rethrow" says. */
	public static final void recover(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		// Unlike pre-services, error services see the pipeline directly, with their parameters
		// merged in.
		pipelineMap.put("recovered", pipelineMap.get("__interceptedServiceName") + "|" + pipelineMap.get("channel"));
		// Passes on the caller's "rethrow" string; "true" makes the interceptor rethrow.
		pipelineMap.put("__rethrowServiceException", pipelineMap.get("rethrow"));
	}

	/** Error service: calls the failing service test.svc:fail again. */
	public static final void refail(IData pipeline) throws ServerException {
		if (REENTERED.incrementAndGet() < 5) {
			Service.doInvoke(NSName.create("test.svc:fail"), pipeline);
		}
	}

	/** Calls the intercepted service test.svc:echo again. */
	public static final void reenter(IData pipeline) throws ServerException {
		if (REENTERED.incrementAndGet() < 5) {
			Service.doInvoke(NSName.create("test.svc:echo"), pipeline);
		}
	}
}
