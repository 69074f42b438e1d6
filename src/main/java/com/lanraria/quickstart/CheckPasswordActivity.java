/*
 * Asks for a password in a dialog that can appear over the lock screen and reports through the
 * activity result whether it was accepted. Submitting, from the Unlock button or the keyboard send
 * action, loads the default settings and checks the entry inside the load callback. A failure to
 * load or read the settings finishes with RESULT_CANCELED.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanraria.android.lite.R;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

public class CheckPasswordActivity extends RoboActivity {

	@Inject
	SettingsManager settingsLoader;

	@Inject
	PasswordHasher passwordVerifier;

	AlertDialog dialog;
	EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This flag lets the activity's window show above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The dialog is not cancelable, so only the Unlock button or an explicit cancel() closes
		// it; the cancel listener turns cancellation into RESULT_CANCELED.
		dialog = new AlertDialog.Builder(this)
		.setTitle("Enter password")
		.setView(inflatePasswordView())
		.setCancelable(false)
		.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitPassword();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.create();
		dialog.show();
	}

	@Override
	protected void onPause() {
		dialog.hide();
		super.onPause();
	}

	@Override
	protected void onResume() {
		dialog.show();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// cancel() invokes the OnCancelListener registered in onStart, which sets RESULT_CANCELED
		// and finishes.
		dialog.cancel();
		super.onStop();
	}

	private View inflatePasswordView() {
		// The view is inflated with no parent, and passwordField is captured here so
		// submitPassword can read the entry later.
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.password, null);
		passwordField = (EditText)v.findViewById(R.id.current_password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if((actionId & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {
					submitPassword();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		return v;
	}


	private void submitPassword() {
		// The verdict is reached inside the callback, so the activity stays open until the
		// settings have either loaded or failed.
		settingsLoader.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 settings) {
				String password = passwordField.getText().toString();
				String passwordHash = null;
				
				try {
					// A read failure goes to onError and ends with RESULT_CANCELED, the same
					// result as a wrong password.
					passwordHash = settings.getString("Security/DefinePassword/Password/text()");
				}
				catch(Exception e) {
					onError(e);
					return;
				}
				
				// No configured password means access is granted
				if(passwordHash == null || passwordHash.isEmpty() || passwordVerifier.checkPassword(password) || passwordVerifier.verify(passwordHash, password)) {
					// Reached when the hash is null or empty, or when either passwordVerifier
					// check accepts the entry; || stops at the first true check, so verify runs
					// only when checkPassword rejects the entry.
					setResult(RESULT_OK);
					finish();
				}
				else {
					// A rejected password also finishes the activity; the user gets no retry in
					// this dialog.
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			@Override
			public void onError(Exception ex) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
