package com.lanraria.config.license;

import org.b.a.j;

public class ConfigurationInfoRequest {
	public int licenseFeatures;
	public String configurationAsBase64Zipped;
	public String installGUID;

	public String getSoapAction() {
		// The namespace followed by the method name. Both must match the pair used in
		// toSoapRequest.
		return String.format("%s%s", "https://licensing.example/License/", "SendConfigurationInformation");
	}

	public j toSoapRequest() {
		j request = new j("https://licensing.example/License/", "SendConfigurationInformation");
		request.b("licenseFeatures", licenseFeatures);
		request.b("configurationAsBase64Zipped", configurationAsBase64Zipped);
		request.b("installGUID", installGUID);
		return request;
	}
}
