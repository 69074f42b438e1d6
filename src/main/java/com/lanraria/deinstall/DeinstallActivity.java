/*
 * Removes the app from the device. onCreate reads the shouldDeleteSdCardData extra and, if it is
 * set, deletes the LanraRia folder on external storage. It then queues the system uninstall prompt
 * for this package through AlarmManager and finishes the activity, so the folder is gone before
 * the prompt is queued.
 */
package com.lanraria.deinstall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lanraria.files.FileUtils;

import java.io.File;
import java.io.IOException;

public class DeinstallActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("LanraRia Deinstaller", "Activity started.");

        // A missing extra defaults to false, so the external folder is kept unless the caller asks
        // for it to be deleted.
        boolean shouldDeleteSdCardData = getIntent().getBooleanExtra("shouldDeleteSdCardData", false);

        deinstall(shouldDeleteSdCardData);
    }

    private void deinstall(boolean shouldDeleteSdCardData) {
        if (shouldDeleteSdCardData) {
            deleteSdCardData();
        }
        deletePackageAndQuit();
    }

    private void deleteSdCardData() {
        Log.i("LanraRia Deinstaller", "Deleting SDCard content");
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            File skFile = new File(dir, "LanraRia");
            if (skFile.exists()) {
                try {
                    // An IOException here is swallowed, and the uninstall is scheduled anyway.
                    FileUtils.deleteDirectory(skFile, true, true);
                }
                catch (IOException e) { }
            }
        }
    }

    private void deletePackageAndQuit() {
        // The alarm is set one second from now; RTC_WAKEUP counts in wall-clock milliseconds and
        // wakes the device if it is asleep.
        long startTime = System.currentTimeMillis() + 1000;

        Log.i("LanraRia Deinstaller", "Deinstalling package: " + Uri.fromParts("package", getPackageName(), null));
        Intent deinstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", getPackageName(), null));
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent wakePendingIntent = PendingIntent.getActivity(this, 0, deinstallIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, wakePendingIntent);
        // The activity finishes at once, while the alarm launches the uninstall prompt later.
        finish();
    }

}
