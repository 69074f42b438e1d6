package com.lanraria.siteremote.blackboard;

/**
 * Hands out a serializer for each blackboard operation.
 */
public interface SerializerFactoryInterface {

	BinarySerializerInterface Create();
}
