package com.lanraria.siteremote.blackboard;

/**
 * Creates a new BinarySerializer for each call.
 */
public class SerializerFactory implements SerializerFactoryInterface {

	@Override
	public BinarySerializerInterface Create() {
		return new BinarySerializer();
	}
}
