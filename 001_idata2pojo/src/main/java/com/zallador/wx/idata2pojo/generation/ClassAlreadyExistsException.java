/*
 * Checked exception carrying only a cause, raised when a generated class name is already taken.
 */
package com.zallador.wx.idata2pojo.generation;

public class ClassAlreadyExistsException extends Exception {
	private static final long serialVersionUID = 7435715514975570137L;

	public ClassAlreadyExistsException(Throwable t) {
		super(t);
	}
}
