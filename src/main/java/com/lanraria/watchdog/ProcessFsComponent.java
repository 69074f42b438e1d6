package com.lanraria.watchdog;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;

public class ProcessFsComponent implements WatchComponent {
    Context context;
    ForegroundHelper helper;
    int counter = 0;

    @Inject
    public ProcessFsComponent(Context context) {
        this.context = context;
        helper = new ForegroundHelper();
    }

    @Override
    public void restore() {
    }

    @Override
    public void run() {
        // Runs the native cleanup on the first call and every 64th call after it, and only below
        // API 23.
        if (counter++ % 64 == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            helper.killParentlessProcesses();
        }
    }
}
