/*
 * Reports whether the device runs on external power, as 1 or 0. tryInitialize registers a
 * battery-change receiver once and passes it the sticky battery intent straight away, so
 * currentValue is set before the first read. Later broadcasts update currentValue and run the
 * inherited event only when the value flips. nextValue just converts the cached flag, and close
 * unregisters the receiver.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.apache.log4j.Logger;

public class PowerStateCounter extends CounterBase {
    private static final Logger Log = Logger.getLogger("SiteRemote Client:PerformanceCounter");
    private Context context;
    private BroadcastReceiver batteryLevelReceiver;
    /**
     * Cached plugged-in state. It starts false, so a first seed that finds external power always
     * fires the event.
     */
    private boolean currentValue = false;
    private boolean init = false;

    public PowerStateCounter(Context context, CounterDefinition batteryCounterDefinition) {
        super(batteryCounterDefinition);
        this.context = context;
    }

    private void initReceivers() {
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int ussb, ac;

                if(intent == null) { // no sticky battery intent, assume external power
                    ussb = BatteryManager.BATTERY_PLUGGED_USB;
                    ac = BatteryManager.BATTERY_PLUGGED_AC;

                    Log.trace(String.format("Power state '%d' (USSB=%d, AC=%d).", BatteryManager.BATTERY_PLUGGED_AC, ussb, ac));

                    if(!currentValue) {
                        currentValue = true;
                        event.run();
                    }
                }
                else {

                    ussb = BatteryManager.BATTERY_PLUGGED_USB;
                    ac = BatteryManager.BATTERY_PLUGGED_AC;

                    // EXTRA_PLUGGED defaults to -1 when absent, which matches neither constant, so
                    // a missing extra counts as not plugged.
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    Log.trace(String.format("Power state '%d' (USSB=%d, AC=%d).", plugged, ussb, ac));

                    // Only the AC and USB constants count as external power; any other plugged
                    // value gives false.
                    boolean val = plugged == ac || plugged == ussb;

                    if(val != currentValue) {
                        currentValue = val;
                        event.run();
                    }
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky intent or null.
        // Passing it to onReceive seeds the state without waiting for the next broadcast, and a
        // null result takes the assume-powered branch.
        Intent batteryStatus = context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        batteryLevelReceiver.onReceive(context, batteryStatus);
    }

    @Override
    public void close() {
        // Unregister errors are swallowed so close does not throw. init stays true, so a later
        // tryInitialize does not register the receiver again.
        try {
            if (batteryLevelReceiver != null) {
                context.unregisterReceiver(batteryLevelReceiver);
            }
        } catch (Exception e) {
        }

        batteryLevelReceiver = null;
    }


    @Override
    public float nextValue() {
        return currentValue ? 1 : 0;
    }

    @Override
    public boolean isInitialized() {
        return init;
    }

    @Override
    public boolean tryInitialize() {
        if(!isInitialized()) {
            initReceivers();
            this.init = true;
        }
        return true;
    }
}
