/*
 * Keeps the latest battery state and reports it to script callbacks over RPC. The constructor
 * registers a receiver for battery-changed broadcasts and uses the intent that registration
 * returns to seed the status, so getStatus has a value at once. Each later broadcast is reduced to
 * a percentage, a plug source and a charge status. Only when that triple differs from the stored
 * one is it stored and sent as JSON to every registered listener. dispose unregisters the
 * receiver.
 */
package com.lanraria.objectmodel.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastManager;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.battery")
public class Battery implements Disposable {

	private final BroadcastManager broadcast;
	private ObjectModel objectModel;
	private BatteryStatusReceiver batteryStatusReceiver;
	private BatteryStatus status;

	/**
	 * Locked on the list itself, both when it changes and while the receiver notifies listeners.
	 */
	private List<Integer> changeListeners;

	@Inject
	public Battery(BroadcastManager broadcast, ObjectModel objectModel) {

		this.broadcast = broadcast;
		this.objectModel = objectModel;

		this.batteryStatusReceiver = new BatteryStatusReceiver();
		this.changeListeners = new ArrayList<Integer>();

		Intent initialBatteryStatus = this.broadcast.registerReceiver(this.batteryStatusReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		this.status = new BatteryStatus(initialBatteryStatus);
	}

	@RPCMethod("registerChangedListener")
	public void registerChangedListener(int callbackId) {
		synchronized (this.changeListeners){
			// Duplicates are kept, so an ID registered twice gets two callbacks for each change.
			this.changeListeners.add(callbackId);
		}
	}

	@RPCMethod("unregisterChangedListener")
	public void unregisterChangedListener(int callbackId){
		synchronized(this.changeListeners) {
			// Boxing selects remove(Object), so the ID is removed by value and not used as an
			// index. Only the first occurrence is removed.
			this.changeListeners.remove(Integer.valueOf(callbackId));
		}
	}

	@RPCMethod("status")
	public JSONObject getStatus() {
		return this.status.toJSON();
	}

	class BatteryStatusReceiver extends BroadcastReceiver {

		public BatteryStatusReceiver() {
		}

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			BatteryStatus newBatteryStatus = new BatteryStatus(arg1);
			// Compares by value through BatteryStatus.equals. A broadcast with the same
			// percentage, plug source and status therefore causes no callbacks.
			if(Battery.this.status == null || !Battery.this.status.equals(newBatteryStatus)) {
				Battery.this.status = newBatteryStatus;
				synchronized (changeListeners) {
					for (int callbackId : changeListeners) {
						// Sends the outer status field that was just assigned, serialized once for
						// each listener.
						objectModel.sendCallback(callbackId, null, status.toJSON());
					}
				}
			}
		}
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		this.broadcast.unregisterReceiver(this.batteryStatusReceiver);
	}

	class BatteryStatus {
		/**
		 * These defaults stay only when the intent is null: 100 percent, "ac" and "full".
		 */
		private int percentage = 100;
		private String plugged = "ac";
		private String status = "full";

		public BatteryStatus(Intent batteryIntent){
			if(batteryIntent != null)  {
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// A missing status extra defaults to full, and a missing plug extra defaults to
				// AC.
				int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);

				// A missing level or scale (default -1) leaves 0 percent. For example, level 45 on
				// scale 60 rounds to 75.
				percentage = 0;
				if(level >= 0 && scale > 0){
					percentage = Math.round(100f * level / scale);
				}

				this.status = getStatusString(status);
				this.plugged = getPluggedString(plugged);
			}
		}

		@Override
		public boolean equals(Object o){
			if(o instanceof BatteryStatus) {
				BatteryStatus otherBatteryStatus = (BatteryStatus)o;
				return (this.percentage == otherBatteryStatus.percentage &&
						this.plugged.equals(otherBatteryStatus.plugged) &&
						this.status.equals(otherBatteryStatus.status));
			}

			return false;
		}

		private String getStatusString(int status) {
			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					return "charging";
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					return "discharging";
				case BatteryManager.BATTERY_STATUS_FULL:
					return "full";
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					return "not-charging";
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				default :
					return "unknown";
			}
		}

		private String getPluggedString(int plugged) {
			switch (plugged) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					return "ac";
				case BatteryManager.BATTERY_PLUGGED_USB:
					return "usb";
				// A plug code of 0 means the device runs on battery. The code -1 and any code not
				// listed map to "unknown".
				case 0 :
					return "battery";
				default:
				case -1:
					return "unknown";
			}
		}

		/**
		 * Builds an object with the keys percentage, plugged and status. A put failure is
		 * swallowed, and the object is returned as filled so far.
		 */
		private JSONObject toJSON() {
			JSONObject json = new JSONObject();

			try {
				json.put("percentage", percentage);
				json.put("plugged", plugged);
				json.put("status", status);
			}
			catch (JSONException e) {
				//  We don't care about this exception, since our JSON is nearly 100% hard-coded.
			}
			
			return json;
		}
	}
}
