package com.lanraria.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The app's toast messages.
 */
public final class LanraRiaToast {

	private LanraRiaToast() {
	}

	public static Toast makeText(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	/**
	 * yOffset lifts the message above the bottom edge by that many pixels.
	 */
	public static Toast makeText(Context context, String text, int duration, int yOffset) {
		Toast toast = makeText(context, text, duration);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		return toast;
	}
}
