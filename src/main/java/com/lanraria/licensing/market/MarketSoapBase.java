/*
 * Empty base through which the market reply types implement ksoap2 KvmSerializable.
 */
package com.lanraria.licensing.market;

public abstract class MarketSoapBase implements org.ksoap2.serialization.KvmSerializable {
}
