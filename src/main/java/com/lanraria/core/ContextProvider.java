/*
 * Holds an Android Context and hands it to components that call getContext.
 */
package com.lanraria.core;

import android.content.Context;

public interface ContextProvider {
	public abstract Context getContext();
	public abstract void setContext(Context context);
}
