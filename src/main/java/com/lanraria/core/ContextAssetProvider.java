/*
 * Answers AssetProvider calls from the context held by the injected ContextProvider, which is
 * asked again on every call, so a context set after construction is used.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.File;

public class ContextAssetProvider implements AssetProvider {
	private final ContextProvider contextProvider;

	@Inject
	public ContextAssetProvider(ContextProvider contextProvider) {
		this.contextProvider = contextProvider;

	}

	@Override
	public AssetManager getAssets2() {
		return this.contextProvider.getContext().getAssets();
	}

	@Override
	public File getDir2(String name, int mode) {
		return this.contextProvider.getContext().getDir(name, mode);
	}
}
