package com.lanraria.siteremote;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.util.Log;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.chromium.base.ThreadUtils;
import org.joda.time.DateTime;

/**
 * Provides geolocation data collected from the machine.
 * Configuration settings are read through SettingsManager.
 */
public class GeoLocationManager
{
	/**
	 * Minimum change in degrees of latitude or longitude that counts as a move. 0.00015 degrees of
	 * latitude is about 0.00015 * 111 km, roughly 17 m.
	 */
	private static final double PROTECTION_DELTA = 0.00015;
	
	private LocationManager locationManager;
	
	/**
	 *  Logger instance used to log messages from GeoLocationManager.
	 */
	private Logger logger = Logger.getLogger("SiteRemote Client:GeoLocation");
	
	/**
	 * If set, then SiteRemote client should later send geolocation data to the server.
	 */
	private boolean sendLocationToServer;
	
	private boolean positionChanged;
	/**
	 * Number of seconds. Start receiving geolocation information with this frequency.
	 */
	private int updateIntervalInSeconds;
	/**
	 * Number of update intervals to elapse before writing log if position did not change. Write log if position changed.
	 */
	private int numberOfPeriodsToWriteIfPositionDoesNotChange;
	private boolean writeLog;
	
	private boolean disposed = false;
	private DateTime lastWriteTime = new DateTime(0);
	
	private LocationListener locationListener;
	
	private Location lastLocation = null;
	
	private volatile Address lastAddress;
	
	private boolean newLocation = false;
	
	private Thread resolutionThread = null;
	
	private Geocoder geocoder;
	
	private Object syncRoot = new Object();
	
	public GeoLocationManager(Context androidModuleContext, SettingsManager configurations)
	{
		if(configurations == null) {
			throw new ArgumentNullException("configurations");
		}
		
		locationManager = (LocationManager)androidModuleContext.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(androidModuleContext, Locale.ENGLISH);
		
		readConfigurationAndSetLocationListener(configurations);
	}
	
	
	/**
	 * Gets the last resolved address if it should be sent to the server.
	 * @return The last resolved address, or null if geolocation data should not be sent to the server.
	 */
	public Address getLastAddressForServer()
	{
		// Returns null while sending is off, even if an address has been resolved.
		return sendLocationToServer? lastAddress : null;
	}


	/**
	 * Sets disposed first so a configuration callback that arrives later does not register a new
	 * listener.
	 */
	public void close()
	{
		disposed = true;
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}

