package com.lanraria.objectmodel.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastManager;
import com.lanraria.core.DownloadQueue;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

@RPCInterface("network.fileDownload")
public class FileDownload implements Disposable
{
	ObjectModel objectModel;
	ExecutorService executorService;
	BroadcastManager broadcast;
	HashMap<Long, Integer> downloadIdToCallback = new HashMap<Long, Integer>();
	DownloadQueue downloadManager;

	/**
	 * Constructs a new FileDownload instance.
	 * @param objectModel                Reference to object model.
	 * @param taskHandler                Used to execute tasks.
	 * @param broadcast                 Used to register the broadcast receiver.
	 */
	@Inject
	public FileDownload(ObjectModel objectModel, ExecutorService taskHandler, BroadcastManager broadcast, DownloadQueue downloadManager)
	{
		this.executorService = taskHandler;
		this.objectModel = objectModel;
		this.broadcast = broadcast;
		this.downloadManager = downloadManager;

		broadcast.registerReceiver(downloadCompletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Receives the download complete broadcast and checks whether the download
	 * succeeded or failed.
	 * A failure will be reported back to the callback together with its reason.
	 * If everything was fine, the callback will receive the absolute file path to the downloaded file.
	 */
	private final BroadcastReceiver downloadCompletedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			if (downloadIdToCallback.containsKey(downloadId))
			{
				int callbackObject = downloadIdToCallback.get(downloadId);

				Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId.longValue()));
				if (c.moveToFirst()) {
					int column = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(column);
					column = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String localFile = c.getString(column);
					String localFileName = localFile == null ? null : new File(Uri.parse(localFile).getPath()).getAbsolutePath();
					column = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
					String mediaTyp = c.getString(column);

					if (status == DownloadManager.STATUS_FAILED)
					{
						column = c.getColumnIndex(DownloadManager.COLUMN_REASON);
						int reason = c.getInt(column);

						downloadIdToCallback.remove(downloadId);

						objectModel.sendCallback(callbackObject, null, localFile, localFileName, mediaTyp, status, reason);
					}
					else if (status == DownloadManager.STATUS_SUCCESSFUL)
					{
						downloadIdToCallback.remove(downloadId);

						objectModel.sendCallback(callbackObject, null, localFile, localFileName, mediaTyp, status, "");
					}
				}
				c.close();
			}
		}
	};

	/**
	 * Checks whether a download of the same URL is already in progress.
	 * @param uri                       URL which has to be checked.
	 * @return                          True if there is already a running or pending download for that URL.
	 */
	private boolean isAlreadyDownloading(String uri)
	{
		int status = getDownloadStatus(uri);
		return status != 0 && status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL;
	}
	
	public int getDownloadStatus(String uri) {
		Cursor cursor = downloadManager.query(new DownloadManager.Query());
		if (cursor.moveToFirst()) {
			do {
				int column = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
				String downloadUri = cursor.getString(column);
				column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(column);
				
				if (downloadUri.equals(uri)) {
					cursor.close();
					return status;
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return 0;
	}

	public void removeDownloadByUrlPrefix(final String uri, final int callbackObject) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = downloadManager.query(new DownloadManager.Query());

				if (cursor.moveToFirst()) {
					do {
						int column = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
						long downloadId = cursor.getLong(column);
						column = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
						String downloadUri = cursor.getString(column);
						column = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						String localUri = cursor.getString(column);
						
						if (downloadUri.startsWith(uri)) {
							Log.d("FileDownload", "removing download of: " + downloadUri + ", local uri: " + localUri);
							cancel(downloadId);
						}
					} while (cursor.moveToNext());
				}


				cursor.close();
				objectModel.sendCallback(callbackObject, null);
			}
		});
	}

	/**
	 * Creates a new downloadrequest, either with the filename that is given, or with the last part of the uri as file name.
	 * Enqueues the request in Android DownloadManager.
	 * @param uri                       Download source.
	 * @param saveDirectoryAndFile      Name of the file which will be saved. If not set, it will determine a filename automatically.
	 * @return                          Identification number of request in DM.
	 */
	public long download(String uri, String saveDirectoryAndFile, String cookies, Integer callbackObject)
	{
		Uri source = Uri.parse(uri);
		DownloadManager.Request request = new DownloadManager.Request(source);

		if (saveDirectoryAndFile == null || saveDirectoryAndFile.isEmpty()) {
			String filename = source.getLastPathSegment();
			if (filename == null) {
				filename = "download";
			}
			
			// make sure the target directory exists
			File targetDir = new File(Environment.getExternalStoragePublicDirectory("LanraRia"), "downloads");
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			request.setDestinationInExternalPublicDir("LanraRia", new File("downloads", filename).getPath());
		} else {
			File target = new File(saveDirectoryAndFile);
			
			String filename = target.getName();
			int ext = filename.lastIndexOf('.');
			if (ext >= 0 && ext + 1 < filename.length()) {
		        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(ext + 1));
		        if (type != null) {
		        	request.setMimeType(type);
		        }
			}
			
			request.setDestinationUri(Uri.fromFile(target));
		}
				
		if (cookies == null || cookies.length() == 0) {
			CookieManager cookieManager = CookieManager.getInstance();
			request.addRequestHeader("Cookie", cookieManager.getCookie(uri));
		} else {
			request.addRequestHeader("Cookie", cookies);
		}
		
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			
		Log.d("FileDownload", "enqueue in download manager: " + saveDirectoryAndFile);
		Long id = downloadManager.enqueue(request);

		downloadIdToCallback.put(id, callbackObject);

		return id;
	}

	/**
	 * Removes the download enqueued in DM.
	 * @param downloadId        Identification number of download.
	 * @return                  Result reported by the download manager.
	 */
	public int cancel(long downloadId)
	{
		return downloadManager.remove(new long[] { downloadId });
	}

	/**
	 * Determines the current progress of the given request by querying the DownloadManager.
	 *
	 * @param downloadId    Identification number of download.
	 * @return              Percentage value of download status.
	 */
	public long getProgress(long downloadId)
	{
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));

		long percentage = 0;

		if (c.moveToFirst())
		{
			long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			if (total > 0)
				percentage = 100
			            * c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
			            / total;
		}
		c.close();

		return percentage;
	}


	/**
	 * Unregisters the broadcast receiver of the download manager.
	 */
	@Override
	public void dispose()
	{
		broadcast.unregisterReceiver(downloadCompletedReceiver);
	}

}
