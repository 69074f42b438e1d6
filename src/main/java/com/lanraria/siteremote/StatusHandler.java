package com.lanraria.siteremote;

import android.content.Context;

import com.lanraria.siteremote.jobs.ApplicationListCommand;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ICommandConnection;

import org.apache.log4j.Logger;

/**
 * Tells the server the status of the device's applications ("sendApplicationList") once per
 * connection, on the first pass of the job loop that reaches the server.
 */
public class StatusHandler {

	private static Logger Log = Logger.getLogger("SiteRemote Client");

	private final Context context;
	private final ICommandConnection connection;
	private boolean sent;

	public StatusHandler(Context context, ICommandConnection connection) {
		this.context = context;
		this.connection = connection;
	}

	public void sendStatus() {
		if (sent)
			return;
		try {
			sent = connection.sendCommand(new ApplicationListCommand(context, "sendApplicationList", 1));
		} catch (CommandException e) {
			Log.warn("StatusHandler: the server refused the application list: " + e.getMessage());
		}
	}
}
