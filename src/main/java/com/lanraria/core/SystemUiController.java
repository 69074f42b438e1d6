/*
 * Holds a set of system UI visibility flags and keeps applying them to the window's decor view.
 * The flags are applied again after each global layout and each time the system reports a
 * visibility change, so a change made by the system is overwritten. setWindow must run before
 * addFlags or removeFlags, because both read the window.
 */
package com.lanraria.core;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.google.inject.Inject;

public class SystemUiController implements WindowController {

	private Window window;
	private int flags;

	@Inject
	public SystemUiController() {

	}

	@Override
	public Window getWindow() {
		return this.window == null ? null : this.window;
	}

	@Override
	public void setWindow(Window window) {
		this.window = window;
		applyFlags();
		installLayoutListener();
	}

	public void installLayoutListener() {
		View activityRootView = window.getDecorView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						window.getDecorView().setSystemUiVisibility(
								SystemUiController.this.flags);
					}
				});

	}

	@SuppressWarnings("deprecation")
	@Override
	public int getFlags() {
		return flags;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void addFlags(int flags) {
		// The bits are merged: with 0x2 set, adding 0x4 gives 0x6, and removing 0x2 afterwards
		// leaves 0x4.
		this.flags |= flags;
		applyFlags();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void removeFlags(int flags) {
		this.flags &= ~flags;
		applyFlags();
	}

	private void applyFlags() {
		final View view = window.getDecorView();
		view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The posted runnable reads the flags field when it runs, so it applies the
				// current value and not one captured when the listener was installed.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setSystemUiVisibility(flags);
					}
				});
			}
		});
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setSystemUiVisibility(flags);
			}
		});
	}
}
