/*
 * Holds the boolean answer of a ClientPing call, which LicenseClient.isValid returns unchanged.
 */
package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ClientPingResponse extends SoapObjectBase {
	public boolean result;
	
	/**
	 * No child types are registered, since the only property is a boolean.
	 */
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping(
				"http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ClientPingResponse",
				ClientPingResponse.class);
	}
	
	@Override
	public Object getProperty(int i) {
		return result;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * The value is read from the ClientPingResult element; no namespace is set here.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		info.name = "ClientPingResult";
		info.type = org.ksoap2.serialization.PropertyInfo.BOOLEAN_CLASS;
	}

	/**
	 * The cast and unboxing throw if the value is not a non-null Boolean.
	 */
	@Override
	public void setProperty(int i, Object o) {
		result = (Boolean)o;
	}
}
