package com.lanraria.siteremote;

/**
 * Where and as whom the device connects to the SiteRemote server. A page passes it to register
 * and unregister; only server, port, guid and token are stored after a registration.
 */
public class ConnectionInfo {

	public ConnectionInfo() {
	}

	/**
	 * The XMPP domain of the server.
	 */
	public String server;
	public int port;
	/**
	 * The account that registers or unregisters the device.
	 */
	public String userName;
	public String password;
	/**
	 * The machine id the server gave at registration.
	 */
	public String guid;
	/**
	 * The token the server gave at registration.
	 */
	public String token;
}
