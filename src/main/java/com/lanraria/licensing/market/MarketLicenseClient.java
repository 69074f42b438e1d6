/*
 * Sends a market license request for a user, product and version through a MarketTransport bound
 * to the given URL, then returns the result part of the reply.
 */
package com.lanraria.licensing.market;

public final class MarketLicenseClient {
	MarketTransport transport = new MarketTransport();
		
	public MarketLicenseClient(String url) {
		transport.endpoint = url;
	}

	public RequestAndroidMarketLicenseResult requestLicense(String userId, String productName, int productVersion) throws Exception {			
		RequestAndroidMarketLicense request = new RequestAndroidMarketLicense();
		request.userId = userId;
		request.productName = productName;
		request.productVersion = productVersion;
		
		RequestAndroidMarketLicenseResponse response = transport.send(request);
		
		// Returns null if the reply carried no result element.
		return response.getResult();
	}
}
