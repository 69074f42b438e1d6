/*
 * Counter whose value is the third entry of the array from SystemInfo.readMemInfo, read again on
 * each nextValue call; it needs no setup, so it always reports itself initialized.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;

import com.lanraria.sysinfo.SystemInfo;

public class AvailableMemoryCounter extends CounterBase {

    private Context context;

    public AvailableMemoryCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
    }

    @Override
    public float nextValue() {
        long[] memInfo = SystemInfo.readMemInfo(this.context);
        // A null array from readMemInfo is reported as 0.
        if(memInfo == null)
            return 0.0f;
        return (float)memInfo[2];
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
