package com.lanraria.siteremote.statistic;

/**
 * The stored values of one stream, oldest first. The field names are sent to the server.
 */
public class StreamData {
    public final StreamDefinition StreamDefinition;
    public final StatisticSample[] Data;

    public StreamData(StreamDefinition streamDefinition, StatisticSample[] data) {
        StreamDefinition = streamDefinition;
        Data = data;
    }
}
