/*
 * An abstract kiosk activity that, when created, either resets the app because a reset file
 * matches the license key or loads settings, then prepares Chromium and Crosswalk, starts the
 * watchdog and checks device-admin rights before locking the device into kiosk mode. Control runs
 * onCreate → resetOrLoadSettings → startCrosswalkAndWatchdog → enableKioskLock, and then, after
 * time sync and an optional SiteRemote bind, reaches the subclass hook onKioskReady and the
 * license check. The startup code sets kioskEnabled, lockScreenEnabled and statusBarDeactivated,
 * and the background lock loop and releaseKioskLock read them. Restart, uninstall and exit all go
 * through restartOrDeinstall, which sets a relaunch alarm and shuts the process down in timed
 * stages.
 */
package com.lanraria.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.lanraria.activitytracker.DeactivatorRegistry;
import com.lanraria.activitytracker.UserActivityMonitor;
import com.lanraria.android.lite.R;
import com.lanraria.appmanager.AppManager;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.LauncherController;
import com.lanraria.core.ScreenController;
import com.lanraria.core.ShellService;
import com.lanraria.core.TimeSync;
import com.lanraria.core.WakeLockService;
import com.lanraria.core.WebViewVersionChecker;
import com.lanraria.core.LicenseStorage;
import com.lanraria.deinstall.DeinstallActivity;
import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;
import com.lanraria.licensing.DeviceLicenseChecker;
import com.lanraria.licensing.SignedLicense;
import com.lanraria.licensing.check.LicenseCheckerCallback;
import com.lanraria.quickstart.AutostartDialog;
import com.lanraria.quickstart.ChecklistController;
import com.lanraria.quickstart.QuickstartActivity;
import com.lanraria.siteremote.AppTrackerEvent;
import com.lanraria.siteremote.AutoRegistration;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.util.Log;
import com.lanraria.watchdog.LanraRiaAccessibilityService;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import roboguice.activity.RoboActivity;

/**
 * Subclasses supply the UI and implement onKioskReady. Home and call keys, the back button, search
 * and the options menu are all suppressed here.
 */
public abstract class ProtectedActivityBase extends RoboActivity {


    /**
     * RoboGuice injects these collaborators during super.onCreate, so onCreate must not touch them
     * before that call.
     */
    @Inject DeviceAdmin admin;
    @Inject LauncherController componentManager;
    @Inject WatchDogManager watchDogConnection;
    @Inject SettingsManager configurations;
    @Inject LicenseStorage licenseProvider;
    @Inject UserActivityMonitor activityTracker;
    @Inject EventBus eventBus;
    @Inject WebViewVersionChecker crosswalkHelper;
    @Inject DeviceLicenseChecker licenseChecker;
    @Inject AdBannerDialog licenseDialogSheduler;
    @Inject Log log;
    @Inject ScreenController powerManager;
    @Inject AutoRegistration autoRegistration;
    @Inject StatusBarController systemBarService;
    @Inject AutostartDialog autostartDialog;
    @Inject ChecklistController checklistDialog;
    @Inject DeactivatorRegistry activitySources;
    @Inject AppManager systemAppManager;
    @Inject ScheduledExecutorService executorService;
    @Inject TimeSync timeSync;
    @Inject KeyguardManager keyguardManager;

    /**
     * Non-null only while a timed restart is pending; scheduleRestart and releaseResources cancel
     * it and clear it.
     */
    Timer restartTimer;
    /**
     * Held only when kiosk mode is off and the keyguard has been disabled; releaseResources
     * re-enables the keyguard and clears this.
     */
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Set while bindSiteRemote has a binding open; cleared again if bindService fails, and
     * onDestroy unbinds it.
     */
    ServiceConnection siteRemoteConnection;
    /**
     * Read from Security/DeactivateStatusBar just before enableKioskLock. The status bar is hidden
     * or shown only when this and kioskEnabled are both true.
     */
    boolean statusBarDeactivated = false;
    BroadcastReceiver stateReceiver;

    /**
     * Set by checkAdminAndWatchdog. It chooses between the screen-lock path and the
     * keyguard-disable path, and it gates lock-task mode.
     */
    boolean kioskEnabled;
    /**
     * True from enableKioskLock until releaseKioskLock. The lock loop on the executor thread reads
     * it on every check through isScreenStillUnlocked.
     */
    boolean lockScreenEnabled = false;
    /**
     * Created in onCreate on the UI thread and handed to the status bar controller for hide and
     * show calls.
     */
    Handler handler;
    List<Runnable> pendingTasks;

