package com.lanraria.config;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One parsed settings file. Paths are evaluated against the root element LanraRiaConfiguration.
 * A path that matches nothing reads as "": getBoolean then gives false, and the number getters
 * throw NumberFormatException, which callers catch to apply their own default.
 */
public class ConfigurationFile implements Settings2 {

	Document document;

	public ConfigurationFile(InputStream xml) throws IOException, SAXException, ParserConfigurationException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		// Reading the whole document once builds all of its nodes (a parser may build them as they
		// are first read), so the later reads of several threads change nothing in it.
		serialize();
	}

	/**
	 * transform, when not null, is a JSON object whose keys are paths like those of the getters
	 * and whose values replace the text of every node a key matches.
	 */
	public ConfigurationFile(InputStream xml, InputStream transform) throws IOException, SAXException, ParserConfigurationException, JSONException {
		this(xml);
		if (transform != null) {
			JSONObject changes = new JSONObject(CharStreams.toString(new InputStreamReader(transform, "UTF-8")));
			for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
				String path = keys.next();
				NodeList nodes = (NodeList) evaluate(path, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					nodes.item(i).setTextContent(changes.getString(path));
				}
			}
		}
	}

	/**
	 * A new XPath per call: loaded files are cached and read from several threads.
	 */
	private Object evaluate(String path, QName returnType) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(path, document.getDocumentElement(), returnType);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	@Override
	public String getValue(String xpath) {
		return getString(xpath);
	}

	@Override
	public String getString(String xpath) {
		return (String) evaluate(xpath, XPathConstants.STRING);
	}

	@Override
	public boolean getBoolean(String xpath) {
		return Boolean.parseBoolean(getString(xpath));
	}

	@Override
	public int getInt(String xpath) {
		return Integer.parseInt(getString(xpath));
	}

	@Override
	public int getInteger(String xpath) {
		return getInt(xpath);
	}

	@Override
	public long getLong(String xpath) {
		return Long.parseLong(getString(xpath));
	}

	@Override
	public List<String> getValues(String parentXPath, String childName) {
		NodeList nodes = (NodeList) evaluate(parentXPath + "/" + childName, XPathConstants.NODESET);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public String toXmlString() {
		return serialize();
	}

	public String serialize() {
		StringWriter writer = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
}
