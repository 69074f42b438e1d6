package com.lanraria.core;

import android.view.Window;

/**
 * Owns the window whose system UI flags are managed. getFlags returns the combined flags currently
 * requested.
 */
public interface WindowController {
	Window getWindow();

	/**
	 * Add the flags to the system ui.
	 * 
	 * @param flags
	 *            The flags can be any flag accepted by
	 *            {@link android.view.View#setSystemUiVisibility(int)}
	 */
	public void addFlags(int flags);

	public void setWindow(Window window);

	/**
	 * Remove these flags from system ui.
	 * 
	 * @param flags
	 *            The flags can be any flag accepted by
	 *            {@link android.view.View#setSystemUiVisibility(int)}
	 */
	public void removeFlags(int flags);

	public int getFlags();
}
