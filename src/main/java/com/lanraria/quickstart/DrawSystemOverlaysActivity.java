/*
 * Shows a non-cancelable dialog saying the app needs permission to draw over other apps, with a
 * clickable link paragraph and a button that opens the most specific settings screen the device
 * can resolve. Callers check the static needsOverlayPermission gate first, and the activity
 * reports the user's choice as RESULT_OK or RESULT_CANCELED. The dialog is rebuilt on each start,
 * hidden and shown across pause and resume, and torn down on stop.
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

import roboguice.activity.RoboActivity;

public class DrawSystemOverlaysActivity extends RoboActivity {

	Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();

		View layout = getLayoutInflater().inflate(R.layout.settings_permissions_required_dialog, null);
		TextView faqLink = (TextView)layout.findViewById(R.id.faq_link);
		// LinkMovementMethod makes links in the text clickable.
		faqLink.setMovementMethod(LinkMovementMethod.getInstance());

		// The dialog is not cancelable, so the settings and quit buttons are the only exits.
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.draw_system_overlays_dialog_title)
		.setMessage(R.string.draw_system_overlays_dialog_message)
		.setCancelable(false)
		.setView(layout)
		.setPositiveButton(R.string.draw_system_overlays_dialog_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				startActivity(createOverlaySettingsIntent(DrawSystemOverlaysActivity.this));
				LanraRiaToast.makeText(getApplicationContext(), getString(R.string.draw_system_overlays_settings), Toast.LENGTH_LONG).show();
				// RESULT_OK only means the settings screen was opened; whether the permission was
				// granted has to be checked again, for example with needsOverlayPermission.
				setResult(RESULT_OK);
				finish();
			}
		})
		.setNegativeButton(R.string.draw_system_overlays_quit, new DialogInterface.OnClickListener() {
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
		// Dropping the reference lets onStart build a fresh dialog on the next start.
		dialog = null;
	}

	// Falls back to more general settings screens when a specific one can't be resolved
	@TargetApi(23)
	private static Intent createOverlaySettingsIntent(Context context) {
		// Tries, in order, the overlay permission screen for this package, the general overlay
		// permission screen, the application settings list and then the top-level settings, which
		// is returned without a resolve check. MATCH_DEFAULT_ONLY limits matches to activities
		// that accept implicit intents.
		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.getPackageName(), null));
		if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
				intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
				if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
					intent = new Intent(Settings.ACTION_SETTINGS);
				}
			}
		}
		return intent;
	}

	public static boolean needsOverlayPermission(Context context) {
		// The SDK check short-circuits, so canDrawOverlays, which was added in API 23, is never
		// called on older releases, and they report false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
	}
}
