package com.lanraria.siteremote.webdav;

import com.lanraria.siteremote.blackboard.BlackboardChangeType;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The HTTP team root the server publishes on the blackboard under StC.WebDav.: the root URL
 * (HttpTeamRootUrl), the credentials (UserName, Password) and the daily download window
 * (DownloadStart, DownloadEnd, minutes after local midnight). Tells its listeners when the URL or
 * the window changes.
 */
public class WebDavHelper implements BlackboardManagerInterface.BlackboardChangeHandler {

	private static final String Prefix = "StC.WebDav.";

	private final BlackboardManagerInterface blackboardManager;
	private final List<HttpTeamRootUrlChangedListener> rootUrlListeners = new CopyOnWriteArrayList<HttpTeamRootUrlChangedListener>();
	private final List<DownloadTimeChangedListener> downloadTimeListeners = new CopyOnWriteArrayList<DownloadTimeChangedListener>();
	private String httpRootUrl;
	private DownloadTimeInfo downloadTimeInfo;

	public WebDavHelper(BlackboardManagerInterface blackboardManager) {
		this.blackboardManager = blackboardManager;
		httpRootUrl = getHttpRootUrl();
		downloadTimeInfo = getDownloadTimeInfo();
		blackboardManager.AddChangeHandler(Prefix, EnumSet.allOf(BlackboardChangeType.class), this);
	}

	public void close() {
		blackboardManager.RemoveChangeHandler(this);
	}

	public String getHttpRootUrl() {
		return blackboardManager.GetNValue(Prefix + "HttpTeamRootUrl");
	}

	public String getCredentialName() {
		String name = blackboardManager.GetNValue(Prefix + "UserName");
		return name == null ? "" : name;
	}

	public String getCredentialPassword() {
		String password = blackboardManager.GetNValue(Prefix + "Password");
		return password == null ? "" : password;
	}

	public DownloadTimeInfo getDownloadTimeInfo() {
		Integer start = blackboardManager.GetNValue(Prefix + "DownloadStart");
		Integer end = blackboardManager.GetNValue(Prefix + "DownloadEnd");
		return new DownloadTimeInfo(start == null ? 0 : start, end == null ? 0 : end);
	}

	/**
	 * A listener added while a URL is set hears it at once.
	 */
	public void addRootUrlChangedListener(HttpTeamRootUrlChangedListener listener) {
		rootUrlListeners.add(listener);
		String url = httpRootUrl;
		if (url != null && url.length() > 0)
			listener.httpTeamRootUrlChanged(url);
	}

	public void removeRootUrlChangedListener(HttpTeamRootUrlChangedListener listener) {
		rootUrlListeners.remove(listener);
	}

	public void addDownloadTimeChangedListener(DownloadTimeChangedListener listener) {
		downloadTimeListeners.add(listener);
	}

	public void removeDownloadTimeChangedListener(DownloadTimeChangedListener listener) {
		downloadTimeListeners.remove(listener);
	}

	/**
	 * Opens a GET of the URL. If the local file has data, only the rest is asked for (Range) and
	 * resume is set; a server that answers with the whole file has the local file truncated.
	 */
	public URLConnection createDownloadConnection(String url, File localFile, Ref<Boolean> resume) throws IOException {
		long length = localFile.exists() ? localFile.length() : 0;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (length > 0)
			connection.setRequestProperty("Range", "bytes=" + length + "-");
		int code = connection.getResponseCode();
		if (length > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
			resume.set(true);
			return connection;
		}
		resume.set(false);
		if (length > 0 && (code == HttpURLConnection.HTTP_OK || code == 416)) {
			// The local data can't be continued: start over.
			connection.disconnect();
			localFile.delete();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.getResponseCode();
		}
		return connection;
	}

	@Override
	public void onChanged(BlackboardInterface ak_Source, BlackboardChangeType ae_ChangeType, String as_Key,
			Expirable ak_OldValue, Expirable ak_NewValue) {
		// The key is relative to the board the change came through, so both settings are read again.
		String url = getHttpRootUrl();
		if (url == null ? httpRootUrl != null : !url.equals(httpRootUrl)) {
			httpRootUrl = url;
			for (HttpTeamRootUrlChangedListener listener : rootUrlListeners)
				listener.httpTeamRootUrlChanged(url);
		}
		DownloadTimeInfo info = getDownloadTimeInfo();
		if (info.start != downloadTimeInfo.start || info.end != downloadTimeInfo.end) {
			downloadTimeInfo = info;
			for (DownloadTimeChangedListener listener : downloadTimeListeners)
				listener.downloadTimeChanged();
		}
	}

	/**
	 * A daily download window from start to end, in minutes after local midnight; it may span
	 * midnight. Equal start and end allow downloads at any time.
	 */
	public static class DownloadTimeInfo {

		private static final int MinutesPerDay = 24 * 60;
		/**
		 * Windows and pauses shorter than this are too short to honour.
		 */
		private static final int MinMinutes = 5;

		private final int start;
		private final int end;

		public DownloadTimeInfo(int start, int end) {
			this.start = ((start % MinutesPerDay) + MinutesPerDay) % MinutesPerDay;
			this.end = ((end % MinutesPerDay) + MinutesPerDay) % MinutesPerDay;
		}

		private int windowMinutes() {
			return (end - start + MinutesPerDay) % MinutesPerDay;
		}

		public boolean hasDownloadPause() {
			return start != end;
		}

		public boolean hasSmallDownloadTime() {
			return hasDownloadPause() && windowMinutes() < MinMinutes;
		}

		public boolean hasSmallDownloadPause() {
			return hasDownloadPause() && MinutesPerDay - windowMinutes() < MinMinutes;
		}

		public boolean canStartDownload() {
			return !hasDownloadPause() || (nowMinute() - start + MinutesPerDay) % MinutesPerDay < windowMinutes();
		}

		/**
		 * @return the time until the window next opens or closes
		 */
		public Duration getNextModeChangeTimeOffset() {
			DateTime now = DateTime.now();
			int next = canStartDownload() ? end : start;
			DateTime change = now.withTimeAtStartOfDay().plusMinutes(next);
			if (!change.isAfter(now))
				change = change.plusDays(1);
			return new Duration(now, change);
		}

		private static int nowMinute() {
			return DateTime.now().getMinuteOfDay();
		}
	}
}
