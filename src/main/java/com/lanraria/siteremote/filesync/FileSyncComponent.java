/*
 * Keeps local folders in step with folder-sync tasks published on a blackboard by driving a
 * downloader and copying each finished download into its destination directory. Task entries are
 * read from the StC.ContentManagement.FolderSync. board, and per-task SyncTaskState records are
 * written back to the CtS.ContentManagement.FolderSync. board. Blackboard change events, WebDAV
 * root-URL and download-time changes, downloader state events and scheduler timers all queue work
 * on one TaskLoop. Because of that, the downloader, knownFolderToTask and bytesDownloadedToCheck
 * are touched only from that loop. The constructor resolves the sync root and registers listeners,
 * and close() undoes them in reverse.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.events.EventBuses;
import com.lanraria.files.FileUtils;
import com.lanraria.files.PathUtils;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.blackboard.BlackboardChangeType;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.DownloadTimeChangedListener;
import com.lanraria.siteremote.webdav.HttpTeamRootUrlChangedListener;
import com.lanraria.siteremote.webdav.WebDavHelper;
import com.lanraria.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class FileSyncComponent implements StateChangedListener, DownloadTimeChangedListener,
		HttpTeamRootUrlChangedListener {
	/**
	 * Not read anywhere in the shown code.
	 */
	private final boolean FirewallIsOpen = true;

	/**
	 * Free-space threshold of 104,857,600 bytes; below it, stateChanged stops incomplete torrents.
	 */
	private static final int MI_DISKSPACE_DOWN_LIMIT = 100 * 1048576; // MB
	/**
	 * Free-space threshold of 209,715,200 bytes; above it, torrents stopped for disk space are
	 * restarted. The gap between the two limits gives hysteresis: with 150 MiB free, torrents are
	 * neither stopped nor restarted.
	 */
	private static final int MI_DISKSPACE_UP_LIMIT = 200 * 1048576; // MB

	private static Logger log = Logger.getLogger("SiteRemote Client:FileSync");

	/**
	 * Board whose entries are SyncTask objects keyed by folder; getTasks reads it and its change
	 * events trigger SyncTaskList.
	 */
	private BlackboardInterface stCBoard;
	/**
	 * Board that receives one SyncTaskState per task key through SetState and RemoveState.
	 */
	private BlackboardInterface ctSBoard;

	/**
	 * Lifetime given to every value this class writes to a blackboard.
	 */
	private static final Duration ExpirationAge = Duration.standardDays(730);
	private static final Duration ExpirationDiff = Duration.standardDays(365);

	private BlackboardManagerInterface blackboardManager;

	/**
	 * Registered at most once by Restart. It is either the normal OnTaskChange handler or the
	 * error handler, depending on mb_Failed at first registration.
	 */
	private BlackboardManagerInterface.BlackboardChangeHandler taskBlackboardChangedHandler;

	/**
	 * Pending timer that re-runs ReStartDownloadOrSchedule at the next download-window change;
	 * StopDownload cancels it.
	 */
	private ScheduledFuture<?> downloadStartStopEvent;

	/**
	 * Non-null only while downloading is allowed; created and destroyed on the task loop.
	 */
	private IDownloader downloader;

	private String httpTeamRootUrl;

	private TorrentClientStateManager stateManager;

	private Environment mk_Environment;

	private String syncRootPath;
	/**
	 * Set when the sync root cannot be stored or created, or when starting fails; Restart then
	 * puts every task into an error state instead of syncing.
	 */
	private boolean mb_Failed;

	private TaskLoop taskLoop = new TaskLoop("File sync task loop");

	/**
	 * Folder key to the task last handed to the downloader. Comparing against it reveals content
	 * changes (different info hash) and removed folders. It is cleared whenever a new downloader
	 * is created, so every task is added again.
	 */
	private Map<String, SyncTask> knownFolderToTask = new HashMap<String, SyncTask>();
	/**
	 * Downloaded byte count recorded when a task was added. stateChanged compares against it to
	 * detect that a task blocked by firewall or NAT is moving again.
	 */
	private Map<String, Long> bytesDownloadedToCheck = new HashMap<String, Long>();

	private ScheduledFuture<?> syncEvent;
	private ScheduledThreadPoolExecutor scheduler;
	private WebDavHelper webDavHelper;

	private final Duration RetryPauseOnFailedDelete = Duration.standardSeconds(1);

	/**
	 * Starts 20 years ahead so the first ScheduleEventToCopyCompletedTorrent call always counts as
	 * earlier.
	 */
	private DateTime nextSyncRun = new DateTime().plusYears(20);

	private boolean mb_Disposed = false;

	public FileSyncComponent(BlackboardManagerInterface blackboard, ScheduledThreadPoolExecutor scheduler,
			WebDavHelper webDavHelper, Environment environment) {
		mb_Failed = false;
		blackboardManager = blackboard;
		// Both board handles stay open until close().
		stCBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
		ctSBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
		stateManager = new TorrentClientStateManager(blackboardManager.Get("CtS.TorrentManager.Torrents."));
		mk_Environment = environment;
		this.scheduler = scheduler;
		this.webDavHelper = webDavHelper;

		BlackboardInterface lk_Blackboard = blackboard.Get("CtS.ContentManagement.");
		try {
			Ref<Expirable> rr_Expirable = new Ref<Expirable>();
			// A stored root is reused. If its entry expires within 30 days it is re-written: for
			// example, expiring in 20 days means expiration minus 30 days lies in the past, so the
			// lifetime is renewed to 730 days.
			if (lk_Blackboard.TryGet("SyncRootFolder", rr_Expirable) && rr_Expirable.get().Value != null) {
				syncRootPath = (String) rr_Expirable.get().Value;
				if (rr_Expirable.get().ExpirationTime.minusDays(30).getMillis() < DateTime.now().getMillis()) {
					lk_Blackboard.Set("SyncRootFolder", syncRootPath, ExpirationAge);
				}
			} else {
				syncRootPath = GetDefaultSyncRootFolder();
				lk_Blackboard.Set("SyncRootFolder", syncRootPath, ExpirationAge);
			}
		} catch (BlackboardException ak_Ex) {
			log.info("Failed saving 'SyncRootFolder' info. Ex: " + ak_Ex.getMessage(), ak_Ex);
			// A blackboard failure leaves syncRootPath unexpanded and skips directory creation
			// below.
			mb_Failed = true;
		} finally {
			// The temporary handle is closed on every path, including after an exception.
			lk_Blackboard.Close();
		}

		if (!mb_Failed) {
			// Variables in the stored or default path are expanded once here. The result is
			// published as the SyncRootFolder variable so task paths can refer to it.
			syncRootPath = mk_Environment.expandPath(syncRootPath);
			mk_Environment.addVariable("SyncRootFolder", syncRootPath);

			File folder = new File(syncRootPath);
			if (!folder.exists() && !folder.mkdirs()) {
				log.info("Failed to create sync-directory");
				mb_Failed = true;
			}
		}

		// Cleanup runs on the task loop so it is ordered before any sync work queued later;
		// failures are swallowed so construction always completes.
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				try {
					RemoveOldTargetFolders();
				} catch (Exception ignore) {
				}
			}
		});

		// Registered last, after all state above is ready, because these callbacks start queuing
		// work.
		webDavHelper.addRootUrlChangedListener(this);
		webDavHelper.addDownloadTimeChangedListener(this);
	}

	@Override
	public void httpTeamRootUrlChanged(final String httpUrl) {
		this.httpTeamRootUrl = httpUrl;

		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				if (StringUtils.isEmpty(httpTeamRootUrl)) {
					StopDownload();
				} else {
					Restart();
				}
			}
		});
	}

	@Override
	public void downloadTimeChanged() {
		if (!mb_Disposed) {
			ReStartDownloadOrSchedule();
		}

	}

	/**
	 * Starts downloading unless the component already failed and publishes the result as the
	 * CtS.ContentManagement.Active flag. An exception here also counts as failure. Only the first
	 * call registers a task-change handler, so later calls keep the handler kind chosen then.
	 */
	private void Restart() {
		try {
			if (!mb_Failed) {
				ReStartDownloadOrSchedule();
				log.info("File synchronisation started. Url: " + httpTeamRootUrl);
			}
			blackboardManager.CmpNSetItem("CtS.ContentManagement.Active", !mb_Failed, ExpirationAge, ExpirationDiff);
		} catch (Exception ex) {
			log.warn("Failed to start file synchronisation. Exception: " + ex.getMessage());
			mb_Failed = true;
		}

		if (mb_Failed) {
			if (taskBlackboardChangedHandler == null) {
				taskBlackboardChangedHandler = new BlackboardManagerInterface.BlackboardChangeHandler() {
					public void onChanged(BlackboardInterface ak_Source, BlackboardChangeType changeType, String key,
							Expirable oldItem, Expirable newItem) {
						OnTaskChangeSetError(ak_Source, changeType, key, oldItem, newItem);
					}
				};

				blackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.",
						EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify),
						taskBlackboardChangedHandler);
				// Marks existing tasks as failed immediately instead of waiting for the next board
				// change.
				OnTaskChangeSetError(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
			}
		} else {
			if (taskBlackboardChangedHandler == null) {
				taskBlackboardChangedHandler = new BlackboardManagerInterface.BlackboardChangeHandler() {
					public void onChanged(BlackboardInterface ak_Source, BlackboardChangeType changeType, String key,
							Expirable oldItem, Expirable newItem) {
						OnTaskChange(ak_Source, changeType, key, oldItem, newItem);
					}
				};

				blackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.",
						EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify),
						taskBlackboardChangedHandler);
			}
		}
	}

	/**
	 * Order matters. mb_Disposed is set first so queued actions and timer callbacks return early.
	 * Timers are cancelled, the downloader is closed on the loop thread and waited for, and only
	 * then is the loop closed. The handler and boards are released last.
	 */
	public void close() {
		mb_Disposed = true;
		log.info("Disposing...");

		webDavHelper.removeRootUrlChangedListener(this);
		webDavHelper.removeDownloadTimeChangedListener(this);

		if (scheduler != null) {
			if (syncEvent != null) {
				syncEvent.cancel(false);
				syncEvent = null;
			}

			if (downloadStartStopEvent != null) {
				downloadStartStopEvent.cancel(false);
				downloadStartStopEvent = null;
			}

			scheduler = null;
		}

		if (downloader != null) {
			try {
				// QueueWait lets pending loop actions finish before the downloader is closed from
				// the loop thread; any failure is ignored so disposal continues.
				taskLoop.QueueWait(new RunAction() {
					public void run() throws Exception {
						downloader.close();
					}
				});
			} catch (Exception e) {
			}

			downloader = null;
		}

		if (taskLoop != null)
			taskLoop.close();

		this.taskLoop = null;

		if (blackboardManager != null) {
			blackboardManager.RemoveChangeHandler(taskBlackboardChangedHandler);

			if (stCBoard != null)
				stCBoard.Close();
			stCBoard = null;

			if (ctSBoard != null)
				ctSBoard.Close();
			ctSBoard = null;

			stateManager.close();

			blackboardManager = null;
		}

		log.info("disposed.");
	}

	/**
	 * Re-evaluates the download window on the task loop. It first stops any downloader and pending
	 * timer, then creates a downloader only if the URL is set, the configured download time is not
	 * too short and the current time allows downloading. When there is a long enough pause, it
	 * schedules itself again at the next mode change, so the downloader is switched on and off at
	 * each window boundary.
	 */
	private void ReStartDownloadOrSchedule() {
		taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				// Captured before StopDownload so a switch between running and stopped can be
				// logged below.
				boolean oldRunState = (downloader != null);

				StopDownload();

				if (!StringUtils.isEmpty(httpTeamRootUrl)) {
					WebDavHelper.DownloadTimeInfo timeInfo = webDavHelper.getDownloadTimeInfo();
					if (timeInfo.hasSmallDownloadTime()) {
						log.info("Download time is too short. Download is disabled");
					} else {
						if (timeInfo.hasSmallDownloadPause()) {
							log.info("Download idle time is too short and will be ignored.");
						}

						boolean start = timeInfo.canStartDownload();
						if (start) {
							CreateDownloader();
						}

						// The enabled/disabled message is written only when a download pause is
						// configured and the running state actually flipped.
						if (timeInfo.hasDownloadPause() && (oldRunState != start)) {
							WriteSyncLogMessage(6000, start ? "File synchronization enabled"
									: "File synchronization disabled", 20);
						}

						if (timeInfo.hasDownloadPause() && !timeInfo.hasSmallDownloadPause()) {
							// Delay in milliseconds until the next switch; for example, a change
							// due in 2 hours gives 7,200,000.
							long delayMs = timeInfo.getNextModeChangeTimeOffset().getMillis();
							downloadStartStopEvent = scheduler.schedule(new Runnable() {
								public void run() {
									ReStartDownloadOrSchedule();
								}
							}, delayMs, TimeUnit.MILLISECONDS);
						}
					}
				}
			}
		});
	}

	/**
	 * Cancels the window timer and destroys the downloader. A destroy failure is only logged, so
	 * callers can go on and create a new one.
	 */
	private void StopDownload() {
		if (downloadStartStopEvent != null) {
			downloadStartStopEvent.cancel(false);
		}
		downloadStartStopEvent = null;

		try {
			DestroyDownloader();
		} catch (Exception ex) {
			log.info("Failed to destroy downloader. Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces any existing downloader with a new SyncDownloader rooted at syncRootPath and the
	 * current URL. It then clears the bookkeeping maps and runs OnTaskChange, so every task on the
	 * board is added to the fresh downloader. Nothing happens once disposed.
	 */
	private void CreateDownloader() throws Exception {
		if (!mb_Disposed) {
			taskLoop.QueueWait(new RunAction() {
				public void run() throws Exception {
					if (!mb_Disposed) {
						if (downloader != null) {
							downloader.close();
						}

						downloader = new com.lanraria.siteremote.filesync.SyncDownloader(syncRootPath,
								httpTeamRootUrl, stateManager, webDavHelper, taskLoop);
						log.info("Using http-downloader.");
						knownFolderToTask.clear();
						bytesDownloadedToCheck.clear();
						// Downloader state events arrive in stateChanged.
						downloader.addStateChangedListener(FileSyncComponent.this);
						OnTaskChange(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
					}
				}
			});
		}
	}

	/**
	 * Unregisters this listener before closing so no state event reaches a closed downloader, then
	 * drops the reference so the rest of the class sees downloading as off.
	 */
	private void DestroyDownloader() throws Exception {
		if (!mb_Disposed) {
			taskLoop.QueueWait(new RunAction() {
				public void run() throws Exception {
					if (!mb_Disposed && (downloader != null)) {
						downloader.removeStateChangedListener(FileSyncComponent.this);

						downloader.close();
						downloader = null;

						log.info("Downloader destroyed.");
					}
				}
			});
		}
	}

	private String GetDefaultSyncRootFolder() {
		return mk_Environment.expandPath("$(LanraRiaData)/SiteRemote/Sync");
	}

	/**
	 * True as soon as any torrent file path contains a forward or back slash, meaning the content
	 * has subfolders; this picks recursive deletion and copying.
	 */
	private boolean IsRecursive(SyncTask task) {
		boolean result = false;

		for (TorrentFile file : task.TorrentTask.GetTorrent().Files) {
			if (file.Path.contains("\\") || file.Path.contains("/")) {
				result = true;
				break;
			}
		}

		return result;
	}

	/*
	 * HTTP-synchronization stuff
	 */
	private void CopyTorrentDirToTarget(SyncTask ak_Task) throws IOException {
		// Replaces the destination with a fresh copy of the download directory. An existing
		// directory is deleted and a file occupying the destination path is removed before the
		// directory is recreated. Any IOException reaches the caller, which marks the task
		// CopyFailed.
		if (ak_Task == null)
			throw new IllegalArgumentException("ak_Task");

		boolean isRecursive = IsRecursive(ak_Task);

		File lk_DstDir = new File(ak_Task.DestinationDir);
		if (lk_DstDir.exists() && lk_DstDir.isDirectory()) {
			FileUtils.deleteDirectory(lk_DstDir, isRecursive, true);
			log.trace("Deleted the directory '" + ak_Task.DestinationDir + "'");
		}

		// if target exists and it is not a folder but a file, we have to delete
		// it!
		if (lk_DstDir.exists() && lk_DstDir.isFile()) {
			FileUtils.deleteFile(lk_DstDir, true);
			log.trace("Deleted the file '" + ak_Task.DestinationDir + "'");
		}

		lk_DstDir.mkdirs();

		FileUtils.copyDirectory(new File(ak_Task.TorrentTask.DownloadDir), lk_DstDir, isRecursive, true, true);

		log.info(String.format("Torrent: %s. Copy from '%s' to '%s'.", ak_Task.TorrentInfoHash64,
				ak_Task.TorrentTask.DownloadDir, ak_Task.DestinationDir));
	}

	/**
	 * Deletes the directory with up to 10 attempts, pausing 1 second after each failure. The tenth
	 * failure rethrows its IOException, so the total wait is at most 9 seconds. An
	 * InterruptedException during a pause ends the retries.
	 */
	private void DeleteDirectory(String dir, boolean isRecursive) throws InterruptedException, IOException {
		int deleteAttempt = 0;
		File fdir = new File(dir);

		for (;;) {
			deleteAttempt++;
			try {
				FileUtils.deleteDirectory(fdir, isRecursive, true);
				break;
			} catch (IOException ex) {
				if (deleteAttempt == 10)
					throw ex;

				Thread.sleep(RetryPauseOnFailedDelete.getMillis());
			}
		}
	}

	/**
	 * For each old file whose path, compared case-insensitively, also appears in the new torrent,
	 * deletes the downloaded copy when length or MD5 differs, so the downloader fetches it again.
	 * Files missing from the new torrent are left in place, and the result of File.delete is not
	 * checked.
	 */
	private void DeleteChangedFiles(TorrentTask oldTask, TorrentTask newTask) {
		if (oldTask == null)
			throw new IllegalArgumentException("oldTask is null.");
		if (newTask == null)
			throw new IllegalArgumentException("newTask is null.");

		for (TorrentFile oldfile : oldTask.GetTorrent().Files) {
			for (TorrentFile newfile : newTask.GetTorrent().Files) {
				if (StringUtils.equalsIgnoreCase(oldfile.Path, newfile.Path)) {
					if(!oldfile.Length.equals(newfile.Length) || !Arrays.equals(oldfile.MD5, newfile.MD5)) {
						File file = new File(oldTask.DownloadDir, oldfile.Path);
						file.delete();
					}
					break;
				}
			}
		}
	}

	/*
	 * Log stuff
	 */
	private void WriteSyncLogMessage(int ae_Type, String as_Text, int ae_LogLevel) {
		Log.logWithParams(ae_LogLevel, "SiteRemote Client", ae_Type, as_Text, null);
	}

	/**
	 * Removes the state entry of one task key from the CtS board.
	 */
	private void RemoveState(String as_Name) {
		if (as_Name == null)
			throw new IllegalArgumentException("as_Name");

		ctSBoard.Remove(as_Name);
	}

	/**
	 * Writes one task's state to the CtS board with the two-year lifetime; a null state is
	 * rejected.
	 */
	private void SetState(String as_Name, SyncTaskState ak_State) throws BlackboardException {
		if (ak_State == null)
			throw new IllegalArgumentException("ak_State");

		ctSBoard.Set(as_Name, ak_State, ExpirationAge);
	}

	/**
	 * Reads every state entry into a map keyed by task key. An entry that is not a SyncTaskState
	 * is logged and skipped. A failure of the whole read is logged too, and the caller then gets
	 * an empty or partial map.
	 */
	private Map<String, SyncTaskState> getStates() throws BlackboardException {
		Map<String, SyncTaskState> lk_States = new HashMap<String, SyncTaskState>();
		try {
			for (BlackboardPair lr_Pair : ctSBoard.FindAll("*")) {
				SyncTaskState lk_State = null;
				try {
					lk_State = (SyncTaskState) lr_Pair.Value.Value;
					lk_States.put(lr_Pair.Key, lk_State);
				} catch (Exception ak_InnerEx) {
					log.error("Exception getting state: " + ak_InnerEx.getMessage(), ak_InnerEx);
				}
			}
		} catch (Throwable ak_Ex) {
			log.error("Exception getting states: " + ak_Ex.getMessage(), ak_Ex);
		}

		return lk_States;
	}

	/**
	 * Reads every task entry and expands its download and destination paths through the
	 * environment. It also normalizes every torrent file path.
	 */
	private Map<String, SyncTask> getTasks() {
		Map<String, SyncTask> lk_Tasks = new HashMap<String, SyncTask>();
		try {
			for (BlackboardPair lr_Pair : stCBoard.FindAll("*")) {
				String ls_Key = lr_Pair.Key;
				SyncTask lk_Info = null;
				try {
					lk_Info = (SyncTask) lr_Pair.Value.Value;

					try {
						lk_Info.TorrentTask.DownloadDir = mk_Environment.expandPath(lk_Info.TorrentTask.DownloadDir);
						for (TorrentFile lk_File : lk_Info.TorrentTask.GetTorrent().Files) {
							lk_File.Path = PathUtils.normalizePath(lk_File.Path);
						}

						lk_Info.DestinationDir = mk_Environment.expandPath(lk_Info.DestinationDir);

						// Identical paths are rejected because copying a download directory onto
						// itself would destroy the content.
						if (StringUtils.equalsIgnoreCase(lk_Info.DestinationDir, lk_Info.TorrentTask.DownloadDir)) {
							throw new Exception("Download and destination directories are the same.");
						}
					} catch (Exception ak_Ex) {
						// A task with invalid paths is stored in stage AddToTorrent with
						// AddToTorrentFailed, so later passes skip adding or starting it.
						DateTime lr_UtcNow = new DateTime(DateTimeZone.UTC);
						SyncTaskState lk_NewState = new SyncTaskState(lk_Info.TorrentInfoHash64, lr_UtcNow,
								SyncStage.AddToTorrent, lr_UtcNow);
						// So that the task-manager does not try to start the
						// task with the wrong download-path
						lk_NewState.LastErrorText = ak_Ex.getMessage();
						lk_NewState.LastError = SyncErrors.AddToTorrentFailed;
						SetState(ls_Key, lk_NewState);
						WriteSyncLogMessage(8002, "Synchronization of task '" + ls_Key
								+ "' could not be started: " + ak_Ex.getMessage(), 30);

						// Rethrown only to reach the log in the outer catch; the finally block has
						// already put the task into the result, so callers still see it alongside
						// its failure state.
						throw ak_Ex;
					} finally {
						lk_Tasks.put(ls_Key, lk_Info);
					}
				} catch (Exception ak_InnerEx) {
					log.error("Exception getting task: " + ak_InnerEx.getMessage(), ak_InnerEx);
				}
			}
		} catch (BlackboardException ak_Ex) {
			log.error("Exception: " + ak_Ex.getMessage(), ak_Ex);
		}

		return lk_Tasks;
	}

	/**
	 * Every board change, whatever its key or type, triggers a full resynchronization of all
	 * tasks.
	 */
	private void OnTaskChange(BlackboardInterface blackboardSource, BlackboardChangeType eventType, String key,
			Expirable oldItem, Expirable newItem) {
		log.trace("tasks changed event");
		SyncTaskList(null);
	}

	/**
	 * Handler used when the component failed. It deletes states of vanished tasks and marks every
	 * remaining task with ServiceNotAvailable, creating a Downloading state first where none
	 * exists, so the board reports why nothing syncs.
	 */
	private void OnTaskChangeSetError(BlackboardInterface blackboardSource, BlackboardChangeType eventType,
			String key, Expirable oldItem, Expirable newItem) {
		taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				try {
					Map<String, SyncTask> knownTasks = getTasks();
					Map<String, SyncTaskState> lk_States = getStates();

					// Keys are copied to an array so entries can be removed from the map while
					// looping.
					String[] allStateKeys = new String[lk_States.size()];
					allStateKeys = lk_States.keySet().toArray(allStateKeys);
					for (String ls_InfoHash64 : allStateKeys) {
						if (!knownTasks.containsKey(ls_InfoHash64)) {
							RemoveState(ls_InfoHash64);
							lk_States.remove(ls_InfoHash64);
						}
					}

					for (Map.Entry<String, SyncTask> pair : knownTasks.entrySet()) {
						String keyStr = pair.getKey();
						try {
							SyncTaskState lk_State = lk_States.get(keyStr);
							if (lk_State == null) {
								DateTime lr_UtcNow = new DateTime(DateTimeZone.UTC);
								lk_State = new SyncTaskState(pair.getValue().TorrentInfoHash64, lr_UtcNow,
										SyncStage.Downloading, lr_UtcNow);
							}

							lk_State.LastErrorText = null;
							lk_State.LastError = SyncErrors.ServiceNotAvailable;
							SetState(keyStr, lk_State);
							lk_States.put(keyStr, lk_State);
							WriteSyncLogMessage(8001, "Synchronization of task '" + keyStr
									+ "' not started. The synchronization component has not been initialized correctly.",
									20);
						} catch (Exception ak_Exception) {
							log.error("Failed to set the failed state:" + ak_Exception.getMessage(), ak_Exception);
						}
					}
				} catch (Exception ak_Exception) {
					log.error("Exception in OnTaskChangeSetError:" + ak_Exception.getMessage(), ak_Exception);
				}
			}
		});
	}

	/**
	 * Queues a pass that deletes the destination of each running task whose state is still
	 * Synchronizing, meaning an earlier copy into it did not complete. File.delete removes a file
	 * or an empty directory only.
	 */
	private void RemoveOldTargetFolders() throws Exception {
		taskLoop.Queue(new RunAction() {

			public void run() throws Exception {
				try {
					Map<String, SyncTaskState> states = getStates();
					Map<String, SyncTask> knownTasks = getTasks();

					for (Map.Entry<String, SyncTask> keyToTask : knownTasks.entrySet()) {
						SyncTask task = keyToTask.getValue();
						if (task.getState() == SyncState.Running) {
							String key = keyToTask.getKey();
							task = keyToTask.getValue();
							try {
								SyncTaskState lk_State = states.get(key);

								if (lk_State != null && lk_State.Stage == SyncStage.Synchronizing) {
									File file = new File(task.DestinationDir);
									if (file.exists()) {
										file.delete();
										log.trace("Deleted the folder/file '" + task.DestinationDir + "'");
									}
								}
							} catch (Exception ak_SubEx) {
								log.error("failed to delete old target folder. " + ak_SubEx.getMessage(), ak_SubEx);
							}
						}
					}
				} catch (BlackboardException ak_Ex) {
					log.error("RemoveOldTargetFolders - exception: " + ak_Ex.getMessage(), ak_Ex);
				}
			}

		});
	}

	/**
	 * Reconciles the board with the downloader on the task loop in six steps. It drops states
	 * whose hash changed, creates states for new tasks and adds new or changed tasks to the
	 * downloader. It then removes vanished tasks with their download directories, drops their
	 * states, and starts or stops each torrent according to its IsRunning flag. The first two
	 * steps abort the whole pass on failure; later failures are handled per task.
	 */
	private void SyncTaskList(Object obj) {
		if (!mb_Disposed) {
			taskLoop.Queue(new RunAction() {
			
			public void run() throws Exception {
				if (!mb_Disposed && downloader != null) {
					Map<String, SyncTask> lk_Tasks = null;
					Map<String, SyncTaskState> lk_States = null;

					try {
						lk_Tasks = getTasks();
						lk_States = getStates();

						String[] allStateKeys = new String[lk_States.size()];
						allStateKeys = lk_States.keySet().toArray(allStateKeys);
						for (String ls_InfoHash64 : allStateKeys) {
							SyncTask lk_Task = lk_Tasks.get(ls_InfoHash64);

							// A state whose stored hash differs from the task's hash belongs to
							// older content; removing it makes the next step create a fresh
							// Downloading state.
							if (lk_Task != null
									&& !lk_States.get(ls_InfoHash64).TorrentInfoHash64
											.equalsIgnoreCase(lk_Task.TorrentInfoHash64)) {
								RemoveState(ls_InfoHash64);
								// Re-reading replaces the map, but the loop keeps walking the
								// earlier key array.
								lk_States = getStates();
							}
						}
					} catch (Exception ak_Ex) {
						Exception lk_Wrapped = new Exception("Failed to check changed folder content: "
								+ ak_Ex.getMessage(), ak_Ex);
						log.warn("Exception:" + lk_Wrapped.getMessage(), lk_Wrapped);
						return;
					}

					try {
						for (String ls_Key : lk_Tasks.keySet()) {
							if (!lk_States.containsKey(ls_Key)) {
								try {
									DateTime lr_UtcNow = new DateTime(DateTimeZone.UTC);
									SyncTaskState lk_NewState = new SyncTaskState(
											lk_Tasks.get(ls_Key).TorrentInfoHash64, lr_UtcNow,
											SyncStage.Downloading, lr_UtcNow);
									SetState(ls_Key, lk_NewState);
									lk_States.put(ls_Key, lk_NewState);
								} catch (Exception ak_Exception) {
									log.error("Exception adding new task state: "
											+ ak_Exception.getMessage(), ak_Exception);
								}
							}
						}
					} catch (Exception ak_Ex) {
						Exception lk_Wrapped = new Exception("Failed to create state for new tasks: "
								+ ak_Ex.getMessage(), ak_Ex);
						log.warn("Exception:" + lk_Wrapped.getMessage(), lk_Wrapped);
						return;
					}

					try {
						for (Map.Entry<String, SyncTask> lk_KeyTask : lk_Tasks.entrySet()) {
							SyncTask lk_Task = lk_KeyTask.getValue();
							String ls_Folder = lk_KeyTask.getKey();
							try {
								SyncTaskState lk_State = lk_States.get(ls_Folder);
								SyncTask lk_KnownTask = knownFolderToTask.get(ls_Folder);

								boolean lb_Exist = (lk_KnownTask != null);
								// Same folder with a different info hash means new content. The
								// old torrent is removed, and files whose size or MD5 changed are
								// deleted, so the task is added again below as new.
								if (lb_Exist && !lk_KnownTask.TorrentInfoHash64
										.equalsIgnoreCase(lk_Task.TorrentInfoHash64)) {
									try {
										downloader.Remove(lk_KnownTask.TorrentInfoHash64); // Force to download
									} catch (TorrentNotFoundException nfex) {
										log.info("Could not remove torrent (not found)");
									}
									lb_Exist = false;
									DeleteChangedFiles(lk_KnownTask.TorrentTask, lk_Task.TorrentTask);
									log.info(new StringBuilder().append("Changed content of '").append(
											ls_Folder).append("'. Path: '").append(
											lk_Task.TorrentTask.DownloadDir).append(
											"' - removed from the torrent manager.").toString());
								}

								knownFolderToTask.put(ls_Folder, lk_Task);

								// New or changed tasks are added unless path validation in
								// getTasks already failed for them.
								if (!lb_Exist && lk_State.LastError != SyncErrors.AddToTorrentFailed) {
									// The folder key is passed as the second argument only when it
									// starts with a backslash; otherwise an empty string is
									// passed.
									downloader.Add(lk_Task.TorrentTask, StringUtils.startsWith(ls_Folder,"\\") ? ls_Folder : "");

									DownloadState torrentState = downloader.GetState(lk_Task.TorrentInfoHash64);
									// Baseline for detecting download progress later; 0 when the
									// downloader reports no state yet.
									bytesDownloadedToCheck.put(ls_Folder, torrentState == null ? 0
											: torrentState.getDownloadedBytes());

									log.info(new StringBuilder().append("Added task '").append(
											lk_Task.TorrentInfoHash64).append("'. Path: '").append(
											lk_Task.TorrentTask.DownloadDir).append(
											"' to the torrent manager.").toString());

									lk_State.LastError = SyncErrors.None;

									// A task leaving the AddToTorrent stage advances to
									// Downloading with a fresh step time.
									if (lk_State.Stage == SyncStage.AddToTorrent) {
										lk_State.Stage = SyncStage.Downloading;
										lk_State.LastStepChangeTimeUtc = DateTime.now();
										lk_State.LastErrorText = null;

										log.info(new StringBuilder().append("Changed sync task '").append(
												lk_Task.TorrentInfoHash64).append("' state to '").append(
												lk_State.Stage.toString()).append("'").toString());
									}

									if(!lk_State.IsSynchronized()) {
									}

									SetState(ls_Folder, lk_State);
									lk_States.put(ls_Folder, lk_State);

									// The started message is written only for tasks that are
									// error-free and not yet synchronized; a FirewallOrNatNotOpen
									// error gets its own message.
									if (lk_State.LastError == SyncErrors.None && !lk_State.IsSynchronized()) {
										WriteSyncLogMessage(8000, new StringBuilder().append(
												"Synchronization of task '").append(ls_Folder).append(
												"' started.").toString(), 20);
									} else if (lk_State.LastError == SyncErrors.FirewallOrNatNotOpen) {
										WriteSyncLogMessage(8002, new StringBuilder().append(
												"Synchronization of task '").append(ls_Folder).append(
												"' could not be started because the firewall or NAT is not open for torrent traffic.").toString(), 30);
									}
								}
							} catch (Exception ak_Exception) {
								log.error(new StringBuilder().append(
										"Exception adding new task to the torrent manager: ").append(
										ak_Exception.getMessage()).toString(), ak_Exception);
								{
									// Any failure while adding records AddToTorrentFailed in stage
									// AddToTorrent, which later steps and stateChanged skip.
									DateTime lr_UtcNow = new DateTime(DateTimeZone.UTC);
									SyncTaskState lk_NewState = new SyncTaskState(
											lk_Tasks.get(ls_Folder).TorrentInfoHash64, lr_UtcNow,
											SyncStage.AddToTorrent, lr_UtcNow);
									lk_NewState.LastErrorText = ak_Exception.getMessage();
									lk_NewState.LastError = SyncErrors.AddToTorrentFailed;
									SetState(ls_Folder, lk_NewState);
									lk_States.put(ls_Folder, lk_NewState);

									WriteSyncLogMessage(8002, new StringBuilder().append(
											"Synchronization of task '").append(ls_Folder).append(
											"' could not be started: ").append(ak_Exception.getMessage())
											.toString(), 30);
								}
							}
						}

						// Folders known to the downloader but no longer on the board are
						// forgotten.
						String[] allKnownFolderKeys = new String[knownFolderToTask.size()];
						allKnownFolderKeys = knownFolderToTask.keySet().toArray(allKnownFolderKeys);
						for (String ls_RemovedFolder : allKnownFolderKeys) {
							if (!lk_Tasks.containsKey(ls_RemovedFolder)) {
								SyncTask lk_Task = knownFolderToTask.remove(ls_RemovedFolder);
								SyncTaskState lk_State = lk_States.get(ls_RemovedFolder);
								// A task whose add failed was never given to the downloader, so it
								// is not removed from it and its download directory is kept.
								if (lk_State != null && lk_State.LastError == SyncErrors.AddToTorrentFailed) {
									// The torrent is not in the torrent manager. No need to stop it.
									continue;
								}

								bytesDownloadedToCheck.remove(ls_RemovedFolder);
								try {
									downloader.Remove(lk_Task.TorrentInfoHash64);
									WriteSyncLogMessage(8004, new StringBuilder().append(
											"Synchronization of the task '").append(ls_RemovedFolder)
											.append("' stopped.").toString(), 20);

									// The download directory is deleted with retries only after
									// the torrent has been removed from the downloader.
									DeleteDirectory(lk_Task.TorrentTask.DownloadDir,
											IsRecursive(lk_Task));
									
									log.info("Removed the download directory '"
											+ lk_Task.TorrentTask.DownloadDir + "'");
								} catch (Exception ak_Exception) {
									log.error(new StringBuilder().append("Exception removing torrent '")
											.append(ls_RemovedFolder).append("' from the manager: ")
											.append(ak_Exception.getMessage()).toString(), ak_Exception);
								}
							}
						}

						String[] allStates = new String[lk_States.size()];
						allStates = lk_States.keySet().toArray(allStates);

						// States of tasks no longer on the board are deleted; keys are iterated
						// from an array copy because the map shrinks.
						for (String ls_Key : allStates) {
							if (!lk_Tasks.containsKey(ls_Key)) {
								RemoveState(ls_Key);
								lk_States.remove(ls_Key);
							}
						}

						for (Map.Entry<String, SyncTask> LK_RunTask : lk_Tasks.entrySet()) {
							String ls_Folder = LK_RunTask.getKey();
							SyncTask lk_Task = LK_RunTask.getValue();
							SyncTaskState lk_State = lk_States.get(ls_Folder);
							if (lk_State != null && lk_State.LastError == SyncErrors.AddToTorrentFailed) {
								continue;
							}

							String ls_InfoHash64 = lk_Task.TorrentInfoHash64;

							try {
								// Get is called first, so a torrent missing from the downloader
								// fails here before Start or Stop is attempted.
								downloader.Get(ls_InfoHash64);
								if (lk_Task.TorrentTask.IsRunning) {
									downloader.Start(ls_InfoHash64);
									log.info(String.format("Started the torrent (%s), Hash = %s: ", ls_Folder,
											ls_InfoHash64));
								} else {
									downloader.Stop(ls_InfoHash64);
									log.info(String.format("Stopped the torrent (%s), Hash = %s: ", ls_Folder,
											ls_InfoHash64));
								}
							} catch (Exception ak_Exception) {
								log.error(
										new StringBuilder().append(
												String.format("Exception %s the torrent (%s), Hash = %s: ",
														lk_Task.TorrentTask.IsRunning ? "starting" : "stopping",
														ls_Folder, ls_InfoHash64)).append(
												ak_Exception.getMessage()).toString(), ak_Exception);

								// A start or stop failure is stored as TorrentStartStopFailed, and
								// the states are re-read so later entries see the stored values.
								lk_State = lk_States.get(ls_Folder);
								lk_State.LastErrorText = ak_Exception.getMessage();
								lk_State.LastError = SyncErrors.TorrentStartStopFailed;
								SetState(ls_Folder, lk_State);
								lk_States = getStates();
							}
						}

					} catch (Exception ak_Exception) {
						log.warn("Exception:" + ak_Exception.getMessage(), ak_Exception);
					}
				}
			}
		} );
		}
	}

	/**
	 * Keeps one pending timer for the earliest requested time. A request replaces the timer only
	 * when it is earlier than the pending run or when no unfinished timer exists. When the timer
	 * fires, it calls stateChanged(null), which re-checks all tasks.
	 */
	private void ScheduleEventToCopyCompletedTorrent(final DateTime ak_Time) {
		log.debug("ScheduleEventToCopyCompletedTorrent enter: new = " + ak_Time.toString() + ", current = " + nextSyncRun.toString());
		if (nextSyncRun.getMillis() > ak_Time.getMillis() || syncEvent == null || syncEvent.isDone()) {
			if ((syncEvent != null) && !syncEvent.isDone()) {
				syncEvent.cancel(false);
			}

			nextSyncRun = ak_Time;
			// A time already past gives a negative delay, which the executor treats as run
			// immediately.
			long ll_DeltatimeMs = nextSyncRun.getMillis() - new DateTime(DateTimeZone.UTC).getMillis();
			log.debug("ScheduleEventToCopyCompletedTorrent : scheduled in " + ll_DeltatimeMs / 1000 + " sec.");
			syncEvent = scheduler.schedule(new Runnable() {
				public void run() {
					stateChanged(null);
				}
			}, ll_DeltatimeMs, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void stateChanged(final StateChangedEvent eve) {
		// Defaults used when free space cannot be read: restarting stays allowed and nothing is
		// stopped for lack of space.
		boolean lb_StartLimit = true;
		boolean lb_StopLimit = false;

		String ls_TargetPath = "";
		try {
			ls_TargetPath = syncRootPath;
			long ll_FreeAvailableToCaller = FileUtils.getFreeSpace(ls_TargetPath);
			lb_StartLimit = (ll_FreeAvailableToCaller > MI_DISKSPACE_UP_LIMIT);
			lb_StopLimit = (ll_FreeAvailableToCaller < MI_DISKSPACE_DOWN_LIMIT);
		} catch (Exception ak_Ex) {
			log.error("Could not get available disk space'" + ls_TargetPath
					+ "'. Exception: " + ak_Ex.getMessage(), ak_Ex);
		}

		final boolean startLimit = lb_StartLimit;
		final boolean stopLimit = lb_StopLimit;

		taskLoop.Queue(new RunAction() {
			public void run() {
				if (!mb_Disposed && downloader != null) {
					Map<String, SyncTask> lk_Tasks = getTasks();
					for (Map.Entry<String, SyncTask> lk_KeyTask : lk_Tasks.entrySet()) {
						String ls_Folder = lk_KeyTask.getKey();
						SyncTask lk_Task = lk_KeyTask.getValue();
						String ls_InfoHash64 = lk_Task.TorrentInfoHash64;
						try {
							DownloadState torrentState = downloader.GetState(ls_InfoHash64);

							if (torrentState != null) {
								SyncTaskState lk_State = getStates().get(ls_Folder);

								// Tasks never added to the downloader are skipped.
								if (lk_State.LastError != SyncErrors.AddToTorrentFailed) {
									if (lk_State.LastError == SyncErrors.FirewallOrNatNotOpen) {
										Long downloaded = bytesDownloadedToCheck.get(ls_Folder);
										// The task leaves FirewallOrNatNotOpen as soon as more
										// bytes have arrived than when it was added.
										if (downloaded != null && downloaded < torrentState.getDownloadedBytes()) {
											lk_State.LastError = SyncErrors.None;
											SetState(ls_Folder, lk_State);

											WriteSyncLogMessage(8003, "Synchronization of task '" + ls_Folder
													+ "' has been resumed.", 20);
										}
									}

									if(!lk_State.IsSynchronized()) {
										// A task stopped for disk space restarts once more than
										// 200 MiB is free, or straight away if its download is
										// already complete.
										if (lk_State.LastError == SyncErrors.NotEnoughDiskSpace
												&& (startLimit || torrentState.getCompleted())) {
											downloader.Start(lk_Task.TorrentInfoHash64);
											log.trace("Started torrent: enough disk space - "
													+ lk_Task.TorrentInfoHash64);

											lk_State.LastError = SyncErrors.None;
											lk_State.LastErrorText = null;
											SetState(ls_Folder, lk_State);

											if (lk_State.LastError != SyncErrors.FirewallOrNatNotOpen) {
												WriteSyncLogMessage(8003, "Synchronization of task '" + ls_Folder
														+ "' has been resumed.", 20);
											}
										}

										// An incomplete torrent is stopped when free space falls
										// below 100 MiB; complete ones keep running because they
										// need no more space.
										if ((((lk_State.LastError == SyncErrors.None)
												|| (lk_State.LastError == SyncErrors.FirewallOrNatNotOpen))
												&& (stopLimit && !torrentState.getCompleted()))) {
											downloader.Stop(lk_Task.TorrentInfoHash64);
											log.trace("Stopped torrent: not enough disk space - "
													+ lk_Task.TorrentInfoHash64);

											lk_State.LastError = SyncErrors.NotEnoughDiskSpace;
											lk_State.LastErrorText = null;
											SetState(ls_Folder, lk_State);

											WriteSyncLogMessage(8002, "Synchronization of task '" + ls_Folder
													+ "' stopped: Not enough disk space.", 30);
										} else {
											// Something went wrong with torrent
											if (torrentState.getFailed() && !lk_State.HasError()) {
												lk_State.LastError = SyncErrors.TorrentStopped;
												lk_State.LastErrorText = null;
												SetState(ls_Folder, lk_State);
												WriteSyncLogMessage(8002, "Synchronization of task '" + ls_Folder
														+ "' stopped: An unknown torrent error occured.",
														30);
											} else {
												if (torrentState.getCompleted()) {
													DateTime lr_UtcNow = new DateTime(DateTimeZone.UTC);

													// A completed task whose minimum sync time is more
													// than 20 seconds away waits in stage
													// WaitForAppointment with a timer set for that time.
													// Otherwise the copy runs now. For example, a
													// minimum time 10 seconds ahead is copied at once.
													if (lk_Task.MinSyncTimeUtc.getMillis() > lr_UtcNow.plusSeconds(20).getMillis()) {
														// Schedule next
														ScheduleEventToCopyCompletedTorrent(lk_Task.MinSyncTimeUtc);

														if (lk_State.Stage != SyncStage.WaitForAppointment) {
															lk_State.LastErrorText = null;
															lk_State.LastError = SyncErrors.None;
															lk_State.Stage = SyncStage.WaitForAppointment;
															lk_State.LastStepChangeTimeUtc = lr_UtcNow;
															log.debug("Changed sync task '"
																	+ lk_Task.TorrentInfoHash64 + "' state to '"
																	+ lk_State.Stage.toString() + "'");
															SetState(ls_Folder, lk_State);
														}
													} else {
														try {
															CopyTorrentDirToTarget(lk_Task);

															lk_State.LastErrorText = null;
															lk_State.LastError = SyncErrors.None;
															lk_State.Stage = SyncStage.Synchronized;
															lk_State.LastStepChangeTimeUtc = lr_UtcNow;
															log.debug("Changed sync task '"
																	+ lk_Task.TorrentInfoHash64 + "' state to '"
																	+ lk_State.Stage.toString() + "'");
															SetState(ls_Folder, lk_State);

															// Subscribers on the event bus learn of the finished
															// task only after its Synchronized state has been
															// stored.
															EventBuses.post(new SyncTaskCompletedEvent(ls_Folder, lk_Task));

															WriteSyncLogMessage(8001, "Synchronization of task '"
																	+ ls_Folder + "' completed.",
																	20);
														} catch (Exception lk_Ex) {
															// Try again medium
															// term
															ScheduleEventToCopyCompletedTorrent(lr_UtcNow.plusMinutes(20));

															lk_State.LastErrorText = lk_Ex.getMessage();
															lk_State.LastError = SyncErrors.CopyFailed;
															lk_State.Stage = SyncStage.Synchronizing;
															log.trace("Changed sync task '"
																	+ lk_Task.TorrentInfoHash64 + "' state to '"
																	+ lk_State.Stage.toString() + "'");
															lk_State.LastStepChangeTimeUtc = lr_UtcNow;
															SetState(ls_Folder, lk_State);
															WriteSyncLogMessage(
																	8001,
																	"Synchronization of task '"
																			+ ls_Folder
																			+ "' could not be completed: Failed to copy files to target directory.",
																	30);
														}
													}
												}
											}
										}
									}
								}
							}
						} catch (TorrentNotFoundException tex) {
							// Raised while the downloader does not yet know a task; the loop goes
							// on to the next task.
							log.info("Exception sync folder (is Ok during startup): " + tex.getMessage(), tex);
							continue;
						} catch (Exception ak_Exception) {
							log.error("Exception sync folder: " + ak_Exception.getMessage(), ak_Exception);
						}
					}

					// While free space is not above 200 MiB, all tasks are re-checked every 5
					// minutes.
					if (!startLimit) {
						ScheduleEventToCopyCompletedTorrent((new DateTime(DateTimeZone.UTC)).plusMinutes(5));
					}
				}
			}
		});
	}
}
