/*
 * Runs each call through the registered processors, then a Java service found by reflection on the
 * folder's class. Flow services, which the real server also runs, fail here as Unknown service.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.ServerException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Integration Server's service invocation. The service "folder.sub:name" is the
 * public static method name(IData) of the class folder.sub, the form of the server's Java services.
 * A call passes through every registered invoke chain processor before the service itself runs.
 */
public class Service {

    public static IData doInvoke(NSName name, IData pipeline) throws ServerException {
        InvokeState state = InvokeState.getCurrentState();
        BaseService service = new BaseService(name);
        state.enter(service);
        try {
            List<InvokeChainProcessor> chain = new ArrayList<>(InvokeManager.getDefault().getProcessors());
            chain.add(Service::runService);
            ServiceStatus status = new ServiceStatus();
            Iterator<InvokeChainProcessor> it = chain.iterator();
            it.next().process(it, service, pipeline, status);
            return status.getReturnValue() != null ? status.getReturnValue() : pipeline;
        } finally {
            state.leave();
        }
    }

    private static void runService(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException {
        String[] name = service.toString().split(":");
        Method method;
        try {
            method = Class.forName(name[0]).getMethod(name[1], IData.class);
        } catch (ReflectiveOperationException | ArrayIndexOutOfBoundsException e) {
            throw new ServiceException("Unknown service: " + service);
        }
        try {
            Object result = method.invoke(null, pipeline);
            if (result instanceof IData) {
                status.setReturnValue((IData) result);
            }
        } catch (InvocationTargetException e) {
            throw new InvokeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServiceException("Cannot run service " + service + ": " + e);
        }
    }
}
