package com.lanraria.siteremote.blackboard;

import java.util.EnumSet;

import org.joda.time.Duration;

/**
 * Hands out boards over one blackboard store and keeps the change handlers. Boards bound to a
 * prefix under the tracked prefix record their changes for the server.
 */
public interface BlackboardManagerInterface {

	/**
	 * Receives the changes made through the boards of a manager.
	 */
	interface BlackboardChangeHandler {
		/**
		 * @param ak_Source the board the change was made through
		 * @param ae_ChangeType the kind of change
		 * @param as_Key the key, relative to the source board
		 * @param ak_OldValue the entry before the change, or null
		 * @param ak_NewValue the entry after the change, or null
		 */
		void onChanged(BlackboardInterface ak_Source, BlackboardChangeType ae_ChangeType, String as_Key,
				Expirable ak_OldValue, Expirable ak_NewValue);
	}

	/**
	 * @param as_KeyPrefix the prefix of the board, or null for the whole store
	 * @return a board that the caller must close
	 */
	BlackboardInterface Get(String as_KeyPrefix);

	/**
	 * @return a tracked board that the caller must close
	 */
	TrackedBlackboardInterface GetTracked(String as_KeyPrefix);

	void AddChangeHandler(String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes, BlackboardChangeHandler ak_Handler);

	void RemoveChangeHandler(String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes, BlackboardChangeHandler ak_Handler);

	/**
	 * Removes every registration of the handler.
	 */
	void RemoveChangeHandler(BlackboardChangeHandler ak_Handler);

	/**
	 * Reads a value by its absolute key.
	 * @return the value, or null if the key is missing, holds null or cannot be read
	 */
	<T> T GetNValue(String as_Key);

	/**
	 * Sets a value that never expires under its absolute key.
	 */
	void Set(String as_Key, Object aa_Value) throws BlackboardException;

	/**
	 * Removes a value by its absolute key.
	 */
	void Remove(String as_Key);

	/**
	 * Sets a value expiring after the given age under its absolute key, unless the stored entry has
	 * an equal value and expires within the given difference of the new time.
	 * @return true if the value was written
	 */
	boolean CmpNSetItem(String as_Key, Object aa_Value, Duration ak_ExpirationAge, Duration ak_MaxExpirationDiff) throws BlackboardException;
}
