/*
 * Copies a bundled node binary and the contents of assets.zip from the APK into the app's files
 * directory, and records the installed version code in the default SharedPreferences. The
 * constructor reads the package version code and compares it with the stored one to set
 * needsUpdate. startCopy then runs copyNodeBinary, copyAssets and saveVersion in that order on an
 * AsyncTask, and afterwards calls the completion handler on the main thread. When needsUpdate is
 * true, existing copies are deleted and rewritten; otherwise existing files are left as they are.
 */
package com.lanraria.core;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.files.FileUtils;
import com.lanraria.util.Unzipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetsInstaller {
	final String versionKey = "assets_version";
	ContextProvider contextProvider;
	PackageInfoProvider packageInfoProvider;
	SharedPreferences prefs;
	int currentVersion;
	boolean needsUpdate;
	
	@Inject
	public AssetsInstaller(ContextProvider contextProvider, PackageInfoProvider packageManagerProvider) {
		this.contextProvider=contextProvider;
		packageInfoProvider=packageManagerProvider;
		prefs = PreferenceManager.getDefaultSharedPreferences(contextProvider.getContext());
		// currentVersion must be set before checkNeedsUpdate runs, because that method reads it.
		currentVersion = getVersionCode();
		needsUpdate = checkNeedsUpdate();
	}
	
	public void startCopy(Runnable completionHandler) {
		CopyTask task = new CopyTask(completionHandler);
		task.execute();
	}
		
	private int getVersionCode() {
		PackageManager manager = packageInfoProvider.getPackageManager2();
		String name = packageInfoProvider.getPackageName2();
		// Stays -1 when the package name cannot be found.
		int code = -1;
		try {
		    PackageInfo info = manager.getPackageInfo(name, 0);
		    code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e)  {
		}
		return code;
	}

	private boolean checkNeedsUpdate() {
		int dataVersion = prefs.getInt(versionKey, -1);
		// A version code of 1 or lower, including -1 from a failed lookup, forces a copy on every
		// start. Example: stored 5 and current 7 gives true; stored 7 and current 7 gives false;
		// with nothing stored the read gives -1, so any current code of 0 or more gives true.
		return currentVersion<=1 || dataVersion < currentVersion;
	}

	private void saveVersion() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(versionKey, currentVersion);
		// apply writes to disk asynchronously, so the method returns before the write has
		// finished.
		editor.apply();
	}
	
	private void copyAssets() throws IOException {
		File files = contextProvider.getContext().getFilesDir();
		File target = new File(files, "assets");
		if (needsUpdate && target.exists()) {
			FileUtils.deleteDirectory(target, true, true);
		}
		// The folder is created and filled only when it is absent, so a target that was kept
		// because needsUpdate was false is not extracted again.
		if (!target.exists() && (target.isDirectory() || target.mkdirs())) {
			AssetManager assets = contextProvider.getContext().getAssets();
			InputStream assetsZip = assets.open("assets.zip");
			Unzipper.unzip(assetsZip, target.getAbsolutePath());
		}
	}
	
	private void copyNodeBinary() throws IOException {
		File files = contextProvider.getContext().getFilesDir();
		File targetNode = new File(files, "bin/node");
		File targetDir = targetNode.getParentFile();
		if (needsUpdate && targetNode.exists()) {
			FileUtils.deleteFile(targetNode, true);
		}
		if (!targetNode.exists() && (targetDir.isDirectory() || targetDir.mkdirs())) {
			AssetManager assets = contextProvider.getContext().getAssets();
			InputStream nodeStream = assets.open("bin/node");
			FileUtils.copyStreamToFile(nodeStream, targetNode);
			// setExecutable(true) sets the execute permission for the owner only.
			targetNode.setExecutable(true);
		}
	}
	
	private class CopyTask extends AsyncTask<Void, Void, Void> {
		private final Runnable completionHandler;
		
		public CopyTask(Runnable completedHandler) {
			completionHandler=completedHandler;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// saveVersion is reached only if both copies succeed. An IOException skips it, so
				// the next construction still sees needsUpdate and copies again.
				copyNodeBinary();
				copyAssets();
				saveVersion();
			} catch (IOException e) {
				Log.e("NodeJs", "Could not import assets", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, even when the copy failed.
			completionHandler.run();
		}
		
	}
}
