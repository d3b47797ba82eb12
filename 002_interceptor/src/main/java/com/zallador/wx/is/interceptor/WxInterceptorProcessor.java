package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.logger.Logger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Runs the pre-, post- and error-services of every interceptor registered for one intercepted
 * service, and is also the completion listener whose serviceSucceeded and serviceFailed run the
 * post-services. One instance holds the cancel flag, the rethrow flag and the storage shared
 * between phases.
 */
public class WxInterceptorProcessor implements IServiceCompletionListener {

	private String serviceName = null;

	private List<InterceptorService> interceptorServiceList = null;

	// interceptor storage for current service
	IData globalInterceptorStorage = IDataFactory.create();

	// flag indicating if the service invocation should be cancelled
	boolean cancelServiceInvocation = false;

	// flag indicating if the original exception should be rethrown
	boolean rethrowServiceException = true;

	/**
	 * This set is passed in by the caller and is shared across processors, so entries added here
	 * stay visible to nested invocations until the matching remove runs in a finally block.
	 */
	private Set<ContextService> circularInvocationSet = null;

	// Tracking the interceptor service invocations. Needed because an
	// interceptor service may be processed both in its pre-service phase and
	// in its post-service phase. In such cases, the counter should be
	// incremented only once. The interceptor services are tracked by their ID.
	private Set<Integer> interceptorServiceInvocationTracker = new HashSet<Integer>();

	public WxInterceptorProcessor(String serviceName,
			List<InterceptorService> interceptServiceList, Set<ContextService> circularInvocationSet) {
		
		this.serviceName = serviceName;
		this.interceptorServiceList = interceptServiceList;
		this.circularInvocationSet = circularInvocationSet;
	}

	/**
	 * Checks if the provided interceptor has ben invoked for the same
	 * (root-) context, which means the invoked service is part of the same call
	 * chain.
	 * <p>
	 * If the provided interceptor service already has been invoked for the
	 * given service pipeline within the same root context, it is a circular
	 * invocation, and should not be invoked again.
	 * 
	 * @param interceptorService
	 *            the interceptor service to check
	 * @return true, if the provided interceptor service has already been
	 *         invoked for the current service pipeline within the current
	 *         (root-) context.
	 */
	private boolean isCircularInvocation(InterceptorService interceptorService) {
		ContextIds currentContextIds = getContextIds();
		
		// The entry is keyed by root context, current context, service name and interceptor id, so
		// the same interceptor on a different service or under a different root does not count as
		// circular.
		ContextService currentContextService = new ContextService(currentContextIds.getRootContextId(),
				currentContextIds.getCurrentContextId(), this.serviceName, interceptorService.getId());
		
		// go through all context relationships of currently invoked interceptor
		// services
		for (ContextService previousContextService : circularInvocationSet) {
			
			// check if the context-service relationship matches the current
			// context-service relationship.
			if ((previousContextService.getInterceptorId() == currentContextService.getInterceptorId()) 
					&& Objects.equals(previousContextService.getRootContextId(), currentContextService.getRootContextId())
					&& (previousContextService.getServiceName().equals(currentContextService.getServiceName()))
					&& contextStackContainsContextId(previousContextService.getContextId())) {
				
				// if it matches, it is a circular invocation
				Logger.logError("Found a circular Interceptor invocation chain for service " + interceptorService);
				return true;
			}
		}
		// no circular dependency detected
		return false;
	}

	/**
	 * Adds the invoked interceptor service to the circular invocation tracker
	 * (circularInvocationSet).
	 * 
	 * @param interceptorService
	 *            the invoked interceptor service
	 */
	private void addToCircularInvocationSet(InterceptorService interceptorService) {
		
		// The entry is built the same way as in removeFromCircularInvocationSet, so the remove
		// only finds it when the context stack is unchanged between add and remove.
		ContextIds currentContextIds = getContextIds();
		
		ContextService currentContextService = new ContextService(currentContextIds.getRootContextId(),
				currentContextIds.getCurrentContextId(), this.serviceName, interceptorService.getId());
		
		circularInvocationSet.add(currentContextService);
		
	}
	
