package com.lanraria.siteremote.jobs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.blackboard.TrackedBlackboardInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Synchronizes the blackboard with the server. First the server's entries (StC.) changed since the
 * version applied last are fetched with "getBlackboardChanges" and applied; then the client's
 * entries (CtS.) changed since the version the server acknowledged last are sent with
 * "sendBlackboardChanges". A change is {Key (relative to the prefix), Type (the Java class of the
 * value, null for a removed key), Value (the value as JSON), ExpirationTime}.
 */
public class SynchronizeBlackboardJob extends Job {

	private static Logger Log = Logger.getLogger("SiteRemote Client:Job");

	private static final String ServerPrefix = "StC.";
	private static final String ClientPrefix = "CtS.";

	private final BlackboardManagerInterface blackboardManager;

	public SynchronizeBlackboardJob(BlackboardManagerInterface blackboardManager) {
		super("SynchronizeBlackboard");
		this.blackboardManager = blackboardManager;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException {
		try {
			receiveServerChanges();
			sendClientChanges();
		} catch (BlackboardException e) {
			throw new JobException(getName(), e.getMessage(), Result.JobException, e);
		}
		setProgress(65535);
		setState(ExecutionState.Completed);
		return true;
	}

	private void receiveServerChanges() throws CommandException, BlackboardException {
		BlackboardInterface board = blackboardManager.Get(ServerPrefix);
		try {
			Ref<Long> applied = new Ref<Long>();
			board.TryGetAppliedVersion(applied);
			SimpleCommand<Object[]> command = new SimpleCommand<Object[]>("getBlackboardChanges", 1,
					new Object[] { ServerPrefix, applied.get() }, true, JsonObject.class);
			JsonObject answer = connection.sendCommand(command) ? (JsonObject) command.getResult() : null;
			if (answer == null)
				throw new CommandException(command.getName(), "No answer.");
			long version = answer.get("Version").getAsLong();
			if (version == applied.get())
				return;
			List<BlackboardPair> changes = new ArrayList<BlackboardPair>();
			for (JsonElement element : answer.getAsJsonArray("Changes"))
				changes.add(fromJson(element.getAsJsonObject()));
			board.ApplyChanges(version, changes);
			Log.info("SynchronizeBlackboardJob: applied " + changes.size() + " server changes, version " + version);
		} finally {
			board.Close();
		}
	}

	private void sendClientChanges() throws CommandException, BlackboardException {
		TrackedBlackboardInterface board = blackboardManager.GetTracked(ClientPrefix);
		try {
			Ref<Long> acknowledged = new Ref<Long>();
			boolean known = board.TryGetAppliedVersion(acknowledged);
			Ref<Long> version = new Ref<Long>();
			Ref<Collection<BlackboardPair>> changes = new Ref<Collection<BlackboardPair>>();
			if (!board.TryGetChanges(known ? acknowledged.get() + 1 : null, version, changes))
				return;
			JsonArray list = new JsonArray();
			for (BlackboardPair pair : changes.get())
				list.add(toJson(pair));
			Command command = new SimpleCommand<Object[]>("sendBlackboardChanges", 1, new Object[] { ClientPrefix, version.get(), list }, true, null);
			if (!connection.sendCommand(command))
				throw new CommandException(command.getName(), "The changes were not sent.");
			// The acknowledged version is kept as the board's applied version.
			board.ApplyChanges(version.get(), Collections.<BlackboardPair>emptyList());
			board.RemoveDeletionChanges(version.get() + 1);
			Log.info("SynchronizeBlackboardJob: sent " + list.size() + " client changes, version " + version.get());
		} finally {
			board.Close();
		}
	}

	private static JsonObject toJson(BlackboardPair pair) {
		JsonObject change = new JsonObject();
		Object value = pair.Value.Value;
		change.addProperty("Key", pair.Key);
		change.addProperty("Type", value == null ? null : value.getClass().getName());
		change.add("Value", value == null ? null : Command.defaultGson.toJsonTree(value));
		change.add("ExpirationTime", Command.defaultGson.toJsonTree(pair.Value.ExpirationTime));
		return change;
	}

	private static BlackboardPair fromJson(JsonObject change) throws BlackboardException {
		JsonElement type = change.get("Type");
		JsonElement expiration = change.get("ExpirationTime");
		Object value = null;
		if (type != null && !type.isJsonNull()) {
			try {
				value = Command.defaultGson.fromJson(change.get("Value"), Class.forName(type.getAsString()));
			} catch (ClassNotFoundException e) {
				throw new BlackboardException("Unknown value type " + type.getAsString(), e);
			}
		}
		DateTime expirationTime = expiration == null || expiration.isJsonNull() ? Expirable.NeverExpiredTime
				: Command.defaultGson.fromJson(expiration, DateTime.class);
		return new BlackboardPair(change.get("Key").getAsString(), new Expirable(value, expirationTime));
	}
}
