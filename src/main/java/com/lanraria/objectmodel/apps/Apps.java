/*
 * Exposes app manifests and running app instances to scripts, addressed by guid or instance id.
 * Lookups read AppManifests and wrap each AppInfo in a flat Manifest. Lifecycle calls resolve an
 * instance id through AppManager and do nothing, or return null or false, when the id is unknown.
 * Four inner listeners are attached to AppManager in the constructor and removed in dispose. On
 * each show, resume, pause or hide change, they pass the app's instance id to every handle
 * registered for that kind.
 */
package com.lanraria.objectmodel.apps;

import android.net.Uri;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManager.AppChangeListener;
import com.lanraria.apps.AppManifests;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

@RPCInterface("apps")
public class Apps implements Disposable {
	
	/**
	 * Callback handles per lifecycle change; each is a set, so duplicate registrations collapse
	 * into one.
	 */
	Set<Integer> showListeners;
	Set<Integer> resumeListeners;
	Set<Integer> pauseListeners;
	Set<Integer> hideListeners;
		
	AppManifests appManifests;
	AppManager appManager;
	/**
	 * The app instance this object serves; its running instance is passed to AppManager.open when
	 * launching other apps.
	 */
	App current;
	ObjectModel objectModel;
	AppShowedListener appShowedListener;
	AppResumedListener appResumedListener;
	AppPausedListener appPausedListener;
	AppHiddenListener appHiddenListener;
	ScheduledExecutorService executorService;
	
	@Inject
	public Apps(AppManifests appManifests, AppManager appManager, App current, ObjectModel objectModel, ScheduledExecutorService executorService) {		
		this.appManifests = appManifests;
		this.appManager = appManager;
		this.current = current;
		this.objectModel = objectModel;
		this.executorService = executorService;
		
		this.showListeners = new HashSet<Integer>();
		this.resumeListeners = new HashSet<Integer>();
		this.pauseListeners = new HashSet<Integer>();
		this.hideListeners = new HashSet<Integer>();
		this.appShowedListener = new AppShowedListener();
		this.appResumedListener = new AppResumedListener();
		this.appPausedListener = new AppPausedListener();
		this.appHiddenListener = new AppHiddenListener();

		// Listeners attach during construction, so changes are forwarded as soon as the object
		// exists; dispose removes these same four instances.
		this.appManager.addShowListener(appShowedListener);
		this.appManager.addResumeListener(appResumedListener);
		this.appManager.addPauseListener(appPausedListener);
		this.appManager.addHideListener(appHiddenListener);
		
	}

	public Manifest getByGuid(String guid) {
		AppInfo info = appManifests.getByGuid(guid);
		// Returns null for an unknown guid rather than an empty Manifest.
		return info != null ? new Manifest(info) : null;
	}

	public Manifest findByName(String name) {
		
		AppInfo info = appManifests.getByName(name);
		return info != null ? new Manifest(info) : null;
	}

	public Iterable<Manifest> getAll() {
		List<Manifest> result = new ArrayList<Manifest>();
		
		// Lists only what getAllowedApps returns, each wrapped in a fresh Manifest.
		for(AppInfo manifest : appManifests.getAllowedApps()) {
			result.add(new Manifest(manifest));
		}

		return result;
	}

	@MethodRunOnUIThread
	public int launch(String guid, String config, String mode, boolean hidden, boolean nonImmersive, String engine) {
		AppInfo info = appManifests.getByGuid(guid);
		AppConfig appConfig = new AppConfig(config, mode, info, nonImmersive, engine);
		// The current app's running instance, looked up by its id, is passed to open. The new
		// instance's id is returned to the script as its handle for close, show, hide and the
		// getters.
		return appManager.open(info, appConfig, appManager.getApp(current.getInstanceId()), hidden).getInstanceId();
	}

	@MethodRunOnUIThread
	public void close(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		if(app != null)
			appManager.close(app);
	}

	@MethodRunOnUIThread
	public void show(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		if(app != null) {
			// Show resumes the app in AppManager, and hide below pauses it.
			appManager.resumeApp(app);
		}
	}

	@MethodRunOnUIThread
	public void hide(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		if(app != null) {
			appManager.pauseApp(app);
		}
	}

	@MethodRunOnUIThread
	@RPCMethod("config")
	public String getConfig(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		// The config and mode getters read the app's AppConfig, which launch built from its config
		// and mode arguments.
		return app != null ? app.getConfig().getConfig() : null;
	}

	@MethodRunOnUIThread
	@RPCMethod("mode")	
	public String getMode(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		return app != null ? app.getConfig().getMode() : null;
	}
	
