/*
 * Tracks battery charge as a percentage by listening for ACTION_BATTERY_CHANGED broadcasts;
 * nextValue only returns the last value the receiver stored. tryInitialize registers the receiver
 * once and close unregisters it.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryLevelCounter extends CounterBase {

    private float currentValue = 0;
    private Context context;
    private BroadcastReceiver batteryLevelReceiver;
    /**
     * Set once the receiver is registered, so repeated tryInitialize calls register only one
     * receiver.
     */
    private boolean init = false;

    public BatteryLevelCounter(Context context, CounterDefinition batteryCounterDefinition) {
        super(batteryCounterDefinition);
        this.context = context;
    }

    private void initReceivers() {
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no intent at all, the level counts as 100.
                if(intent == null) {
                    float value = 100;
                    if(value != currentValue) {
                        currentValue = value;
                        event.run();
                    }
                    return;
                }
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                if(rawlevel >= 0 && scale > 0) {
                    // Scales the raw level by the scale and truncates: level 45 of scale 50 gives
                    // 90.0. Only a changed value runs the inherited event, so listeners are not
                    // called for repeats.
                    float value = (int) (rawlevel * 100.0f / scale);
                    if(value != currentValue) {
                        currentValue = value;
                        event.run();
                    }
                }
                else {
                    // Missing or invalid extras reset the value to 0 without running the event.
                    currentValue = 0;
                }
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For this sticky broadcast registerReceiver returns the current battery intent or null,
        // which is passed straight to the receiver so a value exists before the first change
        // arrives.
        Intent i = context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        batteryLevelReceiver.onReceive(context, i);
    }

    @Override
    public void close()
    {
        // Errors from unregistering are ignored, and the field is cleared in any case.
        try {
            if (batteryLevelReceiver != null) {
                context.unregisterReceiver(batteryLevelReceiver);
            }
        }
        catch(Exception ex)
        {
        }
        batteryLevelReceiver = null;
    }

    @Override
    public float nextValue() {
        return currentValue;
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
