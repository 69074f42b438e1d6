/*
 * Reports whether Wi-Fi is connected to a network, as 1 or 0. nextValue asks WifiManager each
 * time. tryInitialize registers a connectivity receiver once, and it runs the inherited event
 * whenever that answer differs from the last one stored in value. close unregisters the receiver
 * and swallows any error.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiConnectedCounter extends CounterBase {
    private Context context;
    private WifiManager wifiManager;
    private BroadcastReceiver receiver;
    private boolean init = false;
    /**
     * Last state seen by the receiver, used only for change detection; nextValue does not read it.
     */
    private boolean value = false;

    public WiFiConnectedCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public float nextValue() {
        boolean val = readValue();
        return val ? 1 : 0;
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
            // With no WifiManager no receiver is registered, but init is still set, so readValue
            // keeps returning false.
            if(wifiManager != null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean newValue = readValue();
                        if (newValue != value) {
                            value = newValue;
                            event.run();
                        }
                    }
                };
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // init stays true after close, so the receiver is not registered again.
            init = true;
        }
        return true;
    }

    private boolean readValue() {

        if(wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getNetworkId returns -1 when not associated with a network. When it is associated,
            // the result still depends on Wi-Fi being enabled.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                return wifiManager.isWifiEnabled();
            }
        }

        return false;
    }
}
