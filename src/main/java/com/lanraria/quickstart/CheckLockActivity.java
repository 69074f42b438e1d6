/*
 * Decides whether to show a one-time screen-lock dialog and records the user's acceptance in the
 * default shared preferences. Callers consult shouldShowLockDialog, and the activity returns
 * RESULT_OK or RESULT_CANCELED from its two buttons.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lanraria.android.lite.R;
import com.lanraria.config.Settings2;

import roboguice.activity.RoboActivity;

public class CheckLockActivity extends RoboActivity {

	Dialog dialog;

	private static String lockDialogAcceptedKey = "lockDialogAccepted";

	@Override
	protected void onStart() {
		super.onStart();
		
		// The dialog is not cancelable, so back presses and outside touches do nothing and the yes
		// and no buttons are the only ways to finish with a result.
		dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
		.setCancelable(false)
		.setTitle(R.string.lock_dialog_title)
		.setMessage(R.string.lock_dialog_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CheckLockActivity.this);
				SharedPreferences.Editor editor = sp.edit();
				// Only acceptance is stored; declining writes nothing, so the dialog is offered
				// again on the next check.
				editor.putBoolean(lockDialogAcceptedKey, true);
				editor.commit();

				setResult(RESULT_OK);
				finish();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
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

	public static boolean shouldShowLockDialog(Context context, Settings2 settings) {
		// Applies only below Android N. On N and later, when settings is null, or when
		// Security/DisableAutoLock is true, the answer is false.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			if(settings != null && !settings.getBoolean("Security/DisableAutoLock/text()")) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	
				// The key defaults to false, so the dialog keeps appearing until the user accepts
				// it once.
				if(!sp.getBoolean(lockDialogAcceptedKey, false)) {
					return true;
				}
			}
		}
		return false;
	}
}
