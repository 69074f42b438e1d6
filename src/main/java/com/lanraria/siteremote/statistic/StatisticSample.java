package com.lanraria.siteremote.statistic;

import org.joda.time.DateTime;

/**
 * One value of a statistic stream, boxed in the type of the stream. The field names are sent to
 * the server.
 */
public class StatisticSample {
    public final DateTime TimeStamp;
    public final Object Value;

    public StatisticSample(DateTime timeStamp, Object value) {
        TimeStamp = timeStamp;
        Value = value;
    }
}
