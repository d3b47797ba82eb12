/*
 * Same shape as GetNodeOutputForDocumentType but holds a ServiceNode, and with no toString
 * override it prints only in the default Object form.
 */
package com.zallador.wx.idata2pojo.svc;

public class GetNodeOutputForService {
  private String name;
  private int LOCK_STATUS;
  private ServiceNode node;
  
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

  public ServiceNode getNode() {
    return node;
  }

  public void setNode(ServiceNode node) {
    this.node = node;
  }


  
}
