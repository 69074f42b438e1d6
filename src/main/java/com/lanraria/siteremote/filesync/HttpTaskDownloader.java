/*
 * Downloads a torrent task's files over HTTP into the task's download folder, on a background
 * thread, and reports progress to an ITaskDownloaderResponsibility. Start creates a stop event and
 * launches DownloadProc, and Stop sets that event and then joins or interrupts the thread.
 * DownloadProc picks the files that are missing or have the wrong length, fetches them through
 * WebDavHelper connections and retries failed files after a wait. As each file finishes, the piece
 * bitmap and DownloadState change, and the responsibility is told of every state change, success,
 * failure or abort.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;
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
import org.joda.time.Duration;

public class HttpTaskDownloader implements ITaskDownloader {

	private static Logger Log = Logger.getLogger("SiteRemote Client:FileSync");
	
    private final TorrentTask task;
    private final String baseUrl;
    private final ITaskDownloaderResponsibility responsibility;
    private final WebDavHelper webDavHelper;
    private final Torrent torrent;
    /**
     * One byte per piece index: 1 means the piece lies in no file still to be downloaded, and 0
     * means it does.
     */
    private final byte[] bitMap;
    /**
     * Counts downloaded bytes and holds the completed and failed flags that callers read through
     * getState.
     */
    private final DownloadState state;
    private final String infoHash64;

    public HttpTaskDownloader(
        TorrentTask task,
        String baseUrl,
        ITaskDownloaderResponsibility responsibility,
        WebDavHelper webDavHelper
        ) {

    	if (task == null){
    		throw new IllegalArgumentException("task");
    	}
    	if (responsibility == null){
    		throw new IllegalArgumentException("responsibility");
    	}
    	if (webDavHelper == null){
    		throw new IllegalArgumentException("webDavHelper");
    	}
        this.task = task;
        // A trailing slash is added so that relative file paths can be appended to the base URL
        // directly.
        if (baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl;
        } else {
            this.baseUrl = baseUrl + "/";
        }
        this.responsibility = responsibility;
        this.webDavHelper = webDavHelper;

        torrent = task.GetTorrent();
        // The bitmap needs a byte for every piece up to the highest EndPieceIndex of any file.
        // With no files, maxIndex stays 0 and the bitmap has one byte.
        int maxIndex = 0;
        for (TorrentFile file : torrent.Files) {
            if (file.EndPieceIndex > maxIndex) {
                maxIndex = file.EndPieceIndex;
            }
        }
        this.bitMap = new byte[maxIndex + 1];

        this.state = new DownloadState(0, false, false);
        this.infoHash64 = this.task.GetTorrentInfoHash64();
    }



	@Override
	public byte[] getBitMap() {
		return this.bitMap;
	}

	@Override
	public String getInfoHash64() {
		return infoHash64;
	}

	@Override
	public DownloadState getState() {
		return state;
	}

	@Override
	public TorrentTask getTask() {
		return task;
	}

	@Override
	public void Start() {
        // A new thread is started only if there is none or the previous one has ended, so a second
        // Start call while a download runs does nothing.
        if (this.downloadThread == null || !this.downloadThread.isAlive()) {
            stopEvent = new ManualResetEvent(false);

            this.downloadThread = new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        DownloadProc();
                    };
                }
            );
            
            this.downloadThread.setName("Http Download");
            this.downloadThread.setPriority(Thread.MIN_PRIORITY);
            this.downloadThread.start();

            Log.info(String.format("Http-Download: download thread started... %s\n%s.", task.GetTorrentInfoHash64(), task.DownloadDir));
        }
	}

	@Override
	public void Stop() {

		if (this.downloadThread != null){
			try{
				// Setting the event first lets the loop in DownloadProc see the stop between
				// reads. The thread gets 30 seconds to end on its own before it is interrupted.
				this.stopEvent.set();
				
	            if (this.downloadThread.isAlive()) {
	                this.downloadThread.join(30000L);
                    if (this.downloadThread.isAlive()) {
                        this.downloadThread.interrupt();
                    }
	            }
			}
			catch (InterruptedException ie){
				try {
					if (this.downloadThread.isAlive()) {
						this.downloadThread.interrupt();
					}
				} catch (Exception ex) {
					//do nothing
				}
			}
			finally{
				// The thread is cleared even if the join is interrupted, so a later Start always
				// creates a new thread.
				this.downloadThread = null;
			}			
			Log.info(String.format("Http-Download: download thread stopped... %s\n%s.", task.GetTorrentInfoHash64(), task.DownloadDir));
		}
	}
    private Thread downloadThread;
    private ManualResetEvent stopEvent;

    /**
     * Sums into bytesDownloaded the lengths of files treated as present, and returns the files
     * still to fetch. A file whose name starts with a dot is never fetched but is counted. An
     * existing local file is counted and is fetched again only if its length differs from the
     * torrent length.
     */
    private List<TorrentFile> GetFilesToDownload(Ref<Long> bytesDownloaded) {

        bytesDownloaded.set(0L);

        List<TorrentFile> filesToDownload = new ArrayList<TorrentFile>();
        for (TorrentFile file : torrent.Files) {

            String fileName = file.Path;

            if (StringUtils.startsWith(new File(fileName).getName(), ".")) {
                bytesDownloaded.set(bytesDownloaded.get() + file.Length);
            } else {
                String localFilePath = new File(task.DownloadDir, fileName).getAbsolutePath();
                File fileInfo = new File(localFilePath);
                if (fileInfo.exists()) {
                    bytesDownloaded.set(bytesDownloaded.get() + file.Length);
                    if (fileInfo.length() != file.Length) {
                        filesToDownload.add(file);
                    }
                } else {
                    filesToDownload.add(file);
                }
            }
        }

        return filesToDownload;
    }

    private void DownloadProc() {
        // stopEvent is created in Start, so Stop finds it at once, and is handed to BeforeDownload.
        final ManualResetEvent stopEvent = this.stopEvent;
        // One 4096-byte buffer is reused for every read of every file on this thread.
        byte[] buffer = new byte[4096];
        try {
        	responsibility.BeforeDownload(this, stopEvent);

        	Ref<Long> bytesDownloaded = new Ref<Long>();
            List<TorrentFile> filesToDownload = GetFilesToDownload(bytesDownloaded);

            // Sets the initial bitmap, in which only pieces outside every pending file are marked
            // 1.
            UpdateBitMap(filesToDownload, 0, filesToDownload.size());

            new File(task.DownloadDir).mkdirs();

            URL url = new URL(baseUrl);

            // URL.getPort returns -1 when the URL has no explicit port. The scheme default (443
            // for https, otherwise 80) is used instead, so that it matches the port the
            // Authenticator is asked for.
            int port = url.getPort() == -1 ? (StringUtils.equalsIgnoreCase("https", url.getProtocol()) ? 443 : 80) : url.getPort();
            setCredentials(url.getHost(), port);

            responsibility.OnStateChanged(this);

            // Files are handled from last to first, so after file i finishes, the files still
            // pending are exactly those at indices 0 to i-1.
            for (int i = filesToDownload.size() - 1; i >= 0; --i) {
                TorrentFile file = filesToDownload.get(i);

                String fileName = file.Path;
                String relUrl;
                String fileFullUrl;
                File localFilePath = new File(task.DownloadDir, fileName);

                if (stopEvent.waitOneMillis(0)) {
                    throw new OperationAbortedException();
                }

                // Canonical paths are compared so that a torrent path containing ".." cannot write
                // outside DownloadDir.
                if (!isInsideFolder(new File(task.DownloadDir), localFilePath)) {
                    throw new IOException("File path '" + fileName + "' lies outside the download folder.");
                }

                // Leading '/' and platform separator characters are stripped so that the relative
                // path extends the base URL and does not replace its path.
                relUrl = StringUtils.stripStart(fileName, "/" + File.separator);
                fileFullUrl = baseUrl + relUrl;
                URL urlFileFullUrl = new URL(fileFullUrl);
                // the multi-argument URI constructor quotes illegal characters of the path
                URI uri = new URI(urlFileFullUrl.getProtocol(), urlFileFullUrl.getUserInfo(), urlFileFullUrl.getHost(), urlFileFullUrl.getPort(), urlFileFullUrl.getPath(), urlFileFullUrl.getQuery(), urlFileFullUrl.getRef());
                fileFullUrl = uri.toString();

                // Each file is retried until it succeeds. An abort, an interrupt or an unknown
                // host ends the whole download instead.
                while (true) {
                    try {
                        HttpURLConnection urlConnection = null;
                        try {
                            Ref<Boolean> resume = new Ref<Boolean>();
                            urlConnection = (HttpURLConnection) webDavHelper.createDownloadConnection(fileFullUrl, localFilePath, resume);

                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                throw new Exception(
                                "Resource '" + fileFullUrl
                                + "' not found.");
                            }
                            // Any status outside 2xx becomes an IOException, so the file is
                            // retried after two minutes. A 400 also removes the local file, so the
                            // next attempt does not build on it.
                            if (urlConnection.getResponseCode() / 100 != 2) {
                                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    if (localFilePath.exists()) {
                                        localFilePath.delete();
                                    }
                                }
                                throw new IOException(
                                "Invalid response from server: "
                                + Integer.toString(urlConnection.getResponseCode()));
                            }

                            InputStream inStream = urlConnection.getInputStream();
                            try {
                            	if (stopEvent.waitOneMillis(0)){
                            		throw new OperationAbortedException();
                            	}
                                Log.info("HttpDownloader: downloading the file (resumed=" + Boolean.toString(resume.get()) + "): " + localFilePath.toString());

                                new File(localFilePath.getParent()).mkdirs();
                                // The stream opens in append mode, so the new bytes extend
                                // whatever partial file is already on disk.
                                FileOutputStream outFileStream = new FileOutputStream(localFilePath, true);
                                try {
                                	if (stopEvent.waitOneMillis(0)){
                                		throw new OperationAbortedException();
                                	}
                                    int circle = 0;
                                    int b;
                                    while ((b = inStream.read(buffer, 0, buffer.length)) > 0) {
                                        outFileStream.write(buffer, 0, b);

                                        this.state.addDownloadedBytes(b);
                                        circle++;

                                        // With reads of up to 4096 bytes, 5000 reads means a
                                        // progress report at most about every 20 MB (5000 × 4096 =
                                        // 20,480,000 bytes).
                                        if (circle % 5000 == 0) {
                                            responsibility.OnStateChanged(this);
                                        }

                                        if (stopEvent.waitOneMillis(0)){
                                            throw new OperationAbortedException();
                                        }
                                    }
                                } finally {
                                    outFileStream.close();
                                }
                                
                                // The MD5 is checked only when the torrent has one for the file.
                                // The check is also given the stop event.
                                if (file.HasMD5() && !file.CheckMD5(localFilePath, stopEvent)) {
                                    throw new Md5CheckIOException();
                                }

                                // Marks as complete the pieces of every file except the pending
                                // ones at indices 0 to i-1. A piece shared with a pending file
                                // stays 0.
                                UpdateBitMap(filesToDownload, 0, i);
                                responsibility.OnStateChanged(this);
                                
                                Log.info("HttpDownloader: downloaded the file: " + localFilePath.toString());
                            } finally {
                                inStream.close();
                            }
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }

                        // Reached only when the file was fully written and passed any MD5 check,
                        // so the loop moves on to the next file.
                        break;
                    } catch (OperationAbortedException oae) {
                        throw oae;
                    } catch (InterruptedException ie){
                    	throw ie;
                    } catch (UnknownHostException uhe) {
                        throw uhe;
                    } catch (IOException ioe) {
                        Log.info("HttpDownloader: failed to download a file" + fileFullUrl + ". Ex: " + ioe.getMessage());

                        // A file that failed its MD5 check is deleted, so the retry downloads it
                        // from the start instead of appending to bad data.
                        if (ioe instanceof Md5CheckIOException && localFilePath.exists()) {
                            localFilePath.delete();
                        }

                        // The wait doubles as a stop check: if Stop sets the event during the two
                        // minutes, the download aborts at once.
                        if (stopEvent.waitOneMillis((int)Duration.standardMinutes(2).getMillis())) {
                            throw new OperationAbortedException();
                        }
                    } catch (Exception ex) {
                        Log.debug("Http-Download: exception in thread - " + ex.getMessage());

                        if (localFilePath.exists()) {
                            localFilePath.delete();
                        }

                        if (stopEvent.waitOneMillis((int)Duration.standardMinutes(10).getMillis())) {
                            throw new OperationAbortedException();
                        }
                    }
                }
            }
            state.setCompleted(true);
            responsibility.OnStateChanged(this);
            responsibility.OnSuccess(this);
        } catch (OperationAbortedException e) {
            responsibility.OnAborted(this);
        } catch (InterruptedException e){
        	responsibility.OnAborted(this);
        } catch (Exception e) {
            state.setFailed(true);
            responsibility.OnStateChanged(this);
            responsibility.OnFailed(this, e);
        }

        Log.info("Http-Download thread completed");
    }

    /**
     * A separator is appended to the base path so that, for example, "/data/dl2/x" does not count
     * as inside "/data/dl".
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Installs a process-wide default Authenticator. It hands out the responsibility's credentials
     * only for Basic authentication to this exact host and port, and returns null for anything
     * else.
     */
    private void setCredentials(final String host, final int port) {
        Ref<String> userName = new Ref<String>();
        Ref<String> password = new Ref<String>();
        responsibility.GetCredential(userName, password);
        final PasswordAuthentication passwordAuthentication =
            new PasswordAuthentication(userName.get(), password.get().toCharArray());
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String requestingScheme = getRequestingScheme();
                if (requestingScheme != null && requestingScheme.equalsIgnoreCase("Basic")) {
                    String requestingHost = getRequestingHost();
                    if (requestingHost != null && requestingHost.equals(host) &&
                    	getRequestingPort() == port) {
                        return passwordAuthentication;
                    }
                }
                return null;
            }
        }

        );
    }

    /**
     * Rebuilds the whole bitmap. A piece gets 1 only if no file in files[startIndex ..
     * startIndex+count-1] covers it. For example, with A covering pieces 0–2, B covering pieces
     * 2–4 and count 1 (only A), pieces 0–2 become 0 and pieces 3–4 become 1.
     */
    private void UpdateBitMap(List<TorrentFile> files, int startIndex, int count) {

        int endIndex = startIndex + count - 1;

        List<TorrentFile> filesToCreatePieceBitmap = new ArrayList<TorrentFile>(count);
        for (int i = startIndex; i < endIndex + 1; i++) {
            filesToCreatePieceBitmap.add(files.get(i));
        }

        for (int pieceIndex = 0; pieceIndex < bitMap.length; ++pieceIndex) {
            boolean contains = true;
            for (TorrentFile file : filesToCreatePieceBitmap) {
                if (file.StartPieceIndex <= pieceIndex && pieceIndex <= file.EndPieceIndex) {
                    contains = false;
                    break;
                }
            }

            this.bitMap[pieceIndex] = (byte) (contains ? 1 : 0);
        }
    }
}
