package com.lanraria.sysinfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network interfaces of the device, their addresses and byte counters.
 */
public class NetworkAddressCollector {

	private NetworkAddressCollector() {
	}

	public static boolean isAvailable(String interfaceName) {
		try {
			return NetworkInterface.getByName(interfaceName) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	public static long getTxBytes(String interfaceName) throws IOException {
		return readStatistic(interfaceName, "tx_bytes");
	}

	public static long getRxBytes(String interfaceName) throws IOException {
		return readStatistic(interfaceName, "rx_bytes");
	}

	private static long readStatistic(String interfaceName, String name) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + interfaceName + "/statistics/" + name));
		try {
			return Long.parseLong(reader.readLine().trim());
		} catch (NumberFormatException e) {
			throw new IOException("Unreadable counter " + name + " of " + interfaceName, e);
		} finally {
			reader.close();
		}
	}

	/**
	 * Addresses of every interface that is up, loopback excepted.
	 */
	public static List<String> getIpAddresses() {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback())
					continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
					result.add(address.getHostAddress());
			}
		} catch (SocketException e) {
			// no interfaces to report
		}
		return result;
	}
}
