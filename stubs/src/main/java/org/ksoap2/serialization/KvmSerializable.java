/*
 * Stands in for org.ksoap2.serialization.KvmSerializable of the kSOAP2 library (ksoap2-android),
 * which no Maven registry serves. Only the members this project's SOAP classes use.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object SoapSerializationEnvelope writes and reads property by property, in index order.
 */
public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	/**
	 * Fills info with the element name, namespace and type of the property at index.
	 */
	@SuppressWarnings("rawtypes")
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

	void setProperty(int index, Object value);
}
