/*
 * Checks the XML form of the interceptor configuration. An element built by
 * makeInterceptServiceConfigAsElement must parse back into the same interceptor, parse must keep
 * the good elements under a root and skip the bad ones, and reloadConfig must read
 * intercept.cnf.xml from packages/WxInterceptor/config below the directory named by the system
 * property is.home.
 */
package com.zallador.wx.is.interceptor;

import static com.zallador.wx.is.interceptor.WxInterceptorTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterceptorConfigTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private static Element saved() {
		// Interceptor 3 for test.svc:echo, with one pre-service, one post-service and one filter
		// expression; each test starts from a fresh copy of this element.
		return InterceptorConfig.makeInterceptServiceConfigAsElement(3, "test.svc:echo", list("test.svc:upper"), list("test.svc:post"), list("pipeline.name == 'x'"));
	}

	@Test
	public void savedElementParsesBackToSameInterceptor() throws Exception {
		InterceptorService parsed = new InterceptorService(saved());

		assertEquals("test.svc:echo", parsed.getServiceName());
		assertEquals(Integer.valueOf(3), parsed.getId());
		// The saved element carries no inactive flag, so the parsed interceptor is active.
		assertTrue(parsed.isActive());
		assertEquals("test.svc:upper", parsed.getPreServiceList().get(0).getServiceToInvoke());
		assertEquals("test.svc:post", parsed.getPostServiceList().get(0).getServiceToInvoke());
		assertEquals(list("pipeline.name == 'x'"), parsed.getFilterExpressionList());
	}

	@Test
	public void elementThatCannotBeParsedIsSkipped() throws Exception {
		Element root = new Element("interceptors");
		root.addContent(saved());
		// An intercept element with only a service attribute cannot be parsed; parse skips it
		// rather than failing, which leaves only interceptor 3 in the store.
		root.addContent(new Element("intercept").setAttribute("service", "test.svc:fail"));
		InterceptorStore store = new InterceptorStore();

		InterceptorConfig.parse(root, store);

		assertEquals(1, store.getInterceptServices().size());
		assertEquals(Integer.valueOf(3), store.getInterceptServices().get(0).getId());
	}

	@Test
	public void reloadReadsConfigFileFromPackageConfigFolder() throws Exception {
		File config = new File(home.newFolder("packages", "WxInterceptor", "config"), "intercept.cnf.xml");
		try (Writer writer = new FileWriter(config)) {
			new XMLOutputter().output(new Document(new Element("interceptors").addContent(saved())), writer);
		}
		WxInterceptor interceptor = WxInterceptor.getInstance();
		String previousHome = System.getProperty("is.home");
		// Pointing is.home at the temporary folder makes reloadConfig read the file written above.
		System.setProperty("is.home", home.getRoot().getPath());
		try {
			interceptor.reloadConfig();
			assertEquals("test.svc:echo", WxInterceptor.listInterceptServices().get(0).getServiceName());
		} finally {
			System.setProperty("is.home", previousHome);
			// reloadConfig put interceptor 3 into the shared singleton, so it is removed here to
			// keep it out of other tests.
			WxInterceptor.removeInterceptor(3);
		}
	}
}
