package com.zallador.wx.idata2pojo.generation;

/**
 * Thrown when classes cannot be generated for a document type or service.
 */
public class GenerationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure, such as an unknown node name, as cause.
	 */
	public GenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
