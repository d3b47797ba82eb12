/*
 * Registers WxInterceptor in the invoke chain and then drives it as a host would. Interceptors 1
 * to 3 are added for greet, a pattern over names starting with gr and fail, the services are
 * invoked and the results are printed. Interceptor 1 is then switched off, the list is shown as
 * JSON and interceptor 2 as configuration XML before it is removed. Interceptor 4 measures three
 * greet calls, whose runtime graph is printed and cleared. Finally an interceptor is read from
 * annotations and the configuration is reloaded.
 */
package com.zallador.examples;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.zallador.util.IDataMap;
import com.zallador.wx.is.interceptor.InterceptorConfig;
import com.zallador.wx.is.interceptor.InterceptorService;
import com.zallador.wx.is.interceptor.InvokeService;
import com.zallador.wx.is.interceptor.InvokeServiceList;
import com.zallador.wx.is.interceptor.WxInterceptor;
import com.zallador.wx.is.interceptor.WxInterceptorHelper;
import com.zallador.wx.is.interceptor.measure.MeasurementRuntimeGraphStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.output.XMLOutputter;

/**
 * Does the host's part for WxInterceptor: registers it in the invoke chain of the Integration
 * Server stand-in, adds interceptors at run time and invokes the services of example.services.
 */
public class InterceptorExample {

	private static final String MEASURE = "wx.interceptor.pub.interceptors.measureRuntimeGraph:";

	public static void main(String[] args) throws Exception {
		// Without this registration the invokes below would run with no interception.
		InvokeManager.getDefault().registerProcessor(WxInterceptor.getInstance());
		WxInterceptor interceptor = WxInterceptor.getInstance();
		System.out.println("WxInterceptor version: " + WxInterceptorHelper.getManifestVersion());

		WxInterceptor.addInterceptor(WxInterceptorHelper.createInterceptService(1, "example.services:greet",
				list("example.services:shout"), list("example.services:stamp")));
		// The service name is a regular expression, and the filter limits cancelling to calls
		// whose customer country is DE.
		WxInterceptor.addInterceptor(WxInterceptorHelper.createInterceptService(2, "example.services:gr.*",
				list("example.services:cancel"), list(), list("pipeline.customer.country == 'DE'")));
		InterceptorService onFailure = WxInterceptorHelper.createInterceptService(3, "example.services:fail", list(), list("example.services:stamp"));
		onFailure.addErrorService(new InvokeService(InvokeServiceList.TYPE.ERROR, "example.services:recover", true));
		WxInterceptor.addInterceptor(onFailure);

		System.out.println("greet (pre- and post-service): " + invoke("example.services:greet", customer("Anna", "FR")));
		System.out.println("greet (filter matches, cancelled): " + invoke("example.services:greet", customer("Bernd", "DE")));
		// recover is the error service of interceptor 3, and stamp still runs as its post-service
		// after the failure.
		System.out.println("fail (error service recovers): " + invoke("example.services:fail", new IDataMap().getIData()));
		// toogleInterceptorState turns interceptor 1 off, so the next greet runs without shout and
		// stamp.
		interceptor.toogleInterceptorState(1);
		System.out.println("interceptor 1 active: " + interceptor.isInterceptorActive(1));
		System.out.println("greet (interceptor 1 inactive): " + invoke("example.services:greet", customer("Anna", "FR")));
		System.out.println("Interceptors as JSON: " + WxInterceptor.listInterceptServicesAsJson());
		// The same settings as interceptor 2, rendered as the element a configuration file holds.
		System.out.println("As configuration: " + new XMLOutputter().outputString(InterceptorConfig.makeInterceptServiceConfigAsElement(2,
				"example.services:gr.*", list("example.services:cancel"), list(), list("pipeline.customer.country == 'DE'"))));
		System.out.println("Removed: " + WxInterceptor.removeInterceptor(2));

		WxInterceptor.addInterceptor(WxInterceptorHelper.createInterceptService(4, "example.services:greet",
				list(MEASURE + "measureRuntimePre"), list(MEASURE + "measureRuntimePost")));
		// Three greet calls are measured by interceptor 4 while interceptor 1 stays inactive.
		for (int i = 0; i < 3; i++) {
			invoke("example.services:greet", customer("Anna", "FR"));
		}
		System.out.println("Runtime graph as JSON: " + WxInterceptor.getMeasurementGraphAsJson());
		MeasurementRuntimeGraphStore.getInstance().clearMeasurements();
		System.out.println("Runtime graph after clearMeasurements: " + WxInterceptor.getMeasurementGraphAsJson());

		// Interceptor 5 starts with no services, and parseServiceForAnnotations fills them from
		// the comment of example.services:annotated.
		InterceptorService annotated = new InterceptorService("example.services:annotated", 5);
		annotated.parseServiceForAnnotations();
		System.out.println("From the annotations of example.services:annotated: " + annotated);
		// reloadConfig reads intercept.cnf.xml below is.home, as InterceptorConfigTest shows.
		interceptor.reloadConfig();
	}

	private static IData invoke(String service, IData pipeline) throws Exception {
		return Service.doInvoke(NSName.create(service), pipeline);
	}

	/**
	 * The nested customer.country value is what the DE filter of interceptor 2 reads.
	 */
	private static IData customer(String name, String country) {
		IDataMap customer = new IDataMap();
		customer.put("country", country);
		IDataMap pipeline = new IDataMap();
		pipeline.put("name", name);
		pipeline.put("customer", customer.getIData());
		return pipeline.getIData();
	}

	private static List<String> list(String... values) {
		// The copy is a mutable ArrayList, unlike the fixed-size list that Arrays.asList returns.
		return new ArrayList<>(Arrays.asList(values));
	}
}
