/*
 * Stands in for org.ksoap2.serialization.PropertyInfo of the kSOAP2 library (ksoap2-android),
 * which no Maven registry serves. Only the members this project's SOAP classes use.
 */
package org.ksoap2.serialization;

/**
 * Describes one property of a KvmSerializable.
 */
public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	/**
	 * The element name, matched against incoming element names when reading.
	 */
	public String name;

	/**
	 * Null writes the element in its parent's namespace; "" writes it in no namespace.
	 */
	public String namespace;

	/**
	 * A class: a KvmSerializable class is read as a nested object, BOOLEAN_CLASS and
	 * INTEGER_CLASS as Boolean and Integer, anything else as the element's text.
	 */
	public Object type;
}
