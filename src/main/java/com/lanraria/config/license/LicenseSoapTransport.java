/*
 * Performs one blocking SOAP call over HTTP to the configured endpoint and casts the response body
 * to the response type.
 */
package com.lanraria.config.license;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public final class LicenseSoapTransport {
	public boolean useSoap11 = true;
	public String endpoint;

	public ConfigurationInfoResponse invoke(ConfigurationInfoRequest params) throws Exception {
		// 110 selects SOAP 1.1, and useSoap11 controls whether .NET-style encoding is used.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
		envelope.dotNet = useSoap11;
		envelope.setOutputSoapObject(params.toSoapRequest());
		
		// The mapping must be registered before the call so that bodyIn becomes a
		// ConfigurationInfoResponse; without it the cast below fails.
		ConfigurationInfoResponse.register(envelope);

		org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(this.endpoint);
		androidHttpTransport.call(params.getSoapAction(), envelope);
		ConfigurationInfoResponse resp = (ConfigurationInfoResponse) envelope.bodyIn;
		return resp;
	}
}
