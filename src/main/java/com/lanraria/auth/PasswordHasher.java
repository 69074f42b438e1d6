/*
 * Produces salted, iterated SHA-512 password hashes as "digest:salt" Base64 text and checks a
 * password against such a string. Separately, it accepts a password matching the current verified
 * license key. Each hash call picks a fresh random salt, so one password gives different strings,
 * and verify re-derives the digest with the stored salt. One shared MessageDigest does all rounds,
 * which is why deriveDigest is synchronized.
 */
package com.lanraria.auth;

import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.core.LicenseStore;
import com.lanraria.licensing.SignedLicense;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class PasswordHasher {
    /**
     * Changing these static values makes existing hashes fail to verify, since verify re-derives
     * with the current iteration count.
     */
    public static int iterations = 5000;
    public static int saltLength = 16;

    public static String algorithm = "SHA-512";

    MessageDigest digest;
    SecureRandom random = new SecureRandom();
    LicenseStore licenseProvider;

    @Inject
    public PasswordHasher(LicenseStore licenseProvider) throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance(algorithm);
        this.licenseProvider = licenseProvider;
    }

    public String hash(String password) {
        // getBytes uses the platform default charset, so hash and verify must run with the same
        // one.
        byte[] p = password.getBytes();
        byte[] salt = new byte[saltLength];
        random.nextBytes(salt);
        byte[] digest = deriveDigest(p, salt);
        // Flag 0 is Base64.DEFAULT; verify splits on ':' and decodes each half.
        return Base64.encodeToString(digest, 0) + ":" + Base64.encodeToString(salt, 0);
    }

    public boolean checkPassword(String password) {
        // Returns false when there is no license or it fails verification.
        return matchesLicenseKey(password, false);
    }

    // With a valid license, the first 11 characters of its key are accepted as password.
    public boolean matchesLicenseKey(String password, boolean defaultValue) {
        SignedLicense license = this.licenseProvider.getLicense();
        if(license != null && license.verify()) {
            // The match ignores case.
            if(license.getLicenseKey().substring(0, 11).equalsIgnoreCase(password))
                return true;
            else
                return false;
        }
        else
            return defaultValue;
    }

    public boolean verify(String hash, String password) {
        byte[] p = password.getBytes();
        String[] h = hash.split(":");

        boolean check = false;
        // A string without ':' yields false; parts after the second are ignored.
        if(h.length >= 2) {
            byte[] providedDigest = Base64.decode(h[0], 0);
            byte[] salt = Base64.decode(h[1], 0);
            byte[] calculatedDigest = deriveDigest(p, salt);

            check = Arrays.equals(providedDigest, calculatedDigest);
        }

        return check;
    }

    private synchronized byte[] deriveDigest(byte[] password, byte[] salt) {
        byte[] digest = digestRound(password, salt);

        // The first round is done above, so with iterations 5000 this loop adds 4999 more rounds,
        // 5000 in all.
        for(int i = 0; i < iterations - 1; i++)
            digest = digestRound(digest, salt);

        return digest;
    }

    private byte[] digestRound(byte[] input, byte[] salt) {
        // update then digest(salt) hashes input followed by salt and resets the digest for the
        // next round.
        this.digest.update(input);
        return this.digest.digest(salt);
    }

}
