/*
 * Extends Node with service-level settings: type strings, a signature of input and output
 * RecordFields, audit settings and a flow. It keeps Node's name and package accessors but blocks
 * the field-name pair, so code that walks nodes generically must read a service's name through
 * getNode_nsName. It also keeps its own modifiable value instead of the inherited one.
 */
package com.zallador.wx.idata2pojo.svc;

import org.apache.commons.lang3.NotImplementedException;

public class ServiceNode extends Node {
  
  
  private String svc_type;
  private String svc_subtype;
  /**
   * Holds the input and output records; null until set.
   */
  private ServiceSignature svc_sig;
  private String svc_sigtype;
  private String svc_in_validator_options;
  private String svc_out_validator_options;
  private String icontext_policy;
  private String auditoption;
  private AuditSettings auditsesstings;
  private String pipeline_option;
  /**
   * Declared again here, hiding NSNode's private field of the same name; the overridden accessors
   * below read and write only this copy, so the inherited one stays null.
   */
  private String modifiable;
  private Flow flow;

  // A service has no field name, unlike the other node types
  @Override
  public String getField_name() {
    // NotImplementedException is unchecked, so a caller holding this object as an NSNode gets a
    // runtime failure, not a compile error.
    throw new NotImplementedException("This should never be called on a service node");
  }
  @Override
  public void setField_name(String field_name) {
    // Throws even for a null argument, so on a service node_nsName can only be set through
    // setNode_nsName.
    throw new NotImplementedException("This should never be called on a service node");
  }

  public String getSvc_type() {
    return svc_type;
  }

  public void setSvc_type(String svc_type) {
    this.svc_type = svc_type;
  }

  public String getSvc_subtype() {
    return svc_subtype;
  }

  public void setSvc_subtype(String svc_subtype) {
    this.svc_subtype = svc_subtype;
  }

  public ServiceSignature getSvc_sig() {
    return svc_sig;
  }

  public void setSvc_sig(ServiceSignature svc_sig) {
    this.svc_sig = svc_sig;
  }

  public String getSvc_sigtype() {
    return svc_sigtype;
  }

  public void setSvc_sigtype(String svc_sigtype) {
    this.svc_sigtype = svc_sigtype;
  }

  public String getSvc_in_validator_options() {
    return svc_in_validator_options;
  }

  public void setSvc_in_validator_options(String svc_in_validator_options) {
    this.svc_in_validator_options = svc_in_validator_options;
  }

  public String getSvc_out_validator_options() {
    return svc_out_validator_options;
  }

  public void setSvc_out_validator_options(String svc_out_validator_options) {
    this.svc_out_validator_options = svc_out_validator_options;
  }

  public String getIcontext_policy() {
    return icontext_policy;
  }

  public void setIcontext_policy(String icontext_policy) {
    this.icontext_policy = icontext_policy;
  }

  public String getAuditoption() {
    return auditoption;
  }

  public void setAuditoption(String auditoption) {
    this.auditoption = auditoption;
  }

  public AuditSettings getAuditsesstings() {
    return auditsesstings;
  }

  public void setAuditsesstings(AuditSettings auditsesstings) {
    this.auditsesstings = auditsesstings;
  }

  public String getPipeline_option() {
    return pipeline_option;
  }

  public void setPipeline_option(String pipeline_option) {
    this.pipeline_option = pipeline_option;
  }

  @Override
  public String getModifiable() {
    return modifiable;
  }

  @Override
  public void setModifiable(String modifiable) {
    this.modifiable = modifiable;
  }

  public Flow getFlow() {
    return flow;
  }

  public void setFlow(Flow flow) {
    this.flow = flow;
  }

}
