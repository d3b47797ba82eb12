package com.wm.lang.flow;

/**
 * Stand-in for the Integration Server's FlowException, thrown by a failing service.
 */
public class FlowException extends Exception {
    private static final long serialVersionUID = 1L;

    public FlowException(String message) {
        super(message);
    }
}
