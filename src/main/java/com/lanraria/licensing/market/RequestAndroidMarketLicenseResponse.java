package com.lanraria.licensing.market;

import java.util.Hashtable;

public class RequestAndroidMarketLicenseResponse extends MarketSoapBase {
	
	private RequestAndroidMarketLicenseResult result;
	
	public RequestAndroidMarketLicenseResponse() {
	}
	
	/**
	 * Registers the result, which registers AdditionalInformation and Comments, so the whole
	 * market response tree maps from this one call.
	 */
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/",
					"RequestAndroidMarketLicenseResponse",
					RequestAndroidMarketLicenseResponse.class);
		RequestAndroidMarketLicenseResult.register(envelope);
	}

	/**
	 * Stays null until index 0 is set.
	 */
	public RequestAndroidMarketLicenseResult getResult() {
		return result;
	}
	
	@Override
	public Object a(int i) {
		switch(i) {
		case 0:
			return result;			
		default:
			return null;	
		}		
	}

	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		switch(i) {
		case 0:
			info.l  = RequestAndroidMarketLicenseResult.class;
			info.h  = "RequestAndroidMarketLicenseResult";
			break;		
		}		
	}

	@Override
	public void a(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			result = (RequestAndroidMarketLicenseResult)value;
			break;
		}
	}
}
