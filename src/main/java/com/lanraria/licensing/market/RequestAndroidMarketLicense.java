/*
 * Builds the SOAP body and action for asking the registry for a market license for a user, a
 * product name and an integer version.
 */
package com.lanraria.licensing.market;

public class RequestAndroidMarketLicense {
	public String userId;
	public String productName;
	public int productVersion;

	public String getSoapAction() {
		// The namespace used in toSoapRequest already ends in a slash, so this action is that
		// namespace plus the method name with no extra separator.
		return "http://www.registry.example/RegistryCentral/RequestAndroidMarketLicense";
	}

	public org.ksoap2.serialization.SoapObject toSoapRequest() {
		org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject("http://www.registry.example/RegistryCentral/",
				"RequestAndroidMarketLicense");
		request.addProperty("as_UserId", userId);
		request.addProperty("as_ProductName", productName);
		// The int is boxed and sent as an integer property.
		request.addProperty("ai_ProductVersion", productVersion);
		return request;
	}
}
