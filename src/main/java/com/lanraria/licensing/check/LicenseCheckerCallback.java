package com.lanraria.licensing.check;

/**
 * Answer of DeviceLicenseChecker.check. It is called on the checker's executor thread, not on the
 * thread that asked.
 */
public interface LicenseCheckerCallback {

	enum ApplicationErrorCode {
		/**
		 * The licence server could not be asked, or its answer could not be read.
		 */
		CHECK_FAILED
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
