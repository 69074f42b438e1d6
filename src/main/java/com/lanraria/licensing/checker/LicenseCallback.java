package com.lanraria.licensing.checker;

import com.lanraria.licensing.check.LicenseCheckerCallback;

/**
 * LicenseCheckerCallback under the name DeviceLicenseChecker.checkAccess takes; its error codes
 * are the same constants as ApplicationErrorCode.
 */
public interface LicenseCallback extends LicenseCheckerCallback {

	enum LicenseErrorCode {
		CHECK_FAILED
	}

	void applicationError(LicenseErrorCode errorCode);

	@Override
	default void applicationError(ApplicationErrorCode errorCode) {
		applicationError(LicenseErrorCode.valueOf(errorCode.name()));
	}
}
