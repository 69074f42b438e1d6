package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.core.ScreenController;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

/**
 * The screen's power state for pages.
 */
@RPCInterface("system.power")
public class Power {

    private final ScreenController screenController;

    @Inject
    public Power(ScreenController screenController) {
        this.screenController = screenController;
    }

    @RPCMethod("isScreenOn")
    public boolean isScreenOn() {
        return screenController.isScreenOn();
    }

    @RPCMethod("wake")
    public void wake() {
        screenController.wake();
    }

    @RPCMethod("sleep")
    public void sleep() {
        screenController.sleep();
    }

    @RPCMethod("dim")
    public void dim() {
        screenController.dim();
    }

    @RPCMethod("restoreDefault")
    public void restoreDefault() {
        screenController.restoreDefault();
    }
}
