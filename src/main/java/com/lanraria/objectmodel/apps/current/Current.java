/*
 * Exposes the running app to script under apps.current. It offers read-only accessors for its
 * config, GUID and instance id, lifecycle calls that start or resume it or start another app, and
 * register/unregister pairs that keep script callback handles in six sets. The constructor
 * subscribes handlers to the event bus and to the AppManager's show, resume, pause and hide
 * notifications. Each matching event reaches every handle in the corresponding set through
 * ObjectModel.sendCallback, with no result listener and no arguments. dispose detaches all of
 * these subscriptions.
 */
package com.lanraria.objectmodel.apps.current;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppManager;
import com.lanraria.events.BackEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface(value = "apps.current")
public class Current implements Disposable {
	/**
	 * The app this instance serves; each AppManager listener below compares the notified app to it
	 * by reference and ignores any other app.
	 */
	App current;
	ObjectModel objectModel;
	/**
	 * Bus subscribers for back and home key events; each forwards the event only while AppManager
	 * reports the current app as resumed, so a paused app's scripts receive nothing.
	 */
	public class EventHandlers {
		
		@Subscribe
		public void handleBackEvent(BackEvent backEvent) {
			
			if(! appManager.isResumed(current) )
				return;
			
			for(int handle : backListeners)
				objectModel.sendCallback(handle, null);
		}
		
		/**
		 * Shares its name with the back handler but takes a HomeEvent, so the two are distinct
		 * overloads told apart by parameter type.
		 */
		@Subscribe
		public void handleBackEvent(HomeEvent homeEvent) {
			
			if(! appManager.isResumed(current) )
				return;
			
			for(int handle : homeListeners)
				objectModel.sendCallback(handle, null);
		}
	}
	
	EventHandlers eventHandlers;
	EventBus eventBus;
	
	/**
	 * Each set holds callback handles supplied by script; as HashSets they keep a handle
	 * registered twice only once, so it is called once per event, and removing an unknown handle
	 * does nothing.
	 */
	Set<Integer> backListeners;
	Set<Integer> homeListeners;
	Set<Integer> showListeners;
	Set<Integer> resumeListeners;
	Set<Integer> pauseListeners;
	Set<Integer> hideListeners;
	
	AppManager appManager;
	AppShowedListener appShowedListener;
	/**
	 * AppManager calls this for show changes, and only a change to the current app reaches the
	 * show handles; the resume, pause and hide listeners below follow the same pattern with their
	 * own sets.
	 */
	class AppShowedListener implements AppManager.AppChangeListener {
		@Override
		public void onChanged(App app) {
			if(current != app )
				return;
			for(int handle : showListeners)
				objectModel.sendCallback(handle, null);
		}
	}
	
	AppResumedListener appResumedListener;
	class AppResumedListener implements AppManager.AppChangeListener {
		@Override
		public void onChanged(App app) {
			if(current != app )
				return;
			for(int handle : resumeListeners)
				objectModel.sendCallback(handle, null);
		}
	}
	
	AppPausedListener appPausedListener;
	class AppPausedListener implements AppManager.AppChangeListener {
		@Override
		public void onChanged(App app) {
			if(current != app )
				return;
			for(int handle : pauseListeners)
				objectModel.sendCallback(handle, null);
		}
	}
	
	AppHiddenListener appHiddenListener;
	class AppHiddenListener implements AppManager.AppChangeListener {
		@Override
		public void onChanged(App app) {
			if(current != app )
				return;
			for(int handle : hideListeners)
				objectModel.sendCallback(handle, null);
		}
	}
	
	/**
	 * Every subscription made here, one on the event bus and four on AppManager, has a matching
	 * removal in dispose; dispose does not clear the handle sets.
	 */
	@Inject
	public Current(App current, AppManager appMangager, ObjectModel objectModel, EventBus eventBus) {
		this.current = current;
		this.objectModel = objectModel;
		
		eventHandlers = new EventHandlers();
		this.eventBus = eventBus;
		this.eventBus.register(eventHandlers);
		
		backListeners = new HashSet<Integer>();
		homeListeners = new HashSet<Integer>();
		showListeners = new HashSet<Integer>();
		resumeListeners = new HashSet<Integer>();
		pauseListeners = new HashSet<Integer>();
		hideListeners = new HashSet<Integer>();
		
		appManager = appMangager;
		appShowedListener = new AppShowedListener();
		appResumedListener = new AppResumedListener();
		appPausedListener = new AppPausedListener();
		appHiddenListener = new AppHiddenListener();
		
		appManager.addShowListener(appShowedListener);
		appManager.addResumeListener(appResumedListener);
		appManager.addPauseListener(appPausedListener);
		appManager.addHideListener(appHiddenListener);
	}

	/**
	 * These accessors read from the app's config and info on each call, so they reflect whatever
	 * the app holds at that moment.
	 */
	public String mode() {
		return current.getConfig().getMode();
	}

	public String config() {
		return current.getConfig().getConfig();
	}

	public String guid() {
		return current.getAppInfo().getGuid();
	}
	
	public int id() {
		return current.getInstanceId();
	}

	public boolean nonImmersive() {
		return current.getConfig().isNonImmersive();
	}
	
	@MethodRunOnUIThread
	public void ready() {
		current.start();
	}
	
	/**
	 * The no-argument overload resumes the current app, while the overload taking a name starts
	 * that app through current.startApp.
	 */
	@MethodRunOnUIThread
	public void loading() {
		current.resume();
	}
	
	@MethodRunOnUIThread
	public void loading(String next) {
		current.startApp(next);
	}
	
	public void registerBackListener(int handle) {
		backListeners.add(handle);
	}
	
	public void unregisterBackListener(int handle) {
		backListeners.remove(handle);
	}
	
	public void registerHomeListener(int handle) {
		homeListeners.add(handle);
	}
	
	public void unregisterHomeListener(int handle) {
		homeListeners.remove(handle);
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

	@RPCHideMethod
	@Override
	public void dispose() {
		eventBus.unregister(eventHandlers);
		
		appManager.removeShowListener(appShowedListener);
		appManager.removeResumeListener(appResumedListener);
		appManager.removePauseListener(appPausedListener);
		appManager.removeHideListener(appHiddenListener);
	}
}
