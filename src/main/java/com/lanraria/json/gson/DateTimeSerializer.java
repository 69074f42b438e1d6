/*
 * Gson serializer that writes a Joda DateTime as an ISO-8601 string, which DateTimeDeserializer
 * reads back.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanraria.siteremote.DateTimeConvert;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeSerializer implements JsonSerializer<DateTime> {
	/**
	 * toDate keeps only the instant, so the DateTime's own zone is not passed to the helper.
	 */
	@Override
	public JsonElement serialize(DateTime dateTime, Type typeOfDateTime, JsonSerializationContext context) {
		// Serialize date to ISO-8601 format with the DateTimeConvert helper.
		return new JsonPrimitive(DateTimeConvert.toISO8601String(dateTime.toDate()));
	}
}
