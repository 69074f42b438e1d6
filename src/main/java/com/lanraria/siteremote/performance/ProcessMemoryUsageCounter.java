/*
 * Reports this process's memory use. It prefers the first value from SystemInfo.readProcessMemory
 * and otherwise falls back to ActivityManager's total private dirty memory, converted to bytes.
 * The counter needs no setup, so both initialization methods report true.
 */
package com.lanraria.siteremote.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.lanraria.sysinfo.SystemInfo;

public class ProcessMemoryUsageCounter extends CounterBase {
    private Context context;
    private int[] pids;

    public ProcessMemoryUsageCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
        pids = new int[] { android.os.Process.myPid() };
    }

    @Override
    public float nextValue() {
        long[] mems = SystemInfo.readProcessMemory(pids[0]);
        float result = 0;

        // A null array, or -1 in the first slot, selects the ActivityManager fallback.
        if(mems != null && mems[0] != -1) {
            return mems[0];
        }
        else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
            for (int i = 0; i < memoryInfoArray.length; i++) {
                Debug.MemoryInfo pidMemoryInfo = memoryInfoArray[i];
                // getTotalPrivateDirty is in kilobytes, so multiplying by 1024 gives bytes: 2048
                // kB becomes 2097152. The loop returns on its first element, so only pids[0] is
                // used.
                return pidMemoryInfo.getTotalPrivateDirty() * 1024;
            }
            // Reached only when getProcessMemoryInfo returns an empty array, in which case result
            // is still 0.
            return result;
        }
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
