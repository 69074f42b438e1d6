/*
 * Each method wraps the key and computer data into a request and sends it through one shared
 * SoapTransport bound to the given URL. It then unwraps the reply.
 */
package com.lanraria.licensing.activation;

import com.lanraria.licensing.ComputerInfo;

public class LicenseClient {
	SoapTransport transport = new SoapTransport();
	
	public LicenseClient(String url) {
		transport.endpoint = url;
	}
	
	public LicenseInfo activate(String licenseKey, ComputerInfo computerData) throws Exception {
		ActivateRequest request = new ActivateRequest();
    	request.licenseKey = licenseKey;
    	request.computerData = new ComputerDataWrapper(computerData);
			
		ActivateResponse response = transport.activate(request);
		
		// Throws NullPointerException if the reply lacked an ActivateResult element, since
		// activateResult is then never set.
		return response.activateResult.licenseInfo;
	}

	public boolean isValid(String licenseKey, ComputerInfo computerData) throws Exception {
		ClientPingRequest request = new ClientPingRequest();
		request.licenseKey = licenseKey;
		request.computerData = new ComputerDataWrapper(computerData);
			
		// Network and parsing failures from the transport are not caught here and reach the
		// caller.
		ClientPingResponse response = transport.ping(request);
		
		return response.result;
	}
}
