package com.wm.app.b2b.server.invoke;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Integration Server's invoke manager: the host registers its invoke chain
 * processors here, each once, in order.
 */
public class InvokeManager {

    private static final InvokeManager DEFAULT = new InvokeManager();

    private final CopyOnWriteArrayList<InvokeChainProcessor> processors = new CopyOnWriteArrayList<>();

    public static InvokeManager getDefault() {
        return DEFAULT;
    }

    public void registerProcessor(InvokeChainProcessor processor) {
        processors.addIfAbsent(processor);
    }

    public List<InvokeChainProcessor> getProcessors() {
        return processors;
    }
}