	/**
	 * Removes the interceptor service from the circular invocation tracker
	 * (circularInvocationSet).
	 * <p>
	 * This method should be invoked when circular invocation protection is no
	 * longer needed (ie. interceptor service has finished execution).
	 * 
	 * @param interceptorService
	 *            the interceptor service to remove from the invocation tracker
	 */
	private void removeFromCircularInvocationSet(InterceptorService interceptorService) {
		
		ContextIds cIds = getContextIds();
		
		ContextService cs = new ContextService(cIds.getRootContextId(), cIds.getCurrentContextId(),
				this.serviceName, interceptorService.getId());
		
		// Removal relies on ContextService equality, since a new instance is built here instead of
		// reusing the one that was added.
		this.circularInvocationSet.remove(cs);
		
	}

	/**
	 * Returns the current context ids, based on the invocation context stack.
	 * 
	 * @return a new {@link ContextIds} instance, or null if the context stack
	 *         could not be read
	 */
	private ContextIds getContextIds() {
		try {
			// The first stack element is taken as the root context and the last as the current
			// one. For a stack [r, a, b] this gives root r and current b.
			String[] contextStack = InvokeState.getCurrentState()
					.getAuditRuntime().getContextStack();
			if (contextStack != null && contextStack.length > 0) {
				
				return new ContextIds(contextStack[0],
						contextStack[contextStack.length - 1]);
			} else {
				// An empty or missing stack yields null ids rather than null, so callers can still
				// build an entry.
				return new ContextIds(null, null);
			}
		} catch (Exception e) {
			// Any failure reading the audit runtime returns null, and the callers then throw on
			// getRootContextId.
			return null;
		}
	}

	/**
	 * Process the preservices of the relevant interceptor services.
	 * Errors of the pre-services are logged and not thrown.
	 * 
	 * @param pipelineService
	 *            the service's pipeline
	 */
	public void invokePreServices(IData pipelineService) {

		// used for skipping duplicate interceptors
		HashSet<String> duplicateSet = new HashSet<String>();

		for (InterceptorService interceptorService : interceptorServiceList) {

			// if the interceptor service has no pre-services to invoke, it is
			// not interested in pre-processing the intercepted service, no
			// further action necessary.
			if (!interceptorService.hasPreServices()) {
				continue;
			}

			// an interceptor service should be invoked only if the
			// interceptor service itself is active. In addition, it should be
			// checked if the interceptor was already invoked for the same (root-)
			// context, which means the invoked service is part of the same call
			// chain.
			if (!interceptorService.isActive()
					|| isCircularInvocation(interceptorService)) {
				
				continue;
			}

			// further shouldFilterOut the interceptor service invocation, if
			// necessary
			if (interceptorService.shouldFilterOut(pipelineService)) {
				continue;
			}

			// The finally block always counts the invocation and clears the circular entry, even
			// when a pre-service throws outside the inner catch.
			try {

				// keep track of the invoked interceptor (-service)
				addToCircularInvocationSet(interceptorService);

				for (InvokeService invokeServicePre : interceptorService
						.getPreServiceList()) {

					// The duplicate check comes before the invoke, so a skipped duplicate still
					// leaves the interceptor counted as invoked.
					if (!duplicateSet.add(invokeServicePre.getServiceToInvoke())) {
						continue;
					}

					try {
						// prepare the pipeline for pre-service
						// invocation
						IData prePipeline = preparePreServicePipeline(pipelineService, invokeServicePre, interceptorService);
						
						// invoke the pre-service
						IData pipelineResult = invokeServicePre.invokeService(prePipeline);

						// Cancellation is sticky: one pre-service returning true cancels the
						// service, and a later false cannot clear it.
						// register cancel service invocation flag
						if (WxInterceptorUtil.extractCancelServiceInvocationFlag(pipelineResult)) {
							this.cancelServiceInvocation = true;
						}

						// store stuff to local variables
						IData interceptorStorageLocal = WxInterceptorUtil.
								extractInterceptorStorage(pipelineResult);
						
						// merge the results from the local interceptor storage
						// with the global one
						IDataUtil.merge(interceptorStorageLocal,
								this.globalInterceptorStorage);

						// The pre-service result is unwrapped from the wrapper key before it is
						// merged, so only the fields inside the wrapper reach the service
						// pipeline.
						pipelineResult = WxInterceptorUtil.
								extractPipelineFromPipelineWrapper(pipelineResult);
						
						// and then merge the pipeline changes back to the
						// service pipeline
						IDataUtil.merge(pipelineResult, pipelineService);

					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError("An error occured when processing the interceptors for service '"
								+ this.serviceName + "': " + e);
					}
				}

			} finally {
				// Recording the id here lets processPostServices skip a second counter increment
				// for the same interceptor.
				interceptorService.increaseInvocationCounter();

				// keep track of the invoked interceptor (-service)
				this.interceptorServiceInvocationTracker.add(
						interceptorService.getId());
				
				// remove the entry from the circular invocation map
				removeFromCircularInvocationSet(interceptorService);
			}
		}
	}

