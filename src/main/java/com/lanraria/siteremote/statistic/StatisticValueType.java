package com.lanraria.siteremote.statistic;

/**
 * The type of the values of a statistic stream.
 */
public enum StatisticValueType {
    Boolean,
    Float,
    Double,
    Int32,
    Int64
}
