package com.lanraria.config;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * User settings over defaults: each path is read from first when it matches a node there, and
 * from rest otherwise. The document is first's, because writers save it back to settings.skcfg.
 */
public class CombinedSettings implements Settings2 {

	Settings2 first;
	Settings2 rest;

	public CombinedSettings(Settings2 first, Settings2 rest) {
		this.first = first;
		this.rest = rest;
	}

	private Settings2 settingsFor(String path) {
		try {
			Object node = XPathFactory.newInstance().newXPath().evaluate(path, first.getDocument().getDocumentElement(), XPathConstants.NODE);
			return node != null ? first : rest;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	@Override
	public String getValue(String xpath) {
		return settingsFor(xpath).getValue(xpath);
	}

	@Override
	public String getString(String xpath) {
		return settingsFor(xpath).getString(xpath);
	}

	@Override
	public boolean getBoolean(String xpath) {
		return settingsFor(xpath).getBoolean(xpath);
	}

	@Override
	public int getInt(String xpath) {
		return settingsFor(xpath).getInt(xpath);
	}

	@Override
	public int getInteger(String xpath) {
		return settingsFor(xpath).getInteger(xpath);
	}

	@Override
	public long getLong(String xpath) {
		return settingsFor(xpath).getLong(xpath);
	}

	@Override
	public List<String> getValues(String parentXPath, String childName) {
		return settingsFor(parentXPath).getValues(parentXPath, childName);
	}

	@Override
	public Document getDocument() {
		return first.getDocument();
	}

	@Override
	public String toXmlString() {
		return first.toXmlString();
	}
}
