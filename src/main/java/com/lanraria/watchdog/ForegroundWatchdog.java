/*
 * Keeps only whitelisted apps in the foreground: while a disallowed app is on top, it covers the
 * screen with a dimmed full-screen overlay and repeatedly brings back an allowed task. Each run()
 * asks isForegroundAllowed(), which uses running tasks before Lollipop, usage stats when that
 * permission is granted, and foreground process importance otherwise. Overlay add and remove are
 * posted to the Handler made in the constructor, so the window changes run on that thread's
 * looper. failCount and lastKillTime space out restore attempts, and restore() takes the overlay
 * down when the component is retired.
 */
package com.lanraria.watchdog;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanraria.android.lite.R;
import com.lanraria.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ForegroundWatchdog implements WatchComponent {
	/**
	 * Number of consecutive restore attempts; it sets the back-off delay and is cleared once an
	 * allowed app is in front.
	 */
	int failCount = 0;
	long lastKillTime = 0;	
	boolean overlayShown = false;
	View overlayView;
	/**
	 * Built once in the constructor and reused for every add, so the same view and parameters are
	 * always attached and removed together.
	 */
	WindowManager.LayoutParams overlayParams;
	private WatchDogSettings settings;
	Handler handler;
	private WatchDogService service;
	private com.lanraria.core.LauncherController componentManager;
	private WindowManager windowManager;
	private PackageManager packageManager;
	ActivityManager activityManager;
	ForegroundHelper foregroundHelper;
	
	public ForegroundWatchdog (WatchDogService service, WatchDogSettings settings, com.lanraria.core.LauncherController componentManager) {
		this.service = service;
		this.settings = settings;
		this.componentManager = componentManager;
		windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
		packageManager = service.getPackageManager();
		activityManager = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
		
		FrameLayout ll = new FrameLayout(service);
		ll.setBackgroundColor(Color.argb(209, 0, 0, 0));
		ImageView image = new ImageView(service);
		image.setImageResource(R.drawable.browser_block_ico);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER;
		
		ll.addView(image, imageParams);
		
		
		// TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use
		// TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE lets input focus stay with the window underneath.
		overlayParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT
				);
		overlayView = ll;
		// The Handler binds to the looper of the thread running the constructor, so this object
		// must be created on a thread that has one.
		handler = new Handler();
		foregroundHelper = new ForegroundHelper();
		
	}
	
	@Override
	public void run() {
		if(!isForegroundAllowed()) {
			// The flag flips before the post, so later ticks do not queue a second add of the same
			// view.
			if(!overlayShown) {
				overlayShown = true;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						windowManager.addView(overlayView, overlayParams);
					}
				});
			}
			// The delay grows with the square of failCount and is capped at 5000 ms. For example,
			// failCount 3 gives 450 ms, and failCount 10 or more gives 5000 ms.
			if(service.isPaused() == false && 
				lastKillTime + Math.min(failCount * failCount * 50, 5000) < System.currentTimeMillis()) {
				restoreLastAllowedTask();
				lastKillTime = System.currentTimeMillis();
				failCount++;
			}
		}
		else {
			if(overlayShown) {
				overlayShown = false;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						windowManager.removeView(overlayView);
					}
				});				
			}
			// Resetting the count makes the next disallowed app get an immediate first restore.
			failCount = 0;
		}
	}
	
	/**
	 * Returns true as soon as any process with foreground importance carries at least one
	 * whitelisted package in its package list; an empty list gives false.
	 */
	private boolean hasAllowedProcess(List<ActivityManager.RunningAppProcessInfo> appProcesses) {
		for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
						settings.anyAllowed(info.pkgList))
					return true;
		}
		return false;
	}
	
	/**
	 * Checks the usage-stats app-op for this app's own uid and package; only MODE_ALLOWED counts,
	 * so a default or ignored mode gives false.
	 */
	@TargetApi(21)
	public static boolean hasUsageStatsPermission(Context context) {
	    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	    int mode = appOps.checkOpNoThrow("android:get_usage_stats",
	            android.os.Process.myUid(), context.getPackageName());
	    return (mode == AppOpsManager.MODE_ALLOWED);
	}
		
	/**
	 * Returns false when a disallowed package is found in front. Before Lollipop only the top
	 * running task is checked, and both its base and top activity must be allowed.
	 */
	private boolean isForegroundAllowed() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			//Pre-lollipop use getRunningTasks
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

	        for (ActivityManager.RunningTaskInfo task : tasks) {
	                String basePackageName = task.baseActivity.getPackageName();
	                if(!settings.isAllowed(basePackageName)) {
	                    // lastBlockedPackage only dedupes the log line, so the same blocked
	                    // package is logged once until a different one is blocked.
	                    if(!lastBlockedPackage.equals(basePackageName)) {
	                        lastBlockedPackage = basePackageName;
	                        Log.logVerbose("WatchDog", 0, basePackageName + " not allowed");
	                    }
	                        return false;
	                }
	                String topPackageName = task.topActivity.getPackageName();
	                if(!settings.isAllowed(topPackageName)) {
	                	if(!lastBlockedPackage.equals(topPackageName)) {
	                		lastBlockedPackage = topPackageName;
	                		Log.logVerbose("WatchDog", 0, topPackageName + " not allowed");
	                	}
	                	return false;
	                }
	        }
	        return true;
		}


		if (ForegroundWatchdog.hasUsageStatsPermission(service)) {
			 UsageStatsManager mUsageStatsManager = (UsageStatsManager)service.getSystemService("usagestats");

			 long queryTime = System.currentTimeMillis();
			 // The query window is the last 1,000,000 ms, roughly 16.7 minutes.
			 long startTime = queryTime - 1000 * 1000;

			 List<UsageStats> appList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, queryTime);


			 if (appList != null && appList.size() > 0) {
				 // Keyed by last-used time, so lastKey() is the most recently used package.
				 // Entries with equal times overwrite one another.
				 SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				 for (UsageStats usageStats : appList) {
					 mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				 }

				 if (!mySortedMap.isEmpty()) {
					 String currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					 if(!settings.isAllowed(currentApp)) {
						if(!lastBlockedPackage.equals(currentApp)) {
	                		lastBlockedPackage = currentApp;
	                		Log.logVerbose("WatchDog", 0, currentApp + " not allowed");
	                	}
						return false;
					 }
				 }
			 }
			 // An empty or null stats list counts as allowed, so no overlay is shown when nothing
			 // has been used in the window.
			 return true;
		}
		else {

			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				// Without usage stats, a null process list is treated as not allowed.
				return false;
			}
			
			return hasAllowedProcess(appProcesses);
		}
	}
	/**
	 * Starts empty so the first blocked package is always logged.
	 */
	String lastBlockedPackage = "";
	/**
	 * Tries to bring back an allowed app. Before Lollipop it moves a fully allowed running task to
	 * the front, or restarts an allowed task's base activity, and then tries recent tasks. On
	 * every release it falls back to the home screen if that is whitelisted, or else to the
	 * controller's launch intent.
	 */
	private void restoreLastAllowedTask() {
		Log.logVerbose("WatchDog", 0, "start last allowed task");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
			
			for (ActivityManager.RunningTaskInfo task : tasks) {
	                if(settings.isAllowed(task.baseActivity.getPackageName())) {
	                	if(settings.isAllowed(task.topActivity.getPackageName())) {
	                		activityManager.moveTaskToFront(task.id, 0);
	                		Log.logVerbose("WatchDog", 0, "found and move to front");
	                		return;
	                	}
	                	else {
	                		// The base package is allowed but the top activity is not, so the task
	                		// is relaunched from its base activity instead of being moved to the
	                		// front.
	                		Intent startIntent = new Intent(Intent.ACTION_MAIN);
	        				startIntent.setComponent(task.baseActivity);
	    					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					ResolveInfo info = packageManager.resolveActivity(startIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    					if(info != null && settings.isAllowed(info.activityInfo.packageName)) {
	                			service.startActivity(startIntent);
	                	                Log.logVerbose("WatchDog", 0, "found and start main activity");
	                			return;
	                		}
	                	}
	                }
	        }
			
			List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, 1);
			
			for (ActivityManager.RecentTaskInfo info : recentTasks) {
				// Recent tasks are matched by the base intent's explicit package, so intents
				// without one never match.
				if(settings.isAllowed(info.baseIntent.getPackage())){
					Intent startIntent = new Intent(info.baseIntent);
					
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ResolveInfo resInfo = packageManager.resolveActivity(startIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if(resInfo != null && settings.isAllowed(resInfo.activityInfo.packageName)) {
						service.startActivity(startIntent);
        		                        Log.logVerbose("WatchDog", 0, "found in recent and" +
        		                                        " start main activity");
						return;
					}
				}
			}
		}
	
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo != null && settings.isAllowed(resolveInfo.activityInfo.packageName)) {
			service.startActivity(intent);
	                Log.logVerbose("WatchDog", 0, "fallback to home");
		}
		else {
			intent = componentManager.createLaunchIntent();
			if (intent != null) {
				service.startActivity(intent);
			}
                	Log.logVerbose("WatchDog", 0, "start LanraRia activity");
		}
	}
	
	@Override
	public void restore() {
		// Same flag-first pattern as run(), so a removal is posted only when an add was.
		if(overlayShown) {
			overlayShown = false;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					windowManager.removeView(overlayView);
				}
			});
		}
		
	}
	
	
}
