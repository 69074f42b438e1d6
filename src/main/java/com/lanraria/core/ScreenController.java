/*
 * Declares screen control operations (wake, sleep, dim, restore) and the ScreenState values, each
 * mapped to a PowerManager wake lock level.
 */
package com.lanraria.core;

import android.os.PowerManager;

import com.lanraria.lang.Disposable;

public interface ScreenController extends Disposable {
	enum ScreenState {
		SCREEN_AND_KEYBOARD_BRIGHT(PowerManager.FULL_WAKE_LOCK), SCREEN_BRIGHT_KEYBOARD_OFF(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK), SCREEN_DIMMED_KEYBOARD_OFF(
				PowerManager.SCREEN_DIM_WAKE_LOCK), SCREEN_AND_KEYBOARD_OFF(PowerManager.PARTIAL_WAKE_LOCK),DEFAULT(-1);
		private int value;

		private ScreenState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Returns the state whose level equals value, or DEFAULT when none matches; for example,
		 * -1 and any unknown level both give DEFAULT.
		 */
		public static ScreenState fromValue(int value) {
			for (ScreenState v : values()) {
				if (v.getValue() == value)
					return v;
			}
			return DEFAULT;
		}
	}

	boolean isScreenOn();

	void wake();

	void sleep();

	void dim();

	void restoreDefault();

}
