package com.lanraria.core;

import android.app.Activity;
import android.os.Bundle;

import com.lanraria.quickstart.LicenseChecker;

import roboguice.activity.RoboActivity;

/**
 * Hosts the licence agreement during setup. It answers RESULT_OK once the agreement is accepted
 * (now or before) and RESULT_CANCELED when it is declined or the dialog is cancelled.
 */
public class LicenseCheckActivity extends RoboActivity {

	LicenseChecker licenseChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		licenseChecker = new LicenseChecker(this);
		if (!licenseChecker.showIfNotAccepted()) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	public void onLicenseDeclined() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		licenseChecker.dismiss();
		super.onDestroy();
	}
}
