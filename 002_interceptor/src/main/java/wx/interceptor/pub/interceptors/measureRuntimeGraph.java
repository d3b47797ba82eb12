package wx.interceptor.pub.interceptors;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.wx.is.interceptor.WxInterceptor;

/**
 * The pre- and post-service of the runtime graph measurement, as Java services of the server.
 */
public final class measureRuntimeGraph {

	private static final String START_TIME = "measureRuntimeStartNanos";

	/**
	 * Registers the intercepted service for measurement and keeps its start time in the
	 * interceptor storage.
	 */
	public static final void measureRuntimePre(IData pipeline) {
		IDataCursor pipelineC = pipeline.getCursor();
		// Registers before taking the start time, so registration is not part of the measured
		// runtime.
		WxInterceptor.getInstance().registerRootServiceForMeasurement(IDataUtil.getString(pipelineC, "__interceptedServiceName"));
		IData storage = IDataFactory.create();
		IDataUtil.put(storage.getCursor(), START_TIME, Long.valueOf(System.nanoTime()));
		// Replaces any storage already there; measureRuntimePost reads the start time back from
		// this key.
		IDataUtil.put(pipelineC, "__interceptorStorage", storage);
		pipelineC.destroy();
	}

	/**
	 * Adds the runtime of the intercepted service, in milliseconds, to the measurement graph.
	 */
	public static final void measureRuntimePost(IData pipeline) {
		long end = System.nanoTime();
		IDataCursor pipelineC = pipeline.getCursor();
		// Needs the storage left by measureRuntimePre; without it this line throws.
		long start = (Long) IDataUtil.get(IDataUtil.getIData(pipelineC, "__interceptorStorage").getCursor(), START_TIME);
		// Nanoseconds over 1e6 give fractional milliseconds, e.g. 2,500,000 ns is 2.5 ms.
		WxInterceptor.getInstance().addMeasurement(IDataUtil.getString(pipelineC, "__interceptedServiceName"), (end - start) / 1e6);
		pipelineC.destroy();
	}
}
