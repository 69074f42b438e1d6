package com.lanraria.siteremote.performance;

import org.joda.time.DateTime;

/**
 * One value of a counter; the field names are sent to the server.
 */
public class CounterSample {
	public final DateTime TimeStamp;
	public final float Value;

	public CounterSample( DateTime timeStamp, float value ) {
		TimeStamp = timeStamp;
		Value = value;
	}
}
