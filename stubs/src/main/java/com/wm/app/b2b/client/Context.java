package com.wm.app.b2b.client;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Stand-in for the Integration Server client's session. The stand-in server runs in this JVM, so
 * connect checks neither the address nor the credentials, and invoke runs the service here.
 */
public class Context {

    public void connect(String host, int port, String user, String password) throws ServiceException {
    }

    public IData invoke(String folder, String service, IData input) throws ServiceException {
        try {
            return Service.doInvoke(NSName.create(folder + ":" + service), input);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
