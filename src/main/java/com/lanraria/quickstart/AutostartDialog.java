/*
 * Runs an optional startup dialog that asks whether it should appear again. The answer is stored
 * in a private preferences file and reported to registered callbacks. A caller adds callbacks with
 * addCallback and then calls showIfNeeded, which builds and shows the dialog on the UI thread.
 * Accepting or cancelling the dialog, including the automatic cancel after one minute, runs every
 * callback once and then empties the list. When showIfNeeded returns false, no dialog is shown and
 * no callback fires, so the caller has to carry on by itself.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.config.Settings2;

import java.util.ArrayList;
import java.util.List;

public class AutostartDialog {
    private View layoutView;
    private AlertDialog dialog;

    /**
     * Filled by addCallback and cleared once the dialog is answered, so each registered callback
     * fires at most once per shown dialog.
     */
    private List<AutostartCallback> callbacks = new ArrayList<>();

    private Activity activity;

    public interface AutostartCallback {
        void onAccepted();
        void onCancelled();
    }

    /**
     * Reads the same file and key that the OK button writes. A missing value counts as true, so
     * the dialog keeps appearing until the user confirms with the box unchecked.
     */
    public static boolean isShownOnStartup(Context c) {
        final String FILE = "com.lanraria.autostart.displayoptions";
        SharedPreferences settings = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getBoolean("showOnStartup", true);
    }

    @Inject
    public AutostartDialog() {
    }

    public void addCallback(AutostartCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Inflates a new view and creates a new dialog on every call. The checkbox starts from the
     * stored value, so the user sees the current choice.
     */
    private void buildDialog() {
        Context context = activity;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutView = li.inflate(R.layout.autostart_dialog, null);

        CheckBox displayOptions = (CheckBox) layoutView.findViewById(
                R.id.checklist_dialog_checkbox);
        displayOptions.setChecked(isShownOnStartup(context));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setTitle(R.string.autostart_dialog_title)
                .setView(layoutView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox displayOptions = (CheckBox) layoutView.findViewById(
                                R.id.checklist_dialog_checkbox);

                        final String FILE = "com.lanraria.autostart.displayoptions";
                        SharedPreferences settings = activity.getSharedPreferences(FILE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Only the OK button saves the checkbox; cancelling, whether by the user
                        // or by the timer, leaves the stored value unchanged.
                        editor.putBoolean("showOnStartup", displayOptions.isChecked());
                        editor.commit();

                        dialog.dismiss();
                        for(AutostartCallback callback : callbacks) {
                            callback.onAccepted();
                            activity = null;
                        }
                        callbacks.clear();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        for(AutostartCallback callback : callbacks) {
                            callback.onCancelled();
                            activity = null;
                        }
                        callbacks.clear();
                    }
                });

         dialog = alertDialogBuilder.create();
    }

    public boolean showIfNeeded(Activity activity, Settings2 settingsInterface) {
        this.activity = activity;
        if(isShownOnStartup(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildDialog();
                    // Captures this dialog instance so the timer below acts on the dialog it was
                    // started for, even if a later call replaces the field.
                    final AlertDialog shownDialog = dialog;
                    dialog.show();

                    // After 60000 ms (one minute), a dialog still showing is cancelled, which runs
                    // the cancel listener and so reports onCancelled to the callbacks.
                    layoutView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shownDialog.isShowing()) {
                                shownDialog.cancel();
                            }
                        }
                    }, 60000);
                }
            });
            // True means the dialog has been scheduled on the UI thread, not that it is already
            // visible.
            return true;
        }

        return false;
    }
}
