/*
 * Process-wide store that tracks which services are measured in each invocation tree and
 * accumulates their runtimes into one ServiceRuntimeGraph per root service.
 * registerRootServiceForMeasurement records a Context for the intercepted service, keyed by the
 * root context id, which is the first entry of the audit context stack. isMeasureService checks
 * whether the current service runs beneath such a context. addMeasurement finds the enclosing
 * context, adds the runtime to that root's graph and drops the context once the root itself
 * finishes. Both maps are static and concurrent, shared by all threads, while the lookups read the
 * calling thread's InvokeState.
 */
package com.zallador.wx.is.interceptor.measure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zallador.wx.is.interceptor.InterceptorService;
import com.zallador.wx.is.interceptor.InvalidConfigurationException;
import com.zallador.wx.is.interceptor.InvokeService;
import com.zallador.wx.is.interceptor.InvokeServiceList;
import com.wm.app.b2b.server.InvokeState;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.log4j.Logger;

public class MeasurementRuntimeGraphStore {

	//currently measured contexts: root context id ==> contexts
	private static ConcurrentMap<String, Set<Context>> rootContextIdToContext = new ConcurrentHashMap<>();

	//key: service name
	private static ConcurrentMap<String, ServiceRuntimeGraph> serviceNameToServiceGraphMapping = new ConcurrentHashMap<>();

	/**
	 * Seeded with the current time; within this class it only supplies ids for
	 * createAdHocInterceptor.
	 */
	private static Random randomGenerator = new Random(new Date().getTime());
	
	private static MeasurementRuntimeGraphStore instance = new MeasurementRuntimeGraphStore();
	Logger logger = Logger.getLogger(getClass());
	
	private MeasurementRuntimeGraphStore() {
	}

	public static MeasurementRuntimeGraphStore getInstance() {
		return instance;
	}

	public void clearMeasurements() {
		logger.info("clearing all runtime measurmeents from memory");
		rootContextIdToContext.clear();
		serviceNameToServiceGraphMapping.clear();
	}
	
	public String getGraphAsJsonString() {
		GsonBuilder gsonbuilder = new GsonBuilder();
		gsonbuilder.serializeSpecialFloatingPointValues();
		// Registering as a hierarchy adapter also covers subclasses, so the
		// SynchronizedDescriptiveStatistics in each graph is written by
		// DescriptiveStatsJsonSerializer.
		gsonbuilder.registerTypeHierarchyAdapter(DescriptiveStatistics.class, new DescriptiveStatsJsonSerializer());
		
		// This token must match the type passed to toJson below, so that the custom mapping
		// serializer is chosen instead of Gson's default map handling.
		Type typeOfMap = new TypeToken<ConcurrentMap<String, ServiceRuntimeGraph>>() {}.getType();
		Type typeOfGraph = new TypeToken<ServiceRuntimeGraph>() {}.getType();
		
		gsonbuilder.registerTypeAdapter(typeOfMap, new ServiceNameToServiceGraphMappingSerializer());
		gsonbuilder.registerTypeAdapter(typeOfGraph, new ServiceRuntimeGraphSerializer());
		
		Gson gson = gsonbuilder.create();
		return gson.toJson(serviceNameToServiceGraphMapping, typeOfMap);
	}

