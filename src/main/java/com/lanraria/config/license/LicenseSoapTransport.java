package com.lanraria.config.license;

import org.b.a.l;

public final class LicenseSoapTransport {
	public boolean useSoap11 = true;
	public String endpoint;

	public ConfigurationInfoResponse invoke(ConfigurationInfoRequest params) throws Exception {
		l envelope = new l(110);
		envelope.o = useSoap11;
		envelope.a(params.toSoapRequest());
		
		// Registered before the request is sent. The cast below expects a
		// ConfigurationInfoResponse.
		ConfigurationInfoResponse.register(envelope);

		org.b.b.b androidHttpTransport = new org.b.b.b(this.endpoint);
		androidHttpTransport.a(params.getSoapAction(), envelope);
		// Throws ClassCastException if the stored reply is of any other type.
		ConfigurationInfoResponse resp = (ConfigurationInfoResponse) envelope.a;
		return resp;
	}
}
