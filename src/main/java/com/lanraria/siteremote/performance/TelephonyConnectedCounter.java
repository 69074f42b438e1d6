/*
 * Reports whether mobile data is connected, as 1 or 0. nextValue queries
 * TelephonyManager.getDataState directly each time. The receiver registered by tryInitialize
 * listens for connectivity broadcasts and runs the inherited event whenever the data state differs
 * from the last one it saw.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class TelephonyConnectedCounter extends CounterBase {
    private Context context;
    public TelephonyManager telephonyManager;
    private BroadcastReceiver receiver;
    private boolean init = false;
    /**
     * Last state seen by the receiver, used only to detect changes; nextValue does not read it.
     */
    private boolean value = false;

    public TelephonyConnectedCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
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
        // Unregister errors are swallowed. init stays true, so a later tryInitialize does not
        // register again.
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
        // A repeated call returns true without registering another receiver.
        if(isInitialized()) return init;

        // Without a TelephonyManager no receiver is registered, yet init is still set and
        // readValue always yields false.
        if(telephonyManager != null) {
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

        init = true;

        return true;
    }

    private boolean readValue() {
        return telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
    }
}
