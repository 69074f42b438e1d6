/*
 * Exposes user activity tracking to RPC clients by delegating idle timeout, activity source
 * selection, locks and idle or activity signals to a UserActivityMonitor. Client callbacks are
 * integer handles that ObjectModel.sendCallback invokes. Idle and active handles are notified when
 * the EventBus delivers an ActivityState to the inner EventHandlers. Per-source listeners are
 * attached directly to an ActivityDeactivator taken from the DeactivatorRegistry. Locks and
 * per-source listeners made here are remembered, so dispose can release and detach them; dispose
 * also unregisters the handlers registered in the constructor.
 */
package com.lanraria.objectmodel;

import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivityDeactivator;
import com.lanraria.activitytracker.ActivityListener;
import com.lanraria.activitytracker.ActivityState;
import com.lanraria.activitytracker.DeactivatorRegistry;
import com.lanraria.activitytracker.UserActivityMonitor;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RPCInterface("activityTracker")
public class ActivityTracker implements Disposable {

    UserActivityMonitor activityTracker;
    EventBus eventBus;
    ObjectModel objectModel;
    DeactivatorRegistry activitySources;
    EventHandlers eventHandlers;

    /**
     * Lock ids handed out by acquireLock and not yet released through releaseLock; dispose
     * releases whatever is still here.
     */
    Set<Integer> activityLocks = new HashSet<Integer>();
    /**
     * Handles called with no arguments when the user becomes active; as a set, registering a
     * handle twice still yields one callback.
     */
    Set<Integer> userActiveListeners = new HashSet<Integer>();
    /**
     * Handles called with the inactivity value carried by the ActivityState when the user goes
     * idle.
     */
    Set<Integer> userIdleListeners = new HashSet<Integer>();
    /**
     * Maps each callback handle to the source it listens on and the listener attached there, so
     * that exact listener can later be removed; guarded by synchronizing on this map.
     */
    Map<Integer, Pair<ActivityDeactivator, ActivityListener>> userActivitySourceListeners = new HashMap<Integer, Pair<ActivityDeactivator, ActivityListener>>();

    @Inject
    public ActivityTracker(ObjectModel objectModel,
                           EventBus eventBus,
                           UserActivityMonitor activityTracker,
                           DeactivatorRegistry activitySources) {

        this.activityTracker = activityTracker;
        this.eventBus = eventBus;
        this.objectModel = objectModel;
        this.activitySources = activitySources;
        // From here until dispose unregisters them, the handlers receive every ActivityState event
        // the bus delivers.
        eventHandlers = new EventHandlers();
        eventBus.register(eventHandlers);
    }

    public void setIdleTimeout(int idleTimeout) {
        activityTracker.setIdleTimeout(idleTimeout);
    }

    public void registerUserActiveListener(int handle) {
        userActiveListeners.add(handle);
    }

    public void registerUserIdleListener(int handle) {
        userIdleListeners.add(handle);
    }

    public void unregisterUserActiveListener(int handle) {
        userActiveListeners.remove(handle);
    }

    public void unregisterUserIdleListener(int handle) {
        userIdleListeners.remove(handle);
    }

    public void reset() {
        activityTracker.resetIdle();
    }

    public boolean isUserActive() {
        return activityTracker.isActive();
    }

    public Set<String> getActivitySources() {
        return activityTracker.getActivatorNames();
    }

    public void setEnabledActivitySources(String[] activators) {
        // Duplicate names collapse into one entry; a null array fails here with a
        // NullPointerException before the monitor is touched.
        Set<String> activatorsSet = new HashSet<String>(activators.length);
        for (int i = 0; i < activators.length; i++) {
            activatorsSet.add(activators[i]);
        }
        activityTracker.setEnabledActivators(activatorsSet);
    }

    public Set<String> getEnabledActivitySources() {
        return activityTracker.getEnabledActivators();
    }

    public int acquireLock() {
        // The id is recorded so that a lock the client never releases is still released on
        // dispose.
        int lockId = activityTracker.acquireLock();
        activityLocks.add(lockId);
        return lockId;
    }

    public void releaseLock(int lockId) {
        // Ids not in the set are still passed on to the monitor; removing them from the set simply
        // has no effect.
        activityLocks.remove(lockId);
        activityTracker.releaseLock(lockId);
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        for (int lockId : activityLocks) {
            activityTracker.releaseLock(lockId);
        }
        activityLocks.clear();

        eventBus.unregister(eventHandlers);

        synchronized (userActivitySourceListeners) {

            // Each listener is detached from the same source it was added to, using the pair
            // stored at registration.
            for (Pair<ActivityDeactivator, ActivityListener> subscription : userActivitySourceListeners.values()) {
                subscription.first.removeTracker(subscription.second);
            }
            userActivitySourceListeners.clear();
        }
    }

    public void handleUserIdle() {
        activityTracker.handleUserIdle();
    }

    public void handleUserActivity() {
        activityTracker.handleUserActivity();
    }

    public void registerUserActivitySourceListener(final int callback, String activitySource) {
        synchronized (userActivitySourceListeners) {
            // Each callback handle may hold only one source subscription; a second registration is
            // rejected rather than replacing the first.
            if (userActivitySourceListeners.containsKey(callback))
                throw new IllegalArgumentException("listener already registered");

            ActivityDeactivator source = activitySources.getDeactivator(activitySource);
            if (source == null)
                throw new IllegalArgumentException("activity source not found");

            // Only activity is forwarded, with the source's params passed through unchanged; idle
            // notifications from the source are ignored.
            ActivityListener subscription = new ActivityListener() {

                @Override
                public void handleUserIdle(Object... params) {
                }

                @Override
                public void handleUserActivity(Object... params) {
                    objectModel.sendCallback(callback, null, params);
                }
            };

            // Recording and attaching both happen under the map lock, so a concurrent unregister
            // or dispose never sees one without the other.
            userActivitySourceListeners.put(callback, new Pair<ActivityDeactivator, ActivityListener>(source, subscription));
            source.addTracker(subscription);
        }
    }

    public void unregisterUserActivitySourceListener(int callback) {
        synchronized (userActivitySourceListeners) {
            Pair<ActivityDeactivator, ActivityListener> subscription = userActivitySourceListeners.get(callback);
            if (subscription == null)
                throw new IllegalArgumentException("listener not registered");

            subscription.first.removeTracker(subscription.second);
            userActivitySourceListeners.remove(callback);
        }
    }

    public class EventHandlers {

        @Subscribe
        public void handleUserIdleStateChanged(ActivityState userIdleState) {

            // An active state calls the active handles with no arguments; any other state calls
            // the idle handles with the inactivity reported by the event.
            if (userIdleState.isUserActive()) {
                for (int handle : userActiveListeners) {
                    objectModel.sendCallback(handle, null);
                }
            } else {
                for (int handle : userIdleListeners) {
                    objectModel.sendCallback(handle, null, userIdleState.getInactivity());
                }
            }
        }
    }
}
