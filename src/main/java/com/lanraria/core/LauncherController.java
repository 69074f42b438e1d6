/*
 * Switches which launcher activity is enabled and builds intents to open that activity or the home
 * screen.
 */
package com.lanraria.core;

import android.content.Intent;

public interface LauncherController {

	public void enableLanraRia();
	public void enableHomeless();
	public void disableAll();
	
	Intent createLaunchIntent();
	Intent createHomeIntent();
}
