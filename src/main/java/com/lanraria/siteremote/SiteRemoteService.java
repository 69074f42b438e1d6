package com.lanraria.siteremote;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.inject.Inject;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBuses;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.adhoc.LogCommand;
import com.lanraria.siteremote.blackboard.BlackboardComponent;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.filesync.FileSyncComponent;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.JobLoop;
import com.lanraria.siteremote.jobs.MaintenanceComponent;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.siteremote.jobs.SiteRemoteJobCreator;
import com.lanraria.siteremote.jobs.XmlJobManager;
import com.lanraria.siteremote.performance.PerformanceComponent;
import com.lanraria.siteremote.statistic.StatisticComponent;
import com.lanraria.siteremote.statistic.StatisticManager;
import com.lanraria.siteremote.statistic.StatisticSample;
import com.lanraria.siteremote.statistic.StatisticStreamNames;
import com.lanraria.siteremote.webdav.WebDavHelper;
import com.lanraria.siteremote.wmi.WmiComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.LocalCommand;
import org.jivesoftware.smackx.commands.LocalCommandFactory;
import org.joda.time.DateTime;

import roboguice.service.RoboService;

/**
 * The SiteRemote client of a registered device. It runs only while the device is registered; an
 * unregistered device stops it at once. The kiosk binds to it and waits until it has started.
 * Started, it connects to the server with the stored registration (the guid and token are the
 * machine's login), keeps its presence at the server up, and runs the job loop at the connection,
 * when the server asks for it ("processJobs") and every ten minutes.
 */
public class SiteRemoteService extends RoboService {

	private static final Logger logger = Logger.getLogger("SiteRemote Client");

	/**
	 * How long a command waits for the server's answer.
	 */
	private static final long COMMAND_TIMEOUT_MS = 60 * 1000;

	/**
	 * How long the service waits before it tries again to connect, e.g. while the network is down.
	 */
	private static final long CONNECT_RETRY_MS = 30 * 1000;

	public class LocalBinder extends Binder {
		public SiteRemoteService getService() {
			return SiteRemoteService.this;
		}
	}

	public interface OnServiceStartedListener {
		void onServiceStarted();
	}

	@Inject
	Registration registration;
	@Inject
	SettingsManager configurations;
	@Inject
	Environment environment;
	@Inject
	MaintenanceManager maintenanceManager;
	@Inject
	EventBus eventBus;

	private final IBinder binder = new LocalBinder();

	/**
	 * Guards started; holds the listeners waiting for the start.
	 */
	private final List<OnServiceStartedListener> startedListeners = new ArrayList<OnServiceStartedListener>();
	private boolean started;

