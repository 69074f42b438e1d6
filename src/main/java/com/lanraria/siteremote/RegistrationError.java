package com.lanraria.siteremote;

/**
 * Why a registration or unregistration failed: the code and data of the server's error, or a
 * code of the client for a failed connection.
 */
public class RegistrationError {

	public int code;
	public int detail;
	public String message;

	public RegistrationError(int code, int detail, String message) {
		this.code = code;
		this.detail = detail;
		this.message = message;
	}
}
