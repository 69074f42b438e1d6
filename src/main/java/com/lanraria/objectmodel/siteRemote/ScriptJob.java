/*
 * Passes script job events from the event bus to script callbacks over RPC. The object registers
 * itself on the bus when it is built. Each ScriptJobEvent then goes to either the start callback
 * or the abort callback stored by setOnAddedCallback, chosen by the event's abort flag. Events
 * that arrive before the matching ID is set are dropped. finish posts a ScriptJobResult back onto
 * the bus, and dispose unregisters from it.
 */
package com.lanraria.objectmodel.siteRemote;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastManager;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.jobs.ScriptJobEvent;
import com.lanraria.siteremote.jobs.ScriptJobResult;

@RPCInterface("siteRemote.scriptJob")
public class ScriptJob implements Disposable {
	
	public static final String START_EXECUTE_SCRIPT = "com.lanraria.objectmodel.siteRemote.scriptJob.startExecuteScript";
	public static final String ABORT_SCRIPT_EXECUTION = "com.lanraria.objectmodel.siteRemote.scriptJob.abortScriptExecution";

	private final ObjectModel objectModel;
	private final PackageInfoProvider packageManagerProvider;
	private final BroadcastRpcInterface broadcastRpc;
	private final EventBus eventBus;

	private BroadcastRpcInterface.BroadcastDispatcherInterface dispatcher;
	private Integer startScriptCallbackID;
	private Integer abortCallbackID;

	private final static String NAMESPACE = "com.lanraria.objectmodel.siteRemote.scriptJob.";

	@Inject
	public ScriptJob(ObjectModel objectModel,
			BroadcastManager broadcast,
			PackageInfoProvider packageManagerProvider,
			BroadcastRpcInterface broadcastRpc,
			EventBus eventBus) {

		this.objectModel = objectModel;
		this.packageManagerProvider = packageManagerProvider;
		this.broadcastRpc = broadcastRpc;
		this.eventBus = eventBus;

		eventBus.register(this);
	}

	@Subscribe
	public void handleScriptJobExecution(ScriptJobEvent scriptJobEvent) {
		// A non-abort event goes to the start callback with its id and script. An abort event goes
		// to the abort callback with only its id. A non-abort event that arrives while the start
		// ID is null fails both tests and is dropped.
		if (this.startScriptCallbackID != null && !scriptJobEvent.getAbort())
			this.objectModel.sendCallback(startScriptCallbackID, null, scriptJobEvent.getId(), scriptJobEvent.getScript());
		else if (this.abortCallbackID != null && scriptJobEvent.getAbort())
			this.objectModel.sendCallback(abortCallbackID, null, scriptJobEvent.getId());
	}

	/**
	 * Sets both IDs together. A later call replaces the earlier pair, so only one pair of
	 * callbacks is active at a time.
	 */
	public void setOnAddedCallback(int startScriptCallbackID, int abortCallbackID) {
		this.startScriptCallbackID = startScriptCallbackID;
		this.abortCallbackID = abortCallbackID;
	}

	public void finish(String scriptGuid, int result, String errorText) {
		Log.i("ScriptJob", String.format("Script job %s has finished.", scriptGuid));
		// Posts the outcome on the bus, so subscribers to ScriptJobResult receive the script guid,
		// the result code and the error text.
		this.eventBus.post(new ScriptJobResult(scriptGuid, result, errorText));
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		this.eventBus.unregister(this);
		if (this.dispatcher != null)
			this.dispatcher.dispose();
	}
}
