package com.lanraria.licensing.policy;

/**
 * The licence server's last answer for the active licence key, kept in the obfuscated preferences
 * until a time (active_license, cached_response, cached_until). LicenseActivationTask resets it to
 * RETRY, so a new licence is checked online first.
 */
public class CachedResponse {

	public enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		/**
		 * No answer is known: the server has to be asked.
		 */
		RETRY
	}

	private static final String ACTIVE_LICENSE = "active_license";
	private static final String CACHED_UNTIL = "cached_until";
	private static final String CACHED_RESPONSE = "cached_response";

	private final PreferenceStore preferences;

	public CachedResponse(PreferenceStore preferences) {
		this.preferences = preferences;
	}

	/**
	 * RETRY unless an answer for this licence key is stored and its time has not passed.
	 */
	public LicenseResponse get(String licenseKey) {
		String activeLicense = preferences.getString(ACTIVE_LICENSE, null);
		if (activeLicense == null || !activeLicense.equals(licenseKey))
			return LicenseResponse.RETRY;
		if (System.currentTimeMillis() >= Long.parseLong(preferences.getString(CACHED_UNTIL, "0")))
			return LicenseResponse.RETRY;
		return LicenseResponse.valueOf(preferences.getString(CACHED_RESPONSE, LicenseResponse.RETRY.name()));
	}

	public void set(String licenseKey, LicenseResponse response, long cachedUntil) {
		preferences.putString(ACTIVE_LICENSE, licenseKey);
		preferences.putString(CACHED_UNTIL, Long.toString(cachedUntil));
		preferences.putString(CACHED_RESPONSE, response.name());
		preferences.commit();
	}
}
