/*
 * Main kiosk screen. onCreate registers the activity on the event bus and sets up four broadcast
 * receivers, for shutdown, command, home and connectivity. onKioskReady starts a background chain:
 * asset copy, then settings loading, then a choice between the emergency screen and a main layout
 * that hosts a single app. Commands come in as intents, which must pass a password check, or as
 * bus events, and executeCommand dispatches them. Restart and deinstall both go through
 * restartOrDeinstall, which shows a progress dialog and may clear private data before handing off
 * to the base class. onDestroy undoes what onCreate and showMainScreen registered.
 */
package com.lanraria.core;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivityMarker;
import com.lanraria.android.lite.R;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManifests;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.browser.ProtectedActivityBase;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.events.BackEvent;
import com.lanraria.events.ConnectivityReceiver;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.kiosk.ActivityUtils;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.util.Log;
import com.lanraria.util.ScreenshotManager;
import com.lanraria.watchdog.ForegroundHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.chromium.base.ThreadUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import roboguice.inject.InjectView;

public class LanraRiaActivity extends ProtectedActivityBase {
    @Inject
	com.lanraria.events.EventBus eventBus;
	@Inject
	AppManager appManager;
	@Inject
	AppManifests appManifests;
	@Inject
	ActivityProvider activityProvider;
	@InjectView(tag="gesture_overlay")
	GestureOverlayView gestureOverlay;
	@Inject
	ExecutorService executor;
	@Inject
	ScheduledExecutorService executorService;
	@Inject
	ConfigurationRequester autoConfig;
	@Inject
	AssetsInstaller nodeJs;
	@Inject
	AudioManager audioManager;
	@Inject
	ForegroundHelper foregroundHelper;
	@Inject
	StartCounter startCounter;
	@Inject
	PasswordHasher passwordTool;
	ProgressDialog progressDialog;
	App currentApp;
	BroadcastReceiver homeReceiver;
	BroadcastReceiver connectivityReceiver;
	BroadcastReceiver commandReceiver;
	BroadcastReceiver shutdownReceiver;
	/**
	 * Shared by the home broadcast receiver and the home-category branch of onNewIntent, so both
	 * paths count against one limiter.
	 */
	RateLimiter restartLimiter = new RateLimiter(5, 3000L);
	@Inject
	Log log;
	@Inject
	SettingsApplier lanraRiaInterface;
	/**
	 * These deletion flags are filled from settings in checkAdminAndWatchdog and read in
	 * restartOrDeinstall. Before settings load, deletePrivateData is false, so no clearing happens
	 * even though deleteHistory starts true.
	 */
	boolean deletePrivateData;
	boolean deleteTempFiles;
	boolean deleteHistory = true;
    boolean deleteWebStorage;
    boolean deleteCookies;
    boolean webDebugging = false;
    @Inject
    MaintenanceManager maintenanceManager;
    MaintenanceManager.MaintenanceModeChangedSubscription maintenanceSubscription;
    @Inject
    MaintenanceScreen emergencyScreen;
    /**
     * Set only by showEmergencyScreen. handleQuitEvent reads it so that an escape enters
     * maintenance only while the emergency screen has been shown.
     */
    boolean emergencyShown = false;
    @Inject
    ScreenshotManager screenshotManager;
    @Inject
    SettingsManager configurations;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityUtils.prepareActivity(this);
		
		audioManager.setMicrophoneMute(false);

		// Counts this start. The count is later checked by isStartLoop and cleared by
		// markStartedAndReset or resetCounter.
		startCounter.recordStart();

		activityProvider.attach(this);

        // Registered before the receivers below, so events they post can already reach this
        // activity's @Subscribe handlers.
        eventBus.register(this);

        screenshotManager.registerWindow(getWindow());

        maintenanceManager.registerProvider();

		shutdownReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A shutdown that arrives before the start is reported stable clears the count
				// that recordStart made.
				if (!startCounter.isStable()) {
					startCounter.resetCounter();
				}
			}
		};
		
		commandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleCommandIntent(intent);
			}
		};
		
		homeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When the limiter's check returns true, the home press becomes an escape
				// QuitEvent instead of the launcher's home command.
				if (restartLimiter.recordAndCheck()) {
					eventBus.post(new QuitEvent(LanraRiaActivity.this, true));
				} else {
					// Posts the single-app launcher's home command with an empty parameter list.
					eventBus.post(new LanraRiaCommand(
							LanraRiaActivity.this, "lanraRia.apps.singleAppLauncher.home",
							new ArrayList<Object>()));
				}
			}
		};
		
		// onDestroy unregisters exactly these four receivers.
		registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
		registerReceiver(commandReceiver, new IntentFilter("com.lanraRia.intent.action.COMMAND"));
		registerReceiver(homeReceiver, new IntentFilter("com.lanraRia.intent.action.HOME"));
		connectivityReceiver = new ConnectivityReceiver(eventBus);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	protected void onKioskReady() {
		// All startup work runs on the injected executor, off the UI thread.
		executor.submit(new Runnable() {
		
			@Override
			public void run() {
				try {
					// Runs only below Android M. Any exception is swallowed so that the asset copy
					// below still starts.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						foregroundHelper.killParentlessProcesses();
					}
				} catch (Exception e) {
					// ignored
				}
				// The settings listener is registered inside the startCopy callback, so
				// configuration handling waits until startCopy invokes it.
				nodeJs.startCopy(new Runnable() {
					
					@Override
					public void run() {
						autoConfig.registerListener(new SettingsManager.LoadCallback() {
							@Override
							public void onLoaded(Settings2 configuration) {
								checkAdminAndWatchdog(configuration);
							}
							
							@Override
							public void onError(Exception e) {
								Log.logException(Log.Facility.kioskAndroid, 1003, "LanraRia was not able to load the configuration, therefore the emergency screen has been started.", e);
								// A settings load error goes straight to the emergency screen and
								// skips checkAdminAndWatchdog.
								showEmergencyScreen("LanraRia was not able to load the configuration, therefore you see this emergency screen.");
							}
						});
					}
				});
			}
		});
	}

	private void checkAdminAndWatchdog(final Settings2 configuration) {
        // Each flag is true only for a case-insensitive "true". Any other text, such as "1" or
        // "yes", gives false.
        deletePrivateData = configuration.getValue("Screensaver/Actions/DeletePrivateData/@enabled").equalsIgnoreCase("true");
        deleteWebStorage = configuration.getValue("Screensaver/Actions/DeletePrivateData/DeleteWebStorage/text()").equalsIgnoreCase("true");
        deleteCookies = configuration.getValue("Screensaver/Actions/DeletePrivateData/DeleteCookies/text()").equalsIgnoreCase("true");
        deleteTempFiles = configuration.getValue("Screensaver/Actions/DeletePrivateData/DeleteTempFiles/text()").equalsIgnoreCase("true");
        deleteHistory = configuration.getValue("Screensaver/Actions/DeletePrivateData/DeleteHistory/text()").equalsIgnoreCase("true");
        try {
            // Only this read is wrapped in a try. On failure webDebugging keeps its earlier value,
            // false by default.
            webDebugging = configuration.getValue("System/WebDebugging/text()").equalsIgnoreCase("true");
        } catch (Exception e) {
            Log.logException(Log.Facility.kioskAndroid, 0, "Default settings error", e);
        }

        lanraRiaInterface.applySettings(configuration);

        // WebView debugging is set on the UI thread and only on KitKat and above, where
        // setWebContentsDebuggingEnabled exists.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(webDebugging);
                }
            }
        });

		// The start loop check wins over the configuration check. The second branch fires only
		// when a settings file exists but was not loaded, so a missing file still leads to the
		// main screen.
		if (startCounter.isStartLoop()) {
			Log.logMessage(Log.Facility.kioskAndroid, 1003, "LanraRia was not able to start properly for 5 times in a row, therefore the emergency screen has been started.");
			showEmergencyScreen("LanraRia was not able to start properly a few times in a row, therefore you see this emergency screen.");
		} else if (configurations.getSettingsFile().exists() && !configurations
                .isSettingsLoaded()) {
			Log.logMessage(Log.Facility.kioskAndroid, 1003, "LanraRia was not able to load the configuration, therefore the emergency screen has been started.");
			showEmergencyScreen("LanraRia was not able to load the configuration, therefore you see this emergency screen.");
		} else {
			showMainScreen(configuration);
		}
	}

	private void showMainScreen(final Settings2 configuration) {
        // If maintenance is already active, its Started event is posted first. The subscription
        // below then reports only later changes. onDestroy uses the stored subscription to
        // unsubscribe.
        if (maintenanceManager.isMaintenanceActive()) {
            eventBus.post(new SystemEvent(SystemEvent.SystemEventType.MaintenanceModeStarted));
        }
        maintenanceSubscription = maintenanceManager.subscribe(new MaintenanceManager.MaintenanceModeChangedListener() {
            @Override
            public void onChanged(boolean isActive) {
                if (isActive) {
                    eventBus.post(new SystemEvent(SystemEvent.SystemEventType.MaintenanceModeStarted));
                } else {
                    eventBus.post(new SystemEvent(SystemEvent.SystemEventType.MaintenanceModeStopped));
                }
            }
        });
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.app_activity, null);
                // The app start and the license dialog wait until the inflated layout is attached
                // to the window.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        startSingleApp(configuration.toXmlString());
                        showLicenseDialogIfNeeded();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {}
                });
                LanraRiaActivity.this.setContentView(view);
			}
		});
	}

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Both the main layout and the emergency view pass through here, so each gets
        // WindowHeightAdjuster.
        WindowHeightAdjuster.attach(this);
    }

    private void showEmergencyScreen(String message) {
        // Set before the UI work is posted, so a QuitEvent that arrives meanwhile already sees the
        // emergency state.
        emergencyShown = true;

        emergencyScreen.setCallback(new MaintenanceScreen.MaintenanceCallback() {

            @Override
            public void onUnlock() {
                // The start count is cleared before restartApp, so the next start's isStartLoop
                // check begins from the reset count.
                startCounter.resetCounter();
                eventBus.post(new SystemEvent(SystemEvent.SystemEventType.EmergencyScreenStopped));
                restartApp();
            }

            @Override
            public void onCancel() {
                // Cancel only leaves maintenance. emergencyShown stays true and the emergency view
                // stays in place.
                emergencyScreen.exitMaintenance();
            }
        });
        eventBus.post(new SystemEvent(SystemEvent.SystemEventType.EmergencyScreenStarted));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The window belongs to the UI thread; the decision may come from a settings thread.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                View view = emergencyScreen.getView();
                ((TextView) view.findViewById(R.id.text)).setText(message);
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // The emergency path calls markStarted(false), while the main path calls
                        // markStartedAndReset once the app is ready.
                        startCounter.markStarted(false);
                        // One second after the view attaches, VoidActivity is started, just as the
                        // main path does when the app becomes ready.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(LanraRiaActivity.this, VoidActivity.class));
                            }
                        }, 1000);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {}
                });
                LanraRiaActivity.this.setContentView(view);
            }
        });
    }

	private void startSingleApp(final String configuration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any previous app is closed first, so currentApp only ever refers to the one open
				// single app.
				if (currentApp != null) {
                    appManager.close(currentApp);
                }
				AppInfo singleAppInfo = appManifests.getByGuid("29140CA4-CFD5-4008-A5E2-1E161EBA152C");
                AppConfig singleAppConfig = new AppConfig(configuration, "root", singleAppInfo, false, null);
                currentApp = appManager.open(singleAppInfo, singleAppConfig, null, false);
                // The start is recorded as finished and the counter reset only once the opened app
                // reports ready.
                currentApp.whenReady(new Runnable() {
                    @Override
                    public void run() {
                        startCounter.markStartedAndReset();
                        startActivity(new Intent(LanraRiaActivity.this, VoidActivity.class));
                    }
                });
			}
		});
	}
	
	@Subscribe
	public void handleQuitEvent(QuitEvent event) {
		// A non-escape quit restarts the app. An escape does something here only while the
		// emergency screen is shown; otherwise this handler ignores it.
		if (!event.isEscape()) {
			restartApp();
		} else {
			if (emergencyShown) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						emergencyScreen.enterMaintenance();
					}
				});
			}
		}
	}
	
	@Subscribe
	public void handleDeinstallEvent(DeinstallEvent event){
		deinstall(event.shouldDeleteSdCardData());
	}

    @Subscribe
    public void handleRestartEvent(RestartEvent event){
        restartAppDelayed();
    }
	
	@Subscribe
	public void handleScreenConfigurationChangedEvent(LanraRiaPowerManager.ScreenConfigurationChangedEvent e){
		// The state is captured before posting, and the screen is changed on the UI thread.
		final ScreenController.ScreenState state = e.getState();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyScreenState(state);
			}
		});
	}
	
	@Subscribe
	public void handleLanraRiaCommandEvent(LanraRiaCommandEvent lanraRiaCommandEvent) {
		// The command runs first. The executed event then carries the same command and bundle.
		// executeCommand itself also posts a LanraRiaCommand.
		executeCommand(lanraRiaCommandEvent.getCommand(), lanraRiaCommandEvent.getBundle());
		eventBus.post(new LanraRiaCommandExecutedEvent(this, lanraRiaCommandEvent.getCommand(), lanraRiaCommandEvent.getBundle()));
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Every content change, main or emergency, adds another QuitGestureListener to the
		// overlay.
		gestureOverlay.addGestureListener(new QuitGestureListener());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the overlay exists, every touch goes through it instead of the activity's normal
		// dispatch.
		if (gestureOverlay != null) {
			return gestureOverlay.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void restartApp() {
		// The three entry points map to flags as follows: restartApp passes (false,false,false),
		// deinstall passes (false,true,flag) and restartAppDelayed passes (true,false,false).
		restartOrDeinstall(false, false, false);
	}
	
	public void deinstall(boolean deleteSdCardData) {
		restartOrDeinstall(false, true, deleteSdCardData);
	}
	
	@Override
	protected void restartAppDelayed() {
		restartOrDeinstall(true, false, false);
	}
	
	@Override
	protected void restartOrDeinstall(final boolean restart, final boolean deinstall, final boolean deleteSdCardData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is created once, non-cancelable, and shown again on later calls.
				if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(LanraRiaActivity.this, getString(R.string.quit_lanraria_title),
                            getString(R.string.quit_lanraria_description), true, false);
                } else {
		    		progressDialog.show();
		    	}
				// Runs on the scheduled executor, which keeps the blocking wait in
				// clearPrivateData off the UI thread. The base class is called only after clearing
				// has finished.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						if (deletePrivateData) {
                            clearPrivateData(deleteWebStorage, deleteCookies, deleteTempFiles, deleteHistory);
                        }
						LanraRiaActivity.super.restartOrDeinstall(restart, deinstall, deleteSdCardData);
					}
				});
			}
		});

	}
	
	private void clearPrivateData(final boolean deleteWebStorage, final boolean deleteCookies, final boolean deleteTempFiles, final boolean deleteHistory) {
		// The calling thread blocks until the UI-thread runnable has cleared the app's data, so
		// setFlags always runs after that clearing.
		final ManualResetEvent resetEvent = new ManualResetEvent(false);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (currentApp != null) {
                    // Only temp files and history go to the app manager. Web storage and cookies
                    // are passed on through setFlags.
                    appManager.clearPrivateData(currentApp, deleteTempFiles,
                            deleteHistory);
                }
				resetEvent.set();
			}
		});
		// If the wait is interrupted, it ends early and setFlags still runs.
		try {
			resetEvent.waitOne();
		} catch (InterruptedException e) {
		}
		lanraRiaInterface.setFlags(deleteWebStorage, deleteCookies);
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		// A home-category intent also falls through to the action checks below, so one intent can
		// post more than one event.
		if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            if (restartLimiter.recordAndCheck()) {
                eventBus.post(new QuitEvent(this, true));
            } else {
                eventBus.post(new HomeEvent(this));
            }
		}
		String action = intent.getAction();
		// Matches by prefix, so any action that begins with this string counts as a command.
		if (action != null && action.startsWith("com.lanraRia.intent.action.COMMAND")) {
			handleCommandIntent(intent);
		} else if (action != null && action.startsWith("com.lanraria.android.ESCAPE_GESTURE_DETECTED")) {
			eventBus.post(new QuitEvent(this, true));
        } else if (action != null && action.startsWith("com.lanraRia.intent.action.HOME")) {
            eventBus.post(new HomeEvent(this));
        } else if (action != null && action.equals(Intent.ACTION_VIEW)) {
            // The URL goes as the only parameter to both the browser and the fullscreen navigate
            // commands. A missing data string adds null.
            List<Object> params = new ArrayList<Object>(1);
            params.add(intent.getDataString());
			eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.browser.navigate", params));
            eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.fullscreen.navigate", params));
        }
	}
	
	private void handleCommandIntent(Intent intent) {
		final Bundle bundle = intent.getExtras();
		// Intents without extras are ignored. A missing password becomes an empty string.
		if (bundle != null) {
			final String password = bundle.getString("password", "");
			// The command runs only inside the callback, after defaults have loaded and the
			// password has been accepted.
			configurations.loadDefaults(new SettingsManager.LoadCallback() {
				@Override
				public void onLoaded(Settings2 configuration) {
					if (checkPassword(password, configuration)) {
						String command = bundle.getString("command", "");
						// A clone with the command and password removed is passed on, so neither
						// key reaches executeCommand's parameters or events.
						Bundle b = (Bundle) bundle.clone();
						b.remove("command");
						b.remove("password");
						executeCommand(command, b);
					}
					
				}
				
				@Override
				public void onError(Exception e) {
					Log.logException(Log.Facility.kioskAndroid, 1000, "Could not load configuration", e);
					
				}
			});
		}
	}
	
	private void executeCommand(String command, final Bundle bundle) {
        // Known commands are handled here, but every command, known or not, then falls through to
        // the LanraRiaCommand post at the end.
        if (command.equals("lanraRia.quit")) {
            restartApp();
        } else if (command.equals("lanraRia.restart")) {
            restartAppDelayed();
        } else if (command.equals("lanraRia.log")) {
            // Missing extras fall back to priority 20, the kioskAndroid facility, type 1000 and an
            // empty message.
            log.logWithParams(bundle.getInt("priority", 20),
                    bundle.getString("facility", Log.Facility.kioskAndroid),
                    bundle.getInt("type", 1000),
                    bundle.getString("message", ""), null);
        } else if (command.equals("lanraRia.clearPrivateData")) {
            // Each missing flag defaults to true. The work is submitted so that clearPrivateData's
            // wait happens off the calling thread.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    clearPrivateData(bundle.getBoolean("deleteWebStorage", true),
                            bundle.getBoolean("deleteCookies", true),
                            bundle.getBoolean("deleteTempFiles", true),
                            bundle.getBoolean("deleteHistory", true));
                }
            });
        } else if (command.equals("lanraRia.escape")) {
            eventBus.post(new QuitEvent(this, true));
        } else if (command.equals("lanraRia.changePassword")) {
            configurations.loadDefaults(new SettingsManager.LoadCallback() {
                @Override
                public void onLoaded(Settings2 settings) {
                    XPathFactory xpathF = XPathFactory.newInstance();
                    Document doc = settings.getDocument();
                    String password = bundle.getString("newPassword");
                    // The new password is stored as a hash from passwordTool in the Password node,
                    // and the whole document is then written over the settings file.
                    String newPassword = passwordTool.hash(password);
                    try {
                        Node passwordNode = (Node) xpathF.newXPath().evaluate("/LanraRiaConfiguration/Security/DefinePassword/Password", doc, XPathConstants.NODE);
                        passwordNode.setTextContent(newPassword);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(configurations.getSettingsFile());
                            fos.write(settings.toXmlString().getBytes());
                        } catch (IOException e) {
                            Log.logException(Log.Facility.kioskAndroid, 1000, "Could not write the settings file", e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } catch (XPathExpressionException e) {
                    }
                }

                @Override
                public void onError(Exception e) {
                    //nothing to do
                }
            });
        }
		// Collects the keys p0, p1 and so on up to bundle.size()-1. For example, {p0:"a", p2:"c",
		// x:1} has size 3, so p0 and p2 are found and the result is ["a","c"]. {p5:"z"} has size
		// 1, so only p0 is checked and nothing is added.
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < bundle.size(); i++) {
			String key = String.format("p%s", i);
			if (bundle.containsKey(key)) {
				params.add(bundle.get(key));
			}
		}
		eventBus.post(new LanraRiaCommand(this, command, params));
	}
	
	private boolean checkPassword(String password, Settings2 configuration) {
		// If passwordTool accepts the password on its own, the configured hash is never read.
		if (passwordTool.checkPassword(password)) {
			return true;
		}
		final String passwordHash;
		try {
			// If reading the hash throws, the password is rejected.
			passwordHash = configuration.getValue("Security/DefinePassword/Password/text()");
		} catch (Exception e) {
			return false;
		}
		return passwordTool.verify(passwordHash, password);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtils.reset();
		// The subscription made in showMainScreen is released and cleared. The Stopped event below
		// pairs with the Started event posted while maintenance is active.
		if (maintenanceSubscription != null) {
            maintenanceSubscription.unsubscribe();
            maintenanceSubscription = null;
        }
        if (maintenanceManager.isMaintenanceActive()) {
            eventBus.post(new SystemEvent(SystemEvent.SystemEventType.MaintenanceModeStopped));
        }
		// The same four receivers that onCreate registered.
		unregisterReceiver(shutdownReceiver);
		unregisterReceiver(commandReceiver);
		unregisterReceiver(homeReceiver);
		unregisterReceiver(connectivityReceiver);

		if (progressDialog != null) {
            progressDialog.dismiss();
        }
		if (currentApp != null) {
            appManager.close(currentApp);
        }

		// The activity leaves the bus only after the app is closed, so events posted while closing
		// can still reach its handlers.
		eventBus.unregister(this);
        screenshotManager.unregisterWindow(getWindow());
        maintenanceManager.unregisterProvider();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity. It is only posted as a
		// BackEvent.
		eventBus.post(new BackEvent(this));
	}

	@Override
	public void onUserInteraction() {
		// Every user interaction posts an ActivityMarker on the bus.
		eventBus.post(new ActivityMarker());
	}

	@Override
	protected void onStart() {
		// The app manager hears each lifecycle step before the base class handles it.
		appManager.onStart();
		super.onStart();
	}

	@Override
	protected void onResume() {
		appManager.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		appManager.onPause();
        // Turns off the transition animation when the activity pauses.
        overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onStop() {
		appManager.onStop();
		super.onStop();
	}
}
