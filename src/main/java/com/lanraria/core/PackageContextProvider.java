/*
 * Implements PackageInfoProvider by reading the PackageManager and package name from the injected
 * ContextProvider's current context, looked up again on every call.
 */
package com.lanraria.core;

import android.content.pm.PackageManager;

import com.google.inject.Inject;

public class PackageContextProvider implements PackageInfoProvider {
	private final ContextProvider contextProvider;
	
	@Inject
	public PackageContextProvider(ContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public PackageManager getPackageManager2() {
		return contextProvider.getContext().getPackageManager();
	}

	@Override
	public String getPackageName2() {
		return contextProvider.getContext().getPackageName();
	}
}