	/**
	 * Query if the invocation of the intercepted service should be cancelled.
	 * <p>
	 * The flag for cancelling the service invocation is recorded by a
	 * interceptor (-service) during its invocation. If any of the interceptor
	 * services sets the flag to <code>true</code>, this method returns
	 * <code>true</code>.
	 * 
	 * @return <code>true</code>, if the invocation of the current service should
	 *         be cancelled, <code>false</code> otherwise.
	 */
	public boolean cancelServiceInvocation() {
		return this.cancelServiceInvocation;
	}

	/**
	 * Process the postservice of the relevant interceptor services.
	 * 
	 * @param pipeline
	 *            The service pipeline of the intercepted service
	 * @param serviceSucceeded
	 *            true if the intercepted service succeeded, false otherwise
	 */
	public void invokePostServices(IData pipeline, boolean serviceSucceeded) throws ServerException {

		Logger.logDebug("Invoking post-services for service " + this.serviceName);

		// The completion listener methods swallow all exceptions, so no post-service error reaches
		// this caller.
		if (serviceSucceeded) {
			serviceSucceeded(pipeline);
		} else {
			serviceFailed(pipeline, null);
		}
		
		Logger.logDebug("Finished invoking post-services for service " + this.serviceName);
	}

	/**
	 * Process the error-services of the relevant interceptor services.
	 * Errors of the error-services are logged and not thrown.
	 * 
	 * @param pipeline
	 *            The service pipeline of the intercepted service
	 */
	public void invokeErrorServices(IData pipeline) throws ServerException {

		// No duplicate set is used here, so an error service shared by two interceptors runs once
		// for each of them.
		for (InterceptorService interceptorService : interceptorServiceList) {

			// if the interceptor service has no error-services to invoke, it is
			// not interested in error-processing the intercepted service, no
			// further action necessary.
			if (!interceptorService.hasErrorServices()) {
				continue;
			}

			// check if the interceptor service is active. If the interceptor
			// service is not active, continue with processing the remaining
			// services, if any.
			if (!interceptorService.isActive()) {
				continue;
			}

			// check if the interceptor was already invoked for the same
			// (root-) context, which means the invoked service is part
			// of the same call chain.
			if (isCircularInvocation(interceptorService)) {
				continue;
			}

			Logger.logDebug("Invoking error-services for failed service " + this.serviceName);

			try {
				// keep track of the invoked interceptor (-service)
				addToCircularInvocationSet(interceptorService);

				for (InvokeService invokeService : interceptorService
						.getErrorServiceList()) {
					
					Logger.logDebug("invoking error service");
					
					// The error service receives the pipeline itself, with the
					// intercepted service's name and the parameters added to it.
					this.prepareErrorServicePipeline(pipeline, invokeService);

					// execute the error service
					IData result = invokeService.invokeService(pipeline);

					// register the rethrow flag: the original exception is
					// no longer rethrown as soon as any invoked error service
					// does not set the rethrow flag to true
					boolean rethrowException = WxInterceptorUtil.
							extractRethrowServiceExceptionFlag(result);
					if (!rethrowException) {
						this.rethrowServiceException = false;
					}

					// on success, merge the result to the pipeline
					IDataUtil.merge(result, pipeline);
					
					// Cleanup is skipped when the invoke throws, and the catch then also abandons
					// the remaining error services of this interceptor.
					this.cleanupErrorServicePipeline(pipeline, invokeService);
				}
			} catch (Exception e) {
				Logger.logError(
						"An error occured when processing the error service interceptors: "
								+ e);
			} finally {
				removeFromCircularInvocationSet(interceptorService);
			}

		}
	}

