/*
 * Reads SiteCaster broadcast state from a blackboard store for RPC callers. The constructor opens
 * two boards from the manager, and close closes both. Broadcast lookups scan the CtS board for
 * SiteCaster_ entries whose value is a SyncTaskState, sort them newest first by
 * LastStepChangeTimeUtc and turn the chosen key into a broadcast name. The playback-stop query
 * goes through GetBlackboardCommand, which matches a StC command against its Local copy on the
 * manager itself.
 */
package com.lanraria.objectmodel;

import com.lanraria.json.Deserializer;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.filesync.SyncTaskState;
import com.lanraria.siteremote.sitecaster.SiteCasterCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@RPCInterface("siteCaster")
public class SiteCaster {

	private BlackboardManagerInterface blackboardManager;
	private BlackboardInterface stcBoard;
	private BlackboardInterface ctsBoard;
	
	public SiteCaster(BlackboardManagerInterface blackboardManager) {
		this.blackboardManager = blackboardManager;
		stcBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
		ctsBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
	}
	
  	@RPCHideMethod
	public void close()
	{
		stcBoard.Close();
		ctsBoard.Close();
	}

  	@SuppressWarnings("static-method")
	public String findLatestBroadcast() throws BlackboardException 
  	{
  		// Pairs whose inner value is null are dropped below before sorting, so the comparator's
  		// casts only ever see populated states.
  		Iterable<BlackboardPair> broadcasts = ctsBoard.FindAll("SiteCaster_*");
  		
  		Comparator<BlackboardPair> comp = new Comparator<BlackboardPair>() {
			
			@Override
			public int compare(BlackboardPair arg0, BlackboardPair arg1) {
				SyncTaskState a0 = (SyncTaskState)arg0.Value.Value;
				SyncTaskState a1 = (SyncTaskState)arg1.Value.Value;
				
				// The arguments are reversed so later timestamps sort first; for example, states
				// changed at 10:05 and 10:00 sort as 10:05, then 10:00.
				return a1.LastStepChangeTimeUtc.compareTo(a0.LastStepChangeTimeUtc);
			} 
		};
		
		Iterator<BlackboardPair> it = broadcasts.iterator();
		List<BlackboardPair> list = new ArrayList<BlackboardPair>();
  		while (it.hasNext()) {
			BlackboardPair pair = it.next();
			if (pair.Value.Value != null) {
				list.add(pair);
			}
		}
  		
  		Collections.sort(list, comp);
  		
  		// Returns the newest entry that reports itself synchronized, skipping newer ones that are
  		// not; returns null when none qualifies.
  		for (BlackboardPair pair: list) {
			SyncTaskState state = (SyncTaskState)pair.Value.Value;
			if (state.IsSynchronized()) {
				return GenerateBroadcastName(pair.Key);
			}
		}
  		
  		return null;
	}
  	
  	@SuppressWarnings("static-method")
	public String findLatestPossibleBroadcast() throws BlackboardException 
  	{
  		Iterable<BlackboardPair> broadcasts = ctsBoard.FindAll("SiteCaster_*");
  		
  		Comparator<BlackboardPair> comp = new Comparator<BlackboardPair>() {
			
			@Override
			public int compare(BlackboardPair arg0, BlackboardPair arg1) {
				SyncTaskState a0 = (SyncTaskState)arg0.Value.Value;
				SyncTaskState a1 = (SyncTaskState)arg1.Value.Value;
				
				return a1.LastStepChangeTimeUtc.compareTo(a0.LastStepChangeTimeUtc);
			} 
		};
		
		Iterator<BlackboardPair> it = broadcasts.iterator();
		List<BlackboardPair> list = new ArrayList<BlackboardPair>();
  		while (it.hasNext()) {
			BlackboardPair pair = it.next();
			if (pair.Value.Value != null) {
				list.add(pair);
			}
		}
  		
  		Collections.sort(list, comp);
  		
  		// Unlike findLatestBroadcast, this takes the newest entry whether or not it is
  		// synchronized.
  		if (list.isEmpty()) {
  			return null;
  		}
  		
  		BlackboardPair pair = list.get(0);
		return GenerateBroadcastName(pair.Key);
	}
  	
    /// <summary>
    /// Is current broadcast playback forcefully stopped
    /// </summary>
    /// <returns>Returns true if the playback is forcefully stopped.</returns>
  	@SuppressWarnings("static-method")
	public Boolean isBroadcastPlaybackForcefullyStopped() 
  	{
  		String commandResult;
  		
  		try {
			commandResult = GetBlackboardCommand("StC.SiteCaster.Broadcast.Status");
		} catch (BlackboardException e) {
			return false;
		}
		
		// A missing command or a read error counts as not stopped; any content other than "true"
		// (ignoring case) counts as stopped, so "false" returns true.
		return commandResult == null ? false : !Boolean.parseBoolean(commandResult);
  	}
  	
  	private String GenerateBroadcastName(String key) {
    	// Every occurrence of the prefix is removed, then everything from the last underscore on
    	// is cut: "SiteCaster_Lobby_3" becomes "Lobby_3" and then "Lobby". If no underscore
    	// remains, lastIndexOf gives -1 and substring throws.
    	String broadcastName = key.replace("SiteCaster_", "");
    	int indexPos = broadcastName.lastIndexOf("_");
    	
    	return broadcastName.substring(0, indexPos);
    }
  	
    private String GetBlackboardCommand(String key) throws BlackboardException {
    	
    	// After a StC command has been read need to write to local as well
    	String localKey = key.replace("StC.", "Local.");

		String clientValue = (String) blackboardManager.GetNValue(key);
		String localValue = (String) blackboardManager.GetNValue(localKey);
		
		SiteCasterCommand clientCommand = null;
		SiteCasterCommand localCommand = null;
		SiteCasterCommand command = null;
		
		// A value that fails to deserialize is treated as absent; the client value is parsed
		// first, so if it fails the local value is left unparsed as well.
		try {
			if (clientValue != null) {
				clientCommand = (SiteCasterCommand) Deserializer.Deserialize(
					SiteCasterCommand.class, clientValue);
				
			}
			
			if (localValue != null) {
				localCommand = (SiteCasterCommand) Deserializer.Deserialize(
					SiteCasterCommand.class, localValue);
			}
		
		} catch (Exception ex) {
		}

		// Always handle with Local one!
		if (localCommand != null) {
			command = localCommand;
		} else {
			command = clientCommand;
		}

		// When both commands exist but carry different Ids, the client command wins, and clearing
		// localValue makes the copy step below overwrite the local key.
		if (clientCommand != null && localCommand != null
				&& !clientCommand.Id.equals(localCommand.Id)) {
			localValue = null;
			command = clientCommand;
		}
		
		// Copies the raw client text to the local key when there is no local copy or it was
		// discarded above. If the client value is gone but a local copy remains, the copy is
		// removed and the result is null even though a local command was parsed.
		if (clientValue != null && localValue == null) {
			blackboardManager.Set(localKey, clientValue);
		} else if (clientValue == null && localValue != null) {
			blackboardManager.Remove(localKey);
			return null;
		}

		// A missing command and a command with null Content both give null.
		return (command == null || command.Content == null) ? null
				: command.Content;
	}
}
