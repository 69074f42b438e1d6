/*
 * Downloads a list of files from a WebDAV server into a local directory as a persistent job that
 * can resume after a restart. RunMethod reads the job arguments and prepares the target directory.
 * It then starts a worker thread that runs ExecProc, which calls download. download walks
 * fileNames from the stored index, builds each escaped URL, waits for the helper's download time
 * window, and appends the streamed bytes to the local file, retrying after I/O errors. The file
 * index and the time without progress are written back to the job arguments by updateArguments,
 * and close sets stopEvent, which the worker's waits and read loop check.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.files.FileUtils;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * SiteRemote job with functionality for downloading files from Web Dav server.
 */
public class WebDavDownloadJob extends PersistentJob {
	/**
	 * Job name passed to the base class and also used as the worker thread's name.
	 */
	public static final String Name = "WebDavDownload";
	
	private static Logger Log = Logger.getLogger("SiteRemote Client");
	
	/**
	 * Set by close. The worker polls it with a zero timeout between steps and waits on it for 5
	 * minutes at a time, so a stop ends those waits early. It also serves as the lock around
	 * SignalSaveState.
	 */
	private ManualResetEvent stopEvent;
	
	private Context context;

	private Thread execThread;
	
	private WebDavHelper webDavHelper;
	
	private Environment environment;
	
	private String  targetLocation;
	
	private String  fileNames[];
	
	private String   baseSourceFolder;
	
	private boolean deleteAll;
	
	private boolean overwrite;
	
	/**
	 * Index of the last file that received bytes, restored from "downloadedfileindex", where the
	 * default -1 means nothing was downloaded yet. It decides whether deleteAll applies and which
	 * existing local file may be resumed.
	 */
	private int downloadedFileIndex;
	
	/**
	 * Will be set from job parameters.
	 * If set, the configured download time window is ignored.
	 */
	private boolean ignoreTimeWindow;
	/**
	 * When true, ProgressTimer restarts on every received chunk, so the timeout measures idle time
	 * instead of total elapsed time.
	 */
	private boolean timeoutIsRelativeToLastReceivedByte;
	/**
	 * Restored from "timeoutpasttime" and saved back in whole seconds, so the timer keeps counting
	 * across restarts.
	 */
	private Duration timeWithoutProgress = Duration.ZERO;
	/**
	 * Parsed from "TimeoutInSec", which defaults to 86400 seconds.
	 */
	private Duration jobTimeout;
	
	private boolean started;

	/**
	 * Null arguments are rejected with IllegalArgumentException, and the stop event starts unset.
	 */
	public WebDavDownloadJob(final Context context, final Environment environment, final WebDavHelper webDavHelper) {
		super(Name);

		if (context == null)
			throw new IllegalArgumentException("context is null");

		if (environment == null)
			throw new IllegalArgumentException("environment is null");
		
		if (webDavHelper == null)
			throw new IllegalArgumentException("webDavHelper is null");
		
		this.context = context;
		this.environment = environment;
		this.webDavHelper = webDavHelper;
		stopEvent = new ManualResetEvent(false);
		started = false;
	}



