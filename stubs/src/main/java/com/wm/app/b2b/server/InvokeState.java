package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Stand-in for the Integration Server's per-thread invoke state: the context ids (root first) and
 * the call stack of the running services.
 */
public class InvokeState {

    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private final AuditRuntime auditRuntime = new AuditRuntime();
    private final Stack<BaseService> callStack = new Stack<>();

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public AuditRuntime getAuditRuntime() {
        return auditRuntime;
    }

    public Stack<BaseService> getCallStack() {
        return callStack;
    }

    void enter(BaseService service) {
        auditRuntime.contextStack.add(UUID.randomUUID().toString());
        callStack.push(service);
    }

    void leave() {
        auditRuntime.contextStack.remove(auditRuntime.contextStack.size() - 1);
        callStack.pop();
    }

    public static class AuditRuntime {

        private final List<String> contextStack = new ArrayList<>();

        public String[] getContextStack() {
            return contextStack.toArray(new String[0]);
        }

        public UUID[] getContextStackAsUUIDs() {
            return contextStack.stream().map(UUID::fromString).toArray(UUID[]::new);
        }
    }
}
