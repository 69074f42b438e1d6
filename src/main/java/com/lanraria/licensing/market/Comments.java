package com.lanraria.licensing.market;

import java.util.Hashtable;

/**
 * Holds one string property at index 0, exposed through getText.
 */
public class Comments extends MarketSoapBase {
	
	private String text;
	
	public Comments() {
	}
	
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/",
					"Comments",
					Comments.class);
	}
	
	@Override
	public Object a(int i) {
		switch(i) {
		case 0:
			return text;			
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
			info.l = org.b.a.i.b;
            info.h = "Signature";
            break;		
		}		
	}

	public String getText() {
		return text;
	}
	
	/**
	 * Other indices are ignored; a value that is not a String throws ClassCastException.
	 */
	@Override
	public void a(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			text = (String)value;
			break;
		}
	}	
}
