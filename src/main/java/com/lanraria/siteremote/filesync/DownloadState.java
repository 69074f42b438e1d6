/*
 * Holds the progress of one download as a running byte count plus independent completed and failed
 * flags, and can be serialized.
 */
package com.lanraria.siteremote.filesync;

import java.io.Serializable;

public class DownloadState implements Serializable {
	private static final long serialVersionUID = 1L;

	private long downloadedBytes;
	private boolean isCompleted;
	private boolean isFailed;

	/**
	 * The count is passed in as an int but stored in a long field.
	 */
	public DownloadState(int downloadedBytes, boolean isCompleted,
			boolean isFailed) {
		super();
		this.downloadedBytes = downloadedBytes;
		this.isCompleted = isCompleted;
		this.isFailed = isFailed;
	}

	/**
	 * Each call adds an int amount to the long total, so the total can grow past the int range.
	 */
	public void addDownloadedBytes(int downloadedBytes) {
		this.downloadedBytes += downloadedBytes;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public boolean getCompleted() {
		return isCompleted;
	}

	public void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}

	public boolean getFailed() {
		return isFailed;
	}
}
