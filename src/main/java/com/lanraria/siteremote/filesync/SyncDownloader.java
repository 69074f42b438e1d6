/*
 * Keeps a table of torrent sync tasks keyed by their infoHash64 and downloads them one at a time
 * over HTTP, each through an HttpTaskDownloader that is given this object as its callback. Add,
 * Remove, Start, Stop and the downloader callbacks do their work as actions on the shared TaskLoop
 * thread, where the task table and the current worker are normally read and changed. When a worker
 * succeeds, fails or aborts, RestartWorker clears it and starts the next task that is running, not
 * failed and not completed. Reported states are copied into the table, saved through
 * TorrentClientStateManager and passed to the registered listeners, and BeforeDownload prunes the
 * target directory before a download.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.files.FileUtils;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class SyncDownloader implements IDownloader, ITaskDownloaderResponsibility
{
	private TaskLoop taskLoop;
	/**
	 * Task records by infoHash64, read and written inside TaskLoop actions. Being a HashMap, the
	 * order in which RestartWorker picks the next task is not defined by insertion order.
	 */
	private Map<String, SyncTaskInfo> tasks = new HashMap<String, SyncTaskInfo>();
	
	/**
	 * The single active worker, or null. UpdateWorker only creates a worker while this is null, so
	 * at most one task downloads at a time.
	 */
	private HttpTaskDownloader currentTaskDownloader;
	
	/**
	 * Receives the saved TorrentPeerState per task in SaveTorrentState and loses it in
	 * RemoveTorrentState.
	 */
	private TorrentClientStateManager torrentClientStateManager;
	/**
	 * Set by close. After that, UpdateWorker returns early and RestartWorker starts no new worker.
	 */
	private boolean disposed = false;
	private String savePath;
	
	private String baseDownloadUrl;
	
	/**
	 * Notified by SaveTorrentState, and only after a state write succeeded.
	 */
	private List<StateChangedListener> stateChangedListeners = new ArrayList<StateChangedListener>(3);
	
	private static Logger Log = Logger.getLogger("SiteRemote Client:FileSync");
	
	/** WebDavHelper to get credentials from. */
	private WebDavHelper webDavHelper;
	
	/**
	 * Every collaborator except savePath must be non-null and baseDownloadUrl must be non-empty.
	 * savePath is only used in Add, to resolve relative download directories.
	 */
	public SyncDownloader(String savePath, String baseDownloadUrl, TorrentClientStateManager stateBlackboard, WebDavHelper webDavHelper, TaskLoop taskLoop)
	{
		if(stateBlackboard == null)
			throw new IllegalArgumentException("stateBlackboard");
		if(taskLoop == null)
			throw new IllegalArgumentException("taskLoop");
		if(webDavHelper == null)
			throw new IllegalArgumentException("webDavHelper");
		if(StringUtils.isEmpty(baseDownloadUrl))
			throw new IllegalArgumentException("baseDownloadUrl");
		
		this.baseDownloadUrl = baseDownloadUrl;
		
		this.savePath = savePath;
		this.torrentClientStateManager = stateBlackboard;
		this.taskLoop = taskLoop;
		this.webDavHelper = webDavHelper;
	}
	
	/**
	 * Adds a torrent sync task to the downloader.
	 * @param task The task.
	 * @param subUrl The subUrl to be appended to baseDownloadUrl when the download is started.
	 * @throws Exception
	 */
	public void Add(TorrentTask task, final String subUrl) throws Exception
	{
		if(task == null)
			throw new IllegalArgumentException("task");

		// Works on a new TorrentTask built from the argument, because its DownloadDir may be
		// rewritten below.
		final TorrentTask torrentTask = new TorrentTask(task);

		File f = new File(torrentTask.DownloadDir);
		// A relative directory is resolved against savePath: savePath /data and DownloadDir music
		// give /data/music. The path checks that follow therefore see absolute paths.
		if (f.isAbsolute() == false)
			torrentTask.DownloadDir = new File(savePath, torrentTask.DownloadDir).getAbsolutePath();
		
		// The checks and the insert run on the loop thread, and QueueWait rethrows any exception
		// to the caller, so a rejected task is never stored. The checks run in this order: same
		// directory (case-insensitive), overwrite, missing MD5, same info hash.
		taskLoop.QueueWait(new RunAction()
		{
			public void run() throws Exception
			{
				if (GetTaskWithSamePath(torrentTask.DownloadDir) != null)
					throw new IllegalArgumentException("A torrent task with the same location already exists.");

				// If the torrent would overwrite some files we have to check
				// if overwriting is on.
				if (torrentTask.Overwrite == false)
				{
					if (SyncDownloader.WouldOverwriteFile(torrentTask))
						throw new IllegalStateException("Cannot add torrent task: Torrent would overwrite at least one file, but overwrite is not enabled in task.");
				}
				
				for(TorrentFile f : torrentTask.GetTorrent().Files)
				{
					if(f.MD5 == null)
						throw new IllegalStateException("Torrents without MD5 check sum are not supported.");
				}
				
				String infoHash64 = torrentTask.GetTorrentInfoHash64();
				SyncTaskInfo oldTask = tasks.get(infoHash64);
				if(oldTask != null)
					throw new IllegalStateException("The same torrent is available.");
				
				DownloadState downloadState = new DownloadState(0, false, false);
				// Backslashes in subUrl become slashes, so a\b is stored as a/b for building the
				// URL.
				tasks.put(infoHash64, new SyncTaskInfo(torrentTask, subUrl.replace('\\', '/'), downloadState));
				
				// Already on the loop thread here, so the QueueWait inside Start runs inline
				// instead of waiting on itself.
				Start(infoHash64);
			}
		});
	}
	
	/**
	 * Goes through GetFull, so an unknown hash raises TorrentNotFoundException.
	 */
	public TorrentTask Get(String infoHash64) throws TorrentNotFoundException
	{
		return GetFull(infoHash64).Task;
	}
	
	public DownloadState GetState(String infoHash64) throws TorrentNotFoundException
	{
		SyncTaskInfo info = GetFull(infoHash64);
		return info.State;
	}
	
	/**
	 * Errors are logged, not thrown. Stop runs first, so for an unknown hash GetFull throws inside
	 * Stop, and removing the map entry and the saved state is skipped.
	 */
	public void Remove(final String infoHash64)
	{
		if(StringUtils.isBlank(infoHash64))
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		
		try
		{
			taskLoop.QueueWait(new RunAction()
			{
				public void run() throws Exception
				{
					Stop(infoHash64);
					tasks.remove(infoHash64);
					RemoveTorrentState(infoHash64);
				}
			});
		}
		catch(Exception ex)
		{
			Log.error("Exception removing torrent: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Blocks until the loop has handled the request. It rethrows errors after logging them,
	 * including TorrentNotFoundException for an unknown hash.
	 */
	public void Start(final String infoHash64) throws Exception
	{
		if (infoHash64 == null)
			throw new IllegalArgumentException("infoHash64");
		
		try
		{
			taskLoop.QueueWait(new RunAction()
			{
				public void run() throws Exception
				{
					SyncTaskInfo info = GetFull(infoHash64);
					TorrentTask task = info.Task;
					// Skipped only when the task is already running and completed. Otherwise the
					// failed flag is cleared so RestartWorker considers the task again. If another
					// worker is active, UpdateWorker does nothing and the task waits for
					// RestartWorker.
					if (task.IsRunning == false || info.State.getCompleted() == false)
					{
						task.IsRunning = true;
						info.State.setFailed(false);
						Log.trace("Downloader: started task '" + infoHash64 + "'. Path: '" + info.Task.DownloadDir + "'.");
						UpdateWorker(info);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.error("Downloader: Exception starting download: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
	public void addStateChangedListener(StateChangedListener listener)
	{
		stateChangedListeners.add(listener);
	}
	
	public void removeStateChangedListener(StateChangedListener listener)
	{
		stateChangedListeners.remove(listener);
	}
	
	public void Stop(final String infoHash64) throws Exception
	{
		if (infoHash64 == null)
			throw new IllegalArgumentException("infoHash64");
		
		try
		{
			taskLoop.QueueWait(new RunAction()
			{
				public void run() throws Exception
				{
					SyncTaskInfo info = GetFull(infoHash64);
					// UpdateWorker stops the worker only if it is downloading this very task
					// object. A task that is waiting is just marked not running.
					info.Task.IsRunning = false;
					Log.trace("Downloader - Stop: stopped task '" + infoHash64 + "'. Path: '" + info.Task.DownloadDir + "'.");
					UpdateWorker(info);
				}
			});
		}
		catch (Exception ex)
		{
			Log.error("Downloader: Exception stopping download: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
	/**
	 * Runs on the caller's thread, not the loop. It cleans only when the directory already exists.
	 * The task's Sync flag decides whether entries outside the torrent are deleted, and
	 * abortHandle can end the cleanup with OperationAbortedException.
	 */
	public void BeforeDownload(ITaskDownloader downloader, ManualResetEvent abortHandle) throws Exception
	{
		if (downloader == null)
			throw new IllegalArgumentException("downloader");
		
		try
		{
			if (new File(downloader.getTask().DownloadDir).exists())
			{
				boolean recursive = IsRecursive(downloader.getTask());
				SyncDownloader.CleanForSync(downloader.getTask().DownloadDir, recursive, downloader.getTask().GetTorrent(), downloader.getTask().Sync, abortHandle);
			}
		}
		catch(Exception ex)
		{
			Log.error("Downloader: Failed to clean up download directory: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
	/**
	 * Returns true as soon as any torrent path contains / or \, e.g. sub/a.txt. A torrent made
	 * only of top-level files leaves subdirectories unvisited by CleanDirectory.
	 */
	private boolean IsRecursive(TorrentTask task)
	{
		boolean isRecursive = false;
		// Determine whether the download is recursive.
		for(TorrentFile torrentFile : task.GetTorrent().Files)
		{
			if(torrentFile.Path.contains("\\") || torrentFile.Path.contains("/"))
			{
				isRecursive = true;
				break;
			}
		}
		
		return isRecursive;
	}
	
	/**
	 * Fills both refs from the WebDavHelper given to the constructor.
	 */
	public void GetCredential(Ref<String> name, Ref<String> password)
	{
		name.set(webDavHelper.getCredentialName());
		password.set(webDavHelper.getCredentialPassword());
	}
	
	/**
	 * The callbacks only queue work and return without waiting for the loop.
	 */
	public void OnAborted(final ITaskDownloader downloader)
	{
		Log.info("Downloader:  Aborted downloading a task." + "\n" + downloader.getTask().DownloadDir);
		
		taskLoop.Queue(new RunAction()
		{
			public void run() throws Exception
			{
				RestartWorker(downloader);
			}
		});
	}
	
	public void OnFailed(final ITaskDownloader downloader, final Exception ex)
	{
		Log.warn("Downloader: Failed to download a task: Exception" + ex.getMessage() + "\n" + downloader.getTask().DownloadDir, ex);
		
		taskLoop.Queue(new RunAction()
		{
			public void run() throws Exception
			{
				RestartWorker(downloader);
			}
		});
	}
	
	public void OnStateChanged(final ITaskDownloader downloader)
	{
		taskLoop.Queue(new RunAction()
		{
			public void run() throws Exception
			{
				// If the task was removed in the meantime, GetFull throws. The action was queued
				// without waiting, so nothing rethrows that exception.
				SyncTaskInfo info = GetFull(downloader.getInfoHash64());
				info.State = downloader.getState();

				SaveTorrentState(downloader);
			}
		});
	}
	
	public void OnSuccess(final ITaskDownloader downloader)
	{
		Log.info("Downloader: Download completed. " + downloader.getTask().DownloadDir);
		
		taskLoop.Queue(new RunAction()
		{
			public void run() throws Exception
			{
				RestartWorker(downloader);
			}
		});
	}
	
	/**
	 * Leaves taskLoop and the state manager open. Actions already queued still run, but none of
	 * them can start a worker once disposed is set.
	 */
	public void close()
	{
		disposed = true;
		if (currentTaskDownloader != null)
		{
			try
			{
				currentTaskDownloader.Stop();
			}
			catch (Exception ex)
			{
				Log.error("Downloader: Failed to stop download thread. Exception: " + ex.getMessage(), ex);
			}
		}
		currentTaskDownloader = null;
		
		Log.debug("Downloader:  SyncDownloader disposed.");
	}
	
	/**
	 * Ignores a callback from a worker that is no longer current. Otherwise each task that is
	 * running, not failed and not completed goes to UpdateWorker. The first one in map order gets
	 * the new worker; the rest find currentTaskDownloader set and keep waiting.
	 */
	private void RestartWorker(ITaskDownloader finishedTaskDownloader)
	{
		Log.debug("Downloader: RestartWorker - enter");
		
		// If there is an active task downloader it must be the
		// one that just finished.
		if(currentTaskDownloader != null)
		{
			if(this.currentTaskDownloader == finishedTaskDownloader)
				this.currentTaskDownloader = null;
			else
				return;
		}
		
		// If there is no active downloader we can start one for the next
		// torrent if there is a next torrent.
		if (disposed == false)
		{
			Set<String> infoHashes = tasks.keySet();
			for (String infoHash : infoHashes)
			{
				SyncTaskInfo info = tasks.get(infoHash);
				if (info.Task.IsRunning && info.State.getFailed() == false && info.State.getCompleted() == false)
				{
					UpdateWorker(info);
				}
			}
		}
	}
	
	/**
	 * Starts a worker for a running task if none is active, or stops the active worker when this
	 * task is no longer running.
	 */
	private void UpdateWorker(SyncTaskInfo task)
	{
		if(task == null)
			throw new IllegalArgumentException("task");
		
		if(disposed == true)
			return;
		
		Log.debug(String.format("Downloader: UpdateWorker enter - new %s, old %s", task.Task.GetTorrentInfoHash64(), currentTaskDownloader == null ? "null" : currentTaskDownloader.getInfoHash64()));
		
		if(task.Task.IsRunning)
		{
			if(currentTaskDownloader == null)
			{		
				// Joins the parts with exactly one slash: base srv/files and SubUrl /pkg/data give
				// srv/files/pkg/data, and a blank SubUrl leaves srv/files/.
				String url = baseDownloadUrl;
				if(!url.endsWith("/"))
					url += "/";
				
				if(StringUtils.isBlank(task.SubUrl) == false)
					url += StringUtils.stripStart(task.SubUrl, "/");
				
				currentTaskDownloader = new HttpTaskDownloader(task.Task, url, this, webDavHelper);
				currentTaskDownloader.Start();
				
				Log.debug("Downloader: UpdateWorker - new worker started.");
			}
		}
		else
		{
			if(currentTaskDownloader != null)
			{
				// Identity check: stopping a task that is not the one downloading leaves the
				// worker running.
				if(currentTaskDownloader.getTask() == task.Task)
				{
					currentTaskDownloader.Stop();
					currentTaskDownloader = null;

					Log.debug("Downloader: UpdateWorker - worker stopped.");
				}
			}
		}
	}
	
	/**
	 * Case-insensitive, so C:\Data and c:\data count as the same location.
	 */
	private SyncTaskInfo GetTaskWithSamePath(String path)
	{
		if(StringUtils.isBlank(path))
			throw new IllegalArgumentException("path is null or empty.");
		
		for(SyncTaskInfo info : tasks.values())
		{
			if(StringUtils.equalsIgnoreCase(info.Task.DownloadDir, path))
				return info;
		}
		
		return null;
	}

	private void RemoveTorrentState(String infoHash64)
	{
		if(StringUtils.isBlank(infoHash64))
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		
		torrentClientStateManager.Remove(infoHash64);
	}
	
	/**
	 * Writes only when there is no saved entry or when the bytes, completion or failed flag
	 * changed; the bitmap is refreshed only together with these. Each write uses an expiration age
	 * of 150 days, and then each listener gets its own StateChangedEvent. Errors from the write or
	 * from a listener are logged, not thrown.
	 */
	private void SaveTorrentState(ITaskDownloader downloader)
	{
		if(downloader == null)
			throw new IllegalArgumentException("downloader");
		
		boolean save = false;
		TorrentPeerState state = torrentClientStateManager.GetValue(downloader.getInfoHash64());
		DownloadState downloadState = downloader.getState();
		if(state == null)
		{
			state = new TorrentPeerState(
					downloadState.getCompleted(), 
					downloadState.getDownloadedBytes(), 
					downloader.getInfoHash64(), 
					downloader.getTask().GetTorrent().Name, 
					downloader.getBitMap());
			state.SetFailed(downloadState.getFailed());

			save = true;
		}
		else if (state.DataBytesDownloaded != downloadState.getDownloadedBytes() 
				|| state.Complete != downloadState.getCompleted() 
				|| state.IsFailed() != downloadState.getFailed())
		{
			state.DataBytesDownloaded = downloadState.getDownloadedBytes();
			state.Complete = downloadState.getCompleted();
			state.SetFailed(downloadState.getFailed());
			state.BitMap = downloader.getBitMap();

			save = true;
		}

		if(save)
		{
			try
			{
				torrentClientStateManager.Set(downloader.getInfoHash64(), state, Duration.standardDays(150));
				
				for (StateChangedListener l : stateChangedListeners)
				{
					StateChangedEvent event = new StateChangedEvent(this, downloader.getTask(), downloadState);
					l.stateChanged(event);						
				}
			}
			catch(Exception ex)
			{
				Log.error("Downloader: Could not update torrent state in blackboard. Exception: " + ex.getMessage(), ex);				
			}
		}
	}
	
	/**
	 * Reads the map on the loop thread, inline when already on it. Errors from the loop are
	 * swallowed, so any failure ends as TorrentNotFoundException, the same as an unknown hash.
	 */
	private SyncTaskInfo GetFull(final String infoHash64) throws TorrentNotFoundException
	{
		if(StringUtils.isBlank(infoHash64))
			throw new IllegalArgumentException("infoHash64 is null or empty");
		
		final Ref<SyncTaskInfo> result = new Ref<SyncTaskInfo>();
		try
		{
			taskLoop.QueueWait(new RunAction()
			{
				public void run() throws Exception
				{
					result.set(tasks.get(infoHash64));
				}
			});
		}
		catch(Exception ex)
		{
		}
		
		if(result.get() == null)
			throw new TorrentNotFoundException(infoHash64);
		
		return result.get();
	}
	
	private static void CleanForSync(String pathToClean, boolean recursive, Torrent torrent, boolean removeAnotherFiles, ManualResetEvent abortHandle) throws Exception
	{
		if(StringUtils.isBlank(pathToClean))
			throw new IllegalArgumentException("pathToClean is null or empty.");
		
		File directoryInfo = new File(pathToClean);
		if(directoryInfo.exists() == false)
			throw new IllegalArgumentException("pathToClean does not specify an existing directory.");
		
		// getParent is null for a root such as / and also for a single-segment relative path such
		// as downloads, so both are rejected.
		if(directoryInfo.getParent() == null)
			throw new IllegalArgumentException("pathToClean specifies a root directory. For security reasons CleanForSync does not work with root directories.");
		
		if(torrent == null)
			throw new IllegalArgumentException("torrent");
		
		SyncDownloader.CleanDirectory(directoryInfo.getPath(), "", recursive, torrent.Files, removeAnotherFiles, abortHandle);
	}
	
	/**
	 * subPath is the directory relative to path and starts as "". Torrent paths are compared
	 * against it case-insensitively. Files are handled first; subdirectories follow only when
	 * recursive is set.
	 */
	private static void CleanDirectory(String path, String subPath, boolean recursive, TorrentFile[] files, boolean removeAnotherFiles, ManualResetEvent abortHandle) throws Exception
	{
		File currentDirInfo = new File(path, subPath);
		if (currentDirInfo.getParent() == null)
			throw new IllegalArgumentException("CleanDirectory does not work on root directories.");

		File[] fileInfos = currentDirInfo.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				if (pathname.isFile())
					return true;

				return false;
			}
		});

		for (File fileInfo : fileInfos)
		{
			try
			{
				// A zero-millisecond wait just polls the abort handle. An interrupt is reported as
				// an abort too.
				if (abortHandle.waitOneMillis(0))
					throw new OperationAbortedException();
			}
			catch (InterruptedException e)
			{
				throw new OperationAbortedException();
			}

			TorrentFile torrentFile = null;
			// With subPath sub, a file a.txt is compared as sub/a.txt, using the platform
			// separator.
			File comparePath = new File(subPath, fileInfo.getName());

			for (TorrentFile file : files)
			{
				if (StringUtils.equalsIgnoreCase(file.Path, comparePath.getPath()))
				{
					torrentFile = file;
					break;
				}
			}

			// A file missing from the torrent is deleted only when removeAnotherFiles is set. A
			// matching file at least as long as its torrent entry is hashed and deleted on an MD5
			// mismatch; shorter ones are left alone and not hashed. A failed delete aborts with
			// IOException.
			if (torrentFile == null && removeAnotherFiles)
			// File not in torrent. Kill it.
			{
				if (fileInfo.delete() == false)
					throw new IOException("Could not delete the file " + fileInfo.getPath());
			}
			else if (torrentFile != null && fileInfo.length() >= torrentFile.Length && torrentFile.CheckMD5(fileInfo, abortHandle) == false)
			{
				if (fileInfo.delete() == false)
					throw new IOException("Could not delete the file " + fileInfo.getPath());
			}
		}

		if (recursive)
		{
			File[] dirInfos = currentDirInfo.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isDirectory())
						return true;

					return false;
				}
			});

			for (File dirInfo : dirInfos)
			{
				try
				{
					if (abortHandle.waitOneMillis(0))
						throw new OperationAbortedException();
				}
				catch (InterruptedException e)
				{
					throw new OperationAbortedException();
				}

				File childSubPath = new File(subPath, dirInfo.getName());
				// The trailing separator stops sub from matching a torrent path such as
				// subx/a.txt. A directory is kept if any torrent file lies anywhere beneath it.
				String comparePath = childSubPath.getPath() + File.separatorChar;

				boolean found = false;

				for (TorrentFile file : files)
				{
					if (StringUtils.startsWithIgnoreCase(file.Path, comparePath))
					{
						found = true;
						break;
					}
				}

				if (found == false)
				// Directory is not in the torrent. Kill it.
				{
					// Without removeAnotherFiles, an unknown directory is left as it is and not
					// descended into.
					if (removeAnotherFiles)
						FileUtils.deleteDirectory(dirInfo, true, true);
				}
				else
				{
					// Nested levels are always searched recursively.
					SyncDownloader.CleanDirectory(path, childSubPath.getPath(), true, files, removeAnotherFiles, abortHandle);
				}
			}
		}
	}
	
	/**
	 * True if any torrent file already exists under DownloadDir. Add checks this only when the
	 * task's Overwrite is off.
	 */
	private static boolean WouldOverwriteFile(TorrentTask torrentTask)
	{
		boolean overwrite = false;
		
		for(TorrentFile file : torrentTask.GetTorrent().Files)
		{
			File filePath = new File(torrentTask.DownloadDir, file.Path);
			if(filePath.exists())
			{
				overwrite = true;
				break;
			}
		}
		
		return overwrite;
	}
	
	/**
	 * One record per task in the map. OnStateChanged replaces State with the worker's current
	 * state.
	 */
	private class SyncTaskInfo
	{
		public String SubUrl;
		public TorrentTask Task;
		public DownloadState State;
		
		public SyncTaskInfo(TorrentTask torrentTask, String subUrl, DownloadState downloadState)
		{
			this.SubUrl = subUrl;
			this.Task = torrentTask;
			this.State = downloadState;
		}
	}
}
