package com.lanraria.siteremote.filesync;

import java.io.IOException;

/**
 * A downloaded file does not match its MD5 sum.
 */
public class Md5CheckIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public Md5CheckIOException() {
		super("The MD5 sum of the downloaded file does not match.");
	}
}