    /**
     * Called once startup has passed the admin checks, after time sync, the SiteRemote bind,
     * closeAllApps and logStarted, and before the orientation and license setup.
     */
    protected abstract void onKioskReady();

    protected void showLicenseDialogIfNeeded()
    {
        // Only kiosk mode gets the ad banner container. Because findViewById is used, subclasses
        // must call this after their layout is set.
        if (kioskEnabled)
            licenseDialogSheduler.setContainer((ViewGroup) findViewById(R.id.ad_root));
    }
    
    /**
     * Returns true only if device admin is active and, unless the app is device owner, the rights
     * needed for the current mode are present: lock rights when kiosk mode is on, unlock rights
     * when it is off. Example: kiosk on and not owner means the third clause passes on
     * kioskEnabled, so the result depends on hasLockPermissions, or checkLockPermissions if that
     * fails. Short-circuiting means a check* method runs only when the matching has* call returned
     * false.
     */
    private boolean checkAdminAndWatchdog(Settings2 configurations)
    {
        kioskEnabled = WatchDogSettings.isScreenLockNeeded(this, configurations);
        return  admin.isAdminActive() && 
                (admin.isDeviceOwner() || !kioskEnabled || admin.hasLockPermissions() || admin.checkLockPermissions(licenseProvider, configurations)) &&
                (admin.isDeviceOwner() || kioskEnabled || admin.hasUnlockPermissions() || admin.checkUnlockPermissions(configurations));
    }

    /**
     * Undoes enableKioskLock. Clearing lockScreenEnabled makes isScreenStillUnlocked return false,
     * so a lock loop that is still running dims the screen, ends and shows the checklist.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    protected void releaseKioskLock() {
        if (statusBarDeactivated && kioskEnabled)
            systemBarService.showStatusBar(handler);
        // Uses the same guard as startLockTask, so lock-task mode is stopped only where it could
        // have been started.
        if (kioskEnabled &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isLockTaskPermitted(getPackageName()))
            stopLockTask();
        // Only a device owner can hide packages, so only that case restores the settings, search
        // and launcher apps and lifts the guest restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isDeviceOwner()) {
            admin.setApplicationHidden("com.android.settings", false);
            admin.setApplicationHidden("com.google.android.googlequicksearchbox", false);
            admin.setApplicationHidden("com.android.launcher", false);
            admin.setUserRestriction("guest", false);
        }
        lockScreenEnabled = false;
    }

    /**
     * In kiosk mode this pins the task and hands the lock loop to the executor, so its sleeps
     * never block the UI thread.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void enableKioskLock() {
        // Set before the loop is submitted so isScreenStillUnlocked sees the lock as wanted;
        // releaseKioskLock clears it, which makes a running loop stop.
        lockScreenEnabled = true;
        if (statusBarDeactivated && kioskEnabled)
            systemBarService.hideStatusBar(handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isDeviceOwner()) {
            admin.setApplicationHidden("com.android.settings", true);
            admin.setApplicationHidden("com.google.android.googlequicksearchbox", true);
            admin.setApplicationHidden("com.android.launcher", true);
            admin.setUserRestriction("guest", true);
        }
        if (kioskEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isLockTaskPermitted(getPackageName()))
                startLockTask();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The loop gets 2 * 60 * 1000 = 120000 ms in total and waits 1000 ms between
                    // rounds, both measured from uptime at submission.
                    lockScreenLoop(SystemClock.uptimeMillis(), 2 * 60 * 1000, 1000);
                }
            });
        }
    }

    /**
     * Returns true whenever the screen no longer needs locking: it is locked, the lock is no
     * longer wanted, or the timeout has passed. In every true case it dims the screen. The warning
     * is logged only after the first round has failed.
     */
    private Boolean lockScreenWithRetry(long requestTime, int maxTime, Boolean firstRound) {
        Boolean lockSucceded;
        if (!isScreenStillUnlocked(requestTime, maxTime)) {
            if (!firstRound)
                log.logWarning(Log.Facility.kioskAndroid, 0, "Finally locked screen after failure.");
            powerManager.dim();
            lockSucceded = true;
        } else
            lockSucceded = false;
        return lockSucceded;
    }

