/*
 * Represents one interceptor: a target service name, also compiled as a regex, an active flag, an
 * id, an InvokeServiceList of pre, post and error services, a filter, free-form parameters and an
 * invocation counter. It is built either from an <intercept> configuration element through parse
 * or directly by name. Callers ask shouldFilterOut to decide from the pipeline whether this
 * interceptor applies, then use the pre, post and error lists to run its services.
 */
package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.filter.FilterUtil;
import com.zallador.wx.is.interceptor.filter.InterceptorFilter;
import com.zallador.wx.is.interceptor.logger.Logger;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.jdom.Element;

public class InterceptorService {

  private String serviceName = null;
  
  /**
   * Compiled from serviceName in every constructor and in parse. setServiceName changes only the
   * name, so after that call the name and the pattern can differ.
   */
  transient Pattern serviceNameRegExPattern = null;
  
  private boolean active = false;
  
  private InvokeServiceList invokeServiceList = new InvokeServiceList();

  private InterceptorFilter interceptorFilter = new InterceptorFilter();
  
  /**
   * Key under which InterceptorServiceMap stores this interceptor. It stays null until a
   * constructor or parse sets it.
   */
  private Integer id = null;

  /**
   * Counts calls to increaseInvocationCounter; each increment boxes a new Integer.
   */
  private Integer invocationCounter = 0;
  
  private Map<String, Object> interceptorParameters = new HashMap<String, Object>();


  /**
   * The constructor delegates everything to parse, so a missing service, active or id attribute
   * makes construction fail with InvalidConfigurationException.
   */
  public InterceptorService(Element intercept) throws InvalidConfigurationException {
    parse(intercept);
  }


  public InterceptorService(String serviceName) {
    this.serviceName = serviceName;
    // The name is taken as a regular expression, so a dot matches any character. For example
    // "pub.flow:.*" matches every service whose name starts with "pub" plus one character plus
    // "flow:". An invalid regex throws PatternSyntaxException.
    this.serviceNameRegExPattern = Pattern.compile(serviceName);
    this.active = true;

    // abs keeps the id non-negative except for Integer.MIN_VALUE, whose absolute value stays
    // negative. Ids are not checked for uniqueness, and an id shared with another interceptor
    // replaces that one in the id map.
    Random randomGenerator = new Random();
    this.id = Math.abs(randomGenerator.nextInt());
  }


  /**
   * Same as the name-only constructor, but with a caller-chosen id instead of a random one.
   */
  public InterceptorService(String serviceName, Integer interceptorId) {
    this.serviceName = serviceName;
    this.serviceNameRegExPattern = Pattern.compile(serviceName);
    this.active = true;

    this.id = interceptorId;
  }

  public void addInterceptorParameter( String key, Object obj ) {
    interceptorParameters.put(key, obj);
  }
  
  public void setInterceptorParameters( Map<String, Object> params ) {
    // A null map is ignored and the current parameters stay. A non-null map is stored by
    // reference, so later changes to it show up here.
    if ( params != null )
      interceptorParameters = params;
  }
  
  public Map<String, Object> getInterceptorParameters() {
    return interceptorParameters;
  }
  
  public void addFilter( String filter ) {
    interceptorFilter.addFilter(filter);
  }
  
  public void setInterceptorFilter( InterceptorFilter iFilter ) {
    this.interceptorFilter = iFilter;
  }
  
  
  public List<String> getFilterExpressionList() {
    return interceptorFilter.getFilterList();
  }
  
  
  /**
   * Returns true when the interceptor should be skipped for this pipeline. With no filter it never
   * skips; with filters it skips unless hasMatch reports a match.
   */
  public boolean shouldFilterOut( IData pipeline ) {
    if (!interceptorFilter.hasFilter() ) {
      FilterUtil.getFilterLogger().trace("No filter registered for interceptor.");
      return false;
    }
    return !interceptorFilter.hasMatch(pipeline); 
  }

  public void setInvokeServiceList(InvokeServiceList isl) {
    this.invokeServiceList = isl;
  }
  
  public void addPreService(InvokeService invokeService) {
    invokeServiceList.addInvokeService(invokeService, InvokeServiceList.TYPE.PRE);
  }


  public void addPostService(InvokeService invokeService) {
    invokeServiceList.addInvokeService(invokeService, InvokeServiceList.TYPE.POST);
  }


  public void addErrorService(InvokeService invokeService) {
    invokeServiceList.addInvokeService(invokeService, InvokeServiceList.TYPE.ERROR);
  }


