/*
 * Text payload inside AdditionalInformation, parsed by ksoap2 from a single string child and read
 * through getText.
 */
package com.lanraria.licensing.market;

import java.util.Hashtable;

public class Comments extends MarketSoapBase {
	
	private String text;
	
	public Comments() {
	}
	
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/",
					"Comments",
					Comments.class);
	}
	
	@Override
	public Object getProperty(int i) {
		switch(i) {
		case 0:
			return text;			
		default:
			return null;	
		}		
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * The one property is read from an element named Signature as a string and stored in text;
	 * other indexes leave info unchanged.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		switch(i) {
		case 0:
			info.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
            info.name = "Signature";
            break;		
		}		
	}

	public String getText() {
		return text;
	}
	
	/**
	 * A value that is not a String throws ClassCastException, and unknown indexes are ignored.
	 */
	@Override
	public void setProperty(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			text = (String)value;
			break;
		}
	}	
}
