/*
 * Exposes installed apps to scripts over RPC as Manifest records and passes app actions to an
 * injected AppManager. Lookups by guid, by name and for all apps wrap AppManager.AppInfo in a
 * Manifest whose guid is the package name. Launch, close, show and hide look the app up by guid
 * and pass its info on. File calls turn a path into a Uri. When no MIME type is given, they infer
 * it from the file extension.
 */
package com.lanraria.objectmodel.system;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider;
import com.lanraria.appmanager.AppManager;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RPCInterface("system.apps")
public class Apps {

	AppManager systemAppManager;
	MimeTypeMap mimeTypeMap;
	ContextProvider contextProvider;

	@Inject
	public Apps(AppManager appManager, MimeTypeMap mimeTypeMap, ContextProvider contextProvider) {
		this.systemAppManager = appManager;
		this.mimeTypeMap = mimeTypeMap;
		this.contextProvider = contextProvider;
	}

	/**
	 * Returns null when the manager knows no app with that guid.
	 */
	public Manifest getByGuid(String guid) {
		AppManager.AppInfo appInfo = systemAppManager.getAppInfo(guid);
		return (appInfo != null) ? new Manifest(appInfo) : null;
	}

	/**
	 * Takes only the first app with a matching name, or null when none matches.
	 */
	public Manifest findByName(String name) {
		Manifest manifest = null;
		for(AppManager.AppInfo appInfo : systemAppManager.listAppsNamed(name)) {
			manifest = new Manifest(appInfo);
			break;
		}
		return manifest;
	}

	public Iterable<Manifest> getAll() {
		List<Manifest> apps = new ArrayList<>();
		for (AppManager.AppInfo appInfo : systemAppManager.listApps()) {
			apps.add(new Manifest(appInfo));
		}
		return apps;
	}

	/**
	 * The config and mode arguments are not used. The guid passed in is returned unchanged.
	 */
	public String launch(String guid, String config, String mode) {
		systemAppManager.launchApp(systemAppManager.getAppInfo(guid));

		return guid;
	}

	public void close(String guid) {
		systemAppManager.closeApp(systemAppManager.getAppInfo(guid));
	}

	public void closeAll() {
		systemAppManager.closeAllApps();
	}

	public void show(String guid) {
		systemAppManager.showApp(systemAppManager.getAppInfo(guid));
	}

	public void hide(String guid) {
		systemAppManager.hideApp(systemAppManager.getAppInfo(guid));
	}

	public void openFile(String filePath, String mimeType) {
		systemAppManager.openUri(getUriFromPath(filePath), mimeType);
	}

	public void openFile(String filePath) {
		Uri uri = getUriFromPath(filePath);
		// Takes the extension from the Uri string, so a path ending in "report.pdf" gives "pdf"
		// and then the map's type for it. An extension with no mapping gives a null MIME type.
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

		systemAppManager.openUri(uri, mimeType);
	}

	private Uri getUriFromPath(String filePath) {
		Uri uri;
		// From Android N on, exposing a file Uri to another app throws FileUriExposedException, so
		// a FileProvider content Uri is built instead. Older versions use a plain file Uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Context context = contextProvider.getContext();
			// The authority is the package name followed by ".files". It must match a FileProvider
			// declared for the app, or getUriForFile throws.
			String authority = String.format("%s.files", context.getPackageName());
			uri = FileProvider.getUriForFile(context, authority, new File(filePath));
		} else {
			uri = Uri.fromFile(new File(filePath));
		}
		return uri;
	}

	public boolean canOpen(String filePath, String mimeType) {
		Uri uri = getUriFromPath(filePath);
		return systemAppManager.canOpenUri(uri, mimeType);
	}

	public boolean canOpen(String filePath) {
		Uri uri = getUriFromPath(filePath);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

		return systemAppManager.canOpenUri(uri, mimeType);
	}

	public boolean isUsable() {
		return WatchDogSettings.usesUsageStats(contextProvider.getContext());
	}

	public class Manifest {
		public String guid;
		public String name;
		public String iconUrl;
		public String[] modes;

		public Manifest(AppManager.AppInfo info) {
			this.guid = info.getPackageName();
			this.name = info.getDisplayName();
			this.iconUrl = info.getIconUri();
			// Every app is reported with the single mode "systemApp".
			this.modes = new String[] { "systemApp" };
		}
	}
}
