/*
 * Loads interceptor definitions from an XML file into an InterceptorStore, and builds elements in
 * the same shape that the parser reads. readConfig finds the file, builds a JDOM document from it
 * and hands the root to parse. parse turns each <intercept> child into an InterceptorService.
 * makeInterceptServiceConfigAsElement produces an <intercept> element with pre and post lists and
 * filters that parse can read back. readConfig logs every failure and never throws to its caller.
 */
package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.logger.Logger;
import com.wm.app.b2b.server.ServerAPI;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class InterceptorConfig {
  public static void parse(Element interceptorConfigRoot, InterceptorStore interceptorStore) throws IOException, JDOMException {
    final List<Element> interceptList = interceptorConfigRoot.getChildren("intercept");
    // Returning here, before clearAll, keeps the interceptors already in the store when the file
    // has no <intercept> elements.
    if ((interceptList == null) || (interceptList.size() == 0)) {
      Logger.logInfo("There are no elements to parse in the config file");

      return;
    }

    // The store is emptied only once at least one element exists. Elements that fail with
    // InvalidConfigurationException are logged and skipped, so the store can end up holding fewer
    // interceptors than the file lists.
    interceptorStore.clearAll();

    for (Element interceptElem : interceptList) {
      try {
        InterceptorService intercept = new InterceptorService(interceptElem);
        interceptorStore.addInterceptor(intercept);
      }
      catch (InvalidConfigurationException e) {
        Logger.logError("Could not parse intercept element: " + e);
      }
    }
  }
  
  /**
   * The element is always marked active="true", and the id is written as its decimal text, so id 7
   * gives id="7". filterExpressions is iterated directly, so it must not be null; an empty list
   * yields an empty <filters> element.
   */
  public static Element makeInterceptServiceConfigAsElement(int id, String serviceName, List<String> preServiceList, List<String> postServiceList, List<String> filterExpressions ) {
    Element intercept = new Element("intercept");
    intercept.setAttribute(new Attribute("service", serviceName));
    intercept.setAttribute(new Attribute("active", "true"));
    intercept.setAttribute(new Attribute("id", "" + id));
    intercept.addContent(InvokeServiceList.createInvokeServiceListAsElement(preServiceList, InvokeServiceList.TYPE.PRE));
    intercept.addContent(InvokeServiceList.createInvokeServiceListAsElement(postServiceList, InvokeServiceList.TYPE.POST));
    Element filters = new Element("filters");
    for (String filterExpression : filterExpressions) {
      // Each expression becomes its own <expression> child of <filters>, which is the shape
      // InterceptorService.parseFilterExpressions reads back.
      filters.addContent(new Element("expression").setText(filterExpression));
    }
    intercept.addContent(filters);
    return intercept;
  }

  public static void readConfig(InterceptorStore interceptorStore) {
    try {
      Logger.logDebug("Starting to read config.");
      File configFile = locateConfigFile();

      if (configFile == null) {
        Logger.logError("Did not find a config file!");
        return;
      }

      Logger.logInfo("Starting to parse WxInterceptor config file located at " + configFile.getAbsolutePath());

      try {
        SAXBuilder saxb = new SAXBuilder();
        // external entities are not resolved when reading the configuration
        saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Any IOException or JDOMException from reading, and any parse exception, is caught below.
        // Nothing new has been added to the store at that point.
        Document doc = saxb.build(configFile);

        Element root = doc.getRootElement();
        parse(root, interceptorStore);
      }
      catch (IOException ioe) {
        Logger.logError("could not load Wxnterceptor configuration file from '" + configFile.getAbsolutePath() + "', an IOException occured: " + ioe);
      }
      catch (JDOMException e) {
        Logger.logError("could not load WxInterceptor configuration file from '" + configFile.getAbsolutePath() + "', an Jdom exception occured: " + e);
      }

      Logger.logInfo("WxInterceptor config file successfully parsed.");
    }
    catch (Exception e  ) {
      Logger.logError("Could not read config file: " + e);
    }
  }


  /**
   * The relative ./resources path is resolved against the JVM working directory and is tried
   * first. The WxInterceptor package config directory is the fallback. Each miss logs an error, so
   * a file found by the fallback still leaves one error in the log.
   */
  private static File locateConfigFile()
  { 
    String configFileName = "intercept.cnf.xml";
    String pathToConfigFile = "./resources/" + configFileName;
    File configFile = getConfigFile(pathToConfigFile);
    if (configFile != null) {
      return configFile;
    }

    configFile = new File(ServerAPI.getPackageConfigDir("WxInterceptor"), configFileName);
    configFile = getConfigFile(configFile.getAbsolutePath());
    if (configFile != null) {
      return configFile;
    }
      
    return null;
  }
  
  
  /**
   * Accepts the path only if it exists and is a regular file. A directory with the config file's
   * name is rejected and null is returned.
   */
  private static File getConfigFile( String pathToConfigFile ) {
  
    File configFile = new File(pathToConfigFile);

    if ((configFile != null) && (configFile.exists()) && (configFile.isFile())) {
      return configFile;
    }

    Logger.logError("could not load WxInterceptor configuration file from '" + pathToConfigFile + ", file does not exist");
    return null;
  }
}
