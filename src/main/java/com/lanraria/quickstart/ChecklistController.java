/*
 * Builds and shows a startup dialog that lists device setup checks, each with a status icon, and
 * records whether the dialog should appear again. show stores the activity, then on the UI thread
 * initChecklist computes the item states, showDialog builds the dialog around a ChecklistAdapter,
 * and the dialog is shown. Confirming or cancelling notifies every registered ChecklistCallback
 * and then empties the list, so callbacks must be added again before the next show. A
 * "showOnStartup" flag in a private preferences file gates show and is written back from the
 * dialog's checkbox.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.config.Settings2;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.PackageInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class ChecklistController {

    private PackageInfoProvider packageManager;
    private AlertDialog dialog;
    private Activity activity;
    private DeviceAdmin deviceAdmin;
    private AccessibilityManager accessibilityManager;
    private KeyguardManager keyguardManager;
    /**
     * Filled by addCallback and emptied after each confirm or cancel.
     */
    private List<ChecklistCallback> callbacks;
    /**
     * Inflated dialog content. The OK handler reads the checkbox from it, and show posts the
     * auto-close timer on it.
     */
    private View view;
    private List<ChecklistItemInfo> items;
    private final int okIconRes = R.drawable.config_ok_ico;
    private final int deactivatedIconRes = R.drawable.config_deactivated_ico;
    private final int unknownIconRes = R.drawable.config_unknown_ico;
    
    /**
     * Returns true while no value has been stored, so the checklist appears on first run until the
     * user unchecks the box and confirms.
     */
    public static boolean isShowOnStartup(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.lanraria.checklist.displayoptions", Context.MODE_PRIVATE);
        return settings.getBoolean("showOnStartup", true);
    }
    
    @Inject
    public ChecklistController(PackageInfoProvider packageManager) {
        this.packageManager = packageManager;
        this.callbacks = new ArrayList<ChecklistCallback>();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }    
    
    /**
     * Needs activity to be set first, because the system services and DeviceAdmin come from it.
     * The order of adds fixes the row order: password, home screen, lock screen, device admin,
     * then two rows that always carry the unknown icon. Every item passes 0 as its icon resource.
     */
    private void initChecklist (boolean password) {
        deviceAdmin = new DeviceAdmin(activity);
        accessibilityManager = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        items = new ArrayList<ChecklistItemInfo>();
        items.add(new ChecklistItem (0, R.string.checklist_item_password_header, R.string.checklist_item_password_description, (password ? okIconRes : deactivatedIconRes)));
        items.add(new ChecklistItem (0, R.string.checklist_item_homescreen_header, R.string.checklist_item_homescreen_description, (isHomeScreenDefault() ? okIconRes : deactivatedIconRes)));
        items.add(new ChecklistItem (0, R.string.checklist_item_lockscreen_header, R.string.checklist_item_lockscreen_description, (isKeyguardLocked() ? okIconRes : deactivatedIconRes)));
        items.add(new ChecklistItem (0, R.string.checklist_item_deviceadmin_header, R.string.checklist_item_deviceadmin_description, ((!deviceAdmin.isAdminActive()) ? deactivatedIconRes : okIconRes)));
        items.add(new ChecklistItem (0, R.string.checklist_item_debuggable_header, R.string.checklist_item_debuggable_description, unknownIconRes));
        items.add(new ChecklistItem (0, R.string.checklist_item_notifications_header, R.string.checklist_item_notifications_description, unknownIconRes));
    }
    
    /**
     * Any non-empty value at the password path counts as set. A null or empty value, or any
     * exception from the lookup, yields false.
     */
    private boolean isPasswordSet(Settings2 configurationInterface) {
        boolean result = false;
        try {
            String passwordHash = configurationInterface.getValue("Security/DefinePassword/Password/text()");
            if ((passwordHash != null) && (passwordHash.length() > 0)) {
                return true;
            }
        } catch (Exception e) {
            
        }
        return result;
    }

    /**
     * Resolves the default handler for a HOME intent with MATCH_DEFAULT_ONLY. Returns true only
     * when that handler's package is this app's package.
     */
    private boolean isHomeScreenDefault() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final ResolveInfo res = packageManager.getPackageManager2().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        return res != null && res.activityInfo != null && res.activityInfo.packageName.equals(activity.getPackageName());
    }

    /**
     * True while the keyguard restricts input; that state marks the lock screen row as ok.
     */
    private boolean isKeyguardLocked() {
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
    
    public void addCallback(ChecklistCallback callback) {
        this.callbacks.add(callback);
    }
    
    /**
     * Expects items from initChecklist. It builds the dialog but does not show it.
     */
    private void showDialog() {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Context context = activity;
        view = layoutInflater.inflate(R.layout.checklist_dialog, null);
        ListView l = (ListView)view.findViewById(R.id.checklist_dialog_listview);
        ChecklistAdapter adapter = new ChecklistAdapter(context, 0, items);
        l.setAdapter(adapter);
        
        CheckBox c = (CheckBox)view.findViewById(R.id.checklist_dialog_checkbox);
        // The checkbox starts at the stored flag, so confirming without touching it keeps the
        // current setting.
        c.setChecked(isShowOnStartup(context));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.checklist_dialog_title)
        .setView(view).setCancelable(true).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                
                 CheckBox c = (CheckBox)(ChecklistController.this.view.findViewById(R.id.checklist_dialog_checkbox));

                 SharedPreferences settings = ChecklistController.this.activity.getSharedPreferences("com.lanraria.checklist.displayoptions", Context.MODE_PRIVATE);
                 SharedPreferences.Editor editor = settings.edit();
                 // The checkbox state is saved only on OK. Cancelling, including the one-minute
                 // timeout, leaves the stored flag unchanged. commit writes synchronously.
                 editor.putBoolean("showOnStartup", c.isChecked());
                 editor.commit();

                 dialog.dismiss();
                 for (ChecklistCallback callback : ChecklistController.this.callbacks) {
                    callback.onConfirm();
                    ChecklistController.this.activity = null;
                 }
                 // Clearing after notifying means a later close cannot call the same callbacks
                 // again.
                 ChecklistController.this.callbacks.clear();
        
                }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs on a back press and on the timer's cancel; every callback gets onCancel2.
                dialog.dismiss();
                for (ChecklistCallback callback : ChecklistController.this.callbacks) {
                    callback.onCancel2();
                    ChecklistController.this.activity = null;
               }
               ChecklistController.this.callbacks.clear();
            }
        });
        
        dialog = builder.create();

    }
    
    /**
     * Returns false when the startup flag is off. Returns true once the dialog has been queued on
     * the UI thread, so the dialog appears after this method returns. The password check runs on
     * the calling thread before the work is posted.
     */
    public boolean show(Activity activity, Settings2 configurationInterface) {
       this.activity = activity;
       final boolean password = isPasswordSet(configurationInterface);
       if (isShowOnStartup(activity)) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                initChecklist(password);
                showDialog();
                dialog.show();
                // Close the checklist automatically after one minute
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses cancel rather than dismiss, so the cancel listener runs and the
                        // callbacks receive onCancel2.
                        dialog.cancel();
                    }
                }, 60000);
            }
        });
        return true;
       } else {
           return false;
       }
    }

    /**
     * Implemented by callers of show to learn how the checklist closed. Each callback is called
     * once and then dropped.
     */
    public interface ChecklistCallback {
       
       public void onConfirm();
       public void onCancel2();
       
    }
}
