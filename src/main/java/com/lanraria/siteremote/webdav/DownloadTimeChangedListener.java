package com.lanraria.siteremote.webdav;

/**
 * Hears when the daily download window changes.
 */
public interface DownloadTimeChangedListener {
	void downloadTimeChanged();
}
