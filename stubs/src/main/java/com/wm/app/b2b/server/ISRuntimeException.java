package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's ISRuntimeException.
 */
public class ISRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
