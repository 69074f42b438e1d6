/*
 * Checked exception for licensing failures, optionally carrying a message string.
 */
package com.lanraria.licensing.error;

public class LicensingException extends Exception {

    public LicensingException() {

    }

    public LicensingException(String message) {
        super(message);
    }
}
