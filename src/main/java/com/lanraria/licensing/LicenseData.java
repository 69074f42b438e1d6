/*
 * Holds the supported-client count, name and key copied from a SignedLicense; the empty
 * constructor leaves them 0 and null.
 */
package com.lanraria.licensing;

public class LicenseData {
	
	public LicenseData() {}

	public LicenseData(SignedLicense license) {
		SupportedClients = license.getSupportedClients();
		LicenseName = license.getLicenseName();
		LicenseKey = license.getLicenseKey();
	}
	
	public int SupportedClients;
	public String LicenseName;
	public String LicenseKey;
	
}
