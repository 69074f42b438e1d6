/*
 * Stands in for org.ksoap2.serialization.SoapSerializationEnvelope of the kSOAP2 library
 * (ksoap2-android), which no Maven registry serves. Only the members this project's SOAP classes
 * use, plus write/parse for HttpTransportSE; SOAP 1.1 only.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: writes the outgoing SoapObject and reads the response body into bodyIn,
 * creating the classes registered with addMapping.
 */
public class SoapSerializationEnvelope {
	private static final int VER11 = 110;
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * The object read from the response body, set by parse.
	 */
	public Object bodyIn;

	/**
	 * For .NET (ASMX, document/literal) services: the properties of the outgoing SoapObject are
	 * written in its namespace. When false they are written in no namespace.
	 */
	public boolean dotNet;

	private Object bodyOut;
	private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

	public SoapSerializationEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("Only SOAP 1.1 (110) is supported, not " + version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Incoming elements with this namespace and name are read into a new instance of clazz, which
	 * must be a KvmSerializable with a no-argument constructor.
	 */
	@SuppressWarnings("rawtypes")
	public void addMapping(String namespace, String name, Class clazz) {
		classes.put(qualifiedName(namespace, name), clazz);
	}

	/**
	 * Writes the whole envelope with the SoapObject given to setOutputSoapObject as its body.
	 */
	public void write(XmlSerializer writer) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		writer.setPrefix("soap", ENV);
		writer.setPrefix("xsi", XSI);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writer.startTag(body.namespace, body.name);
		String propertyNamespace = dotNet ? body.namespace : "";
		for (int i = 0; i < body.propertyNames.size(); i++)
			writeProperty(writer, propertyNamespace, body.propertyNames.get(i), body.propertyValues.get(i));
		writer.endTag(body.namespace, body.name);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	private void writeProperty(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
		writer.startTag(namespace, name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
				writeProperty(writer, info.namespace != null ? info.namespace : namespace, info.name, object.getProperty(i));
			}
		} else {
			writer.text(value.toString());
		}
		writer.endTag(namespace, name);
	}

	/**
	 * Reads the envelope and sets bodyIn to the first element of the body. A SOAP fault, or a body
	 * element without a mapping, throws IOException.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName()))
			throw new IOException("SOAP fault: " + readFaultString(parser));
		if (!classes.containsKey(qualifiedName(parser.getNamespace(), parser.getName())))
			throw new IOException("No class registered for the response element {" + parser.getNamespace() + "}" + parser.getName());
		bodyIn = read(parser, null);
	}

	/**
	 * Reads the element the parser is on and leaves the parser on its end tag.
	 */
	private Object read(XmlPullParser parser, Object type) throws IOException, XmlPullParserException {
		if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
			skip(parser);
			return null;
		}
		Class<?> clazz = classes.get(qualifiedName(parser.getNamespace(), parser.getName()));
		if (clazz == null && type instanceof Class)
			clazz = (Class<?>) type;
		if (clazz != null && KvmSerializable.class.isAssignableFrom(clazz)) {
			KvmSerializable object;
			try {
				object = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IOException("Cannot create " + clazz.getName(), e);
			}
			readProperties(parser, object);
			return object;
		}
		String text = parser.nextText();
		if (type == PropertyInfo.BOOLEAN_CLASS)
			return "true".equals(text.trim()) || "1".equals(text.trim());
		if (type == PropertyInfo.INTEGER_CLASS)
			return Integer.valueOf(text.trim());
		return text;
	}

	/**
	 * Each child element goes to the property of the same name; children that match no property
	 * are skipped.
	 */
	private void readProperties(XmlPullParser parser, KvmSerializable object) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			int index = -1;
			PropertyInfo info = null;
			for (int i = 0; i < object.getPropertyCount() && index < 0; i++) {
				info = new PropertyInfo();
				object.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
				if (parser.getName().equals(info.name))
					index = i;
			}
			if (index < 0)
				skip(parser);
			else
				object.setProperty(index, read(parser, info.type));
		}
	}

	private static String readFaultString(XmlPullParser parser) throws IOException, XmlPullParserException {
		String faultString = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("faultstring".equals(parser.getName()))
				faultString = parser.nextText();
			else
				skip(parser);
		}
		return faultString;
	}

	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of the response");
		}
	}

	private static String qualifiedName(String namespace, String name) {
		return "{" + (namespace == null ? "" : namespace) + "}" + name;
	}
}
