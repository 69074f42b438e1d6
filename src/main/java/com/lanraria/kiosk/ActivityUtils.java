/*
 * Holds a shared empty String array and two no-op activity hooks.
 */
package com.lanraria.kiosk;

import android.app.Activity;

public class ActivityUtils {

	public static final String[] EMPTY_STRINGS = new String[0];

	public static void prepareActivity(Activity act) {
	}

	public static void reset() {
	}

}
