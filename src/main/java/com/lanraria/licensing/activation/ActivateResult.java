/*
 * Middle layer of the Activate reply, holding the LicenseInfo that LicenseClient.activate returns.
 */
package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ActivateResult extends SoapObjectBase {
	LicenseInfo licenseInfo;
	
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ActivateResult", ActivateResult.class);
		LicenseInfo.register(envelope);
    }
	
	@Override
	public Object getProperty(int i) {
		return licenseInfo;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * The child element is matched with an empty namespace, unlike the ActivateResult element
	 * itself, which register maps in the service namespace.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		info.type = LicenseInfo.class;
		info.name = "LicenseInfo";
		info.namespace = "";
	}

	/**
	 * Any index sets licenseInfo; a value of another type throws ClassCastException.
	 */
	@Override
	public void setProperty(int i, Object o) {
		licenseInfo = (LicenseInfo)o;		
	}
}
