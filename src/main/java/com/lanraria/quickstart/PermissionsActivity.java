/*
 * Requests the runtime permissions in requiredPermissions and, if any are refused, shows a dialog
 * that sends the user to this app's settings screen. The flow runs through onResume. The first
 * resume asks the system for the missing permissions, onRequestPermissionsResult records the
 * outcome in two flags, and the resume that follows either finishes with RESULT_OK or shows the
 * dialog. Callers check the static needsPermissionRequest gate before starting the activity.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.lite.R;
import com.lanraria.ui.LanraRiaToast;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public class PermissionsActivity extends RoboActivity {

	/**
	 * Both hasAllPermissions and getMissingPermissions check these entries one by one, so adding
	 * an entry here makes it required in both places.
	 */
	private static String[] requiredPermissions = new String[] {
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.CAMERA,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		android.Manifest.permission.RECORD_AUDIO
	};

	Dialog dialog;
	/**
	 * Both flags live only in this instance and start false whenever the activity is created.
	 */
	boolean permissionsRequested = false;
	boolean permissionsDenied = false;

	@Override
	protected void onStart() {
		super.onStart();

		View layout = getLayoutInflater().inflate(R.layout.settings_permissions_required_dialog, null);
		TextView faqLink = (TextView)layout.findViewById(R.id.faq_link);
		faqLink.setMovementMethod(LinkMovementMethod.getInstance());

		// The dialog is built here but not shown; onResume decides whether it appears.
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.permissions_dialog_title)
		.setMessage(R.string.permissions_dialog_message)
		.setCancelable(false)
		.setView(layout)
		.setPositiveButton(R.string.permissions_dialog_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				startActivity(createAppSettingsIntent(PermissionsActivity.this));
				LanraRiaToast.makeText(getApplicationContext(), getString(R.string.permissions_settings), Toast.LENGTH_LONG).show();
				// RESULT_OK here only means the settings screen was opened; the permissions are
				// not checked again before finishing.
				setResult(RESULT_OK);
				finish();
			}
		})
		.setNegativeButton(R.string.permissions_quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.create();
	}

	@Override
	@TargetApi(23)
	protected void onResume() {
		super.onResume();
		if(!permissionsRequested) {
			// Request code 1 must match the check in onRequestPermissionsResult. The system prompt
			// pauses this activity, and closing it brings another onResume with the flags set.
			requestPermissions(getMissingPermissions(PermissionsActivity.this), 1);
		}
		else if(permissionsDenied) {
			dialog.show();
		}
		else {
			// Reached on the resume that follows a result in which every requested permission was
			// granted.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is hidden rather than dismissed, so onResume can show the same instance
		// again.
		dialog.hide();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
		// onStart rebuilds the dialog, so nulling the field here drops the stopped instance.
		dialog = null;
	}

	@TargetApi(23)
	private static boolean hasAllPermissions(Context context) {
		for(String p : requiredPermissions) {
			if(context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@TargetApi(23)
	private static String[] getMissingPermissions(Context context) {
		// Sized for the worst case, in which every required permission is missing.
		List<String> missing = new ArrayList<String>(requiredPermissions.length);
		for(String p : requiredPermissions) {
			if(context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		return missing.toArray(new String[missing.size()]);
	}

	private static boolean allGranted(String[] permissions, int[] grantResults) {
		// An empty result, which the system delivers when the request is interrupted, counts as
		// denied, so the dialog is shown. Example: permissions {CAMERA, RECORD_AUDIO} with results
		// {GRANTED, DENIED} return false at index 1.
		if(permissions.length == 0 || grantResults.length == 0) {
			return false;
		}
		for(int i = 0; i < permissions.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1) {
			permissionsRequested = true;
			// Only the flags are updated here; the next onResume acts on them.
			permissionsDenied = allGranted(permissions, grantResults)==false;
		}
	}

	// Falls back to more general settings screens when a specific one can't be resolved
	@TargetApi(23)
	private static Intent createAppSettingsIntent(Context context) {
		// Tries this package's app details screen, then the application settings list, then the
		// top-level settings, which is returned without a resolve check.
		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
			if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
				intent = new Intent(Settings.ACTION_SETTINGS);
			}
		}
		return intent;
	}

	public static boolean needsPermissionRequest(Context context) {
		// Below API 23 permissions are granted at install time; the SDK check short-circuits, so
		// checkSelfPermission is never reached there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionsActivity.hasAllPermissions(context);
	}
}
