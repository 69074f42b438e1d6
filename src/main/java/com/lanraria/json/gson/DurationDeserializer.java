/*
 * Gson deserializer that reads a millisecond count into a Joda Duration, the form
 * DurationSerializer writes.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationDeserializer implements JsonDeserializer<Duration> {
	@Override
	public Duration deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// json is going to come as a long integer
		try {
			String dateString = json.getAsJsonPrimitive().getAsString();
			// Parsing the text accepts both a JSON number and a quoted number, but a fraction such
			// as 1.5 fails to parse.
			long millis = Long.parseLong(dateString);
			return new Duration(millis);
		} catch (NumberFormatException exception) {
			throw new JsonParseException(exception.getMessage(), exception);
		}
	}
}
