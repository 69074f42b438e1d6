/*
 * Wraps the system DownloadManager and remembers the ids of the downloads it enqueued, so that
 * removeAll cancels only those. The id set is guarded by synchronizing on the set itself.
 */
package com.lanraria.core;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.inject.Inject;

import java.util.HashSet;

public class DownloadQueue {
	DownloadManager downloadManager;
	HashSet<Long> downloadIds = new HashSet<Long>();

	@Inject
	public DownloadQueue(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;

	}

	public long enqueue(DownloadManager.Request request) {
		long id = downloadManager.enqueue(request);
		synchronized (downloadIds) {
			downloadIds.add(id);
		}
		return id;
	}

	/**
	 * Ids leave the tracked set before DownloadManager is asked to remove them; the result is the
	 * count DownloadManager reports.
	 */
	public int remove(long... ids) {
		synchronized (downloadIds) {
			for (long id : ids) {
				downloadIds.remove(id);
			}
		}
		return downloadManager.remove(ids);
	}

	public int removeAll() {
		int result = 0;
		synchronized (downloadIds) {
			// Each tracked id is removed separately and the counts are summed, and then the set is
			// emptied.
			for (long id : downloadIds) {
				result += downloadManager.remove(id);
			}
			downloadIds.clear();
		}
		return result;
	}

	public Cursor query(DownloadManager.Query query) {
		return downloadManager.query(query);
	}
}