	public void registerRootServiceForMeasurement(final String serviceName) {
		logger.trace("Registering service " + serviceName + " for measurement");

		String rootContextId = getRootContextId();
		// Without any context stack there is no invocation tree to attach the service to, so
		// nothing is registered.
		if (rootContextId == null) {
			logger.error("Cannot get rootContextId for service " + serviceName);
			return;
		}
		// The second-to-last stack entry is used because this runs inside the interceptor service,
		// which sits on top of the intercepted one.
		String interceptedServiceContextId = getInterceptedServiceContextId();
		
		// A service already enclosed by a registered context becomes a node in that root's graph
		// rather than a new root.
		Context context = getContext(interceptedServiceContextId);
		if(context != null) {
			logger.trace("Service " + serviceName + " cannot be registered as a root service for measurement, because a parent service is already registered: " + context);
			return;
		}
		context = new Context(rootContextId, getServiceIdxInCallstack(interceptedServiceContextId), interceptedServiceContextId, serviceName);
		Set<Context> contextSet = getContextSetByRootContextId(rootContextId);
		
		// Context equality covers root id, call stack index, context id and service name, so the
		// same invocation is not registered twice.
		if(contextSet.contains(context)) {
			logger.trace("Service " + serviceName + " cannot be registered as a root service for measurement, because it is already registered: " + context);
			return;
		}
		
		logger.debug("Registering root service for runtime measrurement: " + context);
		logger.trace("Addeing context " + context + " to set, which contains " + contextSet.size());
		boolean added = contextSet.add(context);
		if(added) {
			logger.trace("Added context " + context + " to set, which now contains " + contextSet.size());			
		} else {
			logger.error("Cannot add context " + context + " to set, because it is already part of the set. Set size: " + contextSet.size());
		}
		
		// putIfAbsent keeps the graph, and the statistics collected by earlier invocations of the
		// same root service.
		serviceNameToServiceGraphMapping.putIfAbsent(serviceName, new ServiceRuntimeGraph(serviceName));
	}


	/**
	 * Converts a context id into its InvokeState call stack position by finding it in the audit
	 * context stack and subtracting the length difference between the two stacks. Example: with 5
	 * context entries, 3 call stack entries and the id at index 3, the result is 3 - (5 - 3) = 1.
	 * An absent id gives -1.
	 */
	private int getServiceIdxInCallstack(String serviceContextId) {
		String[] contextStack = InvokeState.getCurrentState().getAuditRuntime().getContextStack();
		Stack callstack = InvokeState.getCurrentState().getCallStack();

		int serviceIdxInContextStack = -1;
		for (int i = 0; i < contextStack.length; i++) {
			if (contextStack[i].equals(serviceContextId)) {
				serviceIdxInContextStack = i;
				break;
			}
		}

		if (serviceIdxInContextStack == -1) {
			logger.error("Could not extract service's index in context stack");
			return -1;
		}

		return serviceIdxInContextStack - (contextStack.length - callstack.size());
	}

	private Set<Context> getContextSetByRootContextId(final String rootContextId) {
		Set<Context> contextSet = rootContextIdToContext.get(rootContextId);
		// Two threads may build a set for the same root at once. putIfAbsent stores only one, and
		// both callers return that stored set, so no context goes into a discarded set.
		if(contextSet == null){
			contextSet = Collections.newSetFromMap(new ConcurrentHashMap<Context, Boolean>());
			Set<Context> existingContextSet = rootContextIdToContext.putIfAbsent(rootContextId, contextSet);
			if(existingContextSet == null) {
				return contextSet;
			}  else {
				return existingContextSet;
			}
		}
		return contextSet;
	}


