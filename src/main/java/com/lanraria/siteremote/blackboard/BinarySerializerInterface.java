package com.lanraria.siteremote.blackboard;

import java.io.IOException;

/**
 * Turns blackboard values into bytes and back. The overloads with a type use a fixed format for
 * the known types; the others use Java serialization.
 */
public interface BinarySerializerInterface {

	byte[] Serialize(Object ak_Value) throws IOException;

	Object Deserialize(byte[] ak_Data) throws IOException, ClassNotFoundException;

	byte[] Serialize(Class<?> ak_ValueType, Object ak_Value) throws IOException;

	Object Deserialize(Class<?> ak_ValueType, byte[] ak_Data) throws IOException, ClassNotFoundException;
}
