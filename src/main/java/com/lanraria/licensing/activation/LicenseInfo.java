package com.lanraria.licensing.activation;

import java.util.Hashtable;

public class LicenseInfo implements org.b.a.g {		
	public String endDate;
	public boolean valid;
	public String signature;
	
	public static void register(org.b.a.l envelope) {
		envelope.a("", "LicenseInfo", LicenseInfo.class);
	}

	/**
	 * Index 0 is EndDate, 1 is Valid and 2 is Signature; all three switches and the count of three
	 * must keep this order.
	 */
	@Override
	public Object a(int i) {
		switch(i) {
		case 0: return endDate;
		case 1: return valid;
		case 2: return signature;
		default: return null;
		}		
	}

	@Override
	public int a() {
		return 3;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		switch(i) {
		case 0:
			info.l = String.class;
            info.h = "EndDate";
            break;
		case 1:
			info.l = Boolean.TYPE;
			info.h = "Valid";
			break;
		case 2:
			info.l = String.class;
			info.h = "Signature";
			break;
		}		
	}

	/**
	 * A null value throws NullPointerException on toString; indices above 2 are ignored.
	 */
	@Override
	public void a(int i, Object o) {
		switch(i) {
		case 0:
			endDate = o.toString();
			break;
		// parseBoolean gives true only for "true" in any case, such as "True"; "1" or "yes" give
		// false.
		case 1:
			valid = Boolean.parseBoolean(o.toString());
			break;
		case 2:
			signature = o.toString();
			break;
		}	
	}
}
