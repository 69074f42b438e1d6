package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ActivateResponse extends SoapObjectBase {
	public ActivateResult activateResult;
	
	/**
	 * Also registers ActivateResult and, through it, LicenseInfo, so this one call covers the
	 * whole response tree.
	 */
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ActivateResponse", ActivateResponse.class);
		ActivateResult.register(envelope);
	}
	
	@Override
	public Object a(int i) {
		return activateResult;
	}

	/**
	 * The count of one must stay in step with the single index the other methods handle.
	 */
	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		info.h = "ActivateResult";
		info.l = ActivateResult.class;
		info.i = "http://www.registry.example/RegistryCentral/ClientLicenses.asmx";
	}

	@Override
	public void a(int i, Object o) {
		activateResult = (ActivateResult)o;
	}
}
