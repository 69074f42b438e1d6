/*
 * Builds the SOAP body for the ClientPing call. It carries the same key and computer data fields
 * as ActivateRequest but names a different method and action; SoapTransport.ping uses it.
 */
package com.lanraria.licensing.activation;

public class ClientPingRequest {
	public String licenseKey;
	public ComputerDataWrapper computerData;
	
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		ComputerDataWrapper.register(envelope);
	}

	public String getSoapAction() {
		// Yields ".../ClientLicenses.asmx/ClientPing", which pairs with the ClientPing element
		// built in toSoapRequest.
		return String.format("%s/%s", "http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ClientPing");
	}

		
	public org.ksoap2.serialization.SoapObject toSoapRequest() {			
		org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "ClientPing");
		request.addProperty("as_LicenseKey", licenseKey);
		request.addProperty("ak_ComputerData", computerData);			
		return request;
	}
}