		locationListener = null;
	}

	private void readConfigurationAndSetLocationListener(SettingsManager configurations)
	{
		SettingsManager.LoadCallback configListener = new SettingsManager.LoadCallback() {

			@Override
			public void onLoaded(final Settings2 settings) {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Never shorter than 120 seconds; 120 is also used when the value cannot
						// be read.
						updateIntervalInSeconds = Math.max(120, getValue(settings, "RemoteMonitoring/Geolocation/UpdateInterval/Time/text()", 120));
						numberOfPeriodsToWriteIfPositionDoesNotChange = 100;
						sendLocationToServer = getValue(settings, " RemoteMonitoring/Geolocation/UpdateLastPosition/text()", false);
						writeLog = getValue(settings, "RemoteMonitoring/Geolocation/Logging/text()", false);

						// The listener is registered only when its data is used, for the server or
						// for the log.
						if (!disposed && (sendLocationToServer || writeLog)) {
							GeoLocationManager.this.setLocationListener();
							logger.info("Geolocation listener registered.");
						}
					}
				});
			}

			@Override
			public void onError(Exception e) {
				logger.warn("Failed to read configuration. Exception: " + e.getMessage(), e);
			}
		};

		configurations.loadDefaults(configListener);
	}


	private void setLocationListener()
	{
		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}

			@Override
			public void onLocationChanged(android.location.Location location) {
				onNewLocation(location);
			}
		};

		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		try {
			// Seconds to milliseconds, e.g. 120 becomes 120000. Minimum distance is 0 so fixes
			// arrive on schedule; small moves are filtered in onNewLocation.
			locationManager.requestLocationUpdates(updateIntervalInSeconds * 1000/*milliseconds*/, 0.0F/*meters*/, criteria, locationListener, null);
		} catch (IllegalArgumentException | java.lang.SecurityException iae) {
			// Reached when no provider matches the criteria or location permission is missing; no
			// updates will arrive.
			Log.logWithParams(30, "SiteRemote Client", 1022, "There is no geolocation provider available", null);
			// no location provider available
		}
	}

	/**
	 * An event handler invoked when a new geolocation data is reported.
	 * @param location New location retrieved from a provider.
	 */
	private void onNewLocation(Location location)
	{
		logger.debug("New geolocation notified");
		// The first fix always counts as a change.
		if (lastLocation == null
					|| Math.abs(lastLocation.getLatitude() - location.getLatitude()) > PROTECTION_DELTA
					|| Math.abs(lastLocation.getLongitude() - location.getLongitude()) > PROTECTION_DELTA) {
			lastWriteTime = DateTime.now();
			// changed positions => write to log & set it as last position
			writeLogMessage(location);

			// syncRoot guards lastLocation, newLocation and resolutionThread, which the resolution
			// thread also reads and writes.
			synchronized(syncRoot) {
				// update last location
				lastLocation = location;
				// set new location flag
				newLocation = true;
				// start resolution thread if not already running 
				if (resolutionThread == null) {
					StartAddressResolution();
				}
			}
		}
		// check the write interval elapsed if position didn't change
		else if (DateTime.now().getMillis() - lastWriteTime.getMillis() > numberOfPeriodsToWriteIfPositionDoesNotChange * updateIntervalInSeconds * 1000)
		{
			lastWriteTime = DateTime.now();
			// write current position to the log
			writeLogMessage(location);
		}
	}
	
	/**
	 * Runs the blocking geocoder off the listener thread. The loop resolves only the newest
	 * location. It clears resolutionThread under the lock before exiting, so the next change
	 * starts a new thread.
	 */
	private void StartAddressResolution() {
		resolutionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(;;) {
					Location l;
					synchronized(syncRoot) {						
						if (!newLocation) {
							resolutionThread = null;
							return;
						}
						l = lastLocation;
						newLocation = false;
					}
					try {
						List<Address> lastPositions = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
						
						// On no result or an exception the previous address is kept.
						if (lastPositions != null && !lastPositions.isEmpty()) {
							lastAddress = lastPositions.get(0);
						}
					} catch (Exception e) {
						logger.debug("Failed to resolve the machine address. Exception:" + e.getMessage(), e);
					}
				}
			}
		}, "Geolocation resolution thread");
		resolutionThread.start();
	}
	
	/**
	 * Write message to the log.
	 * @param location new location
	 */
	private void writeLogMessage(Location location)
	{
		if (writeLog)
		{
			// A null locale means the numbers are formatted without localization.
			String message = String.format((Locale)null, "Geolocation: Latitude=%g, Longitude=%g, Provider='%s'.", location.getLatitude(), location.getLongitude(), location.getProvider());
			Log.logWithParams(20, "SiteRemote Client", 1022, message, null);
		}
	}
	
	
	/**
	 * Reads a boolean configuration value.
	 * @param p Property wrapper used to read the data.
	 * @param s Path to the property.
	 * @param def Value returned if the property cannot be read.
	 * @return Configuration value, or def if it cannot be read.
	 */
	private static boolean getValue(Settings2 p, String s, boolean def){
		boolean value = def;
		try{ value = p.getBoolean(s);}
		catch(Exception e) {}
		return value;
	}
	
	/**
	 * Reads an integer configuration value.
	 * @param p Property wrapper used to read the data.
	 * @param s Path to the property.
	 * @param def Value returned if the property cannot be read.
	 * @return Configuration value, or def if it cannot be read.
	 */
	private static int getValue(Settings2 p, String s, int def){
		int value = def;
		try{ value = p.getInt(s);}
		catch(Exception e){}
		return value;
	}	
}
