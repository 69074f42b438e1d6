/*
 * Relays callbacks across script contexts: every handle in ids is called with params on each of
 * the app's object models whose context ID matches the target, and empty ids return early.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("invoke")
public class Invoke {
	
	App app;
	
	@Inject
	public Invoke(App app) {
		this.app = app;
	}
	
	@RPCMethod("callbacks")
	public void invokeCallbacks(int targetContextId, int[] ids, Object[] params) {
		if(ids.length == 0)
			return;
		
		for(ObjectModel om : app.getObjectModels())
			if(om.getContextID() == targetContextId)
				for(int handle: ids)
					om.sendCallback(handle, null, params);
	}
}
