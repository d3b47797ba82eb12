/*
 * Runs WxInterceptor as a processor of the invoke chain and calls the Java services of test.svc
 * through Service.doInvoke, so interceptors act as they do on a server. add builds and registers
 * an interceptor in the WxInterceptor singleton, and invoke builds a pipeline with a name and a
 * nested customer document. The services in test.svc read and write wrapper keys such as
 * __pipeline, __interceptorStorage and __cancelServiceInvocation, and the tests check their
 * effects in the returned pipeline. After each test every interceptor is removed and the REENTERED
 * counter is reset, so the tests do not depend on one another.
 */
package com.zallador.wx.is.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.lang.flow.FlowException;
import com.wm.lang.ns.NSName;
import com.zallador.util.IDataMap;
import com.zallador.wx.is.interceptor.logger.Logger;
import com.zallador.wx.is.interceptor.measure.MeasurementRuntimeGraphStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import test.svc;

/**
 * Runs WxInterceptor in the invoke chain of the Integration Server stand-in, as the host does.
 */
public class WxInterceptorTest {

	@BeforeClass
	public static void registerInInvokeChain() {
		// Registered once for the class; without it doInvoke would run the services with no
		// interception at all.
		InvokeManager.getDefault().registerProcessor(WxInterceptor.getInstance());
	}

	@After
	public void removeInterceptors() {
		// Interceptors live in the shared singleton, so any that one test adds would otherwise
		// intercept calls in later tests.
		for (InterceptorService interceptor : WxInterceptor.listInterceptServices()) {
			WxInterceptor.removeInterceptor(interceptor.getId());
		}
		svc.REENTERED.set(0);
	}

	static List<String> list(String... services) {
		return Arrays.asList(services);
	}

	static InterceptorService add(int id, String service, List<String> pre, List<String> post, String... filters) throws Exception {
		// The interceptor is returned after it is registered, so a test can still add parameters
		// or error services to it.
		InterceptorService interceptor = WxInterceptorHelper.createInterceptService(id, service, pre, post, list(filters));
		WxInterceptor.addInterceptor(interceptor);
		return interceptor;
	}

	static IDataMap invoke(String service, String name, String country) throws Exception {
		IDataMap customer = new IDataMap();
		customer.put("country", country);
		IDataMap pipeline = new IDataMap();
		pipeline.put("name", name);
		pipeline.put("customer", customer.getIData());
		// doInvoke returns the pipeline as it stands after the service and its interceptors have
		// run.
		return new IDataMap(Service.doInvoke(NSName.create(service), pipeline.getIData()));
	}

	@Test
	public void runsPreAndPostServicesAroundService() throws Exception {
		// The parameter mode=audit reaches the pre-service as the first entry of
		// __interceptorParameters.
		add(1, "test.svc:echo", list("test.svc:upper"), list("test.svc:post")).addInterceptorParameter("mode", "audit");

		IDataMap result = invoke("test.svc:echo", "anna", "FR");

		// upper changed the input name, preSaw joins service name, interceptor id 1 and the
		// parameter value, echo still ran, and post saw success and the value stored by upper.
		assertEquals("ANNA", result.get("name"));
		assertEquals("test.svc:echo|1|audit", result.get("preSaw"));
		assertEquals("yes", result.get("echoed"));
		assertEquals(Boolean.TRUE, result.get("succeeded"));
		assertEquals("pre", result.get("stored"));
	}

