/*
 * Holds the fields of a SendConfigurationInformation SOAP call and builds the ksoap2 request
 * object and action header for it.
 */
package com.lanraria.config.license;

import org.ksoap2.serialization.SoapObject;

public class ConfigurationInfoRequest {
	public int licenseFeatures;
	public String configurationAsBase64Zipped;
	public String installGUID;

	public String getSoapAction() {
		// The action is the namespace followed by the method name, matching the request built
		// below.
		return String.format("%s%s", "https://licensing.example/License/", "SendConfigurationInformation");
	}

	public SoapObject toSoapRequest() {
		SoapObject request = new SoapObject("https://licensing.example/License/", "SendConfigurationInformation");
		request.addProperty("licenseFeatures", licenseFeatures);
		request.addProperty("configurationAsBase64Zipped", configurationAsBase64Zipped);
		request.addProperty("installGUID", installGUID);
		return request;
	}
}
