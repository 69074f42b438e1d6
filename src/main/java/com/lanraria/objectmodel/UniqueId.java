/*
 * Hands out process-wide sequential int ids under a static lock, both statically and through an
 * RPC-exposed instance method.
 */
package com.lanraria.objectmodel;

import com.lanraria.rpc.RPCInterface;

@RPCInterface("uniqueId")
public class UniqueId {
	
	private static Object syncRoot = new Object();
	private static int nextId = 0;
	
	/// <summary>Creates a new unique id</summary>
	/// <returns>Returns a unique Id</returns>
	public static int Next() {
		synchronized (syncRoot)
		{
			if (nextId == Integer.MAX_VALUE)
			{
				// At MAX_VALUE this call still returns MAX_VALUE, and the increment then wraps
				// nextId to Integer.MIN_VALUE.
				android.util.Log.wtf("UniqueId", "Unique ID overflow, next ID will be negative from now on.");
			}
			return nextId++;
		}
	}
	
	public int next()
	{
		return Next();
	}
}
