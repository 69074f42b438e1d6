/*
 * Top of the parsed market license reply. MarketTransport casts bodyIn to this class, and its one
 * child, the result, reaches callers through getResult.
 */
package com.lanraria.licensing.market;

import java.util.Hashtable;

public class RequestAndroidMarketLicenseResponse extends MarketSoapBase {
	
	private RequestAndroidMarketLicenseResult result;
	
	public RequestAndroidMarketLicenseResponse() {
	}
	
	/**
	 * Chains to the result's register, which in turn reaches AdditionalInformation and Comments,
	 * so one call maps the whole reply tree.
	 */
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/",
					"RequestAndroidMarketLicenseResponse",
					RequestAndroidMarketLicenseResponse.class);
		RequestAndroidMarketLicenseResult.register(envelope);
	}

	public RequestAndroidMarketLicenseResult getResult() {
		return result;
	}
	
	@Override
	public Object getProperty(int i) {
		switch(i) {
		case 0:
			return result;			
		default:
			return null;	
		}		
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * Only index 0 is described; ksoap2 matches the child element by this name and passes it to
	 * setProperty with index 0.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		switch(i) {
		case 0:
			info.type  = RequestAndroidMarketLicenseResult.class;
			info.name  = "RequestAndroidMarketLicenseResult";
			break;		
		}		
	}

	/**
	 * A value that is not a RequestAndroidMarketLicenseResult throws ClassCastException; other
	 * indexes are ignored and leave result null.
	 */
	@Override
	public void setProperty(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			result = (RequestAndroidMarketLicenseResult)value;
			break;
		}
	}
}
