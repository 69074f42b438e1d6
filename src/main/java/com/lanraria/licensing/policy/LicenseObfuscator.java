package com.lanraria.licensing.policy;

import android.util.Base64;

import com.lanraria.licensing.error.LicensingException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored licence-check values with AES under a key made from a salt, the package name
 * and the device id. Each value carries the name it was stored under, so a value copied to another
 * name, from another device, or altered does not read back.
 */
public class LicenseObfuscator {
	private static final String HEADER = "com.lanraria.licensing.policy.LicenseObfuscator-1|";
	private static final byte[] IV = { 23, -114, 61, 7, -92, 118, 40, -3, 99, -57, 12, 84, -29, 70, -8, 51 };

	private final SecretKeySpec key;

	public LicenseObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update((packageName + deviceId).getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
		} catch (GeneralSecurityException e) {
			// SHA-256 is present on every platform
			throw new IllegalStateException(e);
		}
	}

	public String obfuscate(String original, String name) {
		try {
			byte[] plain = (HEADER + name + original).getBytes(StandardCharsets.UTF_8);
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// AES/CBC/PKCS5Padding is present on every platform
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws LicensingException when the value was not obfuscated under this name with this key.
	 */
	public String unobfuscate(String obfuscated, String name) throws LicensingException {
		String plain;
		try {
			plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new LicensingException("Cannot read the stored value " + name);
		}
		String prefix = HEADER + name;
		if (!plain.startsWith(prefix))
			throw new LicensingException("The stored value " + name + " belongs elsewhere");
		return plain.substring(prefix.length());
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(IV));
		return cipher;
	}
}
