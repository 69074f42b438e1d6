/*
 * Switches the enabled state of two activity components, LanraRiaActivity and
 * LanraRiaHomelessActivity, through PackageManager, and builds intents that start them.
 * enableLanraRia, enableHomeless and disableAll each set both components, so after any of these
 * calls at most one is enabled. createLaunchIntent reads the current states to pick the target,
 * preferring LanraRiaActivity, and returns null when neither is enabled.
 */
package com.lanraria.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

public class LauncherManager implements LauncherController {
	Context context;
	PackageManager packageManager;

	@Inject
	public LauncherManager(Context context, PackageManager packageManager) {
		this.context = context;
		this.packageManager = packageManager;
	}


	@Override
	public Intent createHomeIntent() {
		Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
	}

	@Override
	public void enableLanraRia() {
        setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	@Override
	public void enableHomeless()
	{
		setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	@Override
	public void disableAll()
	{
        setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private void setComponentState(ComponentName c, int state)
	{
		// The write is skipped when the state already matches. A component still at its manifest
		// default reports COMPONENT_ENABLED_STATE_DEFAULT, so it is written even if the manifest
		// enables it. DONT_KILL_APP keeps the app process running through the change.
		if (packageManager.getComponentEnabledSetting(c) != state) {
			packageManager.setComponentEnabledSetting(c, state, PackageManager.DONT_KILL_APP);			
		}
	}
	
    @Override
    public Intent createLaunchIntent() {
    	Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        		Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	ComponentName lanraRiaActivityComponentName = getLanraRiaComponent();
    	// Only an explicit ENABLED state counts. A component still at DEFAULT is treated as
    	// unavailable, so before any enable call this returns null.
    	if (packageManager.getComponentEnabledSetting(lanraRiaActivityComponentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
    		i.setComponent(lanraRiaActivityComponentName);
    	} else {
    		ComponentName homelessActivityComponentName = getHomelessComponent(); 
    		if (packageManager.getComponentEnabledSetting(homelessActivityComponentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        		i.setComponent(homelessActivityComponentName);
        	} else {
        		i = null;
        	}
    	}
    	return i;
    }
    
	private ComponentName getLanraRiaComponent() {
		return new ComponentName(context,LanraRiaActivity.class);
	}
	
	private ComponentName getHomelessComponent() {
		return new ComponentName(context,LanraRiaHomelessActivity.class);
	}
}
