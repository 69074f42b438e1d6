/*
 * Gson serializer that writes a byte array as one JSON string of Base64 text.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArraySerializer implements JsonSerializer<byte[]> {
	@Override
	public JsonElement serialize(byte[] byteArray, Type typeOfByteArray, JsonSerializationContext context) {
		// With DEFAULT the Android encoder wraps long output into lines ending in newlines.
		return new JsonPrimitive(Base64.encodeToString(byteArray, Base64.DEFAULT));
	}
}
