/*
 * Holds the identity of one intercepted call as four values set once in the constructor: root
 * context, context, service name and interceptor id. equals and hashCode both cover all four, so
 * two entries are equal only when every value matches, with null strings counted as equal to each
 * other.
 */
package com.zallador.wx.is.interceptor;

import java.util.Objects;

/**
 * An interceptor invoked for a service within a context: the entry of the circular-invocation set,
 * which removes entries by equality over all four values.
 */
public class ContextService {

	private String rootContextId;
	private String contextId;
	private String serviceName;
	private int interceptorId;

	public ContextService(String rootContextId, String contextId, String serviceName, int interceptorId) {
		this.rootContextId = rootContextId;
		this.contextId = contextId;
		this.serviceName = serviceName;
		this.interceptorId = interceptorId;
	}

	public String getRootContextId() {
		return rootContextId;
	}

	public String getContextId() {
		return contextId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, so an entry with a null context id still gets a hash
		// consistent with equals.
		return Objects.hash(rootContextId, contextId, serviceName, interceptorId);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(obj instanceof ContextService)) {
			return false;
		}
		ContextService other = (ContextService) obj;
		return Objects.equals(rootContextId, other.rootContextId) && Objects.equals(contextId, other.contextId)
				&& Objects.equals(serviceName, other.serviceName) && interceptorId == other.interceptorId;
	}
}
