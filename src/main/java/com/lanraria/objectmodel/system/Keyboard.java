/*
 * Shows and hides the on-screen keyboard for the current activity from ActivityProvider, as the
 * "system.keyboard" RPC interface.
 */
package com.lanraria.objectmodel.system;

import android.app.Activity;
import android.view.View;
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
        Activity activity = activityProvider.getActivity();
        InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // When nothing in the activity has focus, the window's decor view is used so the request
        // still has a view to target.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }
    @RPCMethod("hide")
    public void hide() {
        Activity activity = activityProvider.getActivity();
        InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding uses the decor view's window token rather than a focused view, so it works
        // whether or not any view has focus.
        mgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
