/*
 * Sends the two activation calls over HTTP with ksoap2. Each method builds a SOAP 1.1 envelope
 * from the request, registers the reply mappings and posts to endpoint with the request's action.
 * It then returns the parsed body.
 */
package com.lanraria.licensing.activation;

public final class SoapTransport {
	public String endpoint;
	/**
	 * Copied into each envelope's dotNet flag, which selects ksoap2's .NET-style encoding; true by
	 * default.
	 */
	public boolean includeTypes = true;
	        
	public ActivateResponse activate(ActivateRequest request) throws Exception {			
		// SOAP 1.1
		org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);			
		envelope.dotNet = includeTypes;
		envelope.setOutputSoapObject(request.toSoapRequest());
		// Mappings must be registered before call so the reply body is built as ActivateResponse;
		// without them bodyIn would be a generic SoapObject and the cast below would throw
		// ClassCastException.
		ActivateRequest.register(envelope);
		ActivateResponse.register(envelope);
			
		// A new HTTP transport is made for each call and reads endpoint at that moment, so changes
		// to endpoint apply to later calls.
		org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(endpoint);
		androidHttpTransport.call(request.getSoapAction(), envelope);				
		ActivateResponse response = (ActivateResponse)envelope.bodyIn;
			
		return response;
	}
	
	public ClientPingResponse ping(ClientPingRequest request) throws Exception {			
		// SOAP 1.1
		org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);			
		envelope.dotNet = includeTypes;
		envelope.setOutputSoapObject(request.toSoapRequest());
		// Same order as in activate: mappings go in before the call so the cast of bodyIn
		// succeeds.
		ClientPingRequest.register(envelope);
		ClientPingResponse.register(envelope);
			
		org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(endpoint);
		androidHttpTransport.call(request.getSoapAction(), envelope);				
		ClientPingResponse response = (ClientPingResponse)envelope.bodyIn;
			
		return response;
	}	
}
