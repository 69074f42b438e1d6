package com.lanraria.siteremote.statistic;

/**
 * A statistic stream: its number in the database, its name and the type of its values. The field
 * names are sent to the server.
 */
public class StreamDefinition {
    public final long Idx;
    public final String Name;
    public final StatisticValueType ValueType;

    public StreamDefinition(long idx, String name, StatisticValueType valueType) {
        Idx = idx;
        Name = name;
        ValueType = valueType;
    }
}
