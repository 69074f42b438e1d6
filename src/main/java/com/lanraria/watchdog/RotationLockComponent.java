/*
 * Pins the system accelerometer-rotation setting to a value chosen from the configured
 * orientation, and writes it back to its saved value on restore(). Nothing is touched when, on
 * Android M or later, the app may not write system settings. The constructor saves the current
 * value and writes the target once, and run() rewrites it every 16th call in case something else
 * changes it.
 */
package com.lanraria.watchdog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;

import com.lanraria.util.Log;

public class RotationLockComponent implements WatchComponent {
	ContentResolver resolver;
	/**
	 * Stays ROTATION_90 if the current setting cannot be read.
	 */
	int savedRotation = Surface.ROTATION_90;
	int targetRotation = Surface.ROTATION_90;
	int tickCounter = 0;
	boolean canWrite = true;
	
	public RotationLockComponent(Context context, WatchDogSettings settings) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(context))
			canWrite = false;
		else {		
			resolver = context.getContentResolver();
			
			try {
				savedRotation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException ex) {
				Log.logFatalWithThrowable(Log.Facility.kioskAndroid, 0, ex.getMessage(), ex);
			}
			
			switch (settings.getOrientation()) {
				case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
					// -1 means no orientation is configured: the setting is never written, though
					// restore() still writes the saved value back.
					targetRotation = -1;
					break;
				
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
					targetRotation = Surface.ROTATION_90;
					break;
				
				default:
					targetRotation = Surface.ROTATION_0;
					break;
				
			}
			if (targetRotation != -1)
				Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
		}
	}
	
	@Override
	public void run() {
		
		// canWrite is checked first, so the tick counter only advances when writes are possible.
		if (canWrite && tickCounter++ % 16 == 0 && targetRotation != -1)
			Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
		
	}

	@Override
	public void restore() {
		if (canWrite)
			Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, savedRotation);		
	}

}
