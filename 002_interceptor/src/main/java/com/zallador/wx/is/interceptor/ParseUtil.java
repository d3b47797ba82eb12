/*
 * Reads a boolean or int attribute from a JDOM element and turns a missing attribute, or an int
 * that cannot be parsed, into InvalidConfigurationException.
 */
package com.zallador.wx.is.interceptor;

import org.jdom.Element;

public class ParseUtil {
	public static boolean parseBooleanAttribute(Element node, String attributeName) throws InvalidConfigurationException {
		String boolString = node.getAttributeValue(attributeName);
		if (boolString == null) {
			throw new InvalidConfigurationException("Invalid configuration. Boolean attribute '" + attributeName + "' does not exist");
		}
		try {
			// Boolean.parseBoolean never throws: any trimmed text other than "true" (ignoring
			// case), such as "yes", yields false.
			return Boolean.parseBoolean(boolString.trim());
		} catch (Exception e) {
			throw new InvalidConfigurationException("Invalid configuration. Boolean attribute '" + attributeName + "' does not have a boolean value (true|false), but '" + boolString + "'.");
		}
	}

	public static int parseIntAttribute(Element node, String attributeName) throws InvalidConfigurationException {
		String intString = node.getAttributeValue(attributeName);
		if (intString == null) {
			throw new InvalidConfigurationException("Invalid configuration. Int attribute '" + attributeName + "' does not exist");
		}
		try {
			// Trimming lets " 42 " parse to 42. A value like "4.2" or "abc" throws, and that
			// becomes the configuration exception.
			return Integer.parseInt(intString.trim());
		} catch (Exception e) {
			throw new InvalidConfigurationException("Invalid configuration. Int attribute '" + attributeName + "' does not have an int value , but '" + intString + "'.");
		}
	}
}