    protected void applyScreenState(ScreenController.ScreenState state) {
        // Only the two bright states keep the screen on; any other state clears the flag so the
        // system screen timeout applies again.
        switch (state) {
            case SCREEN_AND_KEYBOARD_BRIGHT:
            case SCREEN_BRIGHT_KEYBOARD_OFF:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Loads settings and shows the checklist after the autostart dialog, whether that dialog is
     * accepted or cancelled. If showIfNeeded returns false, no dialog was shown, so the checklist
     * opens at once.
     */
    private void showAutostartChecklist() {
        configurations.loadDefaults(new SettingsManager.LoadCallback() {
            @Override
            public void onLoaded(Settings2 configuration) {

                autostartDialog.addCallback(new AutostartDialog.AutostartCallback() {
                    @Override
                    public void onAccepted() {
                        checklistDialog.show(ProtectedActivityBase.this, configuration);
                    }

                    @Override
                    public void onCancelled() {
                        checklistDialog.show(ProtectedActivityBase.this, configuration);
                    }
                });

                if (!autostartDialog.showIfNeeded(ProtectedActivityBase.this, configuration))
                    checklistDialog.show(ProtectedActivityBase.this, configuration);
            }

            // If settings fail to load, neither dialog appears and the error is dropped.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Each round calls lockNow, then polls up to 10 times 50 ms apart, about 0.5 s. If the screen
     * locks, the checklist is shown and the method returns; if not, it sleeps for delay and tries
     * again. With 120000 ms and a 1000 ms delay, about 80 rounds of roughly 1.5 s fit before the
     * timeout ends the loop through the outer condition.
     */
    private void lockScreenLoop(long start, int timeout, long delay) {
        Boolean firstLoop = true;

        while (!lockScreenWithRetry(start, timeout, firstLoop)) {
            admin.lockNow();

            for (int i = 0; i < 10; i++) {
                if (lockScreenWithRetry(start, timeout, firstLoop)) {
                    showAutostartChecklist();
                    return;
                }
                // Interrupts are swallowed, so only locking, lockScreenEnabled or the timeout can
                // end the loop.
                try {
                    Thread.sleep(50); // wait until screen is locked or 0,5 seconds
                } catch (InterruptedException e) {
                }
            }
            if (firstLoop) {
                // With the 120000 ms passed in, 120000 / 1000 / 60 = 2, so the log says 2 minutes.
                log.logWarning(Log.Facility.kioskAndroid, 0, "Could not lock screen, trying again for " + timeout / 1000 / 60 + " minutes.");
                firstLoop = false;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e1) {
            }
        }

        // display autostart dialog if in lockscreen mode
        showAutostartChecklist();
    }

    /**
     * Returns true while the screen is still unlocked: lock wanted, kiosk
     * on, no keyguard showing and, from API 22, the device not locked. Once the timeout has passed
     * it logs an error and returns false, which ends the retry loop.
     */
    private boolean isScreenStillUnlocked(long start, int timeout) {
        boolean screenStillUnlocked = false;
        // Example: start = 1000 and timeout = 120000. At uptime 121001 the check start + timeout <
        // now holds, so the error is logged and false is returned, which lockScreenWithRetry
        // treats as done.
        if (lockScreenEnabled && kioskEnabled && !keyguardManager.inKeyguardRestrictedInputMode())
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || !keyguardManager.isDeviceLocked())
                if (start + timeout < SystemClock.uptimeMillis())
                    log.logError(Log.Facility.kioskAndroid, 1000, "Could not enable lock screen.");
                else
                    screenStillUnlocked = true;
        return screenStillUnlocked;
    }

    /**
     * Because super is not called, the default back behaviour of finishing the activity never
     * runs.
     */
    @Override
    public void onBackPressed() {
        // this activity should not be left
    }

    /**
     * Looks for LanraRia/skreset.txt on external storage. It returns false if the file is missing
     * or unreadable, if it cannot be opened, or if a license that verifies does not match the key
     * in the file. It returns true when the key matches.
     */
    private boolean hasResetFile() {
        boolean hasValidFile = true;
        File skResetFile = new File(Environment.getExternalStorageDirectory(), "LanraRia/skreset.txt");
        if (skResetFile.exists() && skResetFile.isFile() && skResetFile.canRead()) {
            SignedLicense license = licenseProvider.getLicense();
            if (license != null && license.verify()) {
                try {
                    Scanner scanner = new Scanner(skResetFile, "UTF-8");
                    // The first line must hold three five-character alphanumeric groups joined by
                    // hyphens; the comparison with the license key ignores case.
                    String fileContent = scanner.findInLine("^[a-zA-Z0-9]{5}\\-[a-zA-Z0-9]{5}\\-[a-zA-Z0-9]{5}$");
                    scanner.close();
                    if (fileContent != null && fileContent.equalsIgnoreCase(license.getLicenseKey()))
                        return hasValidFile;
                } catch (FileNotFoundException e) {
                    return false;
                }
                hasValidFile = false;
            }
        } else
            hasValidFile = false;
        return hasValidFile;
    }

    /**
     * On the reset path, components are disabled, the watchdog is fully stopped and the activity
     * finishes without loading settings. Otherwise the watchdog is told to reload, the screen is
     * woken and settings are loaded asynchronously.
     */
    protected void resetOrLoadSettings() {
        if (hasResetFile()) {
            log.logWarning(Log.Facility.kioskAndroid, 0, "Going to reset LanraRia due to the presence of reset.txt.");
            componentManager.disableAll();
            watchDogConnection.stop(true);
            finish();
        } else {
            sendBroadcast(new Intent("com.lanraria.android.watchdog.RELOAD"));
            powerManager.wake();
            configurations.loadDefaults(new SettingsManager.LoadCallback() {
                @Override
                public void onLoaded(final Settings2 webRenderingConfiguration) {
                    // The settings callback is not assumed to run on the UI thread, so the
                    // Chromium setup and startup are posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The command line can be initialized only once per process. "xwalk"
                            // fills the program-name slot, followed by the configured flags split
                            // on single spaces, so "--a --b" becomes ["xwalk", "--a", "--b"].
                            if (!CommandLine.isInitialized()) {
                                String chromiumCommandLine = webRenderingConfiguration.getString("System/ChromiumCommandLine/Text/text()");
                                List<String> commandLine = new ArrayList<String>();
                                commandLine.add("xwalk");
                                commandLine.addAll(Arrays.asList(chromiumCommandLine.split(" ")));
                                CommandLine.init(commandLine.toArray(new String[commandLine.size()]));
                            }
                            startCrosswalkAndWatchdog(webRenderingConfiguration);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // Without settings the kiosk cannot start, so the activity simply closes.
                    finish();
                }
            });
        }
    }

    protected void startCrosswalkAndWatchdog(final Settings2 configuration) {
        try {
            // Crosswalk is configured only on CPUs with ARM NEON when the settings require it. Any
            // exception is logged, and startup continues with the watchdog.
            if (crosswalkHelper.isArmNeonSupported() && crosswalkHelper.requiresCrosswalk(configuration)) {
				// Remote debugging is on only when System/WebDebugging reads "true", in any case.
				XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, configuration.getString("System/WebDebugging/text()").equalsIgnoreCase("true"));
				XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, true);
				XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
				XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, false);
				XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);

                new XWalkView(this, this).onDestroy(); // create and immediately destroy a Crosswalk view
            }
        }catch(Exception e){
            Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, "Crosswalk settings error", e);
        }

