/*
 * Lets callers be given the ComponentName of the app's main activity through injection.
 */
package com.lanraria.core;

import android.content.ComponentName;

public interface ComponentNameProvider {
	public ComponentName createLanraRiaComponent();
}
