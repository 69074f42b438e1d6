/*
 * Shows a license text dialog and stores acceptance in private preferences. The constructor calls
 * isLicenseAccepted and, only when acceptance is missing, reads the localized asset into
 * licenseLines and builds the dialog; showIfNotAccepted then displays it. OK is enabled only after
 * the list has been scrolled to its last line. Confirming saves the current status and version
 * before finishing the activity with RESULT_OK.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lanraria.android.lite.R;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LicenseChecker {
    
    /**
     * Built by the constructor only when acceptance is missing; otherwise it stays null.
     */
    AlertDialog dialog;
    
    LanraRiaApplication application;
    
    LicenseCheckActivity activity;
    
    List<String> licenseLines;

    /**
     * Both branches give 1, so a stored version of 1 is what counts as accepted. Raising the value
     * would make every earlier acceptance stale.
     */
    static int getLicenseVersion (LanraRiaApplication application) {
        if (application.isLiteVersion()) {
           return 1;
        } else {
           return 1;
        }
    }
    
    /**
     * Both branches give ACCEPTED_LITE_LICENSE, which is the status that saveAcceptance stores and
     * that isLicenseAccepted expects.
     */
    static LicenseAcceptance getLicenseStatus (LanraRiaApplication application){
        if (application.isLiteVersion()) {
          return LicenseAcceptance.ACCEPTED_LITE_LICENSE;
        } else {
          return LicenseAcceptance.ACCEPTED_LITE_LICENSE;
        }
    }
    /**
     * Compares the stored status and version with the current ones. Example: with nothing stored,
     * status 0 (ACCEPTED_NONE) and version -1 fail the check; after saveAcceptance stores 2 and 1,
     * the check passes.
     */
    public static boolean isLicenseAccepted(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        int licenseStatus = sp.getInt("licenseAccepted", LicenseAcceptance.ACCEPTED_NONE.ordinal());
        int licenseVersion = sp.getInt("acceptedOnVersion", -1);
        LanraRiaApplication application = (LanraRiaApplication)(context.getApplicationContext());
        
        return (licenseStatus == getLicenseStatus(application).ordinal()) && (licenseVersion == getLicenseVersion(application));
    }
    
    /**
     * Building the checker shows nothing yet; callers invoke showIfNotAccepted to display the
     * dialog built here. The activity's application must be a LanraRiaApplication, or the cast
     * throws.
     */
    public LicenseChecker (LicenseCheckActivity activity) {
        this.activity = activity;
        this.application = (LanraRiaApplication)activity.getApplication();
        if (!isLicenseAccepted(this.activity)) {
           loadLicenseText();
           showLicenseDialog();
        }
    }
    
    public void dismiss() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    /**
     * German gets the -de files. English and every other language use the English files. In each
     * case isLiteVersion chooses between the lite and full file.
     */
    private String getLicenseFileName() {
        
        String fileName = "";
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            // English
            if (application.isLiteVersion()) {
                fileName = "shared/license-android-lite.txt";
            } else {
                fileName = "shared/license-android-full.txt";
            }
        } else if (language.equals(Locale.GERMAN.getLanguage())) {
            // German
            if (application.isLiteVersion()) {
                fileName = "shared/license-android-lite-de.txt";
            } else {
                fileName = "shared/license-android-full-de.txt";
            }
        } else {
            if (application.isLiteVersion()) {
                fileName = "shared/license-android-lite.txt";
            } else {
                fileName = "shared/license-android-full.txt";
            }
        }
        return fileName;
    }

    /**
     * Reports every row as disabled, so license lines cannot be clicked or selected.
     */
    class LicenseAdapter<T> extends ArrayAdapter<T> {

        public LicenseAdapter(Context context, int resource,
                int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
    }

    /**
     * Acceptance is stored by ordinal, so reordering or inserting constants changes what saved
     * values mean.
     */
    enum LicenseAcceptance {
        ACCEPTED_NONE,
        ACCEPTED_FULL_LICENSE,
        ACCEPTED_LITE_LICENSE;
        
    }
    
    void showLicenseDialog() {

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Context mContext = this.activity;
        View layout = inflater.inflate(R.layout.license_dialog, null);
        final ListView listView = (ListView)layout.findViewById(R.id.list_view);
        listView.setAdapter(new LicenseAdapter<String>(activity, R.layout.license_dialog_item, org.xwalk.core.R.id.text, licenseLines));
        // Each license line is one row, and zero divider height makes the rows read as continuous
        // text.
        listView.setDividerHeight(0);
                
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        builder.setTitle(R.string.license_dialog_title)
        .setCancelable(true).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Saved before finishing, so the acceptance is already stored when the caller
                    // receives RESULT_OK.
                    saveAcceptance();
                    dialog.dismiss();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {             
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Declining leaves storage untouched and leaves the next step to the activity.
                    activity.onLicenseDeclined();
                }
        });     
        dialog = builder.create();
        // The confirm button stays disabled until the whole license text has been scrolled through
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Runs each time the dialog appears and disables OK; the scroll listener enables
                // it later.
                Button confirmBtn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (confirmBtn!= null) {
                    confirmBtn.setEnabled(false);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The last row is visible when the first visible index plus the visible count
                // reaches the total. Example: with 40 lines, first visible 30 and 10 visible gives
                // 40 >= 40, which enables OK. An empty list also passes, because 0 + 0 >= 0.
                if ((visibleItemCount >= 0) && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    Button confirmBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (confirmBtn!= null) {
                        confirmBtn.setEnabled(true);
                    }
                    
                 }
            }
            });
            // A back press finishes the activity without saving and without calling
            // onLicenseDeclined, so acceptance stays unsaved.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.finish();
            }
        });

    }
    
    /**
     * Reads the asset as UTF-8, one list entry per line. Any exception is logged and keeps the
     * lines read so far, so licenseLines is never null but may be empty or partial.
     */
    void loadLicenseText() 
    {
        List<String> lines = new ArrayList<String>();
        
        try //Catch any exceptions while accessing the license file
        {
          InputStream in = activity.getAssets().open(getLicenseFileName());
          if (in != null)
          {
            
            InputStreamReader input = new InputStreamReader(in,"UTF-8");
            BufferedReader buffreader = new BufferedReader(input);

            String line = "";
            while ((line = buffreader.readLine()) != null)
            {
              lines.add(line);
            }
            in.close();
          } else {
              Log.logDebug(Log.Facility.kioskAndroid, 0, "License file not found: " + getLicenseFileName());
          }
        } catch (Exception e) {
          Log.logDebug(Log.Facility.kioskAndroid, 0, e.toString() + e.getMessage());
        }   
        this.licenseLines = lines;
    }
    
    /**
     * Both values come from the same static methods that isLicenseAccepted compares against, so a
     * saved acceptance matches on the next check. commit writes synchronously.
     */
    void saveAcceptance() {
        SharedPreferences settings = activity.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("licenseAccepted", getLicenseStatus(this.application).ordinal());
        editor.putInt("acceptedOnVersion", getLicenseVersion(this.application));
        editor.commit();
    }
    
    /**
     * Relies on the dialog built in the constructor, and returns true when it shows the dialog.
     */
    public boolean showIfNotAccepted() {
        if (!isLicenseAccepted(activity)) {
            dialog.show();
            return true;
        } else {
            return false;
        }
    }
}
