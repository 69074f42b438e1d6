package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ActivateResult extends SoapObjectBase {
	/**
	 * Package-private so LicenseClient can read it directly after activation.
	 */
	LicenseInfo licenseInfo;
	
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ActivateResult", ActivateResult.class);
		LicenseInfo.register(envelope);
    }
	
	/**
	 * There is only one property, so every index returns the same field.
	 */
	@Override
	public Object a(int i) {
		return licenseInfo;
	}

	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		info.l = LicenseInfo.class;
		info.h = "LicenseInfo";
		info.i = "";
	}

	@Override
	public void a(int i, Object o) {
		licenseInfo = (LicenseInfo)o;		
	}
}
