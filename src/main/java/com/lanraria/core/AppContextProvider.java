package com.lanraria.core;

import android.app.Application;
import android.content.Context;

import com.google.inject.Inject;

/**
 * Hands out the context the app currently works in: the application until an activity attaches
 * itself (ActivityAttacher), then that activity.
 */
public class AppContextProvider implements ContextProvider {
	private Context context;

	@Inject
	public AppContextProvider(Application application) {
		this.context = application;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
}
