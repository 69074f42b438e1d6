package com.lanraria.config;

import org.w3c.dom.Document;

import java.util.List;

/**
 * Read access to one loaded configuration. Paths are XPaths relative to the root element
 * LanraRiaConfiguration, such as "Security/DisableLockScreen/text()" or "System/Orientation/Choices/@choice".
 */
public interface Settings2 {

	String getValue(String xpath);

	String getString(String xpath);

	boolean getBoolean(String xpath);

	int getInt(String xpath);

	int getInteger(String xpath);

	long getLong(String xpath);

	/**
	 * The texts of the children named childName of the element at parentXPath.
	 */
	List<String> getValues(String parentXPath, String childName);

	/**
	 * The document behind these settings; changes to it are saved by writing toXmlString().
	 */
	Document getDocument();

	String toXmlString();
}
