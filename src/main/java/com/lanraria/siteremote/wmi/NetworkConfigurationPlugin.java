/*
 * Describes the active network connection as one "Network" instance. For Wi-Fi it adds the SSID
 * and, when DhcpInfo is present, the subnet mask, gateway, DHCP server and a fixed DHCPEnabled
 * flag. Other connection types get only their type name. IP addresses from NetworkAddressCollector
 * are added for every type. Failures go to this class's own log4j logger.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.lanraria.sysinfo.NetworkAddressCollector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NetworkConfigurationPlugin extends WmiPlugin {
	private static Logger Log = Logger.getLogger("SiteRemote Client:WMI");

	private Context context;

	public NetworkConfigurationPlugin(Context context) {
		if (context == null) throw new IllegalArgumentException("context");
		this.context = context;
	}

	@Override
	public void close() {
	}

	@Override
	public WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active. The getType call below
			// then throws, the outer catch handles it, and the result has no instance.
			NetworkInfo ni = cm.getActiveNetworkInfo();

			WmiInstance instance = new WmiInstance("Network");

			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wim= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi=wim.getConnectionInfo();
				DhcpInfo di=wim.getDhcpInfo();

				if (hasColumn("Description"))
					instance.properties.add(new WmiProperty("Description", "8", ni.getTypeName() + "(" + wi.getSSID() + ")"));
				if (di != null && hasColumn("IPSubnet")){
					// formatIpAddress reads the int low byte first, matching how DhcpInfo stores
					// addresses, so a netmask of 0x00FFFFFF becomes 255.255.255.0.
					String netmask = Formatter.formatIpAddress(di.netmask);
					instance.properties.add(new WmiProperty("IPSubnet", "8", netmask));
				}
				if (di != null && hasColumn("DefaultIPGateway")){
					String ip = Formatter.formatIpAddress(di.gateway);
					instance.properties.add(new WmiProperty("DefaultIPGateway", "8", ip));
				}
				if (di != null && hasColumn("DHCPServer")) {
					String ip = Formatter.formatIpAddress(di.serverAddress);
					instance.properties.add(new WmiProperty("DHCPServer", "8", ip));
				}
				// DHCPEnabled is a constant true whenever DhcpInfo exists and is not derived from
				// its fields.
				if (di != null && hasColumn("DHCPEnabled"))
					instance.properties.add(new WmiProperty("DHCPEnabled", "11", "true"));
			}
			else {
				if (hasColumn("Description"))
					instance.properties.add(new WmiProperty("Description", "8", ni.getTypeName()));
			}

			if (hasColumn("IPAddress")) {
				try {
					String ip = StringUtils.join(NetworkAddressCollector.getIpAddresses(), ';');
					instance.properties.add(new WmiProperty("IPAddress", "8", ip));
				} catch (Throwable t) {
				}
			}
			result.instances.add(instance);
		} catch (Throwable t) {
			Log.warn("Failed getting Wi-Fi wmi information: " + t.getMessage(), t);
		}

		return result;
	}
}
