package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * Stand-in for the Integration Server's listener told when a service has finished.
 */
public interface IServiceCompletionListener {

    int getPriorityID();

    void serviceSucceeded(IData pipeline) throws ServerException;

    void serviceFailed(IData pipeline, IData extraData) throws ServerException;
}
