/*
 * Declares the calls an object model makes: send RPC data to the host for a context ID, create the
 * model, and report its context ID and code.
 */
package com.lanraria.objectmodel.core;

public interface LanraRiaInterface
{
	public abstract String invokeHostRpc(int contextID, String rpcData) throws InterruptedException;

	public abstract int createObjectModel() throws Exception;
	
	public abstract int getContextID();
	
	public abstract String getLanraRiaObjectModelCode();
}
