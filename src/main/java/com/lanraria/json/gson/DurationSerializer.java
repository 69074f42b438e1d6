/*
 * Gson serializer that writes a Joda Duration as a JSON number of milliseconds, read back by
 * DurationDeserializer.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationSerializer implements JsonSerializer<Duration> {
	/**
	 * The long becomes a numeric JsonPrimitive, not a string.
	 */
	@Override
	public JsonElement serialize(Duration duration, Type typeOfDuration, JsonSerializationContext context) {
		// Serialize duration to its milliseconds length
		return new JsonPrimitive(duration.getMillis());
	}
}
