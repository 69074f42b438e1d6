/*
 * Converts between Java strings and UTF-8 bytes for RPC callers, passing boxed Byte arrays that
 * ArrayUtils converts to and from primitive bytes.
 */
package com.lanraria.objectmodel.text;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.ArrayUtils;

@RPCInterface("text.utf8Encoding")
public class Utf8Encoding {	
	private Context context;
	@Inject
	public Utf8Encoding() {
	}

	/**
	 * Returns null instead of throwing if the UTF-8 charset lookup fails; a null data argument
	 * throws NullPointerException.
	 */
	public Byte[] getBytes(String data)  {
		Byte[] encodedData = null;
		try {
			encodedData = ArrayUtils.toObject(data.getBytes("UTF-8"));        
		} catch (UnsupportedEncodingException e) {		
		}     
		return encodedData;	
	}
   
	/**
	 * Malformed UTF-8 sequences decode to replacement characters rather than causing a failure.
	 */
	public String getString(Byte[] encodedData) {
		String data = null;
		try {		
			data = new String(ArrayUtils.toPrimitive(encodedData), "UTF-8");
		} catch (UnsupportedEncodingException e) {		
		}		
		return data;
	}
}
