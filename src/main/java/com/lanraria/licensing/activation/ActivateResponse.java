/*
 * Receives the parsed body of the Activate reply. ksoap2 creates it through the mapping added in
 * register, then fills its single ActivateResult child through setProperty.
 */
package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ActivateResponse extends SoapObjectBase {
	public ActivateResult activateResult;
	
	/**
	 * Chains to ActivateResult.register, so one call installs mappings for the whole reply tree
	 * down to LicenseInfo.
	 */
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ActivateResponse", ActivateResponse.class);
		ActivateResult.register(envelope);
	}
	
	/**
	 * The index is ignored because there is only one property.
	 */
	@Override
	public Object getProperty(int i) {
		return activateResult;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		info.name = "ActivateResult";
		info.type = ActivateResult.class;
		info.namespace = "http://www.registry.example/RegistryCentral/ClientLicenses.asmx";
	}

	@Override
	public void setProperty(int i, Object o) {
		activateResult = (ActivateResult)o;
	}
}
