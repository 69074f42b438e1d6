/*
 * Outcome of a market license request: a string error code that converts to ResultCode, plus
 * optional AdditionalInformation. ksoap2 fills both through setProperty by index, 0 for the code
 * and 1 for the extra data.
 */
package com.lanraria.licensing.market;

import java.util.Hashtable;

public class RequestAndroidMarketLicenseResult extends MarketSoapBase {

	/**
	 * getErrorCodeEnum matches these constant names exactly against the error code text.
	 */
	public enum ResultCode {
		Successful,
		LicenseAlreadyInDB,
		Error,
		Unknown,
	}
	
	private String errorCode;
	private AdditionalInformation additionalInformation;
	
	public RequestAndroidMarketLicenseResult() {
	}
	
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/",
					"RequestAndroidMarketLicenseResult",
					RequestAndroidMarketLicenseResult.class);
		AdditionalInformation.register(envelope);
	}

	public AdditionalInformation getAdditionalInformation() {
		return additionalInformation;
	}

	/**
	 * Uses Enum.valueOf, which is case sensitive. "Successful" gives Successful, while
	 * "successful" or any unlisted code throws IllegalArgumentException, and a null code throws
	 * NullPointerException.
	 */
	public ResultCode getErrorCodeEnum() {
		return ResultCode.valueOf(errorCode);
	}
	
	@Override
	public Object getProperty(int i) {
		switch(i) {
		case 0:
			return errorCode;
		case 1:
			return additionalInformation;
		default:
			return null;	
		}		
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	/**
	 * Indexes here must line up with getProperty and setProperty; no namespace is set for either
	 * child.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		switch(i) {
		case 0:
			info.type  = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
			info.name  = "ErrorCode";
			break;
		case 1:
			info.type  = AdditionalInformation.class;
			info.name  = "AdditionalInformation";
			break;
		}
	}

	@Override
	public void setProperty(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			errorCode = (String)value;
			break;
		case 1:
			additionalInformation = (AdditionalInformation)value;
			break;
		}
	}
}
