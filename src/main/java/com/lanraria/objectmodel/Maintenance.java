/*
 * Mirrors the maintenance mode of a MaintenanceManager to RPC callers. The constructor caches the
 * current mode and subscribes to changes. When a notification differs from the cached value, the
 * cache is updated and every registered handle is called with the new mode. The listener set and
 * the cache share one lock object, and dispose ends the subscription.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.jobs.MaintenanceManager;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("maintenance")
public class Maintenance implements Disposable {

    ObjectModel objectModel;
    MaintenanceManager maintenanceManager;
    Set<Integer> modeChangedListeners = new HashSet<Integer>();
    Object sync = new Object();
    boolean maintenanceActive;
    MaintenanceManager.MaintenanceModeChangedSubscription subscription;

    @Inject
    public Maintenance(ObjectModel objectModel, MaintenanceManager maintenanceManager) {
        this.objectModel = objectModel;
        this.maintenanceManager = maintenanceManager;

        maintenanceActive = maintenanceManager.isMaintenanceActive();

        subscription = maintenanceManager.subscribe(new MaintenanceManager.MaintenanceModeChangedListener() {

            @Override
            public void onChanged(boolean active) {

                synchronized (sync) {

                    // Repeated notifications with an unchanged mode are dropped, so handles see
                    // only real transitions.
                    if (maintenanceActive != active) {

                        maintenanceActive = active;

                        // Iterating over a copy keeps the loop intact if a callback registers or
                        // removes a handle on the same thread, since the lock is reentrant.
                        for (int handle : new HashSet<Integer>(modeChangedListeners)) {
                            objectModel.sendCallback(handle, null, active);
                        }
                    }
                }
            }
        });
    }

    public void registerModeChangedListener(int handle) {
        synchronized (sync) {
            modeChangedListeners.add(handle);
        }
    }

    public void unregisterModeChangedListener(int handle) {
        synchronized (sync) {
            modeChangedListeners.remove(handle);
        }
    }

    public void changeMode(boolean active) {
        maintenanceManager.changeMode(active);
    }

    public boolean isActive() {
        // Reads the manager directly instead of the cached flag, so the answer does not depend on
        // the subscription having run.
        return maintenanceManager.isMaintenanceActive();
    }


    @Override
    @RPCHideMethod
    public void dispose() {
        subscription.unsubscribe();
    }
}
