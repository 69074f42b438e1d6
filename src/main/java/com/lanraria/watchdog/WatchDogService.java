package com.lanraria.watchdog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.IWatchDogService;
import com.lanraria.core.LauncherController;
import com.lanraria.events.EventBus;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import roboguice.service.RoboService;

/**
 * Foreground service that periodically runs the watchdog components.
 */
public class WatchDogService extends RoboService {
    @Inject
    LauncherController componentManager;
    @Inject
    SettingsManager configurations;
    @Inject
    EventBus eventBus;
    public PowerManager.WakeLock wakeLock;
    ProcessManager processManager;
    /**
     * Uptime in ms of the last still-running log, so that message appears at most once a minute.
     */
    long lastAliveLog = 0;
    List<WatchComponent> components;
    WatchDogSettings settings;
    Thread schedulerThread;
    BroadcastReceiver reloadReceiver;
    boolean running;
    Handler handler;
    int lastStartId;
    /**
     * Uptime in ms of the last remote heartbeat call; 0 until the first call.
     */
    long lastHeartbeatTime = 0;
    boolean paused = false;

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = componentManager.createLaunchIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.presence_online)
                .setContentTitle(getString(R.string.watchdog_notification_title))
                .setContentText(getString(R.string.watchdog_notification_message))
                .setContentIntent(pendingIntent).getNotification();

        // 234 is the id of the ongoing notification shown while the service runs in the
        // foreground.
        startForeground(234, notification);
        handler = new Handler();
        components = new ArrayList<WatchComponent>();
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.logInfo("WatchDog", 0, "WatchDog reloading.");
                // Reload passes the new configuration to the existing settings object the
                // components share, instead of rebuilding the components.
                configurations.clear();
                configurations.loadDefaults(new SettingsManager.LoadCallback() {
                    @Override
                    public void onError(Exception e) {
                        // ignore
                    }

                    @Override
                    public void onLoaded(Settings2 configuration) {
                        if (settings != null) {
                            settings.load(configuration);
                        }
                    }
                });
            }
        };
        registerReceiver(reloadReceiver, new IntentFilter("com.lanraria.android.watchdog.RELOAD"));
        Log.logInfo("WatchDog", 0, "WatchDog created.");
    }

    private void startComponents() {
        synchronized (components) {
            Log.logInfo("WatchDog", 0, "WatchDog components loading.");
            // running is set before the asynchronous load, so stopComponents can cancel startup
            // before the callback runs.
            running = true;
        }
        configurations.clear();
        configurations.loadDefaults(new SettingsManager.LoadCallback() {
            @Override
            public void onError(Exception e) {
                Log.logFatalWithThrowable(Log.Facility.kioskAndroid, 1000, "Error loading watchdog configuration", e);
                synchronized (components) {
                    running = false;
                }
                // A later start request tries to start the components again.
                synchronized (WatchDogService.this) {
                    started = false;
                }
            }

            @Override
            public void onLoaded(final Settings2 configuration) {
                // Components are built on the thread that created the service, because several of
                // them register receivers or add windows.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (components) {
                                // Skips building when stopComponents ran while the configuration
                                // was loading.
                                if (running) {
                                    Log.logInfo("WatchDog", 0, "WatchDog components init.");
                                    settings = new WatchDogSettings(WatchDogService.this, configuration);
                                    processManager = new ProcessManager(WatchDogService.this);
                                    // The scheduler runs the components in this order on every
                                    // pass.
                                    components.add(new ConnectionWatchdog(WatchDogService.this, processManager, settings, componentManager));
                                    components.add(new HomeLauncher(WatchDogService.this, settings));
                                    components.add(new ForegroundWatchdog(WatchDogService.this, settings, componentManager));
                                    components.add(new MemoryWatchdog(WatchDogService.this, processManager, settings));
                                    components.add(new ConnectivityComponent(WatchDogService.this));
                                    components.add(new RotationLockComponent(WatchDogService.this, settings));
                                    components.add(new StatusBarComponent(WatchDogService.this, eventBus, settings));
                                    components.add(new AnrWatchdog(WatchDogService.this, processManager, settings));
                                    components.add(new ProcessFsComponent(WatchDogService.this));
                                    // Started inside the lock, so its first pass waits until the
                                    // list is complete.
                                    schedulerThread = new Thread(new SchedulerLoop(), "WatchDogScheduler");
                                    schedulerThread.start();
                                }
                            }
                        } catch (Exception e) {
                            Log.logFatalWithThrowable(Log.Facility.kioskAndroid, 1000, "Error starting watchdog", e);
                        }
                    }
                });
            }
        });
    }


    private void stopComponents() {
        // Holding the lock waits for the current scheduler pass to finish before any restore runs.
        // Clearing running ends the loop after that pass.
        synchronized (components) {
            running = false;
            for (WatchComponent component : components) {
                component.restore();
            }
            components.clear();
            Log.logInfo("WatchDog", 0, "WatchDog components clear.");
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(reloadReceiver);
        stopComponents();
        stopForeground(true);
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
        Log.logInfo("WatchDog", 0, "WatchDog stopped.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Remote clients report liveness and pause or resume relaunching. HomeLauncher reads paused.
     */
    private final IWatchDogService.Stub serviceBinder = new IWatchDogService.Stub() {
        @Override
        public void ping() throws RemoteException {
        }

        @Override
        public void heartbeat() throws RemoteException {
            lastHeartbeatTime = SystemClock.uptimeMillis();
        }

        @Override
        public void pause() throws RemoteException {
            paused = true;
        }

        @Override
        public void resume() throws RemoteException {
            paused = false;
        }
    };

    boolean started = false;

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // An older start id does not stop the service here, because the current start is newer.
        if (lastStartId > 0) {
            stopSelf(lastStartId);
        }
        // Components start once per service instance; later start requests only log.
        if (!started) {
            started = true;
            startComponents();
            Log.logInfo(Log.Facility.kioskAndroid, 0, "WatchDog started.");
        } else {
            Log.logInfo("WatchDog", 0, "WatchDog already running. " + startId);
        }
        lastStartId = startId;
        // Asks the system to restart the service with the last intent if its process is killed.
        return START_REDELIVER_INTENT;
    }

    class SchedulerLoop implements Runnable {
        @Override
        public void run() {
            // One pass roughly every 50 ms plus the components' run time. Component tick counters
            // scale from this, so every 40 ticks is about 2 s.
            while (running) {
                synchronized (components) {
                    try {
                        for (Runnable component : components) {
                            try {
                                // A failing component is logged, and the rest still run in this
                                // pass.
                                component.run();
                            } catch (Exception e) {
                                Log.logErrorWithThrowable("WatchDog", 0,"WatchDog component failed to execute."+android.util.Log.getStackTraceString(e), e);
                            }
                        }

                        long time = SystemClock.uptimeMillis();
                        if (time > lastAliveLog + 60 * 1000) {
                            Log.logVerbose("WatchDog", 0, String.format("WatchDog still running. %s", DateTime.now()));
                            lastAliveLog = time;
                        }
                    } catch(Exception e) {}
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
