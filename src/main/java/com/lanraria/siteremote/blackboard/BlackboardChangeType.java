package com.lanraria.siteremote.blackboard;

/**
 * The kinds of change a change handler can listen to.
 */
public enum BlackboardChangeType {
	AddOrModify,
	Remove,
	Expired
}
