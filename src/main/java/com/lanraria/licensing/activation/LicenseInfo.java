/*
 * License data from the Activate reply (end date, validity flag and signature), exposed to ksoap2
 * as three indexed properties.
 */
package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class LicenseInfo implements org.ksoap2.serialization.KvmSerializable {		
	public String endDate;
	public boolean valid;
	public String signature;
	
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("", "LicenseInfo", LicenseInfo.class);
	}

	/**
	 * Indexes 0 to 2 map to the same fields in getProperty, getPropertyInfo and setProperty, so a
	 * reorder must touch all three; other indexes return null.
	 */
	@Override
	public Object getProperty(int i) {
		switch(i) {
		case 0: return endDate;
		case 1: return valid;
		case 2: return signature;
		default: return null;
		}		
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		switch(i) {
		case 0:
			info.type = String.class;
            info.name = "EndDate";
            break;
		case 1:
			info.type = Boolean.TYPE;
			info.name = "Valid";
			break;
		case 2:
			info.type = String.class;
			info.name = "Signature";
			break;
		}		
	}

	/**
	 * Every value goes through toString, so a null value throws NullPointerException. Index 1 uses
	 * Boolean.parseBoolean: "true" in any case gives true, while "1" or "yes" gives false.
	 */
	@Override
	public void setProperty(int i, Object o) {
		switch(i) {
		case 0:
			endDate = o.toString();
			break;
		case 1:
			valid = Boolean.parseBoolean(o.toString());
			break;
		case 2:
			signature = o.toString();
			break;
		}	
	}
}
