package com.lanraria.licensing.market;

import java.util.Hashtable;

public class AdditionalInformation extends MarketSoapBase {
	
	private Comments comments;
	
	public AdditionalInformation() {
	}
	
	/**
	 * Also registers Comments, so the nested element maps to its class.
	 */
	public static void register(org.b.a.l envelope) {
		envelope.a("http://www.registry.example/RegistryCentral/",
					"AdditionalInformation",
					AdditionalInformation.class);
		Comments.register(envelope);
	}

	public Comments getComments() {
		return comments;
	}
	
	@Override
	public Object a(int i) {
		switch(i) {
		case 0:
			return comments;			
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
			info.l  = Comments.class;
			info.h  = "Comments";
			break;		
		}		
	}

	/**
	 * Indices other than 0 are ignored; a value that is not Comments throws ClassCastException.
	 */
	@Override
	public void a(int propertyIndex, Object value) {
		switch(propertyIndex) {
		case 0:
			comments = (Comments)value;
			break;
		}
	}	
}
