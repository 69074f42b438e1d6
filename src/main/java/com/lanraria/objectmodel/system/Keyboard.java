package com.lanraria.objectmodel.system;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface( "system.keyboard" )
public class Keyboard {

    private final ActivityProvider activityProvider;

    @Inject
    public Keyboard(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }
    @RPCMethod("show")
    public void show() {
        InputMethodManager mgr = (InputMethodManager)activityProvider.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    @RPCMethod("hide")
    public void hide() {
        InputMethodManager mgr = (InputMethodManager)activityProvider.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
