package com.lanraria.siteremote.blackboard;

import java.util.Collection;

/**
 * A board whose changes are numbered by versions, so that they can be sent to the server.
 */
public interface TrackedBlackboardInterface extends BlackboardInterface {

	/**
	 * Reads the entries changed since the given version.
	 * @param ai_MinVersionExclusive the version the server already has, or null for all entries
	 * @param outVersion receives the highest version read, or -1
	 * @param outPairs receives the changed entries; removed keys carry a null value
	 * @return true if there are changes
	 */
	boolean TryGetChanges(Long ai_MinVersionExclusive, Ref<Long> outVersion, Ref<Collection<BlackboardPair>> outPairs);

	/**
	 * Deletes the rows that record removed keys, below the given version.
	 * @return the number of deleted rows
	 */
	int RemoveDeletionChanges(Long aiVersionMax);
}
