/*
 * Lists launchable installed apps, caches their icons as PNG files on external storage, and
 * launches, shows, hides and closes apps for a kiosk. Each listing call passes every installed
 * package to loadAppInfo. That method drops this app's own package, home apps and packages without
 * a resolvable launch activity, then builds an AppInfo whose iconUri points at the cached file.
 * launchApp and showApp go through buildLaunchIntent, which runs the same checks but throws
 * instead of returning null. Closing apps, opening URIs and the can-open checks all consult
 * allowedPackages, the managed-app set loaded from the default settings in the constructor.
 */
package com.lanraria.appmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class AppManager {

	/**
	 * Value holder filled only by loadAppInfo, which sets the package-private fields directly;
	 * iconUri is a file URI to the cached PNG.
	 */
	public class AppInfo {
		public String getPackageName() {
			return packageName;
		}

		public String getIconUri() {
			return iconUri;
		}

		public String getDisplayName() {
			return displayName;
		}

		String packageName;

		String iconUri;

		String displayName;
	}

	Context context;

	PackageManager packageManager;

	ActivityManager activityManager;

	ScheduledExecutorService executor;

	com.lanraria.apps.AppManager kioskAppManager;

	/**
	 * Packages this manager may close or use to open content. It starts empty, so closeApp,
	 * closeAllApps, openWithAllowedApp and canOpenIntent match nothing until the settings callback
	 * replaces it.
	 */
	Set<String> allowedPackages;

	@Inject
	public AppManager(Context context,
			PackageManager packageManager,
			ActivityManager activityManager,
			ScheduledExecutorService executor,
			SettingsManager configs,
			com.lanraria.apps.AppManager kioskAppManager) {
		this.context = context;
		this.packageManager = packageManager;
		this.activityManager = activityManager;
		this.executor = executor;
		this.kioskAppManager = kioskAppManager;
		this.allowedPackages = new HashSet<>();
		// onLoaded replaces the whole set instead of adding to it, and onError leaves the set as
		// it was.
		configs.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 settings) {
				allowedPackages = WatchDogSettings.getManagedApps(settings);
			}

			@Override
			public void onError(Exception e) {

			}
		});
	}

	/**
	 * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable at its
	 * intrinsic size: a 48x48 icon becomes a 48x48 ARGB_8888 bitmap, because the bounds are set to
	 * the canvas size.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		final Bitmap bitmap;
		if(drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Returns null for this app itself, home apps and packages with no launch intent or resolvable
	 * activity; otherwise it may write the icon file as a side effect.
	 */
	public AppInfo getAppInfo(String packageName) {
		return loadAppInfo(packageName, null);
	}

	/**
	 * A non-null filterDisplayName must equal the resolved label exactly (case-sensitive), or null
	 * is returned. Every check runs before any file access, so a rejected package never touches
	 * the icon directory.
	 */
	private AppInfo loadAppInfo(String packageName,
							String filterDisplayName) {
		if(packageName.equals(context.getPackageName())) {
			return null;
		}
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// Home apps are recognised by the HOME category on their launch intent and are never
		// returned.
		if(intent == null || intent.hasCategory("android.intent.category.HOME")) {
			return null;
		}
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo == null) {
			return null;
		}
		String displayName = resolveInfo.loadLabel(packageManager).toString();
		if(filterDisplayName != null
				&& !displayName.equals(filterDisplayName)) {
			return null;
		}
		// Icons are cached per package in a fixed directory on external storage; for example,
		// package com.example.mail maps to that directory plus com.example.mail.png.
		String iconPath = Environment.getExternalStorageDirectory() + "/LanraRia/icons/";
		String iconFile = iconPath + packageName + ".png";
		File iconDirObj = new File(iconPath);
		if(!iconDirObj.exists()) {
			iconDirObj.mkdirs();
		}
		File iconFileObj = new File(iconFile);
		// An existing file is reused without comparing it to the current icon; only a missing file
		// triggers extraction.
		if(!iconFileObj.exists()) {
			Drawable iconDrawable = resolveInfo.loadIcon(packageManager);
			Bitmap iconBitmap = drawableToBitmap(iconDrawable);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			// The icon is compressed to PNG in memory and then written in one call; PNG is
			// lossless, so the quality value of 100 is ignored.
			iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(iconFileObj));
				// Write and close failures are caught here and do not stop the AppInfo from being
				// built with the same icon path.
				out.write(byteStream.toByteArray());
			} catch(IOException e) {
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch(IOException e2) {
					}
				}
			}
		}
		AppInfo appInfo = new AppInfo();
		appInfo.packageName = packageName;
		appInfo.displayName = displayName;
		appInfo.iconUri = "file://" + iconFile;
		return appInfo;
	}

	/**
	 * Keeps the package manager's order without sorting and holds every launchable app whose label
	 * equals displayName exactly.
	 */
	public Iterable<AppInfo> listAppsNamed(String displayName) {
		List<ApplicationInfo> installedPackages = packageManager.getInstalledApplications(0);
		List<AppInfo> appList = new ArrayList<AppInfo>(installedPackages.size());
		for(int i = 0; i < installedPackages.size(); i++) {
			ApplicationInfo applicationInfo = installedPackages.get(i);
			AppInfo appInfo = loadAppInfo(applicationInfo.packageName, displayName);
			if(appInfo != null) {
				appList.add(appInfo);
			}
		}
		return appList;
	}

	public Iterable<AppInfo> listApps() {
		List<ApplicationInfo> installedPackages = packageManager.getInstalledApplications(0);
		List<AppInfo> appList = new ArrayList<AppInfo>(installedPackages.size());
		for(int i = 0; i < installedPackages.size(); i++) {
			ApplicationInfo applicationInfo = installedPackages.get(i);
			AppInfo appInfo = loadAppInfo(applicationInfo.packageName, null);
			if(appInfo != null) {
				appList.add(appInfo);
			}
		}
		// String.compareTo is case-sensitive, so "Notes" sorts before "camera" because uppercase
		// letters come before lowercase.
		Collections.sort(appList, new Comparator<AppInfo>(){
			@Override
			public int compare(AppInfo first, AppInfo second) {
				return compareByDisplayName(first, second);
			}
			public int compareByDisplayName(AppInfo first, AppInfo second) {
				return first.displayName.compareTo(second.displayName);
			}
		});
		return appList;
	}

	/**
	 * NEW_TASK together with MULTIPLE_TASK starts a fresh task on each call instead of reusing
	 * one, and EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
	 */
	public void launchApp(AppInfo appInfo) {
		Intent launchIntent = buildLaunchIntent(appInfo);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(launchIntent);
		Log.logInfo(Log.Facility.kioskAndroid, 1000,
					"System app launched: " + appInfo.getPackageName());
	}

	/**
	 * Applies loadAppInfo's rejection rules to an existing AppInfo but throws
	 * UnsupportedOperationException instead of returning null, so launchApp and showApp fail
	 * loudly.
	 */
	private Intent buildLaunchIntent(final AppInfo appInfo) {
		if(appInfo.packageName.equals(context.getPackageName())) {
			throw new UnsupportedOperationException("cannot launch LanraRia as a system app");
		}
		Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
		if(launchIntent == null || launchIntent.hasCategory("android.intent.category.HOME")) {
			throw new UnsupportedOperationException("cannot launch home app as a system app");
		}
		ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo == null) {
			throw new UnsupportedOperationException("could not resolve activity for package " + appInfo.packageName);
		}
		return launchIntent;
	}

	/**
	 * Repeats passes for about one second. Each pass hides the app, then scans the running
	 * processes for this package when it is in allowedPackages. A foreground process is not killed
	 * but keeps the loop going. A process at IMPORTANCE_BACKGROUND or a higher value is killed. A
	 * process in between, such as a visible or service one, is left alone and does not cause a
	 * retry. The loop stops when a pass finds nothing, when the process list is null, or at the
	 * timeout.
	 */
	public void closeApp(AppInfo appInfo) {
		Set<String> closedPackages = new HashSet<String>();
		Set<String> lastClosedPackages = new HashSet<String>();
		// Uses uptimeMillis, which does not jump when the wall clock changes, for the deadline of
		// roughly one second.
		long timeout = SystemClock.uptimeMillis() + 1000;
		boolean retry;
		do {
			hideApp(appInfo);
			retry = false;
			lastClosedPackages.clear();
			List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
			if (runningProcesses == null) break;
			for(RunningAppProcessInfo runningProcess: runningProcesses) {
				for(String packageName: runningProcess.pkgList) {
					// Both conditions must hold, so a package outside allowedPackages is never
					// killed even when it is the one named.
					if(packageName.equals(appInfo.getPackageName()) && allowedPackages.contains(packageName)) {
						if (runningProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							lastClosedPackages.add(packageName);
							retry = true;
						}
						if (runningProcess.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
							activityManager.killBackgroundProcesses(packageName);
							lastClosedPackages.add(packageName);
							closedPackages.add(packageName);
							retry = true;
						}
					}
				}
			}
		} while(retry && SystemClock.uptimeMillis() < timeout);
		// A package seen in the final pass is reported only as a failure. For example, if pass 1
		// kills com.a in the background and pass 2 finds it in the foreground at the timeout, it
		// is removed from closedPackages and only the warning is logged.
		if(retry) {
			for (String packageName : lastClosedPackages) {
				Log.logWarning(Log.Facility.kioskAndroid, 1000, "System app could not be closed: \'" + packageName);
			}
			closedPackages.removeAll(lastClosedPackages);
		}
		for (String packageName : closedPackages) {
			Log.logInfo(Log.Facility.kioskAndroid, 1000, "System app closed: '" + packageName);
		}
	}

	/**
	 * Same loop as closeApp, but each pass first brings the kiosk's task to the front, and every
	 * managed package is checked.
	 */
	public void closeAllApps() {
		Set<String> closedPackages = new HashSet<>();
		Set<String> lastClosedPackages = new HashSet<>();
		long timeout = SystemClock.uptimeMillis() + 1000;
		boolean retry;
		do {
			// Runs before each scan, so a managed app that was in the foreground may drop to
			// background importance and be killed on a later pass.
			kioskAppManager.bringToFront();
			retry = false;
			lastClosedPackages.clear();
			List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
			if (runningProcesses == null) break;
			for(RunningAppProcessInfo runningProcess: runningProcesses) {
				for(String packageName: runningProcess.pkgList) {
					// Unlike closeApp, there is no single-package filter here: any package in
					// allowedPackages is a candidate.
					if(allowedPackages.contains(packageName)) {
						if (runningProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							retry = true;
							lastClosedPackages.add(packageName);
						}
						if (runningProcess.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
							activityManager.killBackgroundProcesses(packageName);
							lastClosedPackages.add(packageName);
							closedPackages.add(packageName);
							retry = true;
						}
					}
				}
			}
		} while(retry && SystemClock.uptimeMillis() < timeout);
		if(retry) {
			for (String packageName : lastClosedPackages) {
				Log.logWarning(Log.Facility.kioskAndroid, 1000, "System app could not be closed: \'" + packageName);
			}
			closedPackages.removeAll(lastClosedPackages);
		}
		for (String packageName : closedPackages) {
			Log.logInfo(Log.Facility.kioskAndroid, 1000, "System app closed: '" + packageName);
		}
	}

	/**
	 * Leaves out MULTIPLE_TASK, unlike launchApp, so an existing task of the app can be brought
	 * forward instead of a new one being created.
	 */
	public void showApp(AppInfo appInfo) {
		Intent launchIntent = buildLaunchIntent(appInfo);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(launchIntent);
		Log.logInfo(Log.Facility.kioskAndroid, 1000, "System app showed: '" + appInfo.getPackageName());
	}

	/**
	 * Moves to the front the first listed task whose base activity belongs to another package;
	 * getRunningTasks lists the most recent first. If every task belongs to the app, nothing
	 * moves.
	 */
	public void hideApp(AppInfo appInfo) {
		Log.logInfo(Log.Facility.kioskAndroid, 1000, "System app hidden: '" + appInfo.getPackageName());
		List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for(RunningTaskInfo runningTaskInfo: runningTasks) {
			if(!runningTaskInfo.baseActivity.getPackageName().equals(appInfo.packageName)) {
				activityManager.moveTaskToFront(runningTaskInfo.id, 0);
				break;
			}
		}
	}

	/**
	 * Sets the MIME type only when type is non-null, and adds the URI read grant only on API 24
	 * (N) and later.
	 */
	public void openUri(Uri uri, String type) {
		if(allowedPackages == null) {
			throw new IllegalStateException("allowed aps not available");
		}
		final Intent openIntent = new Intent(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(type == null) {
			openIntent.setData(uri);
		}
		else {
			openIntent.setDataAndType(uri, type);
		}
		openWithAllowedApp(openIntent);
	}

	/**
	 * Starts the first match, in queryIntentActivities order, whose package is in allowedPackages,
	 * and pins it with setComponent so no chooser appears. The caller's intent is modified. If
	 * nothing matches, nothing is started or logged.
	 */
	public void openWithAllowedApp(final Intent openIntent) {
		final List<ResolveInfo> possibleActivities = packageManager.queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo possibleActivity: possibleActivities) {
			if(allowedPackages.contains(possibleActivity.activityInfo.packageName)) {
				openIntent.setComponent(new ComponentName(possibleActivity.activityInfo.packageName, possibleActivity.activityInfo.name));
				context.startActivity(openIntent);
				Log.logInfo(Log.Facility.kioskAndroid, 1000, "System app launched: " +
						"'" + possibleActivity.activityInfo.packageName);
				break;
			}
		}
	}

	/**
	 * Builds the same intent as openUri, so its answer matches whether openUri would start an
	 * activity.
	 */
	public boolean canOpenUri(Uri uri, String type) {
		if(allowedPackages == null) {
			throw new IllegalStateException("allowed aps not available");
		}
		final Intent openIntent = new Intent(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(type == null) {
			openIntent.setData(uri);
		}
		else {
			openIntent.setDataAndType(uri, type);
		}
		return canOpenIntent(openIntent);
	}

	/**
	 * Uses the same query and allowedPackages test as openWithAllowedApp but only reports whether
	 * a match exists.
	 */
	public boolean canOpenIntent(final Intent openIntent) {
		final List<ResolveInfo> possibleActivities = packageManager.queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo possibleActivity: possibleActivities) {
			if(allowedPackages.contains(possibleActivity.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

}
