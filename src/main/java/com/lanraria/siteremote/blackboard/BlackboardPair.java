package com.lanraria.siteremote.blackboard;

/**
 * One blackboard entry: the key, relative to the board it was read from, and its value with the
 * expiration time.
 */
public class BlackboardPair {

	public final String Key;
	public final Expirable Value;

	public BlackboardPair(String key, Expirable value) {
		Key = key;
		Value = value;
	}
}
