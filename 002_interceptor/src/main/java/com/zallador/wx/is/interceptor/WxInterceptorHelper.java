/*
 * Builds InterceptorService objects from plain lists of service names, and reports the version of
 * the jar holding this class. The shorter createInterceptService overloads add an empty filter
 * list and null parameters, then delegate to the full overload. That overload wraps the pre and
 * post names in a new InvokeServiceList, attaches the parameters, and adds an InterceptorFilter
 * built from the expressions. No error services are ever created here.
 */
package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.filter.InterceptorFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class WxInterceptorHelper {

	public static InterceptorService createInterceptService(int id, String serviceName, List<String> preServiceList, List<String> postServiceList) throws InvalidConfigurationException {
		// Passes an empty list rather than null, so the filter always gets a list.
		return createInterceptService(id, serviceName, preServiceList, postServiceList, new ArrayList<String>());
	}

	public static String getManifestVersion() {

		String manifestVersion = "n/a";
		try {
			Class clazz = WxInterceptorHelper.class;
			String className = clazz.getSimpleName() + ".class";
			// The class resource URL starts with "jar" only when the class is loaded from a jar.
			// Otherwise "n/a" is returned.
			String classPath = clazz.getResource(className).toString();
			if (!classPath.startsWith("jar")) {
				return "n/a";
			}

			// For "jar:file:/lib/x.jar!/com/.../WxInterceptorHelper.class", this keeps everything
			// up to and including "!" and appends "/META-INF/MANIFEST.MF".
			String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
			try (InputStream manifestStream = new URL(manifestPath).openStream()) {
				Manifest manifest = new Manifest(manifestStream);
				Attributes attr = manifest.getMainAttributes();
				manifestVersion = attr.getValue("Implementation-Version");
				// A missing or empty Implementation-Version falls back to "n/a". An I/O failure
				// leaves the initial "n/a" in place.
				if (manifestVersion == null || "".equals(manifestVersion)) {
					manifestVersion = "n/a";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return manifestVersion;
	}

	public static InterceptorService createInterceptService(int id, String serviceName, List<String> preServiceList, List<String> postServiceList, List<String> filterExpressions)
			throws InvalidConfigurationException {
		return createInterceptService(id, serviceName, preServiceList, postServiceList, filterExpressions, null);
	}

	public static InterceptorService createInterceptService(int id, String serviceName, List<String> preServiceList, List<String> postServiceList, List<String> filterExpressions,
			Map<String, Object> interceptorParameters) throws InvalidConfigurationException {
		InterceptorService interceptorService = new InterceptorService(serviceName, Integer.valueOf(id));
		InvokeServiceList isl = new InvokeServiceList();
		addInvokeService(InvokeServiceList.TYPE.PRE, preServiceList, isl);
		addInvokeService(InvokeServiceList.TYPE.POST, postServiceList, isl);
		interceptorService.setInvokeServiceList(isl);
		interceptorService.setInterceptorParameters(interceptorParameters);

		InterceptorFilter iFilter = new InterceptorFilter();
		iFilter.setFilterList(filterExpressions);
		interceptorService.setInterceptorFilter(iFilter);
		return interceptorService;
	}

	private static void addInvokeService(InvokeServiceList.TYPE type, List<String> serviceList, InvokeServiceList isl) throws InvalidConfigurationException {
		// Each name gets its own InvokeService. The first name the constructor rejects throws out
		// of the full overload, so no InterceptorService is returned.
		for (String service : serviceList) {
			InvokeService is = new InvokeService(type, service, true);
			isl.addInvokeService(is, type);
		}
	}
}
