/*
 * Extra data in the market license reply, holding one Comments child that ksoap2 fills during
 * parsing and callers read through getComments.
 */
package com.lanraria.licensing.market;

import java.util.Hashtable;

public class AdditionalInformation extends MarketSoapBase {
	
	private Comments comments;
	
	public AdditionalInformation() {
	}
	
	/**
	 * Maps this type in the RegistryCentral namespace and chains to Comments.register, so the
	 * nested element is also parsed into its class.
	 */
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.registry.example/RegistryCentral/",
					"AdditionalInformation",
					AdditionalInformation.class);
		Comments.register(envelope);
	}

	public Comments getComments() {
		return comments;
	}
	
	@Override
	public Object getProperty(int i) {
		switch(i) {
		case 0:
			return comments;			
		default:
			return null;	
		}		
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * No namespace is set for the Comments child, and indexes other than 0 leave info unchanged.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		switch(i) {
		case 0:
			info.type  = Comments.class;
			info.name  = "Comments";
			break;		
		}		
	}

	@Override
	public void setProperty(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			comments = (Comments)value;
			break;
		}
	}	
}
