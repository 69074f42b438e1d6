package com.lanraria.siteremote;

import android.app.Application;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.core.LanraRiaActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * The kiosk with the SiteRemote stand-in, and the HTTP team root when a test serves files; the
 * SiteRemote tests start from here.
 */
public abstract class SiteRemoteKiosk {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;
	SiteRemoteStandIn server;
	WebView page;
	Process files;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
		if (server != null)
			server.close();
		if (files != null) {
			files.getOutputStream().close();
			files.waitFor();
		}
	}

	/**
	 * Starts the stand-in with the account admin:secret and the kiosk as the home screen, up to
	 * its root page.
	 */
	void startKiosk() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		final LanraRiaActivity kiosk = host.startHome();
		page = KioskHost.page(kiosk);
	}

	/**
	 * Serves the folder's files over HTTP to one user, given as "user:password", with the further
	 * options of stubs/servers/httpfiles.py; it logs to httpfiles.log in the stand-in's folder.
	 * @return the port
	 */
	int serveFiles(File folder, String... userAndOptions) throws Exception {
		String[] command = new String[3 + userAndOptions.length];
		command[0] = "python3";
		command[1] = "stubs/servers/httpfiles.py";
		command[2] = folder.getPath();
		System.arraycopy(userAndOptions, 0, command, 3, userAndOptions.length);
		files = new ProcessBuilder(command).redirectError(new File(server.dir, "httpfiles.log")).start();
		return new JSONObject(new BufferedReader(new InputStreamReader(files.getInputStream())).readLine()).getInt("port");
	}
}
