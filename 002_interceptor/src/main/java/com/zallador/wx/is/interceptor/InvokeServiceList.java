/*
 * Keeps three ordered lists of InvokeService objects for the pre, post and error phases of an
 * intercepted service. The lists are filled one entry at a time through addInvokeService, in bulk
 * from a JDOM interceptor element with pre and post children, or from @pre{...}, @post{...} and
 * @error{...} annotations in a service's comment. parseInterceptorElement replaces whole lists,
 * while annotation parsing appends to the existing ones. processPostServices runs the post list in
 * order against a shared pipeline.
 */
package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.logger.Logger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class InvokeServiceList {

	public enum TYPE {
		PRE, POST, ERROR
	};

	/**
	 * The getters return these lists themselves rather than copies, so changes made by callers
	 * show up here. parseInterceptorElement can swap these lists for new ones, and parseInvokeList
	 * can set them to null, which is why the has...Services checks test for null.
	 */
	private List<InvokeService> preServices = new ArrayList<InvokeService>();
	private List<InvokeService> postServices = new ArrayList<InvokeService>();
	private List<InvokeService> errorServices = new ArrayList<InvokeService>();

	public InvokeServiceList() {
		// default constructor
	}

	public List<InvokeService> getPreServices() {
		return this.preServices;
	}

	public List<InvokeService> getPostServices() {
		return this.postServices;
	}

	public List<InvokeService> getErrorServices() {
		return this.errorServices;
	}

	/**
	 * A null type makes the switch throw NullPointerException, so nothing is added.
	 */
	public void addInvokeService(InvokeService is, TYPE type) {
		switch (type) {
		case PRE:
			this.preServices.add(is);
			break;
		case POST:
			this.postServices.add(is);
			break;
		case ERROR:
			this.errorServices.add(is);
			break;
		}
	}

	/**
	 * Parses the comment block of a service for any annotation
	 * 
	 * @param serviceName
	 *            the name of the service to parse
	 */
	@Deprecated
	public void parseServiceForAnnotations(String serviceName) {
		try {
			// A name that is not in the namespace ends the method quietly, with nothing logged.
			NSNode nsnode = Namespace.current().getNode(serviceName);
			if (nsnode == null) {
				return;
			}
			String comment = nsnode.getComment();

			// createInvokeService has already appended each found service to this object's lists,
			// so the returned list is only used to decide whether to log.
			List<InvokeService> annotationServices = parseComment(comment);

			if (annotationServices != null && annotationServices.size() > 0) {
				Logger.logTrace("Found annotations in service " + serviceName);
			}
		} catch (Exception e) {
			Logger.logError("An error occured when parsing the comment block for service " + serviceName + ": " + e);
		}
	}

	private static Pattern PATTERN_PRE_POST_ERROR_ANNOTATION = Pattern.compile("@(pre|post|error)\\{([\\w\\d\\.:\\-=\",\\(\\)]{1,})\\}");
	/**
	 * For the body "a.b:svc(x=\"1\")", group 1 is "a.b:svc" and group 3 is x="1". Group 3 is null
	 * when the body has no parentheses.
	 */
	private static Pattern PATTERN_SERVICE_FQN = Pattern.compile("([\\w\\d:\\.]{1,})(\\((.*)\\))?");
	/**
	 * Each match is one name="value" pair, with an optional trailing comma. The value may be
	 * empty. Its allowance for whitespace never applies in comments, because the spaces are
	 * already removed.
	 */
	private static Pattern PATTERN_SERVICE_PARAMETER_LIST = Pattern.compile("([\\w\\d\\.-]{1,})=\"([\\w\\d\\s\\-\\.]*)\"[,]?");

	private List<InvokeService> parseComment(String comment) {
		List<InvokeService> annotationServices = new ArrayList<InvokeService>();
		if (comment == null || "".equals(comment)) {
			return annotationServices;
		}
		String extractedServiceName;

		// remove all whitespace characters
		comment = comment.replaceAll("\\s", "");

		// start matching for any pre, post or error annotation
		Matcher matcherPrePost = PATTERN_PRE_POST_ERROR_ANNOTATION.matcher(comment);

		while (matcherPrePost.find()) {
			if (matcherPrePost.groupCount() > 1) {
				String type = matcherPrePost.group(1);
				String service = matcherPrePost.group(2);

				Matcher matcherService = PATTERN_SERVICE_FQN.matcher(service);
				if (matcherService.find()) {
					extractedServiceName = matcherService.group(1);
					// Returns null for an unknown phase or an invalid configuration. The loop then
					// moves to the next annotation without adding any parameters.
					InvokeService is = this.createInvokeService(type, extractedServiceName);
					if (is == null) {
						continue;
					}
					annotationServices.add(is);
					String extractedParams = null;

					// If the body has no parentheses, group 3 is null, and for "()" it is empty.
					// In both cases no parameter list is attached.
					if (matcherService.groupCount() == 3) {
						extractedParams = matcherService.group(3);
						if (extractedParams != null && !extractedParams.equals("")) {
							is.addInputParameterList(matchParametersString(extractedParams));
						}
					}

				}
			}
		}
		return annotationServices;
	}

	private List<InvokeServiceParameter> matchParametersString(String parametersString) {
		List<InvokeServiceParameter> paramList = new ArrayList<InvokeServiceParameter>();

		if (parametersString == null) {
			return paramList;
		}
		Matcher matcherParams = PATTERN_SERVICE_PARAMETER_LIST.matcher(parametersString);
		// Text between pairs that does not fit the pattern, such as an unquoted value, is passed
		// over silently.
		while (matcherParams.find()) {
			if (matcherParams.groupCount() >= 1) {
				String name = matcherParams.group(1);
				String value = null;
				if (matcherParams.groupCount() == 2) {
					value = matcherParams.group(2);
				}
				paramList.add(new InvokeServiceParameter(name, value));
			}
		}

		return paramList;
	}

	/**
	 * The phase name is matched case-sensitively against "pre", "post" and "error". The new
	 * service goes into the matching list and is also returned to the caller.
	 */
	private InvokeService createInvokeService(String prePost, String serviceName) {
		InvokeService is = null;
		InvokeServiceList.TYPE type = null;
		try {
			if (prePost.equals("pre")) {
				type = InvokeServiceList.TYPE.PRE;
				is = new InvokeService(type, serviceName, true);
				preServices.add(is);
				return is;
			} else if (prePost.equals("post")) {
				type = InvokeServiceList.TYPE.POST;
				is = new InvokeService(type, serviceName, true);
				postServices.add(is);
				return is;
			} else if (prePost.equals("error")) {
				type = InvokeServiceList.TYPE.ERROR;
				is = new InvokeService(type, serviceName, true);
				errorServices.add(is);
				return is;
			} else {
				Logger.logDebug("Found uknown annotation '" + type + "', igoring it.");
				return null;
			}

		} catch (InvalidConfigurationException e) {
			// A service name the InvokeService constructor rejects is dropped without a log entry.
			return null;
		}
	}

	/**
	 * @param interceptNode
	 */
	public void parseInterceptorElement(Element interceptNode) {
		// Only the pre and post children are read, so the error list keeps its current contents. A
		// missing child also leaves its list unchanged.
		Logger.logDebug("parsing config for preServices.");
		Element pre = interceptNode.getChild("pre");
		if (pre != null) {
			this.preServices = parseInvokeList(pre, InvokeServiceList.TYPE.PRE);
		}
		Logger.logDebug("parsing config for postServices.");
		Element post = interceptNode.getChild("post");
		if (post != null) {
			this.postServices = parseInvokeList(post, InvokeServiceList.TYPE.POST);
		}
	}

	/**
	 * Creates an element for a list of service names
	 * 
	 * @param invokeServiceList
	 *            List<String> containing the service names
	 * @return a JDOM Element representing the list of service names
	 */
	public static Element createInvokeServiceListAsElement(List<String> invokeServiceList, InvokeServiceList.TYPE type) {
		// Every type other than PRE, ERROR included, produces a "post" element. A null list gives
		// an empty element.
		String elementName = null;
		if (type == InvokeServiceList.TYPE.PRE) {
			elementName = "pre";
		} else {
			elementName = "post";
		}
		Element invokeServiceListElement = new Element(elementName);
		if (invokeServiceList == null) {
			return invokeServiceListElement;
		}
		for (String invokeServiceName : invokeServiceList) {
			Element invokeServiceElement = InvokeService.createInvokeServiceAsElement(invokeServiceName);
			invokeServiceListElement.addContent(invokeServiceElement);
		}

		return invokeServiceListElement;
	}

	/**
	 * An invoke element that fails to parse is logged and skipped, so the result can hold fewer
	 * entries than the element has children.
	 */
	private List<InvokeService> parseInvokeList(Element node, InvokeServiceList.TYPE type) {
		List<Element> invokeList = node.getChildren("invoke");
		if (invokeList == null) {
			return null;
		}
		List<InvokeService> invokeServiceList = new ArrayList<InvokeService>();
		for (Element invokeElem : invokeList) {
			try {
				InvokeService is = new InvokeService(type, invokeElem);
				Logger.logTrace("Adding inoke service '" + is.getServiceToInvoke() + "' to list of service of type " + type);
				invokeServiceList.add(is);
			} catch (InvalidConfigurationException e) {
				Logger.logError("Could not parse element: " + e);
			}
		}
		return invokeServiceList;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Each entry ends in "; " and the sections are not separated, so one pre service and no
		// others gives "Pre-Services: X; Post-Services: Error-Services: ".
		sb.append("Pre-Services: ");
		sb.append(serviceListToString(this.preServices));
		sb.append("Post-Services: ");
		sb.append(serviceListToString(this.postServices));
		sb.append("Error-Services: ");
		sb.append(serviceListToString(this.errorServices));
		return sb.toString();
	}

	private String serviceListToString(List<InvokeService> serviceList) {
		StringBuffer sb = new StringBuffer();
		for (InvokeService is : serviceList) {
			sb.append(is.toString() + "; ");
		}
		return sb.toString();
	}

	public boolean hasPreServices() {
		return (this.preServices != null && this.preServices.size() > 0);
	}

	public boolean hasPostServices() {
		return (this.postServices != null && this.postServices.size() > 0);
	}

	public boolean hasErrorServices() {
		return (this.errorServices != null && this.errorServices.size() > 0);
	}

	public void processPostServices(IData pipeline) {
		try {
			// The try surrounds the whole loop, so the first failing service stops the rest.
			// Because each result is merged into the pipeline, later services see the outputs of
			// earlier ones.
			for (InvokeService invokeService : this.postServices) {
				Logger.logDebug("invoking post service");
				IData result = invokeService.invokeService(pipeline);
				IDataUtil.merge(result, pipeline);
			}
		} catch (Exception e) {
			Logger.logError("An error occured when processing the post servivce interceptors: " + e);
		}
	}
}
