package com.lanraria.licensing.policy;

import android.content.SharedPreferences;

import com.lanraria.licensing.error.LicensingException;

/**
 * SharedPreferences whose string values are stored obfuscated. Writes are kept until commit.
 */
public class PreferenceStore {
	private final SharedPreferences preferences;
	private final LicenseObfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceStore(SharedPreferences preferences, LicenseObfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	public void putString(String key, String value) {
		if (editor == null)
			editor = preferences.edit();
		editor.putString(key, obfuscator.obfuscate(value, key));
	}

	/**
	 * A missing value, or one that does not unobfuscate under this key, gives defValue.
	 */
	public String getString(String key, String defValue) {
		String value = preferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return obfuscator.unobfuscate(value, key);
		} catch (LicensingException e) {
			return defValue;
		}
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
