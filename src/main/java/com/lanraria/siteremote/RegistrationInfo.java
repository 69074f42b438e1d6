package com.lanraria.siteremote;

/**
 * How the device appears on the SiteRemote server: its name, location and notes.
 */
public class RegistrationInfo {

	public RegistrationInfo() {
	}

	public String displayName;
	public String street1;
	public String street2;
	public String postalCode;
	public String city;
	public String state;
	public String country;
	public String notes;
}