	/**
	 * Prepares a service pipeline for a given pre-service invocation.
	 * <p>
	 * During the preparation the service pipeline received by the intercepted
	 * service will be included as a sub-element of the service pipeline passed
	 * to the pre-service. During that preparation, the following fields have to
	 * be set:
	 * <ul>
	 * <li>Intercepted service's name</li>
	 * <li>Interceptor id</li>
	 * <li>Invoke service and interceptor parameters</li>
	 * </ul>
	 * 
	 * @param pipeline
	 *            the service pipeline of the intercepted service
	 * @param invokeService
	 *            the pre-service to be invoked
	 * @return the prepared service pipeline
	 */
	private IData preparePreServicePipeline(IData pipeline, InvokeService invokeService, 
			InterceptorService interceptor) {
		
		// move the service pipeline into a sub-element
		// and move back the result later
		pipeline = WxInterceptorUtil.
				movePipelineToPipelineWrapper(pipeline);
		
		// add the intercepted service name to the pipeline
		WxInterceptorUtil.addInterceptedServiceNameToPipeline(pipeline, this.serviceName);
		
		// add interceptor id
		WxInterceptorUtil.addInterceptorIdToPipeline(pipeline, interceptor.getId().toString());

		// add the parameters set in the extended view to the pipeline
		invokeService.addParametersToPipeline(pipeline);

		// add the interceptor parameters to the pipeline
		WxInterceptorUtil.addInterceptorParametersToPipeline(pipeline, 
				interceptor.getInterceptorParameters());
		
		return pipeline;
	}
	
	/**
	 * Helper method for cleaning the pipeline. That is, the intercepted service
	 * name, the rethrow flag and the invoke service parameters will be
	 * removed from the pipeline.
	 * 
	 * @param pipeline
	 * @param invokeService
	 * @return the pipeline object
	 */
	private IData cleanupErrorServicePipeline(IData pipeline, InvokeService invokeService) {
		
		// remove the intercepted service name from the pipeline
		pipeline = WxInterceptorUtil.
				removeInterceptedServiceNameFromPipeline(pipeline);

		// remove rethrow service exception flag from pipeline
		pipeline = WxInterceptorUtil.
				removeRethrowServiceExceptionFromPipeline(pipeline);

		// remove the parameters set in the extended view from the pipeline
		invokeService.removeParametersFromPipeline(pipeline);
		
		return pipeline;
	}
	
	/**
	 * Prepare an error pipeline to be executed as an error-service of an
	 * interceptor-service.
	 * <p>
	 * During the preparation the following field is added to the service
	 * pipeline received by the intercepted service itself, which is passed to
	 * the error-service together with the invoke service parameters:
	 * <ul>
	 * <li>Intercepted service's name</li>
	 * </ul>
	 * 
	 * 
	 * @param pipeline
	 *            the pipeline of the intercepted service
	 * @param invokeService
	 *            the error service to be invoked
	 * @return the prepared pipeline, ready for service invocation
	 */
	private IData prepareErrorServicePipeline(IData pipeline, InvokeService invokeService) {
		
		// add the intercepted service name to the pipeline
		pipeline = WxInterceptorUtil.addInterceptedServiceNameToPipeline(pipeline, this.serviceName);
		
		// add the parameters set in the extended view to the pipeline
		invokeService.addParametersToPipeline(pipeline);
		
		return pipeline;
	}

