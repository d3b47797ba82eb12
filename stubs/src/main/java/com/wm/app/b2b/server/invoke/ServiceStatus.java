package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;

/**
 * Stand-in for the Integration Server's service status: holds the return value of a call.
 */
public class ServiceStatus {

    private IData returnValue;

    public IData getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(IData returnValue) {
        this.returnValue = returnValue;
    }
}
