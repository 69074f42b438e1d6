package com.lanraria.siteremote.blackboard;

import java.util.EnumSet;

public class BlackboardChangeHandlerInfo {
	public final String Prefix;
	public final EnumSet<BlackboardChangeType> Types;
	public final BlackboardManagerInterface.BlackboardChangeHandler Handler;
	
	/**
	 * Create the new change handler
	 * @param as_Prefix a key prefix
	 * @param ae_Types a set of change types 
	 * @param ak_Handler a handler for given types of changes and prefix
	 */
	public BlackboardChangeHandlerInfo(String as_Prefix, EnumSet<BlackboardChangeType> ae_Types, 
			BlackboardManagerInterface.BlackboardChangeHandler ak_Handler) {
		if(ak_Handler == null) throw new IllegalArgumentException("ak_Handler");
		// A null prefix becomes "", which every key starts with, so such a handler matches all
		// keys of the types it listens to.
		Prefix = as_Prefix == null ? "" : as_Prefix; Types = ae_Types; Handler = ak_Handler;
	}
	
	/**
	 * Is given key matched to the current prefix 
	 * @param ae_Type a changed type for a keyName 
	 * @param as_Key a key to check
	 * @return true if keyName is matched
	 */
	public boolean IsKeyMatched(BlackboardChangeType ae_Type, String as_Key) {
		if(as_Key == null)
			throw new IllegalArgumentException("key");

		return Types.contains(ae_Type) && as_Key.startsWith(Prefix);
	}

	/**
	 * If given prefix intersected with the current prefix
	 * @param as_KeyPrefix a prefix to check
	 * @return true is there is an intersection
	 */
	public boolean IsPrefixMatched(String as_KeyPrefix) {
		if(as_KeyPrefix == null)
			throw new IllegalArgumentException("keyPrefix");

		// True when either prefix starts with the other. Example: "a.b" and "a." match in both
		// orders, while "a.b" and "a.c" do not.
		return as_KeyPrefix.startsWith(Prefix) || Prefix.startsWith(as_KeyPrefix);                
	}
	
	@Override
	public boolean equals(Object objectToCompare) {
		return objectToCompare instanceof BlackboardChangeHandlerInfo && Equals(this, (BlackboardChangeHandlerInfo)objectToCompare);
	}
	
	public boolean Equals(BlackboardChangeHandlerInfo ar_Other) {
		return Equals(this, ar_Other);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as Equals, so equal infos hash alike. The shifts spread the
		// parts over different bits before the XOR.
		return Handler.hashCode() ^ (Types.hashCode() << 8) ^ (Prefix.hashCode() << 16);
	}
	
	public static boolean Equals(BlackboardChangeHandlerInfo ar_Left, BlackboardChangeHandlerInfo ar_Right) {
		// The handler is compared by reference, so two distinct handler objects never make equal
		// infos.
		return ar_Left.Handler == ar_Right.Handler && ar_Left.Types.equals(ar_Right.Types) && ar_Left.Prefix.equals(ar_Right.Prefix);
	}
}