	/**
	 * A fixed priority of 0 for the completion listener.
	 */
	public int getPriorityID() {
		return 0;
	}

	public void serviceFailed(IData pipeline, IData extraData)
			throws ServerException {
		Logger.logDebug("intercepted service '" + this.serviceName
				+ "' failed.");
		try {
			processPostServices(pipeline, false);
		} catch (Exception e) {
			Logger.logDebug("serviceFailed method for intercepted service '"
					+ this.serviceName + "' failed: " + e);
		}
	}

	public void serviceSucceeded(IData pipeline) throws ServerException {
		Logger.logDebug("intercepted service '" + this.serviceName
				+ "' succeeded.");
		try {
			processPostServices(pipeline, true);
		} catch (Exception e) {
			Logger.logDebug("serviceSucceeded method for intercepted service '"
					+ this.serviceName + "' failed: " + e);
		}
	}

	/**
	 * Invokes all post service interceptors for the given service.
	 * 
	 * @param servicePipeline
	 *            the pipeline of the intercepted service
	 * @param serviceSucceeded
	 *            true if the service was successfully executed, false otherwise
	 */
	private void processPostServices(IData servicePipeline,
			boolean serviceSucceeded) {

		// initialize duplicate set
		HashSet<String> duplicateSet = new HashSet<String>();

		// Unlike the pre-phase, there is no hasPostServices check, so every active interceptor
		// that passes the filter is counted and tracked even with an empty post-service list.
		for (InterceptorService interceptorService : interceptorServiceList) {

			// check if the interceptor service is active. If the interceptor
			// service is not active, continue with processing the remaining
			// services, if any.
			if (!interceptorService.isActive()) {
				continue;
			}

			// skip invocation if the interceptor invocation would bring
			// the interceptor into a circular dependency
			if (isCircularInvocation(interceptorService)) {
				continue;
			}

			// further shouldFilterOut the interceptor service invocation, if
			// necessary
			if (interceptorService.shouldFilterOut(servicePipeline)) {
				continue;
			}

			try {
				// keep track of the invoked interceptor (-service)
				addToCircularInvocationSet(interceptorService);

				for (InvokeService invokeService : interceptorService
						.getPostServiceList()) {

					// make sure each post service is only executed exactly once
					if (!duplicateSet.add(invokeService.getServiceToInvoke()))
						continue;

					try {

						// prepare the pipeline; the service pipeline itself stays
						// unwrapped should the post service fail
						IData postServicePipeline = preparePostServicePipeline(
								servicePipeline, serviceSucceeded,
								invokeService, interceptorService);

						// invoke the service
						Logger.logDebug("invoking post service");
						postServicePipeline = invokeService
								.invokeService(postServicePipeline);

						// clean up the result (remove post service specific
						// settings)
						postServicePipeline = cleanupPostServicePipeline(
								postServicePipeline, invokeService);

						// move the results of the post service invocation back
						// to root of the pipeline
						servicePipeline = 
								WxInterceptorUtil.extractPipelineFromPipelineWrapper(postServicePipeline);

					} catch (Exception e) {
						Logger.logError("An error occured when processing the post servivce interceptor "
								+ invokeService
								+ " for intercepted service "
								+ this.serviceName + ": " + e);
					}
				}
			} finally {
				// increase counter for the interceptor service
				// if the counter has not been already increased in the
				// pre-service phase
				if (!this.interceptorServiceInvocationTracker
						.contains(interceptorService.getId())) {

					interceptorService.increaseInvocationCounter();

					// keep track of the invoked interceptor (-service)
					this.interceptorServiceInvocationTracker.add(
							interceptorService.getId());
				
				}
				
				// remove the entry from the circular invocation map
				removeFromCircularInvocationSet(interceptorService);
			}
		}

	}

