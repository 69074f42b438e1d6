package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;

/**
 * Relaunches the home activity when it is not showing, backing off after repeated attempts.
 */
public class HomeLauncher implements WatchComponent {
    private WatchDogService service;
    Intent homeIntent;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private WatchDogSettings settings;
    int failures = 0;
    long lastLaunchTime = 0;
    int tick = 0;

    public HomeLauncher(WatchDogService context, WatchDogSettings settings) {
        service = context;
        this.settings = settings;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = context.getPackageManager();
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void run() {
        // Checks on the first call and every 40th call after it, about every 2 s at the
        // scheduler's pace.
        if (tick++ % 40 == 0) {
            if (!isHomeShowing()) {
                if (service.isPaused()) {
                    return;
                }
                // The wait grows with the square of the failures, capped at 5 s. One failure gives
                // 50 ms, three give 450 ms, and ten or more give 5000 ms.
                if (lastLaunchTime + Math.min(failures * failures * 50, 5000) < SystemClock.uptimeMillis()) {
                    service.startActivity(homeIntent);
                    lastLaunchTime = SystemClock.uptimeMillis();
                    failures++;
                }
            } else {
                // The back-off resets once home is seen.
                failures = 0;
            }
        }
    }

    private boolean isHomeShowing() {
        // On API 21+, any task of this app counts as home showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            return !appTasks.isEmpty();
        } else {
            @SuppressWarnings("deprecation") ResolveInfo ri = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // If the settings do not allow the default home app, it is reported as showing, so it
            // is never launched.
            if (!settings.isAllowed(ri.activityInfo.packageName)) {
                return true;
            }
            @SuppressWarnings("deprecation") List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo p : runningTasks) {
                if (p.baseActivity.getPackageName().equals(ri.activityInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void restore() {
    }
}
