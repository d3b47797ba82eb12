package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Stand-in for the Integration Server's invoke chain element: each processor calls the next one
 * from the chain.
 */
public interface InvokeChainProcessor {

    void process(Iterator chain, BaseService baseService, IData pipeline, ServiceStatus status) throws ServerException;
}
