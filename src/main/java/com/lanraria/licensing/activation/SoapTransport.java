package com.lanraria.licensing.activation;

public final class SoapTransport {
	public String endpoint;
	/**
	 * Copied into each new envelope, so a change takes effect on the next request.
	 */
	public boolean includeTypes = true;
	        
	public ActivateResponse activate(ActivateRequest request) throws Exception {			
		// SOAP 1.1
		org.b.a.l envelope = new org.b.a.l(110);			
		envelope.o = includeTypes;
		envelope.a(request.toSoapRequest());
		ActivateRequest.register(envelope);
		ActivateResponse.register(envelope);
			
		org.b.b.b androidHttpTransport = new org.b.b.b(endpoint);
		androidHttpTransport.a(request.getSoapAction(), envelope);				
		// Throws ClassCastException if the parsed body is not an ActivateResponse.
		ActivateResponse response = (ActivateResponse)envelope.a;
			
		return response;
	}
	
	/**
	 * Follows the same steps as activate, using the ping request and response types.
	 */
	public ClientPingResponse ping(ClientPingRequest request) throws Exception {			
		// SOAP 1.1
		org.b.a.l envelope = new org.b.a.l(110);			
		envelope.o = includeTypes;
		envelope.a(request.toSoapRequest());
		ClientPingRequest.register(envelope);
		ClientPingResponse.register(envelope);
			
		org.b.b.b androidHttpTransport = new org.b.b.b(endpoint);
		androidHttpTransport.a(request.getSoapAction(), envelope);				
		ClientPingResponse response = (ClientPingResponse)envelope.a;
			
		return response;
	}	
}
