package com.zallador.wx.idata2pojo;

/**
 * Thrown when an IData cannot be converted to a POJO.
 */
public class ConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as cause for the caller.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
