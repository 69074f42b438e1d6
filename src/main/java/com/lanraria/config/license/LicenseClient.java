/*
 * Sends configuration data to a licensing SOAP endpoint and returns the boolean the service
 * answers. The endpoint address is fixed at construction.
 */
package com.lanraria.config.license;

public class LicenseClient {
	LicenseSoapTransport service;
	
	public LicenseClient(String address) {
		service = new LicenseSoapTransport();
		service.endpoint = address;
	}

	public boolean sendConfiguration(int licenseFeatures, String configurationAsBase64Zipped, String installGUID) throws Exception {

		ConfigurationInfoRequest params = new ConfigurationInfoRequest();
		params.licenseFeatures = licenseFeatures;
		params.configurationAsBase64Zipped = configurationAsBase64Zipped;
		params.installGUID = installGUID;
		
		ConfigurationInfoResponse response = service.invoke(params);
		// Network or SOAP faults from invoke propagate as exceptions, not as a false result.
		return response.result;
	}
}
