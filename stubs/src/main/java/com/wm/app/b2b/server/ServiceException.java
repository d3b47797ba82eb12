package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Stand-in for the Integration Server's ServiceException.
 */
public class ServiceException extends ServerException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message, null);
    }
}
