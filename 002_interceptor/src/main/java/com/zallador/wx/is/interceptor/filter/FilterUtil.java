package com.zallador.wx.is.interceptor.filter;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.log4j.Logger;

/**
 * The JEXL engine and the logger that all interceptor filters share.
 */
public class FilterUtil {

	/**
	 * Created once; every filter evaluates with this engine.
	 */
	private static final JexlEngine JEXL_ENGINE = new JexlBuilder().create();

	/**
	 * Logs under the InterceptorFilter name, not FilterUtil.
	 */
	private static final Logger FILTER_LOGGER = Logger.getLogger(InterceptorFilter.class);

	public static JexlEngine getJexlEngine() {
		return JEXL_ENGINE;
	}

	public static Logger getFilterLogger() {
		return FILTER_LOGGER;
	}
}
