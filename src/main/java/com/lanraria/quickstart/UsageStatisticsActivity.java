/*
 * Shows a setup prompt asking the user to grant usage access, started for a result by the setup
 * flow. The settings button opens the most specific settings screen that resolves and finishes
 * with RESULT_OK. The skip button records a preference and finishes with RESULT_CANCELED.
 * shouldShowUsagePrompt decides beforehand whether the prompt is needed, based on the API level,
 * that preference and the current permission.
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
import com.lanraria.watchdog.ForegroundWatchdog;

import roboguice.activity.RoboActivity;

public class UsageStatisticsActivity extends RoboActivity {
    /**
     * Created in every onStart, re-shown in onResume, hidden in onPause, then dismissed and
     * cleared in onStop, so it follows the activity's visibility. onStart always runs before
     * onResume, so the field is set there.
     */
    Dialog dialog;
    /**
     * Key in the default shared preferences; when true, shouldShowUsagePrompt never offers the
     * prompt again.
     */
    private static String skipPrefKey = "alwaysSkipUsageStats";

    @Override
    protected void onStart() {
        super.onStart();
        View layout = getLayoutInflater().inflate(R.layout.settings_permission_dialog, null);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        TextView faqLink = (TextView) layout.findViewById(R.id.faq_link);
        faqLink.setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.usage_access_dialog_title)
                .setMessage(R.string.usage_access_dialog_message)
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton(R.string.usage_access_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        startActivity(getUsageAccessIntent(UsageStatisticsActivity.this));
                        LanraRiaToast.makeText(getApplicationContext(),
                                getString(R.string.allow_usage_stats),
                                Toast.LENGTH_LONG).show();
                        // Reports success as soon as the settings screen opens. Whether access was
                        // actually granted is checked again by shouldShowUsagePrompt on the next
                        // pass.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.usage_access_dialog_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsageStatisticsActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Stores the inverse of the checkbox. Skipping with the box unchecked sets
                        // the key to true and suppresses later prompts, while skipping with it
                        // checked writes false and leaves the prompt eligible.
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

    @TargetApi(21)
    private static Intent getUsageAccessIntent(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.fromParts("package", c.getPackageName(), null));
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
            }
        }
        return intent;
    }

    /**
     * Always false below API 21. Otherwise it is true only when the skip key is absent or false
     * and ForegroundWatchdog reports no usage stats permission.
     */
    public static boolean shouldShowUsagePrompt(Context c) {
        boolean needsPrompt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            needsPrompt = !sharedPref.getBoolean(skipPrefKey, false) && !ForegroundWatchdog.hasUsageStatsPermission(c);
        }
        return needsPrompt;
    }
}
