package com.zallador.wx.idata2pojo.svc;

/**
 * Input of wm.server.ns:getNode: the full name of the node to fetch.
 */
public class GetNodeInput {
  /**
   * Full node name in folder:node form, such as test.docs:Person.
   */
  private String name;

  public GetNodeInput(String name) {
    this.name = name;
  }
}
