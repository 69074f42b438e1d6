/*
 * Posts a RequestAndroidMarketLicense as a SOAP 1.1 call over HTTP to endpoint and returns the
 * reply parsed into its mapped class.
 */
package com.lanraria.licensing.market;

public final class MarketTransport {
	
	public String endpoint;
	public boolean includeTypes = true;
	        
	public RequestAndroidMarketLicenseResponse send(RequestAndroidMarketLicense request) throws Exception {			
		// SOAP 1.1
		org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);			
		envelope.dotNet = includeTypes;
		envelope.setOutputSoapObject(request.toSoapRequest());
		// Only the reply chain is registered, since the request holds plain strings and an int.
		// This must come before call for the cast of bodyIn to succeed.
		RequestAndroidMarketLicenseResponse.register(envelope);
			
		org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(endpoint);
		androidHttpTransport.call(request.getSoapAction(), envelope);				
		RequestAndroidMarketLicenseResponse response = (RequestAndroidMarketLicenseResponse)envelope.bodyIn;
											
		return response;
	}
}
