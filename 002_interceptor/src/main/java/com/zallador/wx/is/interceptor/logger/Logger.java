/*
 * Routes interceptor log messages to two sinks: errors and info go to both the Integration Server
 * journal log and a log4j logger, while debug and trace go to log4j only. Loading the class runs
 * LoggerFactory.init first, so a missing log4j.xml makes class initialization fail.
 */
package com.zallador.wx.is.interceptor.logger;

import com.wm.util.JournalLogger;

public class Logger {
	private static org.apache.log4j.Logger standardLogger = org.apache.log4j.Logger.getLogger("com.zallador.wx.is.interceptor.WxInterceptor");
	static {
		LoggerFactory.init();
	}
		
	public Logger() {
	}
	
	private static void  logMsg(final String message, final int severity) {
		
		try {
			// A failure here is printed to the console together with the message and does not
			// prevent the log4j call that distributeLogMsg makes next.
			JournalLogger.log(4, 90, severity, "WxInterceptor", message);
		} catch (Exception e) {
			String msg = "JournalLogger is not available:" + e + ". Message: " + message;
			System.out.println(msg);
			e.printStackTrace();
		}
	}
	
	private static void log4jMsg(final String message, final int severity) {
		// Severity 1 maps to error, 3 to info, 4 to debug and 5 to trace; any other value falls
		// back to info.
		switch (severity) {
		case 1:
			standardLogger.error(message);
			break;
		case 3:
			standardLogger.info(message);
			break;
		case 4:
			standardLogger.debug(message);
			break;
		case 5:
			standardLogger.trace(message);
			break;
		default:
			standardLogger.info(message);
		}
	}

	private static void distributeLogMsg(final String message, final int severity) {
		logMsg(message, severity);
		log4jMsg(message, severity);
	}
	
	public static void logError(final String message) {
		distributeLogMsg(message, 1);
	}
	
	public static void logInfo(final String message) {
		distributeLogMsg(message, 3);
	}

	public static void logDebug(final String message) {
		log4jMsg(message, 4);
	}

	public static void logTrace(final String message) {
		log4jMsg(message, 5);
	}
}
