/*
 * Reports Wi-Fi signal strength as a 0-100 level collected in a PerformanceValueAccumulator.
 * tryInitialize seeds the accumulator with the current level. It also registers an RSSI-change
 * receiver that adds each new level and runs the inherited event once the samples span more than
 * one minute. nextValue reads the accumulator through getAvgValueAndRestart and returns 0 before
 * initialization.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiRssiCounter extends CounterBase {
    private Context context;
    private BroadcastReceiver receiver;

    /**
     * Stays null until tryInitialize, which is why nextValue checks for null.
     */
    private PerformanceValueAccumulator value;
    private boolean init = false;

    public WiFiRssiCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
    }

    @Override
    public float nextValue() {
        return value == null ? 0 : value.getAvgValueAndRestart();
    }

    @Override
    public boolean isInitialized() {
        return init;
    }

    @Override
    public void close() {
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }

        receiver = null;
    }

    @Override
    public boolean tryInitialize() {
        if(!isInitialized()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            float initValue = 0;
            if (wifiInfo != null) {
                // calculateSignalLevel with 101 levels maps RSSI onto 0-100, so the level reads as
                // a percentage; with no connection info the seed is 0.
                initValue = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
            }
            value = new PerformanceValueAccumulator(initValue);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without EXTRA_NEW_RSSI yields 0, which goes through
                    // calculateSignalLevel like any other reading.
                    int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                    value.addValue(WifiManager.calculateSignalLevel(rssi, 101));

                    //If values have been collected for more than a minute, update performance
                    if(value.getDurationInMin() > 1) {
                        event.run();
                    }
                }
            };

            context.registerReceiver(receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

            // init stays true after close, so a later tryInitialize neither reseeds the
            // accumulator nor registers again.
            init = true;
        }
        return true;
    }
}
