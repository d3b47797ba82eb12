package example;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.flow.FlowException;
import com.wm.lang.ns.NSName;
import com.wm.util.ServerException;
import com.zallador.util.IDataMap;

/**
 * The example's own Java services, in the folder example.services: example.services:greet is the
 * public static method greet(IData) of this class.
 */
public final class services {

	/** Greets the input name and calls example.services:lookup. */
	public static final void greet(IData pipeline) throws ServerException {
		// The map writes into pipeline itself, so the greeting reaches the caller without a return
		// value.
		IDataMap pipelineMap = new IDataMap(pipeline);
		// A missing name gives "Hello null".
		pipelineMap.put("greeting", "Hello " + pipelineMap.get("name"));
		// lookup gets the same pipeline, so customerNumber also ends up in greet's output.
		Service.doInvoke(NSName.create("example.services:lookup"), pipeline);
	}

	/** A nested service: looks up a customer number. */
	public static final void lookup(IData pipeline) {
		new IDataMap(pipeline).put("customerNumber", "C-4711");
	}

	/** Pre-service: changes the intercepted service's input to upper case. */
	public static final void shout(IData pipeline) {
		// Works on the intercepted service's own pipeline, held under __pipeline, not on the
		// wrapper around it.
		IDataMap input = new IDataMap((IData) new IDataMap(pipeline).get("__pipeline"));
		// String.valueOf turns a missing name into "null", which becomes "NULL" instead of
		// failing.
		input.put("name", String.valueOf(input.get("name")).toUpperCase());
	}

	/** Post-service: adds whether the intercepted service succeeded to its output. */
	public static final void stamp(IData pipeline) {
		IDataMap wrapper = new IDataMap(pipeline);
		// Without that key the stamp reads succeeded=null.
		new IDataMap((IData) wrapper.get("__pipeline")).put("checkedBy", "stamp, succeeded=" + wrapper.get("__serviceInvocationSucceeded"));
	}

	/** Pre-service: cancels the intercepted service. */
	public static final void cancel(IData pipeline) {
		new IDataMap(pipeline).put("__cancelServiceInvocation", "true");
	}

	/** A failing service. */
	public static final void fail(IData pipeline) throws FlowException {
		throw new FlowException("example.services:fail always fails");
	}

	/** Error service: handles the failure, so the caller does not get the exception. */
	public static final void recover(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		pipelineMap.put("recovered", "true");
		// The flag is the string "false", not a Boolean.
		pipelineMap.put("__rethrowServiceException", "false");
	}
}
