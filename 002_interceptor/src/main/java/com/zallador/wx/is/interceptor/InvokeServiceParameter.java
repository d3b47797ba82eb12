package com.zallador.wx.is.interceptor;

/**
 * A name and value that an invoke service puts into the pipeline of the service it invokes.
 */
public class InvokeServiceParameter {
  private String paramName;
  private String paramValue;

  public InvokeServiceParameter(String paramName, String paramValue) {
    this.paramName = paramName;
    this.paramValue = paramValue;
  }

  public String getParamName() {
    return paramName;
  }

  public String getParamValue() {
    return paramValue;
  }

  /**
   * Renders name=value, as in mode=audit; a null value prints as null.
   */
  @Override
  public String toString() {
    return paramName + "=" + paramValue;
  }
}
