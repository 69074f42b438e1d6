package com.lanraria.licensing.market;

public class RequestAndroidMarketLicense {
	public String userId;
	public String productName;
	public int productVersion;

	/**
	 * Equals the namespace used in toSoapRequest with the method name appended; keep both in step.
	 */
	public String getSoapAction() {
		return "http://www.registry.example/RegistryCentral/RequestAndroidMarketLicense";
	}

	public org.b.a.j toSoapRequest() {
		org.b.a.j request = new org.b.a.j("http://www.registry.example/RegistryCentral/",
				"RequestAndroidMarketLicense");
		request.b("as_UserId", userId);
		request.b("as_ProductName", productName);
		request.b("ai_ProductVersion", productVersion);
		return request;
	}
}
