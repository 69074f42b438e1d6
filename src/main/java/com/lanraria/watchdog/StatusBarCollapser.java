/*
 * Closes the notification shade by calling a method found through reflection on the status bar
 * service. The constructor looks for "collapse" first and then "collapsePanels".
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class StatusBarCollapser {

	Object service;
	Method collapseMethod;
	Class<?> statusBarClass;
	
	public StatusBarCollapser(Object service) throws ClassNotFoundException {
		
		this.service = service;
		
		statusBarClass = Class.forName("android.app.StatusBarManager");
		try {
			collapseMethod =  statusBarClass.getMethod("collapse");
			collapseMethod.setAccessible(true);
		}
		catch(Exception ex) {
			try {
				collapseMethod = statusBarClass.getMethod("collapsePanels");
				collapseMethod.setAccessible(true);
			}
			catch (Exception ex2) {
				collapseMethod = null;
				// With no method found, collapse() does nothing, so the panels stay usable.
				Log.e("StatusBarManager","Could not find collapse method, so status bar panels will be available for user!!");
			}
		}
	}
	
	public static StatusBarCollapser create(Context context) throws ClassNotFoundException {
		return new StatusBarCollapser(context.getSystemService("statusbar"));
	}
	
	/**
	 * Any exception from the reflective call is swallowed, so a failed collapse never reaches the
	 * caller.
	 */
	void collapse() {
		try {
			if (collapseMethod != null)
				collapseMethod.invoke(service);
		} catch (Exception e) {
		}		
	}
}
