/*
 * Pairs the input and output RecordFields of a service signature; each can carry nested rec_fields
 * describing its contents.
 */
package com.zallador.wx.idata2pojo.svc;

public class ServiceSignature {
  private RecordField sig_in;
  private RecordField sig_out;

  public RecordField getSig_in() {
    return sig_in;
  }

  public void setSig_in(RecordField sig_in) {
    this.sig_in = sig_in;
  }

  public RecordField getSig_out() {
    return sig_out;
  }

  public void setSig_out(RecordField sig_out) {
    this.sig_out = sig_out;
  }

}