	public void addMeasurement(final String serviceName, final Double runtimeMs) {

		logger.trace("addMeasurement for " + serviceName);

		if (runtimeMs == null || runtimeMs < 0) {
			logger.error("addMeasure was called for service " + serviceName + " with empty runtimeMs value");
			return;
		}
		
		Context context = getContext(getInterceptedServiceContextId());
		if (context == null) {
			// This Context is built only to describe the failed call in the log, with index -1 and
			// the current service's context id.
			Context tmpLoggingContext = new Context(getRootContextId(), -1, getCurrentServiceContextId(), serviceName);
			logger.error("No context registered for servivce " + serviceName + ": " + tmpLoggingContext);
			return;
		} 
		
		// The graph is looked up by the root's service name, not by serviceName, because nested
		// services are recorded inside their root's graph.
		ServiceRuntimeGraph serviceGraph = serviceNameToServiceGraphMapping.get(context.getServiceName());
		if (serviceGraph == null) {
			logger.error("Connot find service graph for serivce " + serviceName + " in order to add measurement");
			return;
		}

		// The context is removed only when the measurement belongs to the root service itself, and
		// with its last context the root context id. Nested services just add to the graph.
		if(context.getServiceContextId().equals(getInterceptedServiceContextId()) && context.getServiceName().equals(serviceName)) {
			logger.trace("Finished runtime measurement for " + context);
			Set<Context> contextSet = rootContextIdToContext.get(context.getRootContextId());
			if (contextSet != null) {
				contextSet.remove(context);
				if (contextSet.isEmpty()) {
					// The two-argument remove deletes the entry only while it still maps to this
					// very set.
					rootContextIdToContext.remove(context.getRootContextId(), contextSet);
				}
			}
		}
		
		// Depth 1 means the walk starts one call stack entry past the root, so nested runtimes
		// land in child nodes, while the root's own runtime lands on the root node.
		serviceGraph.addMeasurement(context.getServiceCallstackIdx(), 1, serviceName, runtimeMs);
		
	}

	/**
	 * Returns a context of the current root whose call stack index is not greater than contextId's
	 * and whose own context id is still on the current context stack, that is, a registered
	 * service enclosing or equal to contextId. If several qualify, the concurrent set's iteration
	 * order decides which is returned.
	 */
	private Context getContext(final String contextId) {
		String rootContextId = getRootContextId();
		Set<Context> contextSet = rootContextIdToContext.get(rootContextId);
		if(contextSet == null){
			return null;
		}
		
		for (Context context : contextSet) {
			if(context.getServiceCallstackIdx() <= getServiceIdxInCallstack(contextId) 
					&& contextStackContainsContextId(context.getServiceContextId())) {
				return context; 
			} 
		}
		
		return null;
	}
	
	/**
	 * Answers true only when a context is registered for this invocation, the service is not a
	 * measurement interceptor service, and the context's id appears on the stack no later than the
	 * current service's id.
	 */
	public boolean isMeasureService(final String serviceName) {
		String rootContextId = getRootContextId();
		if (rootContextId == null) {
			return false;
		}
		
		Context context = getContext(getCurrentServiceContextId());
		if (context == null) {
			return false;
		}

		// Keeps the measurement interceptor's own services out of the graph.
		if (serviceName.startsWith("wx.interceptor.pub.interceptors.measureRuntimeGraph")) {
			return false;
		}

		return isContextIdChildOfMeasureService(context, getCurrentServiceContextId());
	}

	
	/**
	 * Scans the context stack from its first entry. Meeting the context's id first means
	 * searchContextId is nested at or below it, and meeting searchContextId first means it is not.
	 * Equal ids count as nested.
	 */
	private boolean isContextIdChildOfMeasureService(final Context context, final String searchContextId) {
		for (String entry : InvokeState.getCurrentState().getAuditRuntime().getContextStack()) {
			if (entry.equals(context.getServiceContextId())) {
				return true;
			}
			if(entry.equals(searchContextId))
				return false;
		}
		return false;
	}
	
	
	private String getRootContextId() {
		String[] ids = InvokeState.getCurrentState().getAuditRuntime().getContextStack();
		if (ids.length > 0) {
			return ids[0];
		} else {
			InvokeState.getCurrentState().getAuditRuntime().getContextStackAsUUIDs();
		}
		return null;
	}

	/**
	 * We have to fetch the context id of the intercepted service, because we cannot
	 * use the InvokeState object given to the addMeasurement/isMeasureService
	 * method: We register the wx.interceptor.pub.interceptors.
	 * measureRuntimeGraph:measureRuntimeXX as pre/post interceptor, so the
	 * measureRuntimeGraph:measureRuntimeXX service will be executed with a
	 * different InvokeState object.
	 * 
	 * @return context id of the intercepted service
	 */
	private String getInterceptedServiceContextId() {
		String[] ids = InvokeState.getCurrentState().getAuditRuntime().getContextStack();
		if (ids.length > 1) {
			return ids[ids.length - 2];
		} else if (ids.length == 1){
			return ids[0];
		} else {
			return null;
		}
	}

	
	private String getCurrentServiceContextId() {
		String[] ids = InvokeState.getCurrentState().getAuditRuntime().getContextStack();
		if (ids != null && ids.length != 0) {
			return ids[ids.length - 1];
		} else {
			return null;
		}
	}


