package com.lanraria.siteremote;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.packet.IQ;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom IQ packet for siteremote.
 */
public class Iq extends IQ
{
	/**
	 * Holds the payload for both constructors; it is serialized as the IQ child element.
	 */
	private Element childElement;

	/**
	 * Constructor based on parsed element
	 * @param element
	 */
	public Iq (Element element)
	{
		// Name and namespace come from the parsed element so a response can reuse them.
		super(element.getLocalName(), element.getNamespaceURI());
		childElement = element;
	}

	/**
	 * Constructor based on element and namespace
	 * @param element
	 * @param namespace
	 */
	public Iq(String element, String namespace)
	{
		super(element, namespace);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the namespace given to createElementNS.
			dbf.setNamespaceAware(true);
			DocumentBuilder dp = dbf.newDocumentBuilder();
			Document d = dp.newDocument();
			childElement = (Element)d.appendChild(d.createElementNS(namespace, element));

		} catch (ParserConfigurationException ex) {
		}
	}

	public Node getChildElement()
	{
		return childElement;
	}

	/**
	 * Creates an XML document with content based on inner document.
	 * @param xml IQ response XML builder
	 * @return IQ response XML builder
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		// Smack has opened the child element tag; its attributes are copied onto it before the tag
		// is closed.
		NamedNodeMap attributes = childElement.getAttributes();
		for (int i = 0; i < attributes.getLength(); ++i)
		{
			Node attr = attributes.item(i);
			xml.attribute(attr.getNodeName(), attr.getNodeValue());
		}
		xml.rightAngleBracket();

		NodeList nodes = childElement.getChildNodes();
		for(int i = 0; i < nodes.getLength(); ++i)
		{
			Node child = nodes.item(i);
			StringWriter writer = new StringWriter();
			try {
				// Each child node is serialized alone without an XML declaration, so it can be
				// embedded in the stanza.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

				Source source = new DOMSource(child);
				Result result = new StreamResult(writer);
				transformer.transform(source, result);
			} catch (TransformerConfigurationException ex) {
			} catch (TransformerFactoryConfigurationError ex) {
			} catch (TransformerException ex) {
			}

			xml.append(writer.toString());
		} 
		return xml;
	}

	/**
	 * Returns whole document.
	 * @return xml doc
	 */
	public Document getXmlDoc()
	{
		return childElement.getOwnerDocument();
	}

	/**
     * Creates a response IQ addressed to the sender of this one.
     * @param type response type
     */
    public Iq CreateResponse(Type type)
    {
        // The response reuses the element name and namespace, swaps to and from, and keeps the
        // stanza id so the sender can match it. The body starts empty.
        Iq response = new Iq(childElement.getTagName(), childElement.getNamespaceURI());
        response.setTo(this.getFrom());
        response.setFrom(this.getTo());
        response.setStanzaId(this.getStanzaId());
        response.setType(type);
        return response;
    }
}
