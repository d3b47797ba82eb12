package com.zallador.wx.is.interceptor;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * This class contains all string values where used, as well global constants
 * needed for the Interceptor processing
 * 
 *
 */
public class WxInterceptorUtil {
	 
	// key for storing information if the service invocation succeeded
    private static final String PIPELINE_KEY_SERVICE_INVOCATION_SUCCEEDED = "__serviceInvocationSucceeded";
    
    // key for storing the name of the intercepted service
    private static final String PIPELINE_KEY_INTERCEPTED_SERVICE_NAME = "__interceptedServiceName";
    
    private static final String PIPELINE_KEY_INTERCEPTOR_STORAGE = "__interceptorStorage";
    
    // key for storing whether or not the service invocation should be cancelled
    private static final String PIPELINE_KEY_CANCEL_SERVICE_INVOCATION = "__cancelServiceInvocation";
    
    // key for storing whether or not the exception of the original service
    // should be rethrown
    private static final String PIPELINE_KEY_RETHROW_SERVICE_EXCEPTION = "__rethrowServiceException";
    
    private static final String PIPELINE_KEY_INTERCEPTOR_PARAMETERS = "__interceptorParameters";
    
    private static final String PIPELINE_KEY_PIPELINE_WRAPPER = "__pipeline";
    
    private static final String PIPELINE_KEY_INTERCEPTOR_ID = "__interceptorId";
    
    /**
     * Null or empty parameters leave the pipeline untouched, so no empty array is written.
     */
    public static IData addInterceptorParametersToPipeline(IData pipeline, Map<String, Object> params) {
    	
		if (params == null || params.size() == 0) {
			return pipeline;
		}
    	
		IDataCursor pipelineC = pipeline.getCursor();
		
		// Entries already present under the parameters key are kept, and the new key/value pairs
		// are appended after them.
		IData[] interceptorParameters = IDataUtil.getIDataArray(pipelineC, PIPELINE_KEY_INTERCEPTOR_PARAMETERS);
		
		if (interceptorParameters == null) {
			interceptorParameters = new IData[0];
		}
		
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			
			IData param = IDataFactory.create();
			
			IDataCursor paramC = param.getCursor();
			IDataUtil.put(paramC, "key", entry.getKey());
			IDataUtil.put(paramC, "value", entry.getValue());
			paramC.destroy();
			
			// Each append copies the whole array, which is quadratic in the parameter count. This
			// is acceptable for small maps.
			interceptorParameters = addToArray(interceptorParameters, param);
		}
		
		IDataUtil.put(pipelineC, PIPELINE_KEY_INTERCEPTOR_PARAMETERS, interceptorParameters);
		
		pipelineC.destroy();
		