        watchDogConnection.loadJsBridge();
        watchDogConnection.start2();


        // Hardware acceleration is on unless ForceSoftwareRendering is "true"; setFlags with the
        // same mask only turns that flag on.
        if (!configuration.getString("System/ForceSoftwareRendering/text()").equalsIgnoreCase("true")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        com.lanraria.util.Log.setMinPriority(configuration.getInteger("System/LogFiles/MinLogLevelPage/MinLogLevel/@choice"));
        // Without the needed admin rights, the watchdog is fully stopped and the user is sent to
        // the quickstart screen in place of the kiosk.
        if (!checkAdminAndWatchdog(configuration)) {
            watchDogConnection.stop(true);
            startActivity(new Intent(this, QuickstartActivity.class));
            finish();
        }
        else {
            activitySources.registerAll();
            // This must be read before enableKioskLock, which checks it to decide whether to hide
            // the status bar.
            statusBarDeactivated = configuration.getBoolean("Security/DeactivateStatusBar/text()");
            enableKioskLock();
            // The order is time sync, then the SiteRemote bind or no bind, then the ready steps,
            // so logged start events carry synced time and SiteRemote is connected first.
            timeSync.runAfterSync(new Runnable() {
                @Override
                public void run() {
                    bindSiteRemote(new Runnable() {
                        @Override
                        public void run() {
                            systemAppManager.closeAllApps();
                            logStarted();
                            onKioskReady();
                            if (!kioskEnabled) {
                                // When kiosk mode is off, the keyguard is disabled through the
                                // deprecated KeyguardLock API, and the lock is kept so
                                // releaseResources can re-enable it.
                                keyguardLock = ((KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE)).newKeyguardLock("LanraRia");
                                keyguardLock.disableKeyguard();
                            }
                            String orientation = configuration.getString("System/Orientation/Choices/@choice");
                            // Any value other than the three known choices leaves the orientation
                            // unspecified.
                            if (orientation.equals("AutomaticRotation"))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            else if (orientation.equals("VerticalFormat"))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            else if (orientation.equals("HorizontalFormat"))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            else
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            checkLicense();
                            // A period of 0 cancels any pending restart timer and leaves none in
                            // its place.
                            scheduleRestart(0);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why these come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        Window w = getWindow();
        // Lets the kiosk appear over the lock screen and dismiss a keyguard that is not secure.
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        handler = new Handler();
        pendingTasks = new ArrayList<>();

        // Injection happens inside super.onCreate, and resetOrLoadSettings needs the injected
        // fields, so it runs after this call.
        super.onCreate(savedInstanceState);
        resetOrLoadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops any options menu from being shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Teardown runs from external links inward: registration, receiver, SiteRemote binding,
        // then local resources. logClosed comes last and posts its events only if startup reached
        // logStarted.
        autoRegistration.close();
        stopStateReceiver();
        if (siteRemoteConnection != null) {
            unbindService(siteRemoteConnection);
            siteRemoteConnection = null;
        }
        releaseResources();
        super.onDestroy();
        logClosed();
    }

    /**
     * keyguardLock and restartTimer are cleared after release, so a second call skips them. The
     * banner and watchdog are only null-checked.
     */
    protected void releaseResources() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (restartTimer != null) {
            restartTimer.cancel();
            restartTimer = null;
        }

        if (licenseDialogSheduler != null)
            licenseDialogSheduler.stopRotation();

        if (watchDogConnection != null)
            watchDogConnection.dispose();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // HOME and CALL are consumed in every key callback (down, long press, multiple and
            // up); all other keys get the default handling.
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            default:
                return super.onKeyMultiple(keyCode, repeatCount, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search UI from opening.
        return false;
    }

    public void restartApp() {
        // With all flags false, performRestartOrDeinstall takes its exit branch: the home screen
        // is started by alarm, the watchdog is fully stopped, components are disabled and the
        // kiosk lock is released.
        restartOrDeinstall(false, false, false);
    }

    protected void restartAppDelayed() {
        // restart=true relaunches the app by alarm and stops the watchdog with false, leaving
        // components enabled.
        restartOrDeinstall(true, false, false);
    }

    /**
     * Settings are loaded first. On success the work runs on the UI thread; on a load error it
     * runs straight from the callback with null settings.
     */
    protected void restartOrDeinstall(final boolean restart, final boolean deinstall, final boolean deleteSdCardData) {
        configurations.loadDefaults(new SettingsManager.LoadCallback() {
            @Override
            public void onLoaded(final Settings2 configuration) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performRestartOrDeinstall(configuration, restart, deinstall, deleteSdCardData);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                performRestartOrDeinstall(null, restart, deinstall, deleteSdCardData);
            }
        });
    }

    /**
     * Every branch sets an RTC_WAKEUP alarm 5000 ms ahead with a one-shot PendingIntent, then
     * tears the process down in stages that finish before the alarm fires.
     */
    protected void performRestartOrDeinstall(Settings2 configurationInterface, boolean restart, boolean deinstall, boolean deleteSdCardData) {
        AlarmManager m = (AlarmManager) getSystemService(ALARM_SERVICE);

        systemAppManager.closeAllApps();

        PendingIntent intentToStart = null;
        int msUntilStart = 5000;
        long startTime = System.currentTimeMillis() + msUntilStart;
        if (restart) {
            log.logInfo(Log.Facility.kioskAndroid, 0, "Going to restart LanraRia.");
            intentToStart = PendingIntent.getActivity(this, 0, componentManager.createLaunchIntent(), PendingIntent.FLAG_ONE_SHOT);
            m.set(AlarmManager.RTC_WAKEUP, startTime, intentToStart);
        } else if (deinstall) {
            log.logInfo(Log.Facility.kioskAndroid, 0, "Deinstall: Revoking admin rights.");
            // Briefly disabling and re-enabling the keyguard runs only when unlock rights were
            // missing but checkUnlockPermissions grants them.
            if (!admin.hasUnlockPermissions() && admin.checkUnlockPermissions(configurationInterface)) {
                KeyguardManager.KeyguardLock k = keyguardManager.newKeyguardLock("");
                k.disableKeyguard();
                k.reenableKeyguard();
            }
            // Admin rights are removed before the uninstall activity is scheduled.
            admin.removeAdmin();
            log.logInfo(Log.Facility.kioskAndroid, 0, "Deinstall: Calling deinstall intent.");
            Intent intent = new Intent();
            intent.setClass(this, DeinstallActivity.class);
            // DeinstallActivity reads this flag to decide whether to delete the SD card data.
            intent.putExtra("shouldDeleteSdCardData", deleteSdCardData);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentToStart = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            m.set(AlarmManager.RTC_WAKEUP, startTime, intentToStart);
        } else {
            if (!admin.hasUnlockPermissions() && admin.checkUnlockPermissions(configurationInterface)) {
                KeyguardManager.KeyguardLock k = keyguardManager.newKeyguardLock("");
                k.disableKeyguard();
                k.reenableKeyguard();
            }

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Clearing the task means the home screen does not come back on top of this kiosk's
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intentToStart = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            m.set(AlarmManager.RTC_WAKEUP, startTime, intentToStart);

            // The "guid" key in the SiteRemote preferences marks a registered device, so the
            // service is also restarted by alarm. Its service-type PendingIntent with request code
            // 0 is separate from the activity one above.
            boolean siteRemoteRegisteredDevice = getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid");
            if (siteRemoteRegisteredDevice) {
                intentToStart = PendingIntent.getService(this, 0, new Intent(this, SiteRemoteService.class), PendingIntent.FLAG_ONE_SHOT);
                m.set(AlarmManager.RTC_WAKEUP, startTime, intentToStart);
            }
        }

        // finish, kill background processes and exit in stages
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs at round(5000 * 0.4) = 2000 ms.
                finish();
            }
        }, Math.round(msUntilStart * 0.4), TimeUnit.MILLISECONDS);
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs at 3000 ms; killBackgroundProcesses acts only on this package's background
                // processes.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.killBackgroundProcesses(getPackageName());
            }
        }, Math.round(msUntilStart * 0.6), TimeUnit.MILLISECONDS);
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs at 4000 ms, which ends the process 1000 ms before the 5000 ms alarm
                // relaunches anything.
                System.exit(0);
            }
        }, Math.round(msUntilStart * 0.8), TimeUnit.MILLISECONDS);

        // A restart leaves kiosk components enabled. Exit and uninstall fully stop the watchdog,
        // disable components and release the kiosk lock so the device can be used normally.
        if (restart)
            watchDogConnection.stop(false);
        else {
            watchDogConnection.stop(true);
            componentManager.disableAll();
            releaseKioskLock();
        }
        // These run right away; the finish scheduled for 2000 ms repeats the finish at the end.
        activityTracker.dispose();
        activitySources.dispose();
        stopService(new Intent(this, WakeLockService.class));
        stopService(new Intent(this, SiteRemoteService.class));
        stopService(new Intent(this, LanraRiaAccessibilityService.class));
        stopService(new Intent(this, ShellService.class));
        finish();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        // Intents with no explicit component are dropped silently, so only explicit activity
        // starts go through. The PendingIntents in performRestartOrDeinstall do not pass through
        // here.
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            super.startActivity(intent);
        }
    }

    /**
     * period is in minutes and the timer fires once. Example: 30 gives 30 * 60 * 1000 = 1800000
     * ms, after which restartAppDelayed runs on the UI thread. 0 or less only cancels.
     */
    private void scheduleRestart(int period) {
        if (restartTimer != null)
            restartTimer.cancel();

        if (period > 0) {
            restartTimer = new Timer();
            restartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restartAppDelayed();
                        }
                    });
                }
            }, period * 60 * 1000);
        } else
            restartTimer = null;
    }

    public void checkLicense() {
        // The license check runs off the UI thread, and its result arrives through
        // LicenseCallback.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                licenseChecker.check(new LicenseCallback());
            }
        });
    }

    /**
     * A licensed product stops the ad banner rotation; unlicensed or any application error starts
     * it.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow() {
            log.logInfo(Log.Facility.kioskAndroid, 0, "Product is licensed.");
            licenseDialogSheduler.stopRotation();
        }

        @Override
        public void dontAllow() {
            log.logInfo(Log.Facility.kioskAndroid, 0, "Product is unlicensed.");
            licenseDialogSheduler.startRotation();
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            dontAllow();
        }
    }

    /**
     * Pairs logStarted with logClosed, so start and close events are posted once per start and
     * close.
     */
    boolean appStarted = false;

    private void logClosed() {
        if (appStarted) {
            appStarted = false;
            eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppClosed, "LanraRia Android"));
            eventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent.AppActivityEvent.Stopped));
            eventBus.post(new BrowserDeactivatedEvent(this));
            log.logInfo(Log.Facility.kioskAndroid, 1002, "Closed");

        }
    }

    /**
     * A "killed" file in the files directory marks an earlier abnormal termination. It is logged
     * as fatal with the file's modification time, then deleted so it is reported only once.
     */
    private void logStarted() {
        if (!appStarted) {
            File lastLogFile = new File(getFilesDir(), "killed");
            if (lastLogFile.exists()) {
                log.logFatalAt(Log.Facility.kioskAndroid, 1003, "abnormal lanraria program termination", new Date(lastLogFile.lastModified()));
                lastLogFile.delete();
            }

            appStarted = true;
            log.logInfo(Log.Facility.kioskAndroid, 1001, "Started");
            logSystemInformation();
            eventBus.post(new BrowserActivatedEvent(this));
            eventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent.AppActivityEvent.Started));
            eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppStarted, "LanraRia Android"));
            // Start events are posted after the log entries, ending with the event that marks the
            // user as active again.
            eventBus.post(new SystemEvent(SystemEvent.SystemEventType.UserIdleResumed, "Android"));
        }
    }

    /**
     * The bind happens only for a registered device that is not already bound. Flag 0 omits
     * BIND_AUTO_CREATE, so the connection comes up only if the service is already running.
     * callback runs when the service reports it has started, or at once if there is no bind or
     * bindService fails.
     */
    private void bindSiteRemote(final Runnable callback) {
        if (getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid") && siteRemoteConnection == null) {
            siteRemoteConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    SiteRemoteService.LocalBinder binder = (SiteRemoteService.LocalBinder) service;
                    SiteRemoteService mService = binder.getService();
                    mService.addOnConnectionEstablishedListener(new SiteRemoteService.OnServiceStartedListener() {
                        @Override
                        public void onServiceStarted() {
                            callback.run();
                        }
                    });
                }

                public void onServiceDisconnected(ComponentName arg0) {
                }
            };
            if (!bindService(new Intent(this, SiteRemoteService.class), siteRemoteConnection, 0)) {
                siteRemoteConnection = null;
                callback.run();
            }
        } else callback.run();
    }

    void stopStateReceiver() {
        // The null check and reset make repeated calls harmless.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Resolves the default HOME handler and returns true only if it belongs to this package.
     * Another package or no resolution gives false.
     */
    private boolean isHomeActivityPreferred() {
        Intent i = new Intent("android.intent.action.MAIN");
        i.addCategory("android.intent.category.HOME");
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return (resolveInfo != null && resolveInfo.activityInfo != null
                && resolveInfo.activityInfo.packageName != null
                && resolveInfo.activityInfo.packageName.equals(getPackageName()));
    }

    /**
     * Builds one info line. If the package lookup fails, the version part is left out and the OS
     * release, process id and home-preference fields are still logged.
     */
    private void logSystemInformation() {
        StringBuilder strInfo = new StringBuilder();
        strInfo.append("SYSTEM INFORMATION - ");
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            strInfo.append(String.format("LanraRia Android %s", pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }
        strInfo.append(", OS - Android ").append(Build.VERSION.RELEASE);
        strInfo.append(", Process ").append(android.os.Process.myPid());
        strInfo.append(", Preferred Home Activity: ").append(isHomeActivityPreferred() ? "YES" : "NO");

        log.logInfo(Log.Facility.kioskAndroid, 0, strInfo.toString());
    }

}
