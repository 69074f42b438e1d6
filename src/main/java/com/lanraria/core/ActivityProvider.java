/*
 * Gives access to the current Activity and a way to attach one.
 */
package com.lanraria.core;

import android.app.Activity;

public interface ActivityProvider {

	Activity getActivity();

	void attach(Activity activity);

}
