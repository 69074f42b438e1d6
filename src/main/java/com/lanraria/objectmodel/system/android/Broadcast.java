/*
 * Bridges Android broadcasts to RPC callers under the name "system.android.broadcast".
 * registerReceiver wraps a caller's callback ID in a BroadcastReceiver. It keeps that receiver in
 * receivers under a locally issued integer handle and registers it with the BroadcastManager. Each
 * intent received has its extras forwarded as a JSON object through ObjectModel.sendCallback.
 * removeReceiver takes a handle back out, dispose removes every remaining handle, and
 * sendBroadcast builds an Intent from a JSON options object and hands it to the BroadcastManager.
 */
package com.lanraria.objectmodel.system.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastManager;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.android.broadcast") 
public class Broadcast implements Disposable { 
	private final BroadcastManager broadcast; 
	private final ObjectModel objectModel; 
	
	@Inject 
	public Broadcast(BroadcastManager broadcast, ObjectModel objectModel) { 
		this.broadcast = broadcast;
		this.objectModel = objectModel;
	} 

	/**
	 * Source of receiver handles; they start at 0 and one instance never issues the same handle
	 * twice.
	 */
	int nextID = 0;
	
	/**
	 * Maps each handle to its receiver so removeReceiver and dispose can find the object that was
	 * registered.
	 */
	private HashMap<Integer, BroadcastReceiver> receivers = new HashMap<>();

	public int registerReceiver(final String action, final int callbackID) { 
		// Post-increment: the first call returns 0, the next 1, and so on.
		final int id = nextID++;
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayList<Pair<String, Object>> items = new ArrayList<>();
				// Intents without extras are reported with an empty object
				Set<String> keys = intent.getExtras() != null ? intent.getExtras().keySet() : Collections.<String>emptySet();
				JSONObject extras = new JSONObject();
	
				// If JSONObject.put rejects an extra's value, it throws JSONException and that key
				// is left out of the callback object, while the remaining keys are still sent.
				for (String key : keys) {
					try {
						extras.put(key, intent.getExtras().getSerializable(key));
					} catch (JSONException e) {
					}
				}
				// The callback carries null as its second argument and the extras object as its
				// third, e.g. {"level":42}.
				objectModel.sendCallback(callbackID,  null, extras);
			}
		};
		receivers.put(id, receiver);
		broadcast.registerReceiver(receiver, new IntentFilter(action));
		// The returned handle is the only way the caller can later unregister this receiver
		// through removeReceiver.
		return id;
	}
	
	public void removeReceiver(int id) {
		BroadcastReceiver receiver = receivers.remove(id);
		broadcast.unregisterReceiver(receiver);
	}
	
	/**
	 * Every key of options is optional, but a key that is present with the wrong JSON type makes
	 * its getter throw JSONException, which reaches the caller before anything is broadcast.
	 */
	public void sendBroadcast(JSONObject options) throws JSONException {
		Intent intent = new Intent();
		if (options.has("action")) {
			intent.setAction(options.getString("action"));
		}
		if (options.has("data")) {
			intent.setData(Uri.parse(options.getString("data")));
		}
		if (options.has("categories")) {
			JSONArray categories = options.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				intent.addCategory(categories.getString(i));
			}
		}
		if (options.has("type")) {
			intent.setType(options.getString("type"));
		}		
		if (options.has("component")) {
			// A string not in "package/class" form gives a null component.
			intent.setComponent(ComponentName.unflattenFromString(options.getString("component")));
		}
		if (options.has("extras")) {			
			// Each entry needs string fields name, type and value. For example,
			// {"name":"level","type":"int","value":"42"} puts the int 42 under "level". Type is
			// matched case-insensitively, and an unrecognised type adds nothing.
			JSONArray extras = options.getJSONArray("extras");
			for (int i = 0; i < extras.length(); i++) {
				JSONObject extra = extras.getJSONObject(i);
				String name = extra.getString("name");
				String type = extra.getString("type");
				String value = extra.getString("value");
				if (type.equalsIgnoreCase("string")) {
					intent.putExtra(name, value);
				} else if (type.equalsIgnoreCase("boolean") || type.equalsIgnoreCase("bool")) {
					// parseBoolean yields true only for "true" in any letter case; any other
					// value, including "1", becomes false.
					intent.putExtra(name, Boolean.parseBoolean(value));
				} else if (type.equalsIgnoreCase("byte")) {
					// Numeric parses here and below throw NumberFormatException on malformed or
					// out-of-range text, e.g. "300" for a byte, which aborts the broadcast.
					intent.putExtra(name,Byte.parseByte(value));
				} else if (type.equalsIgnoreCase("char")) {
					// Only the first character is kept; an empty value throws
					// StringIndexOutOfBoundsException.
					intent.putExtra(name, value.charAt(0));
				} else if (type.equalsIgnoreCase("short")) {
					intent.putExtra(name, Short.parseShort(value));
				} else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
					intent.putExtra(name,  Integer.parseInt(value));
				} else if (type.equalsIgnoreCase("float")) {
					intent.putExtra(name, Float.parseFloat(value));
				} else if (type.equalsIgnoreCase("double")) {
					intent.putExtra(name, Double.parseDouble(value));
				} else if (type.equalsIgnoreCase("charSequence")) {
					intent.putExtra(name, (CharSequence)(value));
				} 
			}			
		}
		if (options.has("flags")) {
			// setFlags replaces any flags already on the intent with this integer rather than
			// adding to them.
			intent.setFlags(options.getInt("flags"));
		}
		broadcast.broadcast(intent, false);
	}
	

	@Override
	public void dispose() {	
		// removeReceiver deletes from receivers, so walking the live key set would throw
		// ConcurrentModificationException; a copy of the keys is walked instead.
		for (int id : new ArrayList<>(receivers.keySet())) {
			removeReceiver(id);
		}
	}
}
