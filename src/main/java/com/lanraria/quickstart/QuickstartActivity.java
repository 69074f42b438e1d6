/*
 * Walks the device through an ordered series of setup prompts and then launches the kiosk home
 * screen. Each time the activity resumes, it waits until the keyguard stops restricting input. It
 * then loads the default settings, starts the remote service if registered, and calls
 * startNextStep, which starts the first prompt still needed with startActivityForResult.
 * onActivityResult updates the step flags before the activity resumes again, so the next pass
 * either moves past the answered step or finishes when a required step was refused. Once nothing
 * is left, it enables the home component, launches the home intent and finishes with RESULT_OK.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.GestureOverlayView;
import com.lanraria.core.LauncherController;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.core.LicenseStorage;
import com.lanraria.core.ShellExecutor;
import com.lanraria.events.EventBus;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.ui.LanraRiaToast;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogService;
import com.lanraria.watchdog.WatchDogSettings;

import org.joda.time.Duration;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class QuickstartActivity extends RoboActivity {
    @InjectView(tag = "gesture_overlay")
    GestureOverlayView gestureOverlay;

    @Inject
    ActivityProvider activityProvider;

    @Inject
    LauncherController componentManagerInterface;

    @Inject
    SettingsManager configurations;

    /**
     * Cleared in onPause so the keyguard polling loop posted by onResume stops once the activity
     * leaves the foreground.
     */
    boolean resumed = false;
    DeviceAdmin deviceAdmin;
    boolean licenseCheckNeeded;
    boolean usageStatsChecked;
    boolean adminRequested;
    boolean passwordVerified = false;
    /**
     * Starts true so the shell command in startNextStep runs once per activity instance before the
     * final launch steps.
     */
    boolean firstRun = true;
    /**
     * These flags are set only when the matching prompt is skipped or, for the lock prompt,
     * accepted. They last for this activity instance and keep startNextStep from offering that
     * prompt again.
     */
    boolean lockChecked = false;
    boolean connectivityChecked = false;
    boolean usageAccessChecked = false;
    boolean writeSettingsChecked = false;

    @Inject
    ShellExecutor shellExecutor;

    @Inject
    KeyguardManager keyguardManager;

    @Inject
    EventBus eventBus;

    @Inject
    Registration siteRemoteRegistration;

    @Inject
    LicenseStorage licenseProvider;

    /**
     * Disabled in onCreate and re-enabled in onDestroy, so the keyguard stays off for as long as
     * setup runs.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Must follow super.onContentChanged, because RoboActivity injects gestureOverlay there
        // from the newly set layout.
        gestureOverlay.addGestureListener(new QuitGestureListener());
    }

    @Subscribe
    public void onEscGesture(QuitEvent qe) {
        // Once the password is verified the setup stops: startNextStep returns early while that
        // flag is true.
        if(qe.isTriggered() && !passwordVerified)
            startActivityForResult(new Intent(QuickstartActivity.this, CheckPasswordActivity.class), 2836);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request codes match the startActivityForResult calls in startNextStep. Results for
        // 444 and 666 fall to default, and the next onResume re-evaluates every step anyway.
        switch(requestCode) {
            // The device-admin request made with code 333 ends here, and configuration is reloaded
            // so startNextStep runs again.
            case 333:
                loadConfiguration();
                break;
            // Refusing the licence ends setup with RESULT_CANCELED; accepting clears the flag so
            // that step is passed over afterwards.
            case 2834:
                if(resultCode == Activity.RESULT_CANCELED) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    licenseCheckNeeded = false;
                }
                break;
            case 2835:
                usageStatsChecked = false;
                break;
            case 2836:
                // Any result other than RESULT_OK leaves the flag false, so the steps keep
                // running.
                passwordVerified = (resultCode == Activity.RESULT_OK);
                break;
            case 2837:
                // A skip marks the step done for this instance. After RESULT_OK the prompt is
                // shown again if its check still reports it is needed.
                if (resultCode == Activity.RESULT_CANCELED)
                    connectivityChecked = true;
                break;
            case 2838:
                // The lock prompt is mandatory: a cancel ends setup, and acceptance marks the step
                // done.
                if (resultCode == Activity.RESULT_CANCELED) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    lockChecked = true;
                }
                break;
            case 2839:
                if (resultCode == Activity.RESULT_CANCELED)
                    usageAccessChecked = true;
                break;
            // The overlay (2840) and permission (2843) prompts have no flag. A cancel ends setup,
            // and after OK they reappear only while their checks still report a need.
            case 2840:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case 2841:
                if (resultCode == Activity.RESULT_CANCELED)
                    writeSettingsChecked = true;
                break;
            case 2843:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks AppOpsManager about the system-alert-window op for this app's UID. Any mode other than
     * MODE_ALLOWED, including the default mode, yields false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawSystemOverlays(Context c) {
        AppOpsManager appOpsManager = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                            android.os.Process.myUid(), c.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityProvider.attach(this);
        deviceAdmin = new DeviceAdmin(this);

        keyguardLock = keyguardManager.newKeyguardLock("LanraRia");
        keyguardLock.disableKeyguard();

        // Both flags are read once per instance; after this only onActivityResult changes them.
        licenseCheckNeeded = !LicenseChecker.isLicenseAccepted(this);
        usageStatsChecked = ChecklistController.isShowOnStartup(this);
        adminRequested = false;
        eventBus.register(this);

        setContentView(R.layout.quickstart);
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        resumed = true;

        // Re-posts itself every 100 ms while keyguard-restricted input mode is on, and stops when
        // the activity pauses. Configuration is loaded only by a resumed, unlocked activity.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new java.lang.Runnable() {
            @Override
            public void run() {
                if(resumed) {
                    if(keyguardManager.inKeyguardRestrictedInputMode())
                        handler.postDelayed(this, 100);
                    else
                        loadConfiguration();
                }
            }
        });

        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void loadConfiguration() {
        // Loading is asynchronous. On error the activity logs the exception and finishes without
        // setting a result.
        configurations.loadDefaults(new SettingsManager.LoadCallback() {
            @Override
            public void onLoaded(final Settings2 settings) {
                startSiteRemoteAndRun(new Runnable() {
                    @Override
                    public void run() {
                        startNextStep(settings);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 1000, "Could not load configuration", e);
                finish();
            }
        });
    }

    // Here is the main decision controller, which makes sure we prompt for things in the right order
    private void startNextStep(Settings2 settings) {
        if(passwordVerified) {
            return;
        }
        // Checked here too because onActivityResult (code 333) reaches loadConfiguration without
        // going through the keyguard wait in onResume.
        if(keyguardManager.inKeyguardRestrictedInputMode()) {
            return;
        }
        else if(licenseCheckNeeded) {
            startActivityForResult(new Intent(this, LicenseCheckActivity.class), 2834);
        }
        else if (!usageAccessChecked && UsageStatisticsActivity.shouldShowUsagePrompt(this)) {
            startActivityForResult(new Intent(this, UsageStatisticsActivity.class), 2839);
        }
        else if (!writeSettingsChecked && WriteSettingsActivity.shouldShowWriteSettingsPrompt(this)) {
            startActivityForResult(new Intent(this, WriteSettingsActivity.class), 2841);
        }
        else if (PermissionsActivity.needsPermissionRequest(this)) {
            startActivityForResult(new Intent(this, PermissionsActivity.class), 2843);
        }
        else if (DrawSystemOverlaysActivity.needsOverlayPermission(this)) {
            startActivityForResult(new Intent(this, DrawSystemOverlaysActivity.class), 2840);
        }
        else if (!connectivityChecked && CheckConnectivityActivity.shouldShowWifiSetup(this, settings)) {
            startActivityForResult(new Intent(this, CheckConnectivityActivity.class), 2837);
        }
        else if (!lockChecked && CheckLockActivity.shouldShowLockDialog(this, settings)) {
            startActivityForResult(new Intent(this, CheckLockActivity.class), 2838);
        }
        else if(!deviceAdmin.isAdminActive()) {
            // Without device admin the watchdog is stopped. On the first pass admin is requested
            // with code 333; on a later pass with admin still inactive, the activity finishes.
            stopService(new Intent(this, WatchDogService.class));

            if(!adminRequested) {
                adminRequested = true;
                deviceAdmin.requestAdmin(this, 333);
            } else {
                finish();
            }
        }
        else if(!deviceAdmin.isDeviceOwner() && WatchDogSettings.isScreenLockNeeded(this, settings) && !deviceAdmin.isPasswordSet() && !deviceAdmin.isPasswordSufficient(licenseProvider, settings)) {
            stopService(new Intent(this, WatchDogService.class));
            deviceAdmin.requestSetPassword(this, 444);
            LanraRiaToast.makeText(getApplicationContext(), getString(R.string.start_set_password), Toast.LENGTH_LONG).show();
        }
        else if (!deviceAdmin.isDeviceOwner() && !WatchDogSettings.isScreenLockNeeded(this, settings) && !deviceAdmin.isPasswordEmpty() && !deviceAdmin.isPasswordAccepted(settings)) {
            stopService(new Intent(this, WatchDogService.class));
            deviceAdmin.requestSetPassword(this, 444);
            LanraRiaToast.makeText(getApplicationContext(), getString(R.string.start_reset_password), Toast.LENGTH_LONG).show();
        }
        else if(firstRun) {
            stopService(new Intent(this, WatchDogService.class));
            // Lists /data/ with a 20000 ms (20 s) timeout. When the command finishes, firstRun is
            // cleared and configuration reloaded, so the next pass reaches the launch steps.
            ShellExecutor.CommandResult result = shellExecutor.execute(true, Duration.millis(20000), "ls /data/");
            result.onFinished(new Runnable() {
                @Override
                public void run() {
                    firstRun = false;
                    loadConfiguration();
                }
            });
        }
        else if(settings.getBoolean("Security/DisableHomeScreen/text()")) {
            componentManagerInterface.enableHomeless();
            Intent launchLanraRia = componentManagerInterface.createLaunchIntent();
            launchAndFinish(launchLanraRia);
        }
        else {
            // On Lollipop and later, a device owner adds this package to the lock-task packages
            // and hides the package named below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && deviceAdmin.isDeviceOwner()) {
                deviceAdmin.setLockTaskPackages(new String[] { getPackageName() });
                deviceAdmin.setApplicationHidden("com.android.launcher", true);
            }
            componentManagerInterface.enableLanraRia();
            Intent homeIntent = componentManagerInterface.createHomeIntent();
            // Branches on which package the home intent resolves to. For this package it launches
            // directly. For the platform package, meaning no single default home, it shows a hint
            // and then launches. For any other package it calls disableAll and opens that
            // package's app details screen with code 666, and the next resume runs the steps
            // again.
            ResolveInfo info = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null) {
                Log.logError(Log.Facility.kioskAndroid, 1000, "tryStartLanraRia: intent or activity info == null");
            } else if (info.activityInfo.packageName.equals(getPackageName())) {
                launchAndFinish(homeIntent);
            } else if (info.activityInfo.packageName.equals("android")) {
                stopService(new Intent(this, WatchDogService.class));
                showSetHomeToast();
                launchAndFinish(homeIntent);
            } else {
                stopService(new Intent(this, WatchDogService.class));
                componentManagerInterface.disableAll();

                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", info.activityInfo.packageName, null));
                startActivityForResult(intent, 666);

                LanraRiaToast.makeText(getApplicationContext(), getString(R.string.start_reset_home_activity), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showSetHomeToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LanraRiaToast.makeText(getApplicationContext(),
                    getString(R.string.start_set_home_toast),
                    Toast.LENGTH_LONG, 200).show();
            }
        });
    }

    /**
     * This is the only place that sets RESULT_OK, so a caller sees success only after a launch or
     * home intent has been started.
     */
    private void launchAndFinish(Intent launchLanraRia) {
        startActivity(launchLanraRia);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Moves to the UI thread, starts the remote service only when registration has connection
     * info, and runs the callback in both cases, so startNextStep always runs on the UI thread.
     */
    public void startSiteRemoteAndRun(final Runnable callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionInfo info = siteRemoteRegistration.getConnectionInfo();
                if (info != null) {
                    QuickstartActivity.this.startService(new Intent(
                            QuickstartActivity.this, SiteRemoteService.class));
                }
                callback.run();
            }
        });
    }
}
