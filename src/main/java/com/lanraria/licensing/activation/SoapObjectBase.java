/*
 * Empty base that ActivateResponse, ActivateResult and ClientPingResponse extend to become ksoap2
 * KvmSerializable.
 */
package com.lanraria.licensing.activation;

public abstract class SoapObjectBase implements org.ksoap2.serialization.KvmSerializable {
}
