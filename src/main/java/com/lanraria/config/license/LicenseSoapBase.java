/*
 * Base class tying license SOAP types to ksoap2's KvmSerializable contract, with no members of its
 * own.
 */
package com.lanraria.config.license;

import org.ksoap2.serialization.KvmSerializable;

public abstract class LicenseSoapBase implements KvmSerializable {
}
