/*
 * A tree of runtime statistics keyed by service name, where each node holds a sliding window of
 * runtimes and a concurrent map of child nodes. addMeasurement walks the current thread's invoke
 * call stack from a root service's position, creating missing child nodes along the way. It adds
 * the runtime to the node reached one entry below the top of the stack.
 */
package com.zallador.wx.is.interceptor.measure;

import com.wm.app.b2b.server.InvokeState;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.SynchronizedDescriptiveStatistics;

public class ServiceRuntimeGraph {
	
	/**
	 * The statistics cover the latest runtimes, at most this many.
	 */
	private static final int STATISTICS_WINDOW_SIZE = 10000;

	/**
	 * Being transient, the name is left out by Gson's reflective serialization; it is still
	 * present as the key in the parent's map.
	 */
	private transient String serviceName;
	private ConcurrentMap<String, ServiceRuntimeGraph> serviceNameToServiceMap = new ConcurrentHashMap<>();
	private DescriptiveStatistics stats;
	
	public ServiceRuntimeGraph(final String serviceName) {
		this.serviceName = serviceName;
		this.stats = new SynchronizedDescriptiveStatistics(STATISTICS_WINDOW_SIZE);
	}

	public DescriptiveStatistics getStats() {
		return stats;
	}
		
	public ConcurrentMap<String, ServiceRuntimeGraph> getChildren() {
		return serviceNameToServiceMap;
	}
	
	@Override
	public String toString() {
		String s = "serviceName " + serviceName + ". Children: ";
		
		for(Map.Entry<String, ServiceRuntimeGraph> entry : serviceNameToServiceMap.entrySet()){
			s += entry.getValue() + ",";
		}
		
		return s;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * 
	 * @param rootServiceCallStackIndex Position of root service in InvokeState call stack
	 * @param depth distance from the root service in the call stack
	 * @param runtimeMs measured runtime
	 */
	public void addMeasurement(final int rootServiceCallStackIndex, final int depth, final String serviceName, final double runtimeMs) {
		
		// Example with rootServiceCallStackIndex 2 and a call stack of size 5. At depth 1, 2+1+1=4
		// is less than 5, so the walk descends into the child named by entry 3. At depth 2, 5 is
		// not less than 5, so that child records the runtime. With size 4, the root node records
		// it itself. serviceName is only passed down; call stack entries choose the nodes.
		if(isLastPositionInCallStack(rootServiceCallStackIndex, depth)) {
			addRuntimeToStatistics(runtimeMs);
		} else {
			String currentServiceName = getServiceNameAtCallStackPosition(rootServiceCallStackIndex, depth);
			
			ServiceRuntimeGraph child = serviceNameToServiceMap.get(currentServiceName);
			if(child == null) {
				// computeIfAbsent makes concurrent callers share one child node; the get before it
				// avoids that call when the child already exists.
				child = serviceNameToServiceMap.computeIfAbsent(currentServiceName, ServiceRuntimeGraph::new);
			}
			child.addMeasurement(rootServiceCallStackIndex, depth + 1, serviceName, runtimeMs);
		}
	}
	
	
	private String getServiceNameAtCallStackPosition(final int rootServiceCallStackIndex, final int depth) {
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		return callStack.get(rootServiceCallStackIndex + depth).toString();
	}

	private boolean isLastPositionInCallStack(final int rootServiceCallStackIndex, final int depth) {
		
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		return !(callStack.size() > rootServiceCallStackIndex + depth + 1);
	}

	/**
	 * The statistics are synchronized, so concurrent adds to the same node are safe.
	 */
	public void addRuntimeToStatistics(final double runtimeMs) {
		stats.addValue(runtimeMs);	
	}
	

}
