package com.lanraria.licensing.activation;

public class ActivateRequest {
	public String licenseKey;
	public ComputerDataWrapper computerData;
	
	public static void register(org.b.a.l envelope) {
		ComputerDataWrapper.register(envelope);
	}

	/**
	 * Gives the namespace followed by "/Activate"; it must name the same method as toSoapRequest.
	 */
	public String getSoapAction() {
		return String.format("%s/%s", "http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "Activate");
	}

		
	/**
	 * The property strings are sent as written, so renaming them changes the request.
	 */
	public org.b.a.j toSoapRequest() {			
		org.b.a.j request = new org.b.a.j("http://www.registry.example/RegistryCentral/ClientLicenses.asmx", "Activate");
		request.b("as_LicenseKey", licenseKey);
		request.b("ak_ComputerData", computerData);			
		return request;
	}
}
