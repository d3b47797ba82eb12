/*
 * Wraps a Node together with a name and an integer lock status, and offers plain accessors and a
 * one-line toString.
 */
package com.zallador.wx.idata2pojo.svc;

public class GetNodeOutputForDocumentType {
  private String name;
  private int LOCK_STATUS;
  private Node node;
  
  @Override
  public String toString() {
    return "GetNodeOutput [name=" + name + ", LOCK_STATUS=" + LOCK_STATUS + ", node=" + node + "]";
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getLOCK_STATUS() {
    return LOCK_STATUS;
  }

  public void setLOCK_STATUS(int lOCK_STATUS) {
    LOCK_STATUS = lOCK_STATUS;
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  
}
