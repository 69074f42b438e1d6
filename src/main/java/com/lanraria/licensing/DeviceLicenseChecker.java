package com.lanraria.licensing;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.core.LicenseStorage;
import com.lanraria.licensing.activation.LicenseClient;
import com.lanraria.licensing.check.LicenseCheckerCallback;
import com.lanraria.licensing.checker.LicenseCallback;
import com.lanraria.licensing.policy.CachedResponse;
import com.lanraria.licensing.policy.CachedResponse.LicenseResponse;
import com.lanraria.licensing.policy.PreferenceStore;
import com.lanraria.util.Log;

import java.util.concurrent.ExecutorService;

/**
 * Tells whether this device is licensed: a stored licence whose signature verifies and that
 * counts for enough months, confirmed by the licence server (ClientPing). The server's answer is
 * kept for a while in the obfuscated preferences LicenseActivationTask resets.
 */
public class DeviceLicenseChecker {
	private static final String LICENSE_SERVICE_URL = "https://www.licensing.example/registrycentral/ClientLicenses.asmx";
	private static final String PREFERENCES = "com.lanraria.licensing.LanraRiaDeviceLimiter";
	/**
	 * The same limit LicenseActivationTask activates with.
	 */
	private static final int MINIMUM_MONTHS = 48;
	/**
	 * How long an answer of the licence server is used before it is asked again.
	 */
	private static final long CACHE_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private final Context context;
	private final LicenseStorage licenseStorage;
	private final ExecutorService executorService;

	@Inject
	public DeviceLicenseChecker(Context context, LicenseStorage licenseStorage, ExecutorService executorService) {
		this.context = context.getApplicationContext();
		this.licenseStorage = licenseStorage;
		this.executorService = executorService;
	}

	/**
	 * The check runs on the executor, which also calls the callback. Without a valid licence it
	 * calls dontAllow; when the server has to be asked and cannot be, applicationError.
	 */
	public void check(final LicenseCheckerCallback callback) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				runCheck(callback);
			}
		});
	}

	public void checkAccess(LicenseCallback callback) {
		check(callback);
	}

	private void runCheck(LicenseCheckerCallback callback) {
		SignedLicense license = licenseStorage.getLicense();
		if (license == null || !license.verify()
				|| DeviceLimiter.getEffectiveMonths(license, licenseStorage.getMaintenance()) < MINIMUM_MONTHS) {
			callback.dontAllow();
			return;
		}

		String licenseKey = license.getLicenseKey();
		PreferenceStore preferences = new PreferenceStore(
				context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE), LicensingSupport.getObfuscator(context));
		CachedResponse cachedResponse = new CachedResponse(preferences);
		LicenseResponse response = cachedResponse.get(licenseKey);
		if (response == LicenseResponse.RETRY) {
			try {
				boolean valid = new LicenseClient(LICENSE_SERVICE_URL).isValid(licenseKey, new ComputerInfo(context));
				response = valid ? LicenseResponse.LICENSED : LicenseResponse.NOT_LICENSED;
				cachedResponse.set(licenseKey, response, System.currentTimeMillis() + CACHE_MILLIS);
			} catch (Exception ex) {
				Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, "Could not check the license.", ex);
				cachedResponse.set(licenseKey, LicenseResponse.RETRY, 0);
				callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.CHECK_FAILED);
				return;
			}
		}

		if (response == LicenseResponse.LICENSED)
			callback.allow();
		else
			callback.dontAllow();
	}
}
