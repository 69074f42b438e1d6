package com.lanraria.sysinfo;

import android.os.Environment;

import java.io.File;

/**
 * The device directories the app works in.
 */
public class AppDirectories {

	public AppDirectories() {
	}

	public File getDataDirectory() {
		return Environment.getDataDirectory();
	}

	public File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	public boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/**
	 * The storage root that holds the LanraRia folder.
	 */
	public File getRootDirectory() {
		return getExternalStorageDirectory();
	}
}
