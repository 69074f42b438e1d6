package com.lanraria.siteremote;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Log4J;
import org.apache.log4j.Logger;

import roboguice.service.RoboService;

/**
 * The SiteRemote client of a registered device. It runs only while the device is registered; an
 * unregistered device stops it at once. The kiosk binds to it and waits until it has started.
 */
public class SiteRemoteService extends RoboService {

	private static final Logger logger = Log4J.getLogger("SiteRemote Client");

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

	private final IBinder binder = new LocalBinder();

	/**
	 * Guards started; holds the listeners waiting for the start.
	 */
	private final List<OnServiceStartedListener> startedListeners = new ArrayList<OnServiceStartedListener>();
	private boolean started;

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
		for (OnServiceStartedListener listener : listeners)
			listener.onServiceStarted();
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
		logger.info("SiteRemoteService: stopped.");
		super.onDestroy();
	}
}
