package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.filesync.SyncTaskCompletedEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells a page when a folder synchronized by SiteRemote has been copied to its destination. The
 * callback gets the name of the sync task, the destination folder and the earliest sync time in
 * epoch milliseconds.
 */
@RPCInterface("siteRemote.fileSync")
public class FileSync implements Disposable {
	Set<Integer> syncTaskCompletedListeners = new HashSet<Integer>();
	EventBus eventBus;
	ObjectModel objectModel;
	EventHandlers eventHandlers;

	@Inject
	public FileSync(EventBus eventBus, ObjectModel objectModel) {
		this.eventBus = eventBus;
		this.objectModel = objectModel;

		eventHandlers = new EventHandlers();
		eventBus.register(eventHandlers);
	}

	public void registerSyncTaskCompletedListener(int callBackId) {
		syncTaskCompletedListeners.add(callBackId);
	}

	public void unregisterSyncTaskCompletedListener(int callBackId) {
		syncTaskCompletedListeners.remove(callBackId);
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(eventHandlers);
	}

	public class EventHandlers {
		@Subscribe
		public void handleSyncTaskCompletedEvent(SyncTaskCompletedEvent syncTaskCompletedEvent) {
			Object[] params = syncTaskCompletedEvent.getParams().toArray();
			for (int handle : syncTaskCompletedListeners)
				objectModel.sendCallback(handle, null, params);
		}
	}
}
