package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

/**
 * The progress bar of the kiosk window (the window feature the kiosk activity requests).
 */
@RPCInterface("system.progress")
public class Progress {

    private final ActivityProvider activityProvider;

    @Inject
    public Progress(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * value runs from 0 to 10000, where 10000 is complete.
     */
    @SuppressWarnings("deprecation")
    @MethodRunOnUIThread
    @RPCMethod("set")
    public void set(int value) {
        activityProvider.getActivity().setProgress(value);
    }

    @SuppressWarnings("deprecation")
    @MethodRunOnUIThread
    @RPCMethod("visible")
    public void setVisible(boolean visible) {
        activityProvider.getActivity().setProgressBarVisibility(visible);
    }
}
