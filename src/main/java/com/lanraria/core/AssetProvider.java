/*
 * Gives access to an asset manager and to named app directories.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import java.io.File;

public interface AssetProvider {

	AssetManager getAssets2();

	File getDir2(String name, int modePrivate);

}
