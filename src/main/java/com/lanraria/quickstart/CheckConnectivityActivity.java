/*
 * Decides whether to prompt the user about Wi-Fi setup, and shows a dialog that can open the
 * system Wi-Fi settings. Callers run the static shouldShowWifiSetup check first, and the activity
 * only reports the user's choice through its result. Once a connection has been recorded in
 * preferences, the check always answers false.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lanraria.android.lite.R;
import com.lanraria.config.Settings2;

import roboguice.activity.RoboActivity;

public class CheckConnectivityActivity extends RoboActivity {

	Dialog dialog;

	/**
	 * An absent key reads as true, so the network keeps being checked until a connected result
	 * writes false.
	 */
	private static String wifiCheckRequiredKey = "wifiCheckRequired";

	@Override
	protected void onStart() {
		super.onStart();

		// A new dialog is built on every start because onStop dismisses the previous one and drops
		// the reference to it.
		dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
		.setTitle(R.string.wifi_setup_title)
		.setMessage(R.string.wifi_setup_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				// RESULT_OK is set as soon as the settings screen is launched, so it does not
				// report whether Wi-Fi was actually connected.
				setResult(RESULT_OK);
				finish();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.create();
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		dialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dialog.hide();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
		dialog = null;
	}

	public static boolean shouldShowWifiSetup(Context context, Settings2 settings) {
		try {
			// A false config flag, or any exception while reading it, turns the prompt off.
			if(!settings.getBoolean("System/SetupWifi/text()")) {
				return false;
			}
		}
		catch(Exception e) {
			return false;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Example: on a first run while offline, the key is absent and reads true, networkInfo is
		// null, nothing is written and true is returned; once the device is online, false is
		// stored and every later call stops here.
		if(sp.getBoolean(wifiCheckRequiredKey, true)) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			boolean connectivity = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());

			// Once a connection has been seen, the check is not needed again
			if(connectivity) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(wifiCheckRequiredKey, false);
				editor.commit();
			}

			return !connectivity;
		}

		return false;
	}
}
