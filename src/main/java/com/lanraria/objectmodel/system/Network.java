/*
 * Relays connectivity changes from the event bus to registered integer callback handles. The
 * constructor registers the instance on the EventBus, so handleConnectivityChangedEvent receives
 * each ConnectivityChangedEvent and sends its connected flag to every handle through
 * ObjectModel.sendCallback. dispose unregisters the instance from the bus.
 */
package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.events.ConnectivityChangedEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.List;

@RPCInterface( "system.network" )
public class Network implements Disposable {
    EventBus eventBus;
    ObjectModel objectModel;

    private List<Integer> connectivityChangedListeners;

    @Inject
    public Network(EventBus eventBus, ObjectModel objectModel) {
        this.eventBus = eventBus;
        this.objectModel = objectModel;
        connectivityChangedListeners = new ArrayList<Integer>();
        this.eventBus.register(this);
    }

    public void registerConnectivityChangedListener(int handle) {
        synchronized (connectivityChangedListeners) {
            connectivityChangedListeners.add(handle);
        }
    }

    public void unregisterConnectivityChangedListener(int handle) {
        synchronized (connectivityChangedListeners) {
            // Boxing the handle makes List.remove match by value, whereas remove(int) would treat
            // it as an index. Only one occurrence is removed, and add accepts the same handle more
            // than once.
            connectivityChangedListeners.remove(new Integer(handle));
        }
    }

    @Subscribe
    @RPCHideMethod
    public void handleConnectivityChangedEvent(ConnectivityChangedEvent event) {
        List<Integer> handles;
        // The handles are copied under the lock and the callbacks are sent outside it, so a
        // callback that registers or unregisters a handle neither blocks on the lock nor changes
        // the list being iterated.
        synchronized (connectivityChangedListeners) {
            handles = new ArrayList<Integer>(connectivityChangedListeners);
        }
        for (int handle : handles)
            objectModel.sendCallback(handle, null, event.connected);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        eventBus.unregister(this);
    }
}