	@Test
	public void matchesNamesExactlyOrAsRegularExpressionAfterANoHit() throws Exception {
		// Before any interceptor is added, the name passes through unchanged.
		assertEquals("anna", invoke("test.svc:echo", "anna", "FR").get("name"));
		// No interceptor has the exact name test.svc:echo, so the name is then tried against the
		// regular expression test\\.svc:ec.*, which matches it.
		add(1, "test\\.svc:ec.*", list("test.svc:upper"), list());
		assertEquals("ANNA", invoke("test.svc:echo", "anna", "FR").get("name"));

		// clearing one name drops its interceptors from the other names they were cached under
		InterceptorStore store = new InterceptorStore();
		// Looking up echo and fail each matches this pattern, so the interceptor is cached under
		// both names.
		store.addInterceptor(new InterceptorService("test\\.svc:.*", 2));
		assertEquals(1, store.getInterceptServices("test.svc:echo").size());
		assertEquals(1, store.getInterceptServices("test.svc:fail").size());
		store.clear("test.svc:echo");
		// After echo is cleared, the lookup for fail returns null rather than an empty list, which
		// shows that its cache entry was dropped too.
		assertNull(store.getInterceptServices("test.svc:fail"));
	}

	@Test
	public void cancelSkipsServiceAndPostServices() throws Exception {
		// cancel sets __cancelServiceInvocation, so neither echo nor the post-service runs.
		add(1, "test.svc:echo", list("test.svc:cancel"), list("test.svc:post"));

		IDataMap result = invoke("test.svc:echo", "anna", "FR");

		assertNull(result.get("echoed"));
		assertNull(result.get("succeeded"));
	}

	@Test
	public void filterChoosesOnNestedDocument() throws Exception {
		// The filter reaches the nested customer document through the pipeline variable, so the
		// interceptor runs only for country DE.
		add(1, "test.svc:echo", list("test.svc:upper"), list(), "pipeline.customer.country == 'DE'");

		assertEquals("ANNA", invoke("test.svc:echo", "anna", "DE").get("name"));
		assertEquals("anna", invoke("test.svc:echo", "anna", "FR").get("name"));
	}

	@Test
	public void failingServiceRunsErrorServicesAndRethrowsAsTheyDecide() throws Exception {
		// The error service gets channel=mail as an input parameter, which recover reads.
		add(1, "test.svc:fail", list(), list("test.svc:post"))
				.addErrorService(new InvokeService(InvokeServiceList.TYPE.ERROR, "test.svc:recover", true)
						.addInputParameter("channel", "mail"));

		IDataMap pipeline = new IDataMap();
		// recover copies rethrow into __rethrowServiceException, so false keeps the failure from
		// reaching the caller.
		pipeline.put("rethrow", "false");
		Service.doInvoke(NSName.create("test.svc:fail"), pipeline.getIData());
		assertEquals("test.svc:fail|mail", pipeline.get("recovered"));
		// The wrapper keys and the error service's input parameter do not leak into the caller's
		// pipeline, while post still runs and records the failure.
		assertNull(pipeline.get("__interceptedServiceName"));
		assertNull(pipeline.get("channel"));
		assertEquals(Boolean.FALSE, pipeline.get("succeeded"));

		// With rethrow set to true on the same pipeline, the FlowException reaches the caller as
		// the cause of an InvokeException.
		pipeline.put("rethrow", "true");
		try {
			Service.doInvoke(NSName.create("test.svc:fail"), pipeline.getIData());
			fail("the exception was not rethrown");
		} catch (InvokeException e) {
			assertTrue(e.getCause() instanceof FlowException);
		}
	}

	@Test
	public void circularInvocationGuardStopsInterceptorItsServicesCallAgain() throws Exception {
		// reenter calls echo again from inside its own pre-service; the guard skips the
		// interceptor on the nested call, so reenter runs once instead of counting up to its limit
		// of 5.
		add(1, "test.svc:echo", list("test.svc:reenter"), list());
		invoke("test.svc:echo", "anna", "FR");
		assertEquals(1, svc.REENTERED.get());

		WxInterceptor.removeInterceptor(1);
		svc.REENTERED.set(0);
		// The same guard holds when the re-entering call comes from a post-service.
		add(2, "test.svc:echo", list(), list("test.svc:reenter"));
		invoke("test.svc:echo", "anna", "FR");
		assertEquals(1, svc.REENTERED.get());

		svc.REENTERED.set(0);
		// The guard also covers error services: refail invokes fail again, but refail itself runs
		// only once.
		add(3, "test.svc:fail", list(), list()).addErrorService(new InvokeService(InvokeServiceList.TYPE.ERROR, "test.svc:refail", true));
		invoke("test.svc:fail", "anna", "FR");
		assertEquals(1, svc.REENTERED.get());
	}