  /**
   * Delegates to the InvokeServiceList, passing this interceptor's service name.
   */
  @Deprecated
  public void parseServiceForAnnotations() {
    invokeServiceList.parseServiceForAnnotations(serviceName); 
  }


  public boolean hasPreServices() {
    return invokeServiceList.hasPreServices();
  }


  public boolean hasPostServices() {
    return invokeServiceList.hasPostServices();
  }


  public List<InvokeService> getPostServiceList() {
    return invokeServiceList.getPostServices();
  }


  public List<InvokeService> getPreServiceList() {
    return invokeServiceList.getPreServices();
  }


  public List<InvokeService> getErrorServiceList() {
    return invokeServiceList.getErrorServices();
  }


  public boolean hasErrorServices() {
    return invokeServiceList.hasErrorServices();
  }


  /**
   * Separate IData created for each instance and excluded from serialization by transient.
   */
  transient IData interceptorStorage = IDataFactory.create();


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("ServiceName: " + serviceName + ". ");
    sb.append("active: " + active + ". ");
    sb.append("id: " + id + ".");
    sb.append( invokeServiceList.toString() );
    return sb.toString();
  }


  /**
   * Reads this interceptor's settings from an &lt;intercept&gt; configuration element.
   */
  private void parse(Element interceptNode) throws InvalidConfigurationException {
    // Steps run in a fixed order: service name and its pattern, the required boolean active
    // attribute, the required integer id, then the invoke lists and the filter expressions. The
    // first missing or invalid attribute stops the parse.
    serviceName = interceptNode.getAttributeValue("service");
    if (serviceName == null)
      throw new InvalidConfigurationException("Invalid configuration element. " + "<intercept> element must contain an attribute named 'service' "
          + "which specifies the service to invoke");
    // An invalid regex throws PatternSyntaxException here. It is not an
    // InvalidConfigurationException, so it is not caught by the skip-and-continue loop in
    // InterceptorConfig.parse.
    serviceNameRegExPattern = Pattern.compile(serviceName);

    try {
      active = ParseUtil.parseBooleanAttribute(interceptNode, "active");
    }
    catch (InvalidConfigurationException e) {
      throw new InvalidConfigurationException("Invalid configuration element." + "<intercept> element must contain a boolean attribute (true|false) named 'active' "
          + "which specifies if this service is to be intercepted. Invalid value found: '" + active + "'");
    }
    try {
      id = ParseUtil.parseIntAttribute(interceptNode, "id");
    } catch (InvalidConfigurationException e) {
      throw new InvalidConfigurationException("Invalid configuration element." + "<intercept> element must contain a boolean attribute (true|false) named 'active' "
          + "which specifies if this service is to be intercepted. Invalid value found: '" + active + "'");
    }
    Logger.logDebug("Adding Interceptor for service " + serviceName + ". Active: " + active );
    // Reads the pre, post and error invoke lists from the same element.
    invokeServiceList.parseInterceptorElement(interceptNode);
    parseFilterExpressions(interceptNode);
  }


  /**
   * A missing <filters> element or no <expression> children leaves the filter empty, so
   * shouldFilterOut will return false. Text is trimmed first, so an expression of only spaces is
   * skipped.
   */
  private void parseFilterExpressions(final Element interceptNode) {
    Logger.logDebug("parsing config for filter expressions.");
    
    Element filtersNode = interceptNode.getChild("filters");
    if ( filtersNode == null )
      return;
    
    List<Element> filterExpressionNodes = filtersNode.getChildren("expression");
    if (filterExpressionNodes == null) { 
      return;
    }
    
    for ( Element filterExpressionNode : filterExpressionNodes ) {
      String filterExpression = filterExpressionNode.getTextTrim();
      if ( filterExpression != null && ! "".equals(filterExpression) ) {
        Logger.logTrace("Adding filter expression '" + filterExpression + "' to interceptor");
        this.addFilter(filterExpression);
      }
    }
  }


  public String getServiceName() {
    return serviceName;
  }


  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }


  public boolean isActive() {
    return active;
  }


  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Flips the active flag; calling it twice restores the original state.
   */
  public void toggleActiveState() {
    this.active = !this.active;
  }

  public Pattern getServiceNameRegExPattern() {
    return serviceNameRegExPattern;
  }


  public Integer getId() {
    return id;
  }


  public void setId(Integer id) {
    this.id = id;
  }

  public void increaseInvocationCounter() {
    this.invocationCounter++;
  }


  public Integer getInvocationCounter() {
    return invocationCounter;
  }

}
