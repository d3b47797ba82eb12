/*
 * Checked exception for invalid interceptor configuration elements or attributes.
 */
package com.zallador.wx.is.interceptor;

public class InvalidConfigurationException extends Exception {
  public InvalidConfigurationException(String msg) {
    super(msg);
  }
}
