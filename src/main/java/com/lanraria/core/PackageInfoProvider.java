/*
 * Exposes the PackageManager and package name so they can be supplied through injection.
 */
package com.lanraria.core;

import android.content.pm.PackageManager;

public interface PackageInfoProvider {
	PackageManager getPackageManager2();
	public String getPackageName2();
}
