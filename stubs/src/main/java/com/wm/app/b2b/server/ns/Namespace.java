/*
 * Each lookup scans the package folders on disk and parses node.ndf afresh, where the server
 * answers from its loaded namespace.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Integration Server's namespace. The node "folder.sub:name" is read from
 * &lt;home&gt;/packages/&lt;Package&gt;/ns/folder/sub/name/node.ndf, in the server's IData XML
 * form, with node_nsName and node_pkg added.
 */
public class Namespace {

    private static final Namespace CURRENT = new Namespace();

    public static Namespace current() {
        return CURRENT;
    }

    /** Returns null for a name that no package holds. */
    public NSNode getNode(String name) throws ServiceException {
        String[] parts = name.split(":");
        File[] packages = new File(System.getProperty("is.home", "."), "packages").listFiles();
        if (parts.length != 2 || packages == null) {
            return null;
        }
        for (File pkg : packages) {
            File ndf = new File(pkg, "ns/" + parts[0].replace('.', '/') + "/" + parts[1] + "/node.ndf");
            if (ndf.isFile()) {
                try {
                    IData values = values(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ndf).getDocumentElement());
                    IDataCursor cursor = values.getCursor();
                    IDataUtil.put(cursor, "node_nsName", name);
                    IDataUtil.put(cursor, "node_pkg", pkg.getName());
                    return new NSNode(values);
                } catch (Exception e) {
                    throw new ServiceException("Cannot read " + ndf + ": " + e);
                }
            }
        }
        return null;
    }

    private static IData values(Element parent) {
        IData data = IDataFactory.create();
        for (Element element : children(parent)) {
            IDataUtil.put(data.getCursor(), element.getAttribute("name"), value(element));
        }
        return data;
    }

    /**
     * Tags other than record and array give their text as a String, so numbers or nulls that the
     * server's coder restores stay text here.
     */
    private static Object value(Element element) {
        if ("record".equals(element.getTagName())) {
            return values(element);
        }
        if (!"array".equals(element.getTagName())) {
            return element.getTextContent();
        }
        List<Element> items = children(element);
        boolean records = "record".equals(element.getAttribute("type"));
        Object[] array = records ? new IData[items.size()] : new String[items.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = value(items.get(i));
        }
        return array;
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
