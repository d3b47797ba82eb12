/*
 * Configures log4j for the WxInterceptor package once, keeping the configured logger in a static
 * field whose non-null value marks logging as set up. init reads log4j.xml from the package config
 * directory and watches it for changes. initB does the same from log4j.properties and falls back
 * to log4j's basic console setup when that file is absent.
 */
package com.zallador.wx.is.interceptor.logger;

import com.zallador.wx.is.interceptor.WxInterceptor;
import com.wm.app.b2b.server.ServerAPI;

import java.io.File;
import java.util.logging.Level;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class LoggerFactory {

	private static org.apache.log4j.Logger log4jLogger = null; 

	/**
	 * Constructing an instance stores the given logger in the static field, after which both init
	 * and initB skip configuration entirely.
	 */
	public LoggerFactory(final org.apache.log4j.Logger logger) {
		log4jLogger = logger;
	}

	public static void init() {
		if (log4jLogger == null) {
			File configFile = new File(ServerAPI.getPackageConfigDir("WxInterceptor"),"log4j.xml");
			if(configFile.exists() && configFile.canRead()){
				DOMConfigurator.configureAndWatch(configFile.getAbsolutePath());
				log4jLogger = org.apache.log4j.Logger.getLogger(WxInterceptor.class);
				log4jLogger.info("Logging for WxInterceptor configured successfully.");
			}else{
				// Without a readable log4j.xml, init throws instead of falling back, and because
				// Logger calls init from its static block this surfaces as a class initialization
				// error there.
				throw new NullPointerException("Cannot load log4j.xml config from WxInterceptor config dir");
			}
		}
	}
	
	public static void initGsonLogger(){
		java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.google.gson");
		log.setLevel(Level.ALL);
	}
	
	public static void initB() {
		if (log4jLogger == null) {
			String log4jPropFile = "log4j.properties";
			File log4jPropertiesFile = new File(ServerAPI.getPackageConfigDir("WxInterceptor"),log4jPropFile);
			if(log4jPropertiesFile != null && log4jPropertiesFile.exists()){
				System.err.println("Configuring log4j for WxInterceptor from resource "
						+ log4jPropertiesFile.getAbsolutePath());
				// The properties file is re-read for changes every 60 * 1000 ms, that is once a
				// minute.
				PropertyConfigurator.configureAndWatch(log4jPropertiesFile.getAbsolutePath(), 60 * 1000);
			} else {
				System.err.println("No "+log4jPropFile+" file for WxInterceptor found, configuring with default settings.");
				BasicConfigurator.configure();
			}
			log4jLogger = org.apache.log4j.Logger.getLogger(Logger.class);
			log4jLogger.info("Logging for WxInterceptor configured successfully.");
		}
	}
}
