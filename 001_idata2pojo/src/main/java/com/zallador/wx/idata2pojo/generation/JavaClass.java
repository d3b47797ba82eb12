/*
 * Wraps a code-model type, exposing its full name and array type; the raw type is reachable only
 * from this package and subclasses.
 */
package com.zallador.wx.idata2pojo.generation;

import com.sun.codemodel.JType;

/**
 * Object read access to java class
 *
 */
public class JavaClass {
	private JType ref;
	
	public JavaClass(JType ref) {
	    this.ref = ref;
    }
	
	public String fullName() { 
		return ref.fullName(); 
	}
	
	public JavaClass array() {
		return new JavaClass(ref.array());
	}
	
	protected JType getJCodeModelType() {
		return ref;
	}
	
	
	
}
