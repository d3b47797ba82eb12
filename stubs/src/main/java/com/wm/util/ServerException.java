package com.wm.util;

/**
 * Stand-in for the Integration Server's checked ServerException.
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
