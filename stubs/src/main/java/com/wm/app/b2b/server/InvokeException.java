package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Stand-in for the Integration Server's InvokeException: a service failed, and the cause is what it
 * threw.
 */
public class InvokeException extends ServerException {
    private static final long serialVersionUID = 1L;

    public InvokeException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
