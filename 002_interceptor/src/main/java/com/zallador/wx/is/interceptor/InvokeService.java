package com.zallador.wx.is.interceptor;

import com.zallador.util.IDataMap;
import com.zallador.wx.is.interceptor.logger.Logger;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class InvokeService {
  private String serviceToInvoke = null;

  private List<InvokeServiceParameter> parameterList = new ArrayList<InvokeServiceParameter>();

  private InvokeServiceList.TYPE type = null;

  private boolean active = false;


  /**
   * Throws InvalidConfigurationException when the element has an empty service name or no active
   * attribute.
   */
  public InvokeService(InvokeServiceList.TYPE type, Element elem) throws InvalidConfigurationException {
    this.type = type;
    parseInvokeService(elem);
  }


  /**
   * Takes the values as given, with no check of the service name.
   */
  public InvokeService(InvokeServiceList.TYPE type, String serviceToInvoke, boolean isActive) throws InvalidConfigurationException {
    this.type = type;
    this.serviceToInvoke = serviceToInvoke;
    this.active = isActive;
  }


  /**
   * Parameters are put in list order, and the same pipeline reference that was passed in is
   * returned.
   */
  public IData addParametersToPipeline(final IData pipeline) {
    IDataMap idm = new IDataMap(pipeline);
    for (InvokeServiceParameter param : parameterList) {
      idm.put(param.getParamName(), param.getParamValue());
    }
    return pipeline;
  }


  /**
   * Removes by parameter name only, so a pipeline key with the same name is removed even if it was
   * not set by this service.
   */
  public IData removeParametersFromPipeline(final IData pipeline) {
    IDataMap idm = new IDataMap(pipeline);
    for (InvokeServiceParameter param : parameterList) {
      idm.remove(param.getParamName());
    }
    return pipeline;
  }


  /**
   * On success the pipeline returned by doInvoke replaces the input. When the service is inactive
   * or the call throws, the input pipeline comes back as it is. Exceptions are logged and printed,
   * not rethrown, so a failing invoke does not stop the caller.
   */
  public IData invokeService(IData pipeline) {
    if (active) {
      try {
        Logger.logDebug("Invoking service '" + serviceToInvoke + "' of type " + type);
        NSName serviceName = NSName.create(serviceToInvoke);
        pipeline = Service.doInvoke(serviceName, pipeline);
      }
      catch (Exception e) {
        String msg = "Could not invoke service '" + serviceToInvoke + "': " + e;
        Logger.logError(msg);
        e.printStackTrace();
      }
    } else {
      Logger.logDebug("Service '" + serviceToInvoke + "' of type " + type + " is not active, thus it is not invoked");
    }
    
    return pipeline;
  }


  public String getServiceToInvoke() {
    return serviceToInvoke;
  }


  public InvokeService addInputParameter(String name, String value) {
    parameterList.add(new InvokeServiceParameter(name, value));
    return this;
  }


  public void addInputParameterList(List<InvokeServiceParameter> paramList) {
    parameterList.addAll(paramList);
  }


  private void parseInvokeService(Element elem) throws InvalidConfigurationException {
    // getText is not trimmed. Whitespace-only text passes the empty check, and surrounding spaces
    // stay in the name, so " a:b " is kept as written.
    this.serviceToInvoke = elem.getText();
    if (serviceToInvoke == null || serviceToInvoke.equals("")) {
      throw new InvalidConfigurationException("Service name of invoke element of type " + type.toString() + " must not be empt.");
    }
    // A missing or non-boolean active attribute throws InvalidConfigurationException from here to
    // the caller.
    active = ParseUtil.parseBooleanAttribute(elem, "active");
  }


  /**
   * Always marked active="true". The service name becomes the element's text, which
   * parseInvokeService reads back.
   */
  public static Element createInvokeServiceAsElement(String invokeServiceName) {
    Element invokeService = new Element("invoke");
    invokeService.setAttribute(new Attribute("active", "true"));
    invokeService.addContent(invokeServiceName);
    return invokeService;
  }


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Service: " + serviceToInvoke + ". ");
    sb.append("active: " + active + ". ");
    sb.append("type: " + type + ". ");
    sb.append("parameters: ");
    for (InvokeServiceParameter isp : parameterList) {
      sb.append(isp + ", ");
    }
    return sb.toString();
  }
}
