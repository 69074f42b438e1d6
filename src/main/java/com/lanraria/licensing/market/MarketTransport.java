package com.lanraria.licensing.market;

public final class MarketTransport {
	
	public String endpoint;
	public boolean includeTypes = true;
	        
	public RequestAndroidMarketLicenseResponse send(RequestAndroidMarketLicense request) throws Exception {			
		// SOAP 1.1
		org.b.a.l envelope = new org.b.a.l(110);			
		envelope.o = includeTypes;
		envelope.a(request.toSoapRequest());
		// Only the response tree is registered, because the request carries only strings and an
		// int.
		RequestAndroidMarketLicenseResponse.register(envelope);
			
		org.b.b.b androidHttpTransport = new org.b.b.b(endpoint);
		androidHttpTransport.a(request.getSoapAction(), envelope);				
		// Throws ClassCastException if the parsed body is of another type.
		RequestAndroidMarketLicenseResponse response = (RequestAndroidMarketLicenseResponse)envelope.a;
											
		return response;
	}
}
