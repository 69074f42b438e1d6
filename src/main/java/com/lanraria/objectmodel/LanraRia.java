/*
 * Bridges script callers to app lifecycle events. Scripts register numeric callback handles, and
 * the inner EventHandlers object calls each matching handle back through the object model; it is
 * subscribed to the event bus from construction until dispose. Outgoing actions such as quit,
 * restart, escape and deinstall are posted as events on the same bus. Because of that, escape's
 * QuitEvent also reaches this object's own escape-gesture handlers. The version name is read from
 * the package manager, and private data deletion runs on the executor before its callback fires.
 */
package com.lanraria.objectmodel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.core.ScreenController;
import com.lanraria.core.SettingsApplier;
import com.lanraria.core.LanraRiaCommand;
import com.lanraria.events.BackEvent;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Script-facing object exposed over RPC as "lanraRia". Listener handles are callback ids; each
 * event calls back every registered handle with no result value.
 */
@RPCInterface("lanraRia")
public class LanraRia implements Disposable {

	/**
	 * Handle sets: registering an id twice keeps one entry, so a single unregister removes it.
	 */
	Set<Integer> homeListeners = new HashSet<Integer>();
	Set<Integer> escGestureListeners = new HashSet<Integer>();
	Set<Integer> backListeners = new HashSet<>();
	/**
	 * Maps each callback handle to the command prefix it listens for; registering a handle again
	 * replaces its prefix.
	 */
	Map<Integer, String> commandListeners = new HashMap<>();
	EventHandlers eventHandlers;

	ObjectModel objectModel;
	EventBus eventBus;
	ScreenController powerManager;
	private final ExecutorService executorService;
	private PackageManager packageManager;
	private String packageName;
	SettingsApplier lanraRia;

	@Inject
	public LanraRia(ObjectModel objectModel, EventBus eventBus, ScreenController powerManager,
					  PackageInfoProvider packageManagerProvider, ExecutorService executorService, SettingsApplier lanraRia) {
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.eventBus = eventBus;
		this.eventHandlers = new EventHandlers();
		this.powerManager = powerManager;
		this.packageManager = packageManagerProvider.getPackageManager2();
		this.packageName = packageManagerProvider.getPackageName2();
		this.lanraRia = lanraRia;

		// Events start reaching the handlers as soon as construction finishes; only dispose undoes
		// this subscription.
		eventBus.register(eventHandlers);
	}

	public void registerHomeListener(int handle) {
		homeListeners.add(handle);
	}

	public void registerEscGestureListener(int handle) {
		escGestureListeners.add(handle);
	}

	public void registerBackListener(int handle) {
		backListeners.add(handle);
	}

	public void unregisterHomeListener(int handle) {
		homeListeners.remove(handle);
	}

	public void unregisterEscGestureListener(int handle) {
		escGestureListeners.remove(handle);
	}

	public void unregisterBackListener(int handle) {
		backListeners.remove(handle);
	}

	public void quit() {
		eventBus.post(new QuitEvent(this, false));
	}

	public void restart() {
		eventBus.post(new RestartEvent(this));
	}

	/**
	 * Posts the same QuitEvent as quit but flagged as escape; handleQuitEvent notifies
	 * escape-gesture handles only for this flag.
	 */
	public void escape() {
		eventBus.post(new QuitEvent(this, true));
	}

	public String getVersionName() {
		return getVersionNameFromPackage();
	}

	public void registerCommandListener(int handle, String prefix) {
		commandListeners.put(handle, prefix);
	}


	public void unregisterCommandListener(int handle) {
		commandListeners.remove(handle);
	}

	private String getVersionNameFromPackage()
	{
		// Stays empty when the package manager cannot find this package, so callers get an empty
		// string rather than an exception.
		String version = "";

		try
		{
			PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
			version = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public void deletePrivateData(final boolean deleteWebStorage, final boolean deleteCookies, final int callbackId) {
		// The work runs off the calling thread, and the callback is sent only after setFlags
		// returns, with a null first argument.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				lanraRia.setFlags(deleteWebStorage, deleteCookies);
				objectModel.sendCallback(callbackId, null);
			}
		});
	}

	public void notifyRestartOpportunity() {
		powerManager.restoreDefault();
	}

	public void deinstall(boolean deleteSdCardContent) {
		eventBus.post(new DeinstallEvent(this, deleteSdCardContent));
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(eventHandlers);
	}

	public class EventHandlers {

		@Subscribe
		public void handleHomeEvent(HomeEvent homeEvent) {
			for (int handle : homeListeners) {
				objectModel.sendCallback(handle, null);
			}
		}

		@Subscribe
		public void handleQuitEvent(QuitEvent quitEvent) {
			// A plain quit, posted with escape false, reaches no listener here.
			if (quitEvent.isEscape()) {
				for (int handle : escGestureListeners) {
					objectModel.sendCallback(handle, null);
				}
			}
		}

		@Subscribe
		public void handleBackEvent(BackEvent homeEvent) {
			for (int handle : backListeners) {
				objectModel.sendCallback(handle, null);
			}
		}

		@Subscribe
		public void handleCommandEvent(LanraRiaCommand commandEvent) {
			for (Map.Entry<Integer, String> commandListener : commandListeners.entrySet()) {
				// Prefix match: with prefix "nav", the command "navigate" calls back with the
				// command and its arguments. An empty prefix matches every command.
				if (commandEvent.getCommand().startsWith(commandListener.getValue())) {
					objectModel.sendCallback(commandListener.getKey(), null, commandEvent.getCommand(), commandEvent.getArgs());
				}
			}
		}
	}
}
