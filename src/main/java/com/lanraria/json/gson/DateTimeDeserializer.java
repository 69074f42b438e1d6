/*
 * Gson deserializer that reads a JSON string in ISO-8601 form into a Joda DateTime, parsing it
 * through DateTimeConvert.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanraria.siteremote.DateTimeConvert;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {
	@Override
	public DateTime deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// json is going to come as ISO-8601 string, so we parse it with the DateTimeConvert helper
		try {
			String dateString = json.getAsJsonPrimitive().getAsString();
			Date toDate = DateTimeConvert.fromISO8601String(dateString);
			// The new DateTime uses the JVM default time zone.
			return new DateTime(toDate);
		} catch (ParseException exception) {
			// Wrapping the checked ParseException lets it leave a method that may throw only
			// JsonParseException, and it keeps the cause.
			throw new JsonParseException(exception.getMessage(), exception);
		}
	}
}
