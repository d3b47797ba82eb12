/*
 * The NSNode kind that reports itself as a field, with two added string attributes.
 */
package com.zallador.wx.idata2pojo.svc;

public class RecordField extends NSNode {
  private String field_opt;
  private String is_soap_array_encoding_used;

  /**
   * Overrides NSNode's false; callers use this to tell fields from named nodes.
   */
  public boolean isField() {
    return true;
  }
  
  public String getField_opt() {
    return field_opt;
  }
  public void setField_opt(String field_opt) {
    this.field_opt = field_opt;
  }
  public String getIs_soap_array_encoding_used() {
    return is_soap_array_encoding_used;
  }
  public void setIs_soap_array_encoding_used(String is_soap_array_encoding_used) {
    this.is_soap_array_encoding_used = is_soap_array_encoding_used;
  }
}