	/**
	 * Creates the pipeline for the post service interceptor
	 * 
	 * @param servicePipeline
	 *            the pipeline of the intercepted service
	 * @param serviceSucceeded
	 *            true if the service was successfully executed, false otherwise
	 * @param invokeService
	 *            the invoke service
	 * @return the prepared pipeline
	 */
	private IData preparePostServicePipeline(IData servicePipeline,
			boolean serviceSucceeded, InvokeService invokeService, 
			InterceptorService interceptor) {
		
		// encapsulate pipeline within a wrapper
		servicePipeline = WxInterceptorUtil.movePipelineToPipelineWrapper(servicePipeline);

		// add the flag indicating if the service was succeeded
		servicePipeline = WxInterceptorUtil.addServiceInvocationSucceededFlagToPipeline(servicePipeline, serviceSucceeded);

		// add the intercepted service name to the pipeline
		WxInterceptorUtil.addInterceptedServiceNameToPipeline(servicePipeline, this.serviceName);

		// add the interceptor storage to the pipeline
		WxInterceptorUtil.addInterceptorStorageToPipeline(servicePipeline, this.globalInterceptorStorage);

		// add the parameters set in the extended view to the pipeline
		invokeService.addParametersToPipeline(servicePipeline);
		
		// add the interceptor parameters to the pipeline
		WxInterceptorUtil.addInterceptorParametersToPipeline(servicePipeline, 
				interceptor.getInterceptorParameters());
		
		return servicePipeline;
	}

	/**
	 * Cleans the post service interceptor result (removes the additional values
	 * which are not part of the services pipeline)
	 * 
	 * @param servicePipeline
	 *            the result pipeline
	 * @param invokeService
	 *            the invoked service
	 * @return the pipeline
	 */
	private IData cleanupPostServicePipeline(IData servicePipeline,
			InvokeService invokeService) {
		// remove service invocation succeeded flag from pipeline
		servicePipeline = WxInterceptorUtil.removeServiceInvocationSucceededFlagFromPipeline(servicePipeline);

		// remove intercepted service name
		servicePipeline = 
				WxInterceptorUtil.removeInterceptedServiceNameFromPipeline(servicePipeline);

		// remove interceptor storage
		servicePipeline = WxInterceptorUtil.
				removeInterceptorStorageFromPipeline(servicePipeline);

		// remove the parameters set in the extended view from the pipeline
		invokeService.removeParametersFromPipeline(servicePipeline);

		return servicePipeline;
	}

	/**
	 * @return the rethrowServiceException
	 */
	public boolean rethrowServiceException() {
		return rethrowServiceException;
	}

	private boolean contextStackContainsContextId(String searchContextId) {
		for (String cid : InvokeState.getCurrentState().getAuditRuntime()
				.getContextStack()) {
			if (cid.equals(searchContextId))
				return true;
		}
		return false;
	}

	/**
	 * Class for storing a root- and a current-context id.
	 *
	 */
	private class ContextIds {
		
		// the root context id
		private String rootContextId;
		
		// the current context id
		private String currentContextId;
		
		/**
		 * Constructs a {@link ContextIds} instance.
		 * 
		 * @param rootContextId
		 *            the root context id
		 * @param currentContextId
		 *            the current context id
		 */
		public ContextIds(String rootContextId, String currentContextId) {
			this.rootContextId = rootContextId;
			this.currentContextId = currentContextId;
		}

		/**
		 * Creates a string representation of the object.
		 * 
		 * @return a string representation of the object
		 */
		public String toString() {
			return "rcid: " + this.rootContextId + ", ccid: "
					+ this.currentContextId;
		}

		/**
		 * @return the rootContextId
		 */
		public String getRootContextId() {
			return rootContextId;
		}

		/**
		 * @return the currentContextId
		 */
		public String getCurrentContextId() {
			return currentContextId;
		}
	}
}
