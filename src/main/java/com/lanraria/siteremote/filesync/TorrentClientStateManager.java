/*
 * Typed access to a blackboard store that holds one TorrentPeerState per infoHash64 key. GetValue
 * casts what GetNValue returns, Set passes an expiration age through, and close closes the store
 * and clears the reference.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.siteremote.ArgumentNullException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;

import org.joda.time.Duration;

public class TorrentClientStateManager
{
	private BlackboardInterface stateBlackboard;
	
	public TorrentClientStateManager(BlackboardInterface stateBlackboard)
	{
		if(stateBlackboard == null)
			throw new ArgumentNullException("stateBlackboard");
		
		this.stateBlackboard = stateBlackboard;
	}
	
	public void Remove(String infoHash64)
	{
		stateBlackboard.Remove(infoHash64);
	}
	
	public TorrentPeerState GetValue(String infoHash64)
	{
		return (TorrentPeerState)stateBlackboard.GetNValue(infoHash64);
	}
	
	public void Set(String infoHash64, TorrentPeerState value, Duration expirationAge) throws Exception
	{
		stateBlackboard.Set(infoHash64, value, expirationAge);
	}
	
	public void close()
	{
		if(stateBlackboard != null)
			stateBlackboard.Close();
		stateBlackboard = null;
	}
}
