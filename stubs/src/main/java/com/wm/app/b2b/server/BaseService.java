package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

/**
 * Stand-in for the Integration Server's service object, as the invoke chain and the call stack
 * hold it.
 */
public class BaseService {

    private final NSName name;

    public BaseService(NSName name) {
        this.name = name;
    }

    public NSName getNSName() {
        return name;
    }

    @Override
    public String toString() {
        return name.getFullName();
    }
}
