package com.lanraria.siteremote.performance;

import android.os.SystemClock;

/**
 * The time since the device booted, in seconds.
 */
public class UptimeCounter extends CounterBase {

    public UptimeCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    @Override
    public float nextValue() {
        return SystemClock.elapsedRealtime() / 1000f;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }
}
