package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.lanraria.util.Log;

/**
 * Does nothing above API level 16. At or below it, empties the list of radios airplane mode
 * affects and switches airplane mode back off whenever it turns on.
 */
@SuppressWarnings("deprecation")
public class ConnectivityComponent implements WatchComponent {
    ContentResolver contentResolver;
    String savedRadios = "cell,bluethooth,wifi";
    Context context;
    BroadcastReceiver airplaneModeReceiver;

    public ConnectivityComponent(Context context) {
        // Airplane mode settings are only modified up to API level 16
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        this.context = context;
        IntentFilter airplaneMode = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        airplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                setAirplaneMode(false);
            }
        };

        contentResolver = context.getContentResolver();
        // Must be read before the overwrite below, so that restore can write the device's own
        // value back.
        savedRadios = Settings.System.getString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS);
        Settings.System.putString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS, "");
        // Registered last. Restore unregisters it under the same API check, so both sides must
        // stay in step.
        context.registerReceiver(airplaneModeReceiver, airplaneMode);
    }

    private void setAirplaneMode(boolean isEnabled) {
        int expectedMode = isEnabled ? 1 : 0;
        // -1 never equals 0 or 1, so a missing setting always leads to a write.
        int currentMode = -1;
        try {
            currentMode = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, e.getMessage(), e);
        }
        if (expectedMode != currentMode) {
            Log.logDebug("AIRPLANE_MODE_RADIOS", 0, "AIRPLANE_MODE_RADIOS: " + Settings.System.getString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS));
            Settings.System.putInt(contentResolver, Settings.System.AIRPLANE_MODE_ON, expectedMode);
            Log.logInfo(Log.Facility.kioskAndroid, 0, String.format("Set setting %s to %s.", Settings.System.AIRPLANE_MODE_ON, expectedMode));
        }
    }

    @Override
    public void run() {
        // Airplane mode settings are only modified up to API level 16
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        setAirplaneMode(false);
    }

    @Override
    public void restore() {
        // Airplane mode settings are only modified up to API level 16
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        context.unregisterReceiver(airplaneModeReceiver);
        ContentResolver contentResolver = context.getContentResolver();
        Settings.System.putString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS, savedRadios);
    }
}
