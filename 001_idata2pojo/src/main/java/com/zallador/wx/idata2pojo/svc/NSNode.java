/*
 * Base type for the node model: every attribute, yes/no flags included, is kept as a raw string
 * with no parsing or checks. RecordField extends it directly and Node extends it for named nodes,
 * while rec_fields lets any node hold child fields that may hold their own, forming a tree.
 * isField tells the two families apart without instanceof.
 */
package com.zallador.wx.idata2pojo.svc;

public class NSNode {
  private String node_type;
  /**
   * Flags such as this one are strings, so callers compare text rather than test a boolean.
   */
  private String is_public;
  private String field_name;
  private String field_type;
  private String field_dim;
  private String nillable;
  private String form_qualified;
  private String is_global;
  private String originURI;
  private String modifiable;
  private String rec_ref;
  private String wrapper_type;
  /**
   * Child fields of this node, null until set; each child is itself an NSNode, so nesting can go
   * to any depth.
   */
  private RecordField[] rec_fields;
  
  /**
   * False here and in Node and ServiceNode, which inherit it; RecordField returns true.
   */
  public boolean isField() {
    return false;
  }
  
  public String getField_name() {
    return field_name;
  }

  public void setField_name(String field_name) {
    this.field_name = field_name;
  }

 
  public String getNode_type() {
    return node_type;
  }


  public void setNode_type(String node_type) {
    this.node_type = node_type;
  }


  public String getIs_public() {
    return is_public;
  }


  public void setIs_public(String is_public) {
    this.is_public = is_public;
  }


 


  public String getField_type() {
    return field_type;
  }


  public void setField_type(String field_type) {
    this.field_type = field_type;
  }


  public String getOriginURI() {
    return originURI;
  }


  public void setOriginURI(String originURI) {
    this.originURI = originURI;
  }

  public String getField_dim() {
    return field_dim;
  }


  public void setField_dim(String field_dim) {
    this.field_dim = field_dim;
  }


  public String getNillable() {
    return nillable;
  }


  public void setNillable(String nillable) {
    this.nillable = nillable;
  }


  public String getForm_qualified() {
    return form_qualified;
  }


  public void setForm_qualified(String form_qualified) {
    this.form_qualified = form_qualified;
  }


  public String getIs_global() {
    return is_global;
  }


  public void setIs_global(String is_global) {
    this.is_global = is_global;
  }


  public String getModifiable() {
    return modifiable;
  }


  public void setModifiable(String modifiable) {
    this.modifiable = modifiable;
  }


  /**
   * Returns the stored array itself, so edits to its elements change this node.
   */
  public RecordField[] getRec_fields() {
    return rec_fields;
  }


  public void setRec_fields(RecordField[] rec_fields) {
    this.rec_fields = rec_fields;
  }

  public String getRec_ref() {
    return rec_ref;
  }

  public void setRec_ref(String rec_ref) {
    this.rec_ref = rec_ref;
  }

  public String getWrapper_type() {
    return wrapper_type;
  }

  public void setWrapper_type(String wrapper_type) {
    this.wrapper_type = wrapper_type;
  }


}