	@MethodRunOnUIThread
	@RPCMethod("guid")
	public String getGuid(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		return app != null ? app.getAppInfo().getGuid() : null;
	}	
	
	@MethodRunOnUIThread
	@RPCMethod("nonImmersive")
	public boolean getNonImmersive(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		// An unknown id reads as false, the same value an immersive app returns.
		return app != null ? app.getConfig().isNonImmersive() : false;
	}	
	
	@MethodRunOnUIThread
	public boolean isForeground(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		// isForeground asks whether the app is on top, while isActive below asks whether it is
		// resumed; the two are checked separately.
		return app != null ? appManager.isOnTop(app) : false;
	}	

	@MethodRunOnUIThread
	public boolean isActive(int instanceId) {
		App app = appManager.getApp(instanceId);
		
		return app != null ? appManager.isResumed(app) : false;
	}	

	public void registerShowListener(int handle) {
		showListeners.add(handle);
	}

	public void unregisterShowListener(int handle) {
		showListeners.remove(handle);
	}

	public void registerResumeListener(int handle) {
		resumeListeners.add(handle);
	}

	public void unregisterResumeListener(int handle) {
		resumeListeners.remove(handle);
	}

	public void registerPauseListener(int handle) {
		pauseListeners.add(handle);
	} 
	
	public void unregisterPauseListener(int handle) {
		pauseListeners.remove(handle);
	} 

	public void registerHideListener(int handle) {
		hideListeners.add(handle);
	} 
	
	public void unregisterHideListener(int handle) {
		hideListeners.remove(handle);
	} 

	public void deletePrivateData(final int id, final boolean deleteTempFiles, final boolean deleteHistory, final int callbackId) {
		// Posting to the web view's view runs the work on that view's UI thread. The callback is
		// sent whether or not an app has the id.
		objectModel.getWebView().getView().post(new Runnable() {
			@Override
			public void run() {
				App app = appManager.getApp(id);
				if (app != null)
					app.deletePrivateData2(deleteTempFiles, deleteHistory);
				objectModel.sendCallback(callbackId, null);
			}
		});
	}

	@Override
	public void dispose() {
		// Removes the exact listener instances added in the constructor.
		appManager.removeShowListener(appShowedListener);
		appManager.removeResumeListener(appResumedListener);
		appManager.removePauseListener(appPausedListener);
		appManager.removeHideListener(appHiddenListener);
	}

	class AppShowedListener implements AppChangeListener {

		@Override
		public void onChanged(App app) {			
			// Each handle receives the app's instance id as its only argument after the null first
			// argument.
			for(int handle : showListeners) {
				objectModel.sendCallback(handle, null, app.getInstanceId());
			}
		}		
	}
	
	class AppResumedListener implements AppChangeListener {

		@Override
		public void onChanged(App app) {			
			for(int handle : resumeListeners) {
				objectModel.sendCallback(handle, null, app.getInstanceId());
			}
		}		
	}

	class AppPausedListener implements AppChangeListener {

		@Override
		public void onChanged(App app) {			
			for(int handle : pauseListeners) {
				objectModel.sendCallback(handle, null, app.getInstanceId());
			}
		}		
	}

	class AppHiddenListener implements AppChangeListener {

		@Override
		public void onChanged(App app) {			
			for(int handle : hideListeners) {
				objectModel.sendCallback(handle, null, app.getInstanceId());
			}
		}		
	}

	public class Manifest {

		/**
		 * Fields are set once in the constructor, and the object does not track its AppInfo
		 * afterwards.
		 */
		public String guid;
		public String name;
		public String title;
		public String description;
		public String stringTablePath;
		public String iconUrl;
		public String[] modes;
		public String baseUri;
		public int order;
		public boolean nonImmersive;
		public String iconScales;
		public String visibility;

		public Manifest(AppInfo info) {
			
			this.guid = info.getGuid();
			this.name = info.getName();
			this.title = info.getTitleString();
			this.description = info.getDescriptionString();
			this.stringTablePath = info.getStringTablePath();
			Uri iconUri = info.getIconUri();
			// A missing icon URI becomes an empty string instead of null.
			this.iconUrl = iconUri != null ? iconUri.toString() : "";
			this.modes = info.getModes();
			this.baseUri = info.getBaseUri().toString();
			this.order = info.getOrder();
			this.nonImmersive = info.isNonImmersive();
			this.iconScales = info.getIconScales();
			this.visibility = info.getVisibility();
		}
	}
}
