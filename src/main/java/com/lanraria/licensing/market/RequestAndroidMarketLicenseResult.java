package com.lanraria.licensing.market;

import java.util.Hashtable;

public class RequestAndroidMarketLicenseResult extends MarketSoapBase {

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
	
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/",
					"RequestAndroidMarketLicenseResult",
					RequestAndroidMarketLicenseResult.class);
		AdditionalInformation.register(envelope);
	}

	public AdditionalInformation getAdditionalInformation() {
		return additionalInformation;
	}

	/**
	 * valueOf needs an exact, case-sensitive constant name: "Successful" works, "successful"
	 * throws IllegalArgumentException, and a null errorCode throws NullPointerException.
	 */
	public ResultCode getErrorCodeEnum() {
		return ResultCode.valueOf(errorCode);
	}
	
	@Override
	public Object a(int i) {
		switch(i) {
		case 0:
			return errorCode;
		case 1:
			return additionalInformation;
		default:
			return null;	
		}		
	}

	/**
	 * The count of two matches index 0 for ErrorCode and index 1 for AdditionalInformation in the
	 * switches.
	 */
	@Override
	public int a() {
		return 2;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		switch(i) {
		case 0:
			info.l  = org.b.a.i.b;
			info.h  = "ErrorCode";
			break;
		case 1:
			info.l  = AdditionalInformation.class;
			info.h  = "AdditionalInformation";
			break;
		}
	}

	@Override
	public void a(int propertyIndex, Object value) {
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
