package com.lanraria.config.license;

import java.util.Hashtable;

import org.b.a.i;
import org.b.a.l;

public class ConfigurationInfoResponse extends LicenseSoapBase {

	public boolean result;

	public static void register(l envelope) {
		envelope.a("https://licensing.example/License/", "SendConfigurationInformationResponse",
				ConfigurationInfoResponse.class);
	}

	/**
	 * Every index returns result, since result is the only property.
	 */
	@Override
	public Object a(int index) {
		return this.result;
	}

	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int index, @SuppressWarnings("rawtypes") Hashtable properties, i info) {
		info.h = "SendConfigurationInformationResult";
		info.l = i.e;
	}

	@Override
	public void a(int index, Object value) {
		// Throws if the value is not a Boolean, and throws NullPointerException on null.
		result = (Boolean) value;
	}
}