		return pipeline;
    }
    
    private static IData[] addToArray(IData[] arr, IData data) {
    	
    	// copy into a new array with one additional slot
    	arr = Arrays.copyOfRange(arr, 0,
                arr.length + 1);
    	
    	arr[arr.length -1] = data;
    	
    	return arr;
    }
    
    public static IData movePipelineToPipelineWrapper(IData pipeline) {
    	
    	IData wrapper = IDataFactory.create();
    	
    	// The caller's pipeline becomes the single entry under the wrapper key. Later keys are
    	// added to the wrapper and not to the original pipeline.
    	IDataCursor wrapperC = wrapper.getCursor();
    	IDataUtil.put(wrapperC, PIPELINE_KEY_PIPELINE_WRAPPER, pipeline);
    	wrapperC.destroy();
    	
    	return wrapper;
    }
    
    public static IData extractPipelineFromPipelineWrapper(IData pipeline) {
    	
    	// The result is null when the key is absent, for example when a service returned no
    	// wrapper.
    	IDataCursor pipelineC = pipeline.getCursor();
    	IData wrapper = IDataUtil.getIData(pipelineC, PIPELINE_KEY_PIPELINE_WRAPPER);
    	pipelineC.destroy();
    	
    	return wrapper;
    }
    
    /**
	 * Adds the intercepted service name to the pipeline.
	 * 
	 * @param pipeline
	 *            the intercepted services pipeline
	 * @param interceptedServiceName
	 *            the name of the intercepted service
	 * @return the pipeline
	 */
	public static IData addInterceptedServiceNameToPipeline(IData pipeline,
			String interceptedServiceName) {
		
		// A null pipeline is replaced by a new IData, so callers must use the returned value.
		if (pipeline == null) {
			pipeline = IDataFactory.create();
		}
		
		IDataCursor idc = pipeline.getCursor();
		
		IDataUtil.put(idc, PIPELINE_KEY_INTERCEPTED_SERVICE_NAME, interceptedServiceName);
		
		idc.destroy();
		
		return pipeline;
	}
	
    public static IData addInterceptorIdToPipeline(IData pipeline, String interceptorId) {
    	
    	if (pipeline == null) {
			pipeline = IDataFactory.create();
		}
		
		IDataCursor idc = pipeline.getCursor();
		
		IDataUtil.put(idc, PIPELINE_KEY_INTERCEPTOR_ID, interceptorId);
		
		idc.destroy();
		
		return pipeline;
    }
    
	/**
	 * Adds the interceptor storage to the pipeline.
	 * 
	 * @param pipeline
	 *            the intercepted services pipeline
	 * @param globalInterceptorStorage
	 *            the global interceptor storage
	 * @return the pipeline
	 */
	public static IData addInterceptorStorageToPipeline(IData pipeline,
			IData globalInterceptorStorage) {
        
		if (pipeline == null) {
			pipeline = IDataFactory.create();
		}
		
		IDataCursor idc = pipeline.getCursor();
		
		IDataUtil.put(idc, PIPELINE_KEY_INTERCEPTOR_STORAGE, globalInterceptorStorage);
		
		idc.destroy();
		
		return pipeline;
	}
	
	private static IData removeFromPipeline(IData pipeline, String key) {

		// A null pipeline stays null instead of being created, unlike the add methods.
		if (pipeline == null) return null;

		IDataCursor idc = pipeline.getCursor();

		IDataUtil.remove(idc, key);

		idc.destroy();
		
		return pipeline;
	}
	
	public static IData removeInterceptedServiceNameFromPipeline(IData pipeline) {
		
		return removeFromPipeline(pipeline, PIPELINE_KEY_INTERCEPTED_SERVICE_NAME);
	}
	
	public static IData removeRethrowServiceExceptionFromPipeline(IData pipeline) {
		
		return removeFromPipeline(pipeline, PIPELINE_KEY_RETHROW_SERVICE_EXCEPTION);
	}
	
	public static IData removeInterceptorStorageFromPipeline(IData pipeline) {
	
		return removeFromPipeline(pipeline, PIPELINE_KEY_INTERCEPTOR_STORAGE);
	}
	
	public static IData removeServiceInvocationSucceededFlagFromPipeline(IData pipeline) {
		
		return removeFromPipeline(pipeline, PIPELINE_KEY_SERVICE_INVOCATION_SUCCEEDED);
	}
	
	public static IData removeCancelServiceInvocationFlagFromPipeline(IData pipeline) {
		
		return removeFromPipeline(pipeline, PIPELINE_KEY_CANCEL_SERVICE_INVOCATION);
	}
	
	/**
	 * Returns the 'cancel service invocation' flag from the given pipeline.
	 * 
	 * @param pipeline
	 *            the intercepted services pipeline
	 * @return <code>true</code> if the service invocation should be cancelled,
	 *         <code>false</code> otherwise.
	 */
	public static boolean extractCancelServiceInvocationFlag(IData pipeline) {
		
		if (pipeline == null) return false;
		
		IDataCursor idc = pipeline.getCursor();
		
		String cancelString = IDataUtil.getString(idc, PIPELINE_KEY_CANCEL_SERVICE_INVOCATION);
		
		idc.destroy();
		
		if (cancelString == null) return false;
		
		// Boolean.parseBoolean is true only for "true", ignoring case. Any other text counts as false.
		return Boolean.parseBoolean(cancelString);
	}
	
    /**
	 * Returns the 'rethrow service exception' flag from the given pipeline.
	 * 
	 * @param pipeline
	 *            the intercepted services pipeline
	 * @return <code>true</code> if the original service exception should be
	 *         rethrown, <code>false</code> otherwise.
	 */
	public static boolean extractRethrowServiceExceptionFlag(IData pipeline) {
		
		// A missing pipeline or flag gives false, which callers treat as a request not to rethrow.
		if (pipeline == null) return false;
		
		IDataCursor idc = pipeline.getCursor();
		
		String rethrowString = IDataUtil.getString(idc, PIPELINE_KEY_RETHROW_SERVICE_EXCEPTION);
		
		idc.destroy();
		
		if (rethrowString == null) return false;
		
		return Boolean.parseBoolean(rethrowString);
	}

	/**
	 * Returns the interceptor storage from the given pipeline.
	 * 
	 * @param pipeline
	 *            the intercepted services pipeline
	 * @return the interceptor storage
	 */
	public static IData extractInterceptorStorage(IData pipeline) {
		
		if (pipeline == null) return null;
		
		IDataCursor idc = pipeline.getCursor();
		
		IData interceptorStorage = IDataUtil.getIData(idc, PIPELINE_KEY_INTERCEPTOR_STORAGE);
		
		idc.destroy();
		
		return interceptorStorage;
	}
	
	
	/**
	 * Adds information into the pipeline, if the service invocation was
	 * succeeded or failed.
	 * 
	 * @param pipeline
	 *            the pipeline of the intercepted service
	 * @param success
	 *            the service invocation success flag
	 * @return original pipeline with added parameter
	 */
	public static IData addServiceInvocationSucceededFlagToPipeline(IData pipeline, boolean success) {

		// create a new pipeline if none was given
		if (pipeline == null) {
			pipeline = IDataFactory.create();
		}

		// add the flag and return the pipeline
		IDataCursor idc = pipeline.getCursor();
		
		// The flag is stored as a boolean object, not as a string like the flags read by the
		// extract methods.
		IDataUtil.put(idc, PIPELINE_KEY_SERVICE_INVOCATION_SUCCEEDED, success);
		
		idc.destroy();
		
		return pipeline;
	}
}
