package com.wm.util.coder;

/**
 * Stand-in for the Integration Server's InvalidDatatypeException.
 */
public class InvalidDatatypeException extends Exception {
    private static final long serialVersionUID = 1L;
}
