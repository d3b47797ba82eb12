package com.zallador.wx.idata2pojo.svc;

/**
 * The flow of a service, as ServiceNode holds it; none of its content is read.
 */
public class Flow {
}
