/*
 * Stands in for org.ksoap2.serialization.SoapObject of the kSOAP2 library (ksoap2-android),
 * which no Maven registry serves. Only the members this project's SOAP classes use.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An outgoing SOAP method call: an element with named properties, written in the order they were
 * added.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * The value is a KvmSerializable, written property by property, or anything else, written as
	 * its toString(); null is written as xsi:nil.
	 */
	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}
}
