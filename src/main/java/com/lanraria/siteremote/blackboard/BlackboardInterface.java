package com.lanraria.siteremote.blackboard;

import java.util.Collection;

import org.joda.time.Duration;

/**
 * A key-value store whose entries expire. A board is bound to a key prefix; the keys passed in
 * and handed out are relative to that prefix. Search patterns may use the wildcards * and ?.
 */
public interface BlackboardInterface {

	/**
	 * Sets the value with the expiration time of the item; an existing entry is overwritten.
	 */
	void Set(String as_Key, Expirable aa_Item) throws BlackboardException;

	/**
	 * Sets the value to expire after the given time from now.
	 */
	void Set(String as_Key, Object aa_Item, Duration aa_Timeout) throws BlackboardException;

	/**
	 * Sets a value that never expires.
	 */
	void SetValue(String as_Key, Object aa_Value) throws BlackboardException;

	/**
	 * Sets the value only if it differs from the stored one.
	 * @return true if the value was written
	 */
	boolean CmpNSetValue(String as_Key, Object newItem) throws BlackboardException;

	/**
	 * @return the entry, or null if the key is missing or cannot be read
	 */
	Expirable GetN(String as_Key);

	/**
	 * @return the value, or null if the key is missing, holds null or cannot be read
	 */
	<T> T GetNValue(String as_Key);

	boolean TryGet(String as_Key, Ref<Expirable> ao_Item);

	<TValue> boolean TryGetValue(String as_Key, Ref<TValue> ao_Value);

	boolean ContainsKey(String key);

	Collection<String> Keys();

	Collection<Expirable> Values() throws BlackboardException;

	Iterable<BlackboardPair> FindAll(String as_KeySearchPattern) throws BlackboardException;

	void Remove(String as_Key);

	void RemoveAll(String keySearchPattern) throws BlackboardException;

	Iterable<BlackboardPair> FindExpired() throws BlackboardException;

	void RemoveExpired() throws BlackboardException;

	/**
	 * Writes the changes received from the server and stores their version as the applied one.
	 * A pair with a null value removes its key.
	 */
	void ApplyChanges(long ai_Version, Iterable<BlackboardPair> ak_Changes) throws BlackboardException;

	/**
	 * @return false, with -1 as the version, if no version has been applied
	 */
	boolean TryGetAppliedVersion(Ref<Long> outVersion);

	void RemoveAppliedVersion();

	/**
	 * Releases the board; it must not be used afterwards.
	 */
	void Close();
}
