/*
 * Builds the ComponentName for LanraRiaActivity from the injected ContextProvider. The context is
 * read at each call rather than at construction.
 */
package com.lanraria.core;

import android.content.ComponentName;

import com.google.inject.Inject;

public class LanraRiaComponentProvider implements ComponentNameProvider {
	ContextProvider contextProvider;
	
	@Inject
	public LanraRiaComponentProvider(ContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public ComponentName createLanraRiaComponent() {
		return new ComponentName(contextProvider.getContext(), LanraRiaActivity.class);
	}
}
