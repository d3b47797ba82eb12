package com.wm.app.b2b.client;

/**
 * Stand-in for the Integration Server client's ServiceException: a call that failed.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