	/**
	 * extractParameters must run before prepareDestinationPath, because that method reads
	 * targetLocation, deleteAll and downloadedFileIndex. The method returns true as soon as the
	 * worker starts, and the worker reports completion later through setState.
	 */
	@Override
	protected Boolean RunMethod(final ISuspendNextJob suspendNextJobCallback) throws JobException, CommandException {		
		started = true;
				
		extractParameters();
		setState(ExecutionState.Running);
		prepareDestinationPath(targetLocation);
		
		/*
		 * Starts downloading of files in a separate thread.
		 */
		execThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WebDavDownloadJob.this.ExecProc();
			}
			
		}, Name);
		execThread.start();
		
		return true;
	}


	/**
	 * Reports true once RunMethod has begun on this instance.
	 */
	@Override
	public boolean isStartedAfterLoad() {
		return started; 
	}

	/**
	 * Whether or not the worker finished within the wait, updateArguments saves the current index
	 * and elapsed time. An interruption of the join is ignored.
	 */
	@Override
	public void close() {
		stopEvent.set();
		try {
			// After stop is signalled, close waits up to 30 s for the worker before saving
			// progress itself. A job loaded but never run has no worker.
			if (execThread != null)
				execThread.join(30 * 1000);
		} catch (InterruptedException e) {
		}
		updateArguments();
		super.close();
	}
	
	/**
	 * An abort or an interruption only saves progress and leaves the state unchanged, so the job
	 * can resume. Any other exception marks the job Completed with Result.JobException and the
	 * exception message.
	 */
	private void ExecProc() {
		try {
			download();
			setState(ExecutionState.Completed);
		} catch (OperationAbortedException e) {
			updateArguments();
		} catch (InterruptedException e) {
				updateArguments();
		} catch (Exception ex) {
			Log.info("WebDavDownloadJob: download failed. Exception: " + ex.getMessage()); //$NON-NLS-1$
			setResult(Result.JobException);
			setErrorMessage("Download failed: " + ex.getMessage()); //$NON-NLS-1$
			setErrorCode(0);
			setState(ExecutionState.Completed);
		}
	}
	
	private void download() throws Exception {
		Log.info("WebDavDownloadJob: start download."); //$NON-NLS-1$
		
		ProgressTimer progressTimer = new ProgressTimer(jobTimeout, timeoutIsRelativeToLastReceivedByte, timeWithoutProgress); 
		File targetDir = new File(targetLocation);
		targetDir.mkdirs();
		
		URL baseUrl = getTeamRootUrl();
	    int port = baseUrl.getPort() == -1 ? (StringUtils.equalsIgnoreCase("https", baseUrl.getProtocol()) ? 443 : 80) :  baseUrl.getPort();  
		setCredentials(baseUrl.getHost(), port);

		// A stored -1 becomes 0. A restored index of 2 restarts at file 2, whose partial local
		// copy is kept and appended to.
		int index = Math.max(0, downloadedFileIndex); 
		while(index < fileNames.length) {
			String fileName = fileNames[index];
			// Only the last path segment names the local file, so "a/b/c.txt" lands as c.txt
			// directly in targetDir.
			File localFilePath = new File(targetDir, (new File(fileName)).getName());

			// The file at downloadedFileIndex may be a partial download to resume, so it is exempt
			// here. Any other existing file aborts the job, or is deleted first when overwrite is
			// set.
			if (index > downloadedFileIndex && localFilePath.exists()) {
				if (!overwrite) {
					/*
					 * It is possible that the job is restored and the initial file in list is not nullified in arguments.
					 * That is why the logic is different for the first downloaded file. 
					 */
					throw new Exception("File with the same name found '" + localFilePath.getAbsolutePath() + "'");
				}
				FileUtils.deleteFile(localFilePath, true);
			}
			
			if(stopEvent.waitOneMillis(0))
				throw new OperationAbortedException();

			
			// URL needs characters to be escaped. URI does that and makes URI string out of them.
			URL urlFileFullUrl = new URL(baseUrl + baseSourceFolder + fileName);
			String fileFullUrl = (new URI(
					urlFileFullUrl.getProtocol(), urlFileFullUrl.getUserInfo(),
					urlFileFullUrl.getHost(), urlFileFullUrl.getPort(), 
					urlFileFullUrl.getPath(),
					urlFileFullUrl.getQuery(), urlFileFullUrl.getRef())).toString();

			// Records whether the waiting message may still be logged, so it is logged once per
			// wait period. It is reset after a transfer is cut off by the window.
			boolean canStartDownload = true;
			// Retry loop for one file. It exits only through break after completion or through an
			// exception.
			while (true) {
				// Whole seconds are compared so that arguments are saved only when the stored
				// seconds value would change.
				int pastTimeSeconds = (int)progressTimer.PastTime().getStandardSeconds();
				/*
				 * Ensure updating arguments only then if something really changed.
				 */
				if((int)timeWithoutProgress.getStandardSeconds() != pastTimeSeconds) {
					timeWithoutProgress = progressTimer.PastTime();
					updateArguments();
				}

				/*
				 * The progress timer will sleep in the loop waiting for download time. If timeout 
				 * is smaller than dowload time, the timeout must break the loop as well to 
				 * avoid infinite loop.
				 */
				if (progressTimer.IsTimeout()) {
					throw new Exception("Download aborted by timeout."); //$NON-NLS-1$
				}
				
				WebDavHelper.DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();
				if (downloadTimeInfo.hasSmallDownloadTime()) {
					throw new Exception("Configured download time is too short."); //$NON-NLS-1$
				}
				
				// UpdateProgress resets the timer here only in relative-timeout mode. Otherwise
				// time spent waiting counts toward the timeout, which is why IsTimeout is checked
				// above.
				if (!downloadTimeInfo.canStartDownload()) {
					//we are out of time window. lets reset timer and wait for new time window
					if(canStartDownload) {
						Log.info("WebDavDownloadJob: Waiting for download time."); //$NON-NLS-1$
						canStartDownload = false;
					}
					if(stopEvent.waitOneMillis(5 * 60 * 1000)) {
						throw new OperationAbortedException();
					}
					progressTimer.UpdateProgress();
					continue;
				}
				
				boolean completed = false;
				// Set by the helper to tell whether the download of the file was resumed.
				Ref<Boolean> resume = new Ref<Boolean>();
				try {
					HttpURLConnection urlConnection = null;
					InputStream remoteFileStream = null;
					try {
						// The helper receives the local path and fills resume, so an existing
						// partial file can be continued instead of restarted.
						urlConnection = (HttpURLConnection)webDavHelper.createDownloadConnection(fileFullUrl, localFilePath, resume);
						// A 404 throws a plain Exception, which deletes the local file and ends
						// the job. Any 2xx proceeds. Other codes become IOExceptions that are
						// retried after 5 minutes, and a 400 also deletes the local file so the
						// next attempt starts from zero.
						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
							throw new Exception("Resource '" + fileFullUrl + "' not found.");
						} 
						else if ((urlConnection.getResponseCode() / 100) == 2) {
							
						}
						else {
							if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST && localFilePath.exists()) {
								localFilePath.delete();
							}
							throw new IOException("Invalid response from server: " + Integer.toString(urlConnection.getResponseCode()));
						}
						// urlConnection should be already connected
						remoteFileStream = urlConnection.getInputStream();				
						
						// If aborted, stop downloading.
						if (stopEvent.waitOneMillis(0)) {
							throw new OperationAbortedException();
						}
	
						Log.info("WebDavDownloadJob: downloading the file (resumed="+Boolean.toString(resume.get())+"): " + localFilePath); //$NON-NLS-1$
						
						// If the directory where the file is located does not exist, create it!
						File parentDirOfFile = new File(localFilePath.getParent());
						parentDirOfFile.mkdirs();
						
						// Opened in append mode so a resumed transfer adds to the bytes already on
						// disk.
						FileOutputStream localFileStream = new FileOutputStream(localFilePath, true);
						boolean downloadCompleted = false;
						try {
							if (stopEvent.waitOneMillis(0)) {
								throw new OperationAbortedException();
							}
							downloadCompleted = writeStreamToFile(remoteFileStream, localFileStream, progressTimer, index);
						} finally {
							localFileStream.close();
						}
						// False means the time window closed mid-transfer, so the loop goes back
						// to wait for the next window and resume. The finally blocks still close
						// the stream and the connection.
						if (!downloadCompleted) {
							canStartDownload = true;
							continue;
						}
						completed = true;
						Log.info("WebDavDownloadJob: downloaded the file: " + localFilePath); //$NON-NLS-1$
					} finally {
						try {
							if (remoteFileStream != null) {
								remoteFileStream.close();
							}
						} finally {
							if(urlConnection != null) {
								urlConnection.disconnect();														
							}
						}
					}
				} catch (OperationAbortedException ex) {
					throw ex;
				} catch (InterruptedException ex) {
					throw ex;
				} catch (UnknownHostException ex) {
					// Critical exception.
					throw ex;
				} catch (IOException ex) {
					Log.info("WebDavDownloadJob: failed to download a file" + fileFullUrl + ". Ex: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					// Wait before retrying the download.
					if (stopEvent.waitOneMillis((int) Duration.standardMinutes(5).getMillis())) {
						throw new OperationAbortedException();
					}
				} catch (Exception ex) {
					Log.debug("WebDavDownloadJob: exception in thread - " + ex.getMessage()); //$NON-NLS-1$
					if (localFilePath.exists()) {
						localFilePath.delete();
					}
					throw ex;
				} finally {
					// Runs also on continue and on rethrow, so progress is saved after every
					// attempt.
					timeWithoutProgress = progressTimer.PastTime();
					updateArguments();
				}
				
				if (completed) {
					break;
				}
			}
			
			index++;
		}
	}


	/**
	 * When ignoreTimeWindow is set, a fixed DownloadTimeInfo(0, 0) is returned instead of the
	 * helper's configured schedule.
	 */
	private WebDavHelper.DownloadTimeInfo getDownloadTimeInfo() {
		if(ignoreTimeWindow) {
			return new WebDavHelper.DownloadTimeInfo(0, 0);
		} else {
			return webDavHelper.getDownloadTimeInfo();
		}
	}



	/**
	 * Copies 4096-byte chunks. Each chunk resets the timer and records fileIndex as
	 * downloadedFileIndex, so a file counts as started once any byte has arrived. The window info
	 * is fetched once, and its canStartDownload is consulted every 5000 reads, about 20 MB at full
	 * reads. Returns true at end of stream and false when the window has closed.
	 */
	private boolean writeStreamToFile(InputStream from, FileOutputStream to, ProgressTimer progressTimer, int fileIndex) throws IOException, InterruptedException, OperationAbortedException {
		boolean result = false;
		byte[] buf = new byte[4096];
		
		int bytesRead;
		int cnt = 0;
		
		WebDavHelper.DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();
		
		while ((bytesRead = from.read(buf, 0, buf.length)) > 0) {
			to.write(buf, 0, bytesRead);
			progressTimer.UpdateProgress();
			downloadedFileIndex = fileIndex;
			if (stopEvent.waitOneMillis(0)) {
				throw new OperationAbortedException();
			}
			++cnt;
			
			// The download time window is checked only every 5000 reads.
			if (cnt % 5000 == 0 && !downloadTimeInfo.canStartDownload()) {
				return result;
			}
		}
		result = true;
		
		return result;
	}

	/**
	 * An empty or null root URL from the helper ends the download with an exception, and a
	 * malformed one throws from the URL constructor.
	 */
	private URL getTeamRootUrl() throws Exception {
		String teamRootUrl = webDavHelper.getHttpRootUrl();
		if (StringUtils.isEmpty(teamRootUrl)) {
			throw new Exception("Team root url is not defined");
		}
		return new URL(teamRootUrl);
	}
	
	
	/**
	 * Installs a process-wide default Authenticator, replacing any earlier one. It answers only
	 * for the exact host and port of the root URL and returns null otherwise.
	 */
	private void setCredentials(final String host, final int port) {
		final String name = webDavHelper.getCredentialName();
		final String pw = webDavHelper.getCredentialPassword();
		final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(
				name, pw.toCharArray());
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String requestingHost = getRequestingHost();
				return requestingHost != null && requestingHost.equals(host) && getRequestingPort() == port ?
						passwordAuthentication : null;
			}
		});
	}

	/**
	 * deleteAll clears existing contents only on a fresh start, when downloadedFileIndex < 0, so a
	 * resumed job keeps the files it already has. Every failure is wrapped in a JobException with
	 * Result.CreateDirFailed.
	 */
	private void prepareDestinationPath(String dirPath) throws JobException {
		try {
			File destDir = new File(dirPath);
			if (destDir.exists() && destDir.isFile()) {
				throw new Exception("File with the same name found '" + destDir.getAbsolutePath() + "'");
			}
			else if (destDir.isDirectory() && deleteAll && downloadedFileIndex < 0) {
				FileUtils.deleteDirectoryContents(destDir, true, true);
			}
			if (!destDir.exists() && !destDir.mkdirs()) {
				throw new Exception("Could not create the directory '" + dirPath + "'.");
			}
		} catch (Exception ex) {
			throw new JobException(getName(), "Create destination directory failed: " + ex.getMessage(),
								   0, Result.CreateDirFailed, ex);
		}
	}

	/**
	 * Called from both the worker and close, and SignalSaveState runs under the stopEvent lock so
	 * the two threads never signal at the same time.
	 */
	private void updateArguments() {
		getArguments().put("downloadedfileindex",  //$NON-NLS-1$
				   Integer.toString(downloadedFileIndex));

		getArguments().put("timeoutpasttime",  //$NON-NLS-1$
				Long.toString(timeWithoutProgress.getStandardSeconds()));

		synchronized (stopEvent) {
			SignalSaveState();
		}
	}
	
	/**
	 * Fills every job field from the arguments. Only a missing location or an unparsable timeout
	 * is reported as Result.IncompleteJobInfo.
	 */
	private void extractParameters() throws JobException {
		targetLocation = getArgumentByName("location", "").trim();
		if (StringUtils.isEmpty(targetLocation)) {
			throw new JobException(getName(), "Argument \"Location\" missing or empty",
								   Result.IncompleteJobInfo);
		}
		targetLocation = environment.expandPath(targetLocation.trim());
		
		String fileNamesStr = getArgumentByName("filenames", "").trim();
		if (StringUtils.isEmpty(fileNamesStr)) {
			fileNames = new String[0];
		} else {
			List<String> normalizedFileNames = new ArrayList<String>();
			// For example, " /a/b.txt;;c\d.txt " yields "a/b.txt" and "c/d.txt", and empty entries
			// are dropped.
			for(String fileName : fileNamesStr.split(";")) {
				fileName = normalizeToUrl(fileName, false, false);
				if (StringUtils.isNotEmpty(fileName)) {
					normalizedFileNames.add(fileName);
				}
			}
			fileNames = new String[normalizedFileNames.size()];
			normalizedFileNames.toArray(fileNames);
		}
		
		baseSourceFolder = getArgumentByName("basesourcefolder", "").trim();
		if (!StringUtils.isEmpty(baseSourceFolder)) {
			baseSourceFolder = normalizeToUrl(baseSourceFolder, false, true);
		}
		
		
		// Each flag is true only for "true" in any letter case, and any other value is false.
		deleteAll = getArgumentByName("deleteall", "false").toLowerCase().equals("true");
		overwrite = getArgumentByName("overwrite", "false").toLowerCase().equals("true");
		ignoreTimeWindow = getArgumentByName("ignoretimewindow", "false").toLowerCase().equals("true");
	
        timeoutIsRelativeToLastReceivedByte = getArgumentByName("TimeoutIsRelativeToLastReceivedByte", "false").equalsIgnoreCase("true");

        String v = getArgumentByName("TimeoutInSec", "86400");

        try {
			int sec = Integer.parseInt(v);
			jobTimeout = Duration.standardSeconds(sec);
		} catch(Exception e) {
			throw new JobException(getName(), "Could not parse 'TimeoutInSec' value '" + v + "' as int.", Result.IncompleteJobInfo);
		}

		downloadedFileIndex = Integer.parseInt(getArgumentByName("downloadedfileindex", "-1"));
        // The past time is stored in seconds.
        timeWithoutProgress = Duration.standardSeconds(Long.parseLong(getArgumentByName("timeoutpasttime", "0")));
	}
	
	/**
	 * 
	 * @param urlPart - path, relative to team root url.
	 * @param slashNeededAtStart - define if url should start with "/" or not...
	 * @param slashNeededAtEnd - define if url should end with "/" or not.
	 * @return the normalized path.
	 */
	private String normalizeToUrl(String urlPart, boolean slashNeededAtStart, boolean slashNeededAtEnd) {
		// Backslashes become slashes, then at most one leading and one trailing slash is added or
		// removed. For example, "\docs\" with (false, true) becomes "/docs/" and then "docs/".
		// "//x" with (false, false) keeps one slash as "/x".
		String sourceDir = urlPart.trim().replace("\\", "/");
		if (slashNeededAtStart && !sourceDir.startsWith("/")) {
			sourceDir = "/" + sourceDir;
		}
		if (!slashNeededAtStart && sourceDir.startsWith("/")) {
			sourceDir = StringUtils.removeStart(sourceDir, "/");
		}
		if (slashNeededAtEnd && !sourceDir.endsWith("/")) {
			sourceDir = sourceDir + "/";
		}
		if (!slashNeededAtEnd && sourceDir.endsWith("/")) {
			sourceDir = StringUtils.removeEnd(sourceDir, "/");
		}
		return sourceDir;
	}
	
	/**
	 * Measures elapsed time from startTime, which is backdated by the restored past time so the
	 * timeout spans restarts.
	 */
	class ProgressTimer {
		private DateTime startTime;
		private boolean timeoutIsRelativToLastReceivedByte;
		private Duration timeout;
		
		public ProgressTimer(Duration timeout, boolean timeoutIsRelativToLastReceivedByte, Duration pastTime ) {
			startTime = new DateTime(DateTimeZone.UTC).minus(pastTime);
	
			this.timeoutIsRelativToLastReceivedByte = timeoutIsRelativToLastReceivedByte;
			this.timeout = timeout;
		}

		
		public void UpdateProgress() {
			if (timeoutIsRelativToLastReceivedByte)
				startTime = new DateTime(DateTimeZone.UTC);
		}

		
		/**
		 * If the clock moved back, startTime is clamped to now so the elapsed time is never
		 * negative.
		 */
		public Duration PastTime() {
			/*
			 * Current time is taken in UTC.
			 */
			DateTime utsNow = new DateTime(DateTimeZone.UTC);
			
			if (startTime.getMillis() > utsNow.getMillis())
				startTime = utsNow;

			return new Duration(startTime, new DateTime(DateTimeZone.UTC));
		}
		
		/**
		 * The timeout fires only when elapsed time strictly exceeds it.
		 */
		public boolean IsTimeout() {
			return (PastTime().getMillis() > timeout.getMillis());
		}
	}
		

	/**
	 * Signals a stop request. ExecProc catches it to save progress without marking the job
	 * completed.
	 */
	class OperationAbortedException extends Exception {		
		private static final long serialVersionUID = 1L;

		public OperationAbortedException() {
			super("Operation aborted.");
		}
	}

}
