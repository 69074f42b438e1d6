/*
 * Shows a setup prompt asking the user to let this app modify system settings, started for a
 * result by the setup flow. The settings button opens the most specific settings screen that
 * resolves and finishes with RESULT_OK. The skip button records a preference and finishes with
 * RESULT_CANCELED. shouldShowWriteSettingsPrompt decides beforehand whether the prompt is needed,
 * based on the API level, that preference and Settings.System.canWrite.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.lite.R;
import com.lanraria.ui.LanraRiaToast;

import roboguice.activity.RoboActivity;

public class WriteSettingsActivity extends RoboActivity {
    /**
     * Rebuilt in every onStart, shown in onResume, hidden in onPause, then dismissed and cleared
     * in onStop. Because onStart precedes onResume, the field is never null when re-shown.
     */
    Dialog dialog;
    /**
     * Key in the default shared preferences; once true, the write-settings prompt is no longer
     * offered.
     */
    private static String skipPrefKey = "alwaysSkipWriteSettings";

    @Override
    protected void onStart() {
        super.onStart();
        View layout = getLayoutInflater().inflate(R.layout.settings_permission_dialog, null);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        TextView faqLink = (TextView) layout.findViewById(R.id.faq_link);
        faqLink.setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.write_settings_dialog_title)
                .setMessage(R.string.write_settings_dialog_message)
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton(R.string.write_settings_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        startActivity(getWriteSettingsIntent(WriteSettingsActivity.this));
                        LanraRiaToast.makeText(getApplicationContext(),
                                getString(R.string.allow_write_settings),
                                Toast.LENGTH_LONG).show();
                        // Success here only means the settings screen was opened. canWrite is
                        // checked again by shouldShowWriteSettingsPrompt the next time the setup
                        // flow runs.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.write_settings_dialog_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(WriteSettingsActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Writes the opposite of the checkbox. An unchecked box stores true and
                        // hides the prompt for good; a checked box stores false so it can appear
                        // again.
                        editor.putBoolean(skipPrefKey, !checkBox.isChecked());
                        editor.commit();
                        setResult(Activity.RESULT_CANCELED);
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

    @TargetApi(Build.VERSION_CODES.M)
    private static Intent getWriteSettingsIntent(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", c.getPackageName(), null));
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
            }
        }
        return intent;
    }

    /**
     * Always false below API 23. Otherwise it is true only if the skip key is not true and the app
     * cannot yet write system settings.
     */
    public static boolean shouldShowWriteSettingsPrompt(Context c) {
        boolean needsPrompt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            needsPrompt = !sharedPref.getBoolean(skipPrefKey, false) && !Settings.System.canWrite(c);
        }
        return needsPrompt;
    }
}