	private boolean contextStackContainsContextId(final String contextId) {
		for (String cid : InvokeState.getCurrentState().getAuditRuntime().getContextStack()) {
			if (cid.equals(contextId))
				return true;
		}
		return false;
	}

	/**
	 * Builds an interceptor for serviceName, under a random id, that runs measureRuntimePre before
	 * the service and measureRuntimePost after it. If creating an InvokeService throws, the stack
	 * trace is printed and the interceptor is returned with whatever services were added before
	 * that.
	 */
	public InterceptorService createAdHocInterceptor(final String serviceName) {

		int id = Math.abs(randomGenerator.nextInt());

		InterceptorService is = new InterceptorService(serviceName, Integer.valueOf(id));

		try {
			InvokeService invokeServicePre = new InvokeService(InvokeServiceList.TYPE.PRE, "wx.interceptor.pub.interceptors.measureRuntimeGraph:measureRuntimePre", true);
			is.addPreService(invokeServicePre);
			InvokeService invokeServicePost = new InvokeService(InvokeServiceList.TYPE.POST, "wx.interceptor.pub.interceptors.measureRuntimeGraph:measureRuntimePost", true);
			is.addPostService(invokeServicePost);
		} catch (InvalidConfigurationException e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * One registered root invocation: root context id, the service's context id and name, and its
	 * call stack index. Instances live in the concurrent sets of rootContextIdToContext, so
	 * contains and remove depend on equals and hashCode covering all these fields.
	 */
	private class Context {
		String rootContextId;
		String serviceContextId;
		String serviceName;
		int serviceCallstackIdx;

		public Context(final String rootContextId, final int serviceCallstackIdx, final String serviceContextId, final String serviceName) {
			this.rootContextId = rootContextId;
			this.serviceContextId = serviceContextId;
			this.serviceName = serviceName;
			this.serviceCallstackIdx = serviceCallstackIdx;
		}

		public String getServiceContextId() {
			return serviceContextId;
		}
		
		@Override
		public String toString() {
			return "service: " + serviceName + ", rcid: " + rootContextId + ", scid: " + serviceContextId + ", sersviceCallstackIdx " + serviceCallstackIdx; 
		}

		public int getServiceCallstackIdx() {
			return serviceCallstackIdx;
		}

		public String getRootContextId() {
			return rootContextId;
		}

		public String getServiceName() {
			return serviceName;
		}

		private MeasurementRuntimeGraphStore getOuterType() {
			return MeasurementRuntimeGraphStore.this;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer instance takes part in hashing and equality; since the store has a single
			// instance, it is the same for every Context.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((rootContextId == null) ? 0 : rootContextId.hashCode());
			result = prime * result + serviceCallstackIdx;
			result = prime * result + ((serviceContextId == null) ? 0 : serviceContextId.hashCode());
			result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Context other = (Context) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (rootContextId == null) {
				if (other.rootContextId != null)
					return false;
			} else if (!rootContextId.equals(other.rootContextId))
				return false;
			if (serviceCallstackIdx != other.serviceCallstackIdx)
				return false;
			if (serviceContextId == null) {
				if (other.serviceContextId != null)
					return false;
			} else if (!serviceContextId.equals(other.serviceContextId))
				return false;
			if (serviceName == null) {
				if (other.serviceName != null)
					return false;
			} else if (!serviceName.equals(other.serviceName))
				return false;
			return true;
		}

	}


}
