/*
 * Builds a maintenance layout with a password field and unlock and cancel buttons, checks whether
 * an entered password unlocks it, and reports the result through a MaintenanceCallback.
 * enterMaintenance and exitMaintenance swap visibility between the unlock panel and the normal
 * view and show or hide the soft keyboard. Each unlock attempt reloads settings. If they load, the
 * stored password hash is checked; if they do not, the license key is tried. setCallback must be
 * called before any button or keyboard action, because the handlers call the callback directly.
 */
package com.lanraria.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;

public class MaintenanceScreen {
	public interface MaintenanceCallback {
		void onUnlock();
		void onCancel();
	}
	
	Button unlockButton;
	EditText passwordField;
	Button cancelButton;
	PasswordHasher passwordTool;
	LayoutInflater layoutInflater;	
	InputMethodManager inputMethodManager;
	View maintenanceView;
	View normalView;
	SettingsManager configurations;
	MaintenanceCallback callback;
	View rootView;
	
	@Inject
	public MaintenanceScreen(Context context, LayoutInflater inflater, PasswordHasher passwordTool, SettingsManager configurations, InputMethodManager inputMethodManager) {
		layoutInflater = inflater;
		this.passwordTool = passwordTool;
		this.configurations = configurations;	
		this.inputMethodManager=inputMethodManager;
		// The view and its listeners are built once at construction, and getView returns that same
		// instance every time.
		rootView = createView();
	}

	public View getView() {
		return rootView;
	}

	public MaintenanceScreen setCallback(MaintenanceCallback callback) {
		this.callback = callback;
		// Returns this so that construction and callback setup can be chained.
		return this;
	}
	
	private View createView() {
		// Inflated with a null parent, so the caller must add the view to a parent.
		View v = layoutInflater.inflate(R.layout.maintenance_activity, null);
		passwordField = (EditText) v.findViewById(R.id.current_password);
		unlockButton = (Button) v.findViewById(R.id.unlock_btn);
		cancelButton = (Button) v.findViewById(R.id.cancel_btn);
		normalView = v.findViewById(org.xwalk.core.R.id.text);
		maintenanceView = v.findViewById(R.id.unlock);
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
				// IME_ACTION_SEND is 4, so the mask keeps only that bit. Actions 5, 6 and 7 (NEXT,
				// DONE, PREVIOUS) also have it and trigger an unlock attempt, while 2 (GO) and 3
				// (SEARCH) do not. Returning false lets the default editor action handling
				// continue.
				switch (actionID & EditorInfo.IME_ACTION_SEND) {
				case EditorInfo.IME_ACTION_SEND:
					attemptUnlock();
					break;
				}
				return false;
			}
		});

		
		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptUnlock();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onCancel();
			}
		});
		return v;
	}
	
	public void enterMaintenance() {
		maintenanceView.setVisibility(View.VISIBLE);
		normalView.setVisibility(View.GONE);
		passwordField.requestFocus();
		inputMethodManager.showSoftInput(passwordField, 0);
	}
	
	public void exitMaintenance() {
		maintenanceView.setVisibility(View.GONE);
		normalView.setVisibility(View.VISIBLE);
		inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	}
	
	private void attemptUnlock() {
		final String password = passwordField.getText().toString();
		// The field is cleared at once, before the asynchronous load finishes; the typed text
		// survives only in the captured local.
		passwordField.setText("");
		configurations.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 configuration) {
				// With settings loaded, a missing or empty hash unlocks at once. Otherwise the
				// password must match the hash or pass checkPassword.
				if (configurations.isSettingsLoaded()) {
					String passwordHash = null;
					try {
						passwordHash = configuration.getString(
							"Security/DefinePassword/Password/text()");
					} catch (Exception e) {
						// If reading the password path throws, checkPassword alone decides, and a
						// mismatch cancels.
						if (passwordTool.checkPassword(password))
							callback.onUnlock();
						else
							callback.onCancel();
						return;
					}
					
					// Short-circuit order matters: an absent hash unlocks without any password
					// check.
					if (passwordHash == null || passwordHash.isEmpty()
							|| passwordTool.verify(passwordHash, password)
							|| passwordTool.checkPassword(password)) {
						callback.onUnlock();
						return;
					}
				} else if (passwordTool.matchesLicenseKey(password, true)) {
					callback.onUnlock();
					return;
				}
				
				// Reached when settings loaded but no check passed, or when they did not load and
				// the license key did not match.
				callback.onCancel();
			}

			@Override
			public void onError(Exception ex) {
				// A load error uses the same license-key fallback.
				if (passwordTool.matchesLicenseKey(password, true)) {
					callback.onUnlock();
				} else {
					callback.onCancel();
				}
			}
		});
	}
	
}
