/*
 * Reports network adapters as instances: one for Wi-Fi from WifiManager, one for telephony from
 * TelephonyManager, then one for each qualifying interface from NetworkInterface. Each source has
 * its own try block, so a failure drops only that source and prints a message to standard output.
 * wlan0 is skipped in the interface scan, which leaves the Wi-Fi instance as its only entry.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class NetworkAdaptersPlugin extends WmiPlugin {

	private Context context;

	public NetworkAdaptersPlugin(Context context) {
		if (context == null) throw new IllegalArgumentException("context");
		this.context = context;
	}

	/**
	 * No resources are held between calls: system services are fetched inside each getData call,
	 * and only the context is kept.
	 */
	@Override
	public void close() {
	}

	@Override
	public WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			WmiInstance instance = getWifiInstance();
			result.instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed getting Wi-Fi wmi information: " + t.getMessage());
		}

		try {
			WmiInstance instance = getTelephonyInstance();
			result.instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed getting telephony wmi information: " + t.getMessage());
		}

		try {
			Collection<WmiInstance> instances = getNetworkAdapters();
			result.instances.addAll(instances);
		} catch (Throwable t) {
			System.out.print("Failed getting network adapter wmi information: " + t.getMessage());
		}

		return result;
	}

	private Collection<WmiInstance> getNetworkAdapters() throws SocketException {
		List<WmiInstance> wmiInstances = new ArrayList<WmiInstance>();

		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			NetworkInterface networkInterface = networkInterfaces.nextElement();
			// Virtual, point-to-point, loopback and child interfaces (those with a parent) are
			// excluded, leaving top-level interfaces such as eth0.
			if (networkInterface.isVirtual() || networkInterface.isPointToPoint() || networkInterface.isLoopback() || networkInterface.getParent() != null) continue;

			String name = networkInterface.getName();
			if (name.equals("wlan0")) continue;

			WmiInstance instance = new WmiInstance(name);
			if (hasColumn("Manufacturer"))
				instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
			if (hasColumn("ProductName")) {
				String displayName = networkInterface.getDisplayName();
				if (displayName != null) {
					instance.properties.add(new WmiProperty("ProductName", "8", displayName));
				}
				else {
					instance.properties.add(new WmiProperty("ProductName", "8", name));
				}
			}
			if (hasColumn("MACAddress")) {
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				// When MACAddress is requested, an interface with no hardware address is dropped
				// from the result entirely, not just left without that column. If MACAddress is
				// not requested, the interface is kept.
				if (hardwareAddress == null) continue;

				instance.properties.add(new WmiProperty("MACAddress", "8", formatHardwareAddress(hardwareAddress)));
			}

			if (hasColumn("ConfigManagerErrorCode")) {
				// An interface that is up reports 0, and one that is down reports 64.
				String errorCode = networkInterface.isUp() ? "0" : "64";
				instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "3", errorCode));
			}
			wmiInstances.add(instance);
		}

		return wmiInstances;
	}

	private String formatHardwareAddress(byte[] address) {
		// A capacity of 18 fits a six-byte address: 12 hex digits plus 5 colons make 17
		// characters.
		StringBuilder sb = new StringBuilder(18);
		for (byte b : address) {
			if (sb.length() > 0)
				sb.append(':');
			// %02x on a byte prints its value as unsigned two-digit hex, so (byte)0xAB gives ab
			// and 0x0A gives 0a. A full address looks like 00:1a:2b:3c:4d:5e.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private WmiInstance getTelephonyInstance() {
		WmiInstance instance = new WmiInstance("Telephony");

		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (hasColumn("Manufacturer"))
			instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
		if (hasColumn("ProductName"))
			instance.properties.add(new WmiProperty("ProductName", "8", "Phone"));
		if (hasColumn("ConfigManagerErrorCode")) {
			// A connected data state is checked before SIM readiness. Connected data reports 0
			// even with a ready SIM; a ready SIM with data not connected reports 64; anything else
			// keeps 22.
			String errorCode = "22";
			if (manager.getDataState() == TelephonyManager.DATA_CONNECTED)
				errorCode = "0";
			else if (manager.getSimState() == TelephonyManager.SIM_STATE_READY)
				errorCode = "64";

			instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "3", errorCode));
		}

		return instance;
	}

	private WmiInstance getWifiInstance() {
		WmiInstance instance = new WmiInstance("Wi-Fi");

		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (hasColumn("Manufacturer"))
			instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
		if (hasColumn("ProductName"))
			instance.properties.add(new WmiProperty("ProductName", "8", "Wi-Fi"));

		WifiInfo wi = wifiMan.getConnectionInfo();
		// Disabled Wi-Fi gives 22. Enabled Wi-Fi gives 0 when the SSID is non-null and stays 64
		// when it is null.
		String errorCode = "64";
		if (!wifiMan.isWifiEnabled()) {
			errorCode = "22";
		}else if (wi.getSSID() != null) {
			errorCode = "0";
		}

		if (hasColumn("ConfigManagerErrorCode"))
			instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "3", errorCode));

		// The MAC address comes from a second getConnectionInfo call and is read only while Wi-Fi
		// is enabled. The returned string is stored unchanged.
		if (hasColumn("MACAddress") && wifiMan.isWifiEnabled()) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();
			instance.properties.add(new WmiProperty("MACAddress", "8", macAddr));
		}

		return instance;
	}
}
