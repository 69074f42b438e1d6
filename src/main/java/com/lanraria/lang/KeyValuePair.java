package com.lanraria.lang;

/**
 * A key with its value. The no-argument constructor comes first: the JSON deserializer builds
 * instances through the first public constructor.
 */
public class KeyValuePair {
	public String key;
	public Object value;

	public KeyValuePair() {
	}

	public KeyValuePair(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
