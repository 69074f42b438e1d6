package com.lanraria.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lanraria.licensing.policy.LicenseObfuscator;

import java.util.UUID;

/**
 * Per-installation values of the licensing classes: the installation id sent to the licence
 * server, and the obfuscator of the stored licence-check answer.
 */
public final class LicensingSupport {
	private static final String PREFERENCES = "com.lanraria.licensing.LicensingSupport";
	private static final String INSTALLATION_ID = "installation_id";
	private static final byte[] SALT = { 99, 37, 94, 101, 30, 21, 93, -10, 36, -40, 61, -113, 102, -101, -20, 98, 10, -69, 21, 101 };

	private LicensingSupport() {
	}

	/**
	 * A random GUID made on first use and kept in private preferences, so it stays the same until
	 * the app's data is cleared.
	 */
	public static synchronized String getInstallationId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String installationId = preferences.getString(INSTALLATION_ID, null);
		if (installationId == null) {
			installationId = UUID.randomUUID().toString();
			preferences.edit().putString(INSTALLATION_ID, installationId).commit();
		}
		return installationId;
	}

	/**
	 * Keyed to this package and this device (ANDROID_ID).
	 */
	public static LicenseObfuscator getObfuscator(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new LicenseObfuscator(SALT, context.getPackageName(), deviceId);
	}
}