	private ScheduledThreadPoolExecutor scheduler;
	private XmppClient client;
	private ServerLoginManager serverLoginManager;
	private RemoteLogHandler remoteLogHandler;
	private GeoLocationManager geoLocationManager;
	private BlackboardComponent blackboardComponent;
	private BlackboardManagerInterface blackboardManager;
	private WebDavHelper webDavHelper;
	private FileSyncComponent fileSyncComponent;
	private AppTracker appTracker;
	private HandlerThread counterThread;
	private PerformanceComponent performanceComponent;
	private StatisticComponent statisticComponent;
	private ConfigComponent configComponent;
	private VncServer vncServer;
	private JobCreators jobCreators;
	private XmlJobManager jobManager;
	private WmiComponent wmiComponent;
	private JobLoop jobLoop;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (registration.getConnectionInfo() == null) {
			logger.info("SiteRemoteService: the device is not registered, stopping the service.");
			stopSelf();
			return START_NOT_STICKY;
		}
		start();
		return START_STICKY;
	}

	/**
	 * Only the first start command after creation starts the service.
	 */
	private void start() {
		List<OnServiceStartedListener> listeners;
		synchronized (startedListeners) {
			if (started)
				return;
			started = true;
			listeners = new ArrayList<OnServiceStartedListener>(startedListeners);
			startedListeners.clear();
		}
		logger.info("SiteRemoteService: started.");
		scheduler = new ScheduledThreadPoolExecutor(2);
		createDataComponents();
		// The configuration goes to the blackboard when the kiosk starts, connected or not.
		configComponent = new ConfigComponent(this, blackboardManager, configurations);
		eventBus.register(configComponent);
		scheduler.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connect();
				} catch (Exception e) {
					logger.warn("SiteRemoteService: could not connect to the server: " + e.getMessage(), e);
					// a connection that did not log in is given up
					if (client != null)
						client.disconnect();
					scheduler.schedule(this, CONNECT_RETRY_MS, TimeUnit.MILLISECONDS);
				}
			}
		});
		for (OnServiceStartedListener listener : listeners)
			listener.onServiceStarted();
	}

	/**
	 * Creates the components that keep their data on the device, so that they work without a
	 * connection: the blackboard, which pages reach through the application, the folder sync, the
	 * performance counters and the statistics. Their jobs run once the job loop runs.
	 */
	private void createDataComponents() {
		jobCreators = new JobCreators();
		blackboardComponent = new BlackboardComponent(this, scheduler, jobCreators);
		blackboardManager = blackboardComponent.getManager();
		((LanraRiaApplication) getApplication()).blackboardManager = blackboardManager;
		webDavHelper = new WebDavHelper(blackboardManager);
		fileSyncComponent = new FileSyncComponent(blackboardManager, scheduler, webDavHelper, environment);

		appTracker = new AppTracker();
		eventBus.register(appTracker);
		counterThread = new HandlerThread("Performance counters");
		counterThread.start();
		performanceComponent = new PerformanceComponent(this, jobCreators, scheduler, new Handler(counterThread.getLooper()), appTracker);

		statisticComponent = new StatisticComponent(this, jobCreators);
		// The statistics record when the apps run, the kiosk app from now on.
		final StatisticManager statistics = statisticComponent.getManager();
		statistics.AddData(StatisticStreamNames.GetAppRunning("LanraRia Android"), new StatisticSample(DateTime.now(), true));
		appTracker.addListener(new AppTracker.AppStatusListener() {
			@Override
			public void onStarted(String appName) {
				statistics.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(DateTime.now(), true));
			}

			@Override
			public void onStopped(String appName) {
				statistics.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(DateTime.now(), false));
			}
		});
	}

	/**
	 * Connects, then creates the components on the connection, and runs the job loop.
	 */
	private synchronized void connect() throws Exception {
		ConnectionInfo connectionInfo = registration.getConnectionInfo();
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		builder.setServiceName(connectionInfo.server).setHost(connectionInfo.server).setPort(connectionInfo.port);
		builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		client = new XmppClient(builder.build());
		client.setLoginInfo(connectionInfo.guid, connectionInfo.token, "LanraRia");
		client.connect();
		client.login();
		logger.info("SiteRemoteService: connected to " + connectionInfo.server + ".");

		final XmppRpc rpc = new XmppRpc(client);
		XmppCommandConnection commandConnection = new XmppCommandConnection(rpc, COMMAND_TIMEOUT_MS);
		serverLoginManager = new ServerLoginManager(client, scheduler);
		AdHocCommandManager.getAddHocCommandsManager(client).registerCommand("log", "Log", new LocalCommandFactory() {
			@Override
			public LocalCommand getInstance() {
				return new LogCommand(client);
			}
		});

		remoteLogHandler = new RemoteLogHandler(this, commandConnection, configurations);
		EventBuses.getAsyncBus().register(remoteLogHandler);
		geoLocationManager = new GeoLocationManager(this, configurations);

		vncServer = new VncServer((LanraRiaApplication) getApplication(), blackboardManager, rpc, connectionInfo.server);

		SiteRemoteJobCreator jobCreator = new SiteRemoteJobCreator(this, environment, configurations, remoteLogHandler, webDavHelper);
		jobCreators.add(jobCreator);
		wmiComponent = new WmiComponent(this, jobCreators, environment);
		jobManager = new XmlJobManager(jobCreators, new File(getFilesDir(), "SiteRemoteJobs.xml").getPath());
		jobCreator.setJobManager(jobManager);

		jobLoop = new JobLoop(this, commandConnection, jobManager, jobCreators, serverLoginManager,
				new StatusHandler(this, commandConnection), geoLocationManager, new MaintenanceComponent(maintenanceManager), eventBus);
		eventBus.register(jobLoop);
		Runnable runJobs = new Runnable() {
			@Override
			public void run() {
				jobLoop.Start();
			}
		};
		rpc.AddRequestListener("processJobs", new JobRequestHandler(rpc, runJobs));
		scheduler.scheduleWithFixedDelay(runJobs, 0, 10, TimeUnit.MINUTES);
		// The server hears of the machine once it can answer the server's requests.
		client.loginService();
	}

	/**
	 * The listener runs once the service has started, at once if it already has.
	 */
	public void addOnConnectionEstablishedListener(OnServiceStartedListener listener) {
		boolean runNow;
		synchronized (startedListeners) {
			runNow = started;
			if (!runNow)
				startedListeners.add(listener);
		}
		if (runNow)
			listener.onServiceStarted();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		synchronized (startedListeners) {
			started = false;
			startedListeners.clear();
		}
		if (scheduler != null)
			scheduler.shutdownNow();
		close();
		logger.info("SiteRemoteService: stopped.");
		super.onDestroy();
	}

	/**
	 * Closes the components in the reverse order of their creation, then the connection.
	 */
	private synchronized void close() {
		if (jobLoop != null) {
			eventBus.unregister(jobLoop);
			jobLoop.Stop();
		}
		if (wmiComponent != null)
			wmiComponent.close();
		if (jobManager != null)
			jobManager.close();
		if (vncServer != null)
			vncServer.Close();
		if (configComponent != null)
			eventBus.unregister(configComponent);
		if (statisticComponent != null)
			statisticComponent.close();
		if (performanceComponent != null)
			performanceComponent.close();
		if (counterThread != null)
			counterThread.quit();
		if (appTracker != null)
			eventBus.unregister(appTracker);
		if (fileSyncComponent != null)
			fileSyncComponent.close();
		if (webDavHelper != null)
			webDavHelper.close();
		if (blackboardComponent != null) {
			((LanraRiaApplication) getApplication()).blackboardManager = null;
			blackboardComponent.close();
		}
		if (geoLocationManager != null)
			geoLocationManager.close();
		if (remoteLogHandler != null) {
			EventBuses.getAsyncBus().unregister(remoteLogHandler);
			remoteLogHandler.close();
		}
		if (serverLoginManager != null)
			serverLoginManager.close();
		if (client != null) {
			client.logoutService();
			client.disconnect();
		}
	}
}
