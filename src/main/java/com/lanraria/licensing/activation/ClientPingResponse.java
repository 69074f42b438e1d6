package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class ClientPingResponse extends SoapObjectBase {
	public boolean result;
	
	/**
	 * There are no nested classes to register, because the single field is a boolean.
	 */
	public static void register(org.b.a.l envelope) {
		envelope.a(
				"http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ClientPingResponse",
				ClientPingResponse.class);
	}
	
	@Override
	public Object a(int i) {
		return result;
	}

	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		info.h = "ClientPingResult";
		info.l = org.b.a.i.e;
	}

	/**
	 * Unboxing throws NullPointerException on a null value, and the cast fails on a non-Boolean
	 * value.
	 */
	@Override
	public void a(int i, Object o) {
		result = (Boolean)o;
	}
}
