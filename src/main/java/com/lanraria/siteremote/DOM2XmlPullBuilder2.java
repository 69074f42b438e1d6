package com.lanraria.siteremote;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a namespace-aware DOM element from the element a pull parser stands on. The parser is
 * left on the element's end tag, as Smack expects from a provider.
 */
public class DOM2XmlPullBuilder2 {

	/**
	 * @param parser a parser on a start tag
	 * @return the element, the root of a new document
	 */
	public Element parseSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XmlPullParserException(e.getMessage());
		}
		Element element = parseElement(parser, document);
		document.appendChild(element);
		return element;
	}

	private Element parseElement(XmlPullParser parser, Document document) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, null);
		Element element = document.createElementNS(emptyToNull(parser.getNamespace()), qualifiedName(parser.getPrefix(), parser.getName()));

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String namespace = emptyToNull(parser.getAttributeNamespace(i));
			String name = parser.getAttributeName(i);
			if (namespace == null)
				element.setAttribute(name, parser.getAttributeValue(i));
			else
				element.setAttributeNS(namespace, qualifiedName(parser.getAttributePrefix(i), name), parser.getAttributeValue(i));
		}

		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				element.appendChild(parseElement(parser, document));
			} else if (event == XmlPullParser.TEXT) {
				element.appendChild(document.createTextNode(parser.getText()));
			} else if (event == XmlPullParser.END_TAG) {
				return element;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document in element " + parser.getName());
			}
		}
	}

	private static String qualifiedName(String prefix, String name) {
		return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}
