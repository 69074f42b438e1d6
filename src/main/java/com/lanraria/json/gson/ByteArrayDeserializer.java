/*
 * Gson deserializer that turns a JSON string of Base64 text back into a byte array.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {
	/**
	 * An object or array element makes getAsJsonPrimitive throw instead of being decoded.
	 */
	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// json is base64-encoded, so we decode it.
		return Base64.decode(json.getAsJsonPrimitive().getAsString(), Base64.DEFAULT);
	}
}
