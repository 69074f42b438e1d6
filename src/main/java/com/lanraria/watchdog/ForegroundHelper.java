package com.lanraria.watchdog;

import android.os.Build;

import com.google.inject.Inject;

public class ForegroundHelper {
    static {
        // The native methods below need this library loaded before any instance is used.
        System.loadLibrary("lanraria-jni");
    }

    @Inject
    public ForegroundHelper() {
    }

    /**
     * Returns the primary ABI. On API 21+ it returns an empty string when the device lists none.
     */
    public String getAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        } else {
            return Build.CPU_ABI;
        }
    }

    public native boolean supportsNeon();
    public native void killParentlessProcesses();
}
