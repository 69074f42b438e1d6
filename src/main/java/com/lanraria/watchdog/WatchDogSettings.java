/*
 * Loads watchdog settings from the Settings2 config tree and builds the package whitelist that the
 * other watchdog components consult. load() maps the orientation choice and reads each numeric
 * value in its own try block, so a missing or bad entry keeps its field default. The whitelist
 * always contains this app. When usage stats are used, it also gets the media process and every
 * enabled App- element found by collectApps(). Some getters raise the configured values to fixed
 * minimums.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanraria.config.Settings2;

public class WatchDogSettings {

	/**
	 * Rebuilt by each load(); isAllowed() and anyAllowed() read only this array.
	 */
	String whitelist[];
	Context context;
	public WatchDogSettings(Context context, Settings2 config) {
		this.context = context;
		load(config);
	}

	int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public int getOrientation() {
		return orientation;
	}
	
	public void load(Settings2 config) {		
		String val = config.getString("System/Orientation/Choices/@choice");
		if (val.equals("AutomaticRotation"))
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		else if (val.equals("VerticalFormat"))
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if (val.equals("HorizontalFormat"))
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;		
		else
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		try {
			pingInterval = config.getInt("System/WatchDog/PingInterval/text()");
		} catch (Exception e) {
		}

		try {
			maxLastPongAge = config.getInt("System/WatchDog/MaxLastPongAge/text()");
		} catch (Exception e) {
		}
		
		try {
			connectionGracePeriod = config.getInt("System/WatchDog/ConnectionGracePeriod/text()");
		} catch (Exception e) {
		}
		
		try {
			applicationGracePeriod = config.getInt("System/WatchDog/ApplicationGracePeriod/text()");
		} catch (Exception e) {
		}
		
		try {
			memoryThresholdAbsolute = config.getLong("System/WatchDog/MemoryThresholdAbsolute/text()");
		} catch (Exception e) {
		}		
		
		try {
			memoryThresholdRelative = config.getInt("System/WatchDog/MemoryThresholdRelative/text()");
		} catch (Exception e) {
		}
		try {
			wlanEnabled = config.getBoolean("System/WatchDog/EnableWlan/text()");
		} catch (Exception e) {
		}
		
		Set<String> whitelistSet = new HashSet<String>();
		whitelistSet.clear();
		whitelistSet.add(context.getPackageName());
		// Before Lollipop usesUsageStats() is always true, so config apps are whitelisted there
		// too.
		if (usesUsageStats(context)) {
			whitelistSet.add("android.process.media");
			Document document = config.getDocument();
			collectApps(document.getDocumentElement(), whitelistSet, false);
		}
		
		for (String s : whitelistSet) {
			Log.d("whitelist", s);
		}
		whitelist = whitelistSet.toArray(new String[whitelistSet.size()]);
	}

	public static boolean usesUsageStats(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
				ForegroundWatchdog.hasUsageStatsPermission(context) :
					true;
	}
	
	public boolean isAllowed(String packageName) {
		return containsPackage(packageName, whitelist);
	}
	
	/**
	 * A null name, or an empty list, gives false.
	 */
	private boolean containsPackage(String packageName, String packageList[]) {
		if (packageName != null) {
			for (String pkg : packageList) {
				if (packageName.equals(pkg)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean anyAllowed(String packageNames[]) {
		// Reads the array reference once, so the whole loop checks a single whitelist.
		String[] s = whitelist;
		for (String pkg : packageNames) {
			if (containsPackage(pkg, s))
				return true;
		}
		return false;
	}
	
	private int pingInterval		    = 2000;
	private int maxLastPongAge          = 30000;
	private int connectionGracePeriod	= 45000;
	private int applicationGracePeriod	= 60000;
	private long memoryThresholdAbsolute = 0;
	private int memoryThresholdRelative = 90;
	private int lastAllowedTask = -1;
	private boolean wlanEnabled = false;
	
	public int getPingInterval() {
		return pingInterval;
	}

	public int getMaxLastPongAge() {
		// Floors are 15000 ms and twice the ping interval. For example, maxLastPongAge 10000 with
		// ping 10000 gives max(15000, 20000) = 20000.
		return Math.max(Math.max(maxLastPongAge, 15000), getPingInterval() * 2);
	}

	public int getApplicationGracePeriod() {
		// Never below 30000 ms, even if the config asks for less.
		return Math.max(applicationGracePeriod, 30000);
	}

	public long getMemoryThresholdAbsolute() {
		return memoryThresholdAbsolute;
	}

	public int getMemoryThresholdRelative() {
		return memoryThresholdRelative;
	}

	public int getLastAllowedTask() {
		return lastAllowedTask;
	}
	
	public boolean isWlanEnabled() {
		return wlanEnabled;
	}

	public static boolean isScreenLockNeeded(Context context, Settings2 config) {
		// A lock screen is needed when usage stats are unavailable or no managed apps are
		// configured, unless the config disables the lock screen.
		return (!WatchDogSettings.usesUsageStats(context) || getManagedApps(config).size() == 0) && !config.getBoolean("Security/DisableLockScreen/text()");
	}

	public static Set<String> getManagedApps(Settings2 config) {
		Set<String> packageNames = new HashSet<String>();
		// managed=true leaves out apps marked unmanaged and the print spooler.
		collectApps(config.getDocument().getDocumentElement(), packageNames, true);
		return packageNames;
	}
	
	/**
	 * Walks the config tree depth first. A subtree is skipped when "enabled" is present and not
	 * "true". A tag like "App-com.x.y" adds "com.x.y", or the pluginName without its "App-" prefix
	 * when that attribute is present. A pluginName without the prefix adds nothing.
	 */
	private static void collectApps(Element element, Set<String> packageNames, boolean managed) {
		if (element.hasAttribute("enabled") && !element.getAttribute("enabled").equalsIgnoreCase("true")) {
			return;
		}
		String tag = element.getTagName();
		if (tag.startsWith("App-")) {
			if (managed && element.hasAttribute("unmanaged") && element.getAttribute("unmanaged").equalsIgnoreCase("true")) {
				return;
			}
			if (element.hasAttribute("pluginName")) {
				String pluginName = element.getAttribute("pluginName");
				if (pluginName.startsWith("App-")) {
					packageNames.add(pluginName.substring(4, pluginName.length()));
				}
			} else {
				packageNames.add(tag.substring(4, tag.length()));
			}
		}
		// Print support whitelists the documents UI always, and the print spooler only when
		// collecting for the non-managed whitelist.
		if (tag.equals("ShowPrint")) {
			String value = element.getTextContent();
			if (value != null && value.equalsIgnoreCase("true")) {
				if (!managed)
					packageNames.add("com.android.printspooler");
				packageNames.add("com.android.documentsui");
			}
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node childNode = list.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
			Element childElement = (Element) childNode;
			// Under an element with a "choice" attribute, only the child whose tag equals that
			// choice is visited, so unselected options contribute no apps.
			if (element.hasAttribute("choice")){
				if (!childElement.getTagName().equals(element.getAttribute("choice"))) continue;
			}
			collectApps(childElement, packageNames, managed);
		}
	}
	
}
