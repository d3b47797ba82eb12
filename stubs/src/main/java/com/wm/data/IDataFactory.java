package com.wm.data;

/**
 * Stand-in for the Integration Server's IDataFactory.
 */
public class IDataFactory {

    public static IData create() {
        return new IData();
    }
}
