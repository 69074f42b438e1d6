/*
 * Holds the dependencies shared by every object model of one app and builds a new ObjectModel for
 * each web view passed to create. Each one builds its own child injector from the shared injector
 * and takes the next context ID from the shared UniqueId.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.apps.App;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

public class ObjectModelFactory {

	final UIThread uiThread;
	final App app;
	final ViewManager viewManager;
	final Injector injector;
	final UniqueId uniqueId;
	
	@Inject
	public ObjectModelFactory(
			UIThread uiThread,
			App app,
			ViewManager viewManager,
			Injector injector,
			UniqueId uniqueId) {
		this.uiThread = uiThread;
		this.app = app;
		this.viewManager = viewManager;
		this.injector = injector;
		this.uniqueId = uniqueId;
	}
	
	public ObjectModel create(WebViewInterface webview) {
		return new ObjectModel(
				uiThread,
				app,
				viewManager,
				injector,
				uniqueId,
				webview);
	}
}
