/*
 * Adds a name and a package to NSNode and reroutes the field-name accessors to the name field.
 */
package com.zallador.wx.idata2pojo.svc;

public class Node extends NSNode {
  private String node_nsName; 
  private String node_pkg;
  
  @Override
  public String getField_name() {
    return node_nsName;
  }
  @Override
  public void setField_name(String field_name) {
    this.node_nsName = field_name;
  }
  
  public String getNode_nsName() {
    return node_nsName;
  }
  public void setNode_nsName(String node_nsName) {
    this.node_nsName = node_nsName;
  }
  public String getNode_pkg() {
    return node_pkg;
  }
  public void setNode_pkg(String node_pkg) {
    this.node_pkg = node_pkg;
  }
}
