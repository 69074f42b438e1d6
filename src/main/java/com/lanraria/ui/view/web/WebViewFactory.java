/*
 * Builds the web view for each view ID requested through ViewFactory, choosing between a Crosswalk
 * implementation and the Android WebView implementation. The constructor stores the injected
 * providers and asks the SettingsManager for default settings. Its callback sets the engine flag
 * and three boolean options, and createView passes those options to whichever implementation it
 * builds. Until onLoaded runs, every flag keeps its false default, and onError leaves them that
 * way.
 */
package com.lanraria.ui.view.web;

import android.view.View;
import android.view.ViewParent;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.appmanager.AppManager;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.HttpAuthStore;
import com.lanraria.core.WebViewVersionChecker;
import com.lanraria.print.PrintService;
import com.lanraria.print.PrintServiceProvider;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;

import org.xwalk.core.XWalkWebViewImpl;

public class WebViewFactory extends ViewFactory {
	
	ContextProvider contextProvider;
	ActivityProvider activityProvider;
	com.lanraria.apps.App app;
	HttpAuthStore authStore;
	// Stays null: ObjectModelViews belongs to one object model (bound in ObjectModelModule), and the
	// top-level view has no creating page. Injecting it here would bind it in the app injector.
	ObjectModelViews views;
	
	UIThread uiThread;
	WebViewVersionChecker crosswalkHelper;
	
	/**
	 * True only when the device supports ARM NEON and the loaded settings require Crosswalk.
	 */
	boolean crosswalkEnabled = false;
	boolean includeWebConsoleLogs = false;
	boolean forceSoftwareRendering = false;
	boolean allowInsecureHttpAuth = false;
	
	PrintService printManagerProvider;
	AppManager systemAppManager;
	
	@Inject	
	public WebViewFactory(ContextProvider contextProvider, 
						  ActivityProvider activityProvider,
						  com.lanraria.apps.App app,
						  HttpAuthStore authStore,
						  ViewManager viewManager,
						  UIThread uiThread,
						  SettingsManager configurations,
						  PrintServiceProvider printManagerProvider,
						  AppManager systemAppManager,
						  WebViewVersionChecker crosswalkHelper) {
		super(viewManager);
		
		this.contextProvider = contextProvider;
		this.activityProvider = activityProvider;
		this.app = app;
		this.authStore = authStore;
		this.uiThread = uiThread;
		// Keeps the print service fetched once from the provider, not the provider itself.
		this.printManagerProvider = printManagerProvider.getPrintService();
		this.systemAppManager = systemAppManager;
		this.crosswalkHelper = crosswalkHelper;
		
		configurations.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 s) {
				crosswalkEnabled = WebViewFactory.this.crosswalkHelper.isArmNeonSupported() && WebViewFactory.this.crosswalkHelper.requiresCrosswalk(s);
				includeWebConsoleLogs = readBooleanSetting(s, "System/LogFiles/IncludeWebConsoleLogs/text()", false);
				forceSoftwareRendering = readBooleanSetting(s, "System/ForceSoftwareRendering/text()", false);
				allowInsecureHttpAuth = readBooleanSetting(s, "System/AllowInsecureHttpAuth/text()", false);
			}
			
			@Override
			public void onError(Exception e) {
				
			}
		});					
	}
	
	/**
	 * Only a case-insensitive "true" gives true, so "yes" or "1" give false. Any exception,
	 * including the NullPointerException from a null value, returns the default.
	 */
	private boolean readBooleanSetting(Settings2 s, String name, boolean defaultValue) {
		boolean setting = defaultValue;
		try {
			String strValue = s.getValue(name);
			setting = strValue.equalsIgnoreCase("true");
		} catch (Exception ex) {
		}
		return setting;
	}
	
	@Override
	protected View createView(int id, ViewParent parent) {
		// Crosswalk is used only when the app's engine setting is "crosswalk" ignoring case and
		// crosswalkEnabled is set. Example: engine "crosswalk" on a device without NEON gets
		// AndroidWebViewImpl. Both constructors get the same setting flags; only the Crosswalk one
		// also receives the activity.
		if (app.getConfig().getEngine().equalsIgnoreCase("crosswalk") && crosswalkEnabled) {
			return new XWalkWebViewImpl(systemAppManager, contextProvider.getContext(), activityProvider.getActivity(), app, authStore, viewManager, views, uiThread, printManagerProvider, includeWebConsoleLogs, forceSoftwareRendering, allowInsecureHttpAuth);
		} else {
			return new AndroidWebViewImpl(systemAppManager, contextProvider.getContext(), app, authStore, viewManager, views, uiThread, printManagerProvider, false, includeWebConsoleLogs, forceSoftwareRendering, allowInsecureHttpAuth);
		}
	}

}