	@Test
	public void managesInterceptorsAtRunTime() throws Exception {
		add(7, "test.svc:echo", list("test.svc:upper"), list());
		assertEquals(1, WxInterceptor.listInterceptServices().size());
		// The JSON listing includes each pre-service under the key serviceToInvoke.
		assertTrue(WxInterceptor.listInterceptServicesAsJson().contains("\"serviceToInvoke\":\"test.svc:upper\""));

		// toogleInterceptorState flips the active flag, and the second call below switches it back
		// on.
		WxInterceptor.getInstance().toogleInterceptorState(7);
		assertFalse(WxInterceptor.getInstance().isInterceptorActive(7));
		assertEquals("anna", invoke("test.svc:echo", "anna", "FR").get("name"));

		WxInterceptor.getInstance().toogleInterceptorState(7);
		assertEquals("ANNA", invoke("test.svc:echo", "anna", "FR").get("name"));

		WxInterceptor.removeInterceptor(7);
		assertEquals("anna", invoke("test.svc:echo", "anna", "FR").get("name"));
	}

	@Test
	public void measuresRuntimeGraphOfRootServiceAndItsCallees() throws Exception {
		String measure = "wx.interceptor.pub.interceptors.measureRuntimeGraph:";
		// measureRuntimePre stores a start time in __interceptorStorage, and measureRuntimePost
		// adds the elapsed milliseconds to the graph.
		add(1, "test.svc:outer", list(measure + "measureRuntimePre"), list(measure + "measureRuntimePost"));

		// outer calls echo, so the graph holds outer as its root with echo as a child, each
		// invoked once.
		invoke("test.svc:outer", "anna", "FR");

		String json = WxInterceptor.getMeasurementGraphAsJson();
		assertTrue(json, json.startsWith("[{\"serviceName\":\"test.svc:outer\""));
		assertTrue(json, json.contains("\"children\":[{\"serviceName\":\"test.svc:echo\""));
		assertTrue(json, json.contains("\"invocations\":\"1\""));
		MeasurementRuntimeGraphStore.getInstance().clearMeasurements();
		// After clearMeasurements the graph serialises as an empty JSON array.
		assertEquals("[]", WxInterceptor.getMeasurementGraphAsJson());
	}

	@Test
	public void parsesAnnotationsInServiceComment() {
		String home = System.getProperty("is.home");
		// is.home is pointed at src/test/resources, where the annotated service is found, and
		// restored in finally.
		System.setProperty("is.home", "src/test/resources");
		try {
			InterceptorService annotated = new InterceptorService("test.svc:annotated", 1);
			annotated.parseServiceForAnnotations();

			assertEquals("test.svc:upper", annotated.getPreServiceList().get(0).getServiceToInvoke());
			// toString lists the service, active flag, type and parameters, with each parameter
			// followed by a comma and a space.
			assertEquals("Service: test.svc:post. active: true. type: POST. parameters: mode=audit, ", annotated.getPostServiceList().get(0).toString());
			assertEquals("test.svc:recover", annotated.getErrorServiceList().get(0).getServiceToInvoke());
		} finally {
			System.setProperty("is.home", home);
		}
	}

	@Test
	public void logsThroughJournalAndLog4j() {
		final List<String> log4jMessages = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				log4jMessages.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		ByteArrayOutputStream journal = new ByteArrayOutputStream();
		PrintStream out = System.out;
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
		// The captured System.out shows the journal side, and the appender added above captures
		// the log4j side.
		System.setOut(new PrintStream(journal));
		try {
			// One call must reach both outputs.
			Logger.logInfo("interceptor started");
		} finally {
			System.setOut(out);
			org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		}
		assertTrue(log4jMessages.contains("interceptor started"));
		assertTrue(journal.toString().contains("interceptor started"));
	}
}
