/*
 * Uploads a batch of log messages from RemoteLogHandler as a "sendLog" command, leaving out
 * ignored levels and facilities. getMessages fills firstSent and lastSent with the range it
 * scanned. When the server completes the command, that range is deleted and the store is trimmed.
 */
package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.RemoteLogHandler;
import com.lanraria.siteremote.blackboard.Ref;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LogFileCommand extends Command {
	
	private RemoteLogHandler logManager;
	/**
	 * Bounds of the scanned message range; a bound not set by getMessages is passed on as -1.
	 */
	private Ref<Long> firstSent = new Ref<Long>();
	private Ref<Long> lastSent = new Ref<Long>();
	private int maxCountToSave;
	private int maxCountToSend;
	private List<Integer> ignoredLevels;
	private List<String> ignoredFacilities;

	public LogFileCommand(RemoteLogHandler logManager, int maxCountToSave, int maxCountToSend,List<Integer> ignoredLevels,
			List<String> ignoredFacilities) {
		super("sendLog", 1);
		
		this.logManager =logManager;
		this.ignoredFacilities = ignoredFacilities;
		this.ignoredLevels = ignoredLevels;
		this.maxCountToSave = maxCountToSave;
		this.maxCountToSend = maxCountToSend;
	}

	@Override
	public JSONArray getData()
			throws CommandException {
		JSONArray array = null;
		try{
			// If every scanned message was filtered out, that range is deleted and the next batch
			// is tried, until firstSent comes back as -1.
			do{
				List<RemoteLogHandler.LogMessage> sub = logManager.getMessages(maxCountToSend, new RemoteLogHandler.Predicate() {

					@Override
					public boolean call(RemoteLogHandler.LogMessage m) {
						return  (ignoredLevels == null || !ignoredLevels.contains(m.level)) &&
								(ignoredFacilities == null || !ignoredFacilities.contains(m.facility));
					}
				}, firstSent,
					lastSent);
				if (sub.size() > 0){
					// The batch is serialized with Gson, reparsed, and wrapped in an outer array;
					// a JSON parse error returns null.
					JSONArray logMessages = new JSONArray(defaultGson.toJson(sub));
					array = new JSONArray();
					array.put(logMessages);
					break;
				}else{
					logManager.deleteMessages(firstSent.get() == null ? -1 : firstSent.get(), lastSent.get() == null ? -1: lastSent.get());
					if(firstSent.get() == -1) break;
				}
			}while(true);
		}catch(JSONException ex){
			array = null;
		}
		return array;
	}

	@Override
	public void complete(Object result, Object error)
			throws CommandException {
		super.complete(result, error);
		// The second argument is, for example, min(5000/10+1, 1000) = 501 for 5000, and 1000 for
		// 20000.
		logManager.limitMessagesTo(maxCountToSave, Math.min(maxCountToSave / 10 + 1, 1000));
		// Deletes only the range sent with this command.
		logManager.deleteMessages(firstSent.get() == null ? -1 : firstSent.get(), lastSent.get() == null ? -1: lastSent.get());
	}
}
