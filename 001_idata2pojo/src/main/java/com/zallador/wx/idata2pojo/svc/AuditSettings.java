/*
 * Holds four independent string settings, reached from ServiceNode through its auditsesstings
 * field, as a mutable bean; setters store whatever they are given, null included, and getters
 * return it unchanged.
 */
package com.zallador.wx.idata2pojo.svc;

public class AuditSettings {
  /**
   * Like the other three fields, this stays null until its setter is called.
   */
  private String document_data;
  private String startExecution;
  private String stopExecution;
  private String onError;

  public String getDocument_data() {
    return document_data;
  }

  public void setDocument_data(String document_data) {
    this.document_data = document_data;
  }

  public String getStartExecution() {
    return startExecution;
  }

  public void setStartExecution(String startExecution) {
    this.startExecution = startExecution;
  }

  public String getStopExecution() {
    return stopExecution;
  }

  public void setStopExecution(String stopExecution) {
    this.stopExecution = stopExecution;
  }

  public String getOnError() {
    return onError;
  }

  public void setOnError(String onError) {
    this.onError = onError;
  }

}
