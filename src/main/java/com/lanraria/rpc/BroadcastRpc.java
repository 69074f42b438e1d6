/*
 * Implements a request and reply call scheme over intents sent through an injected
 * BroadcastManager, with each outgoing call and reply limited to the package name from
 * PackageInfoProvider. callRpcMethod sends the method name as the intent action with its arguments
 * under "params". When it waits, it listens on "<method>.result", the action sendResult broadcasts
 * on. The serving side creates a BroadcastDispatcher that maps actions to Callable handlers. Each
 * wait uses its own ManualResetEvent and result list, so calls share only the two injected
 * services.
 */
package com.lanraria.rpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastManager;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.lang.ManualResetEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class BroadcastRpc implements BroadcastRpcInterface {

    private final PackageInfoProvider packageManagerProvider;
    private final com.lanraria.core.BroadcastManager broadcast;

    @Inject
    public BroadcastRpc(com.lanraria.core.BroadcastManager broadcastManager, PackageInfoProvider packageManagerProvider) {
        broadcast = broadcastManager;
        this.packageManagerProvider = packageManagerProvider;
    }

    @Override
    public BroadcastDispatcher createBroadcastDispatcher(HashMap<String, Callable> methods) {
        return new BroadcastDispatcher(methods);
    }

    @Override
    public void sendResult(String method, Serializable... result) {

        // The reply action is the method name plus ".result", so method "a.b" answers on
        // "a.b.result", the action callRpcMethod listens on.
        Intent i = new Intent(method + ".result");
        i.setPackage(packageManagerProvider.getPackageName2());
        // The varargs array itself is stored as one extra, so sendResult("m", x, y) delivers a
        // Serializable[] holding x and y, and that array is what callRpcMethod returns cast to T.
        i.putExtra("result", result);
        broadcast.broadcast(i, false);
    }

    public final static String RESULT = "result";

    /**
     * Blocks until an intent with the given action arrives or the timeout passes, then returns its
     * "result" extra cast to T, or null if none came in time; unlike callRpcMethod it never throws
     * TimeoutException.
     */
    public <T> T waitForBroadcast(final String methodName, int timeoutInMillis) throws InterruptedException {

        final ManualResetEvent waitForBroadcast = new ManualResetEvent(false);
        final ArrayList<T> resultList = new ArrayList<T>();

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                // The matched intent is removed as a sticky broadcast before it is read, so a
                // later wait on the same action does not receive it again.
                broadcast.removeStickyBroadcast(intent);
                Serializable returnValue = intent.getSerializableExtra(RESULT);
                resultList.add((T) returnValue);
                waitForBroadcast.set();
            }
        };

        Intent sticky = broadcast.registerReceiver(receiver, new IntentFilter(methodName));
        // A non-null return from registration is treated as an already pending broadcast and
        // passed to the receiver by hand, with a null context that onReceive does not use.
        if (sticky != null) {
            receiver.onReceive(null, sticky); // Manually dispatch broadcast
        }

        try {
            waitForBroadcast.waitOneMillis(timeoutInMillis);
        } finally {
            // Unregistering in finally keeps the receiver from outliving the call even when the
            // wait is interrupted.
            broadcast.unregisterReceiver(receiver);
        }

        // Only the first result counts; anything else arriving before unregistering is added to
        // the list but ignored.
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    public final static String PARAMS = "params";

    /**
     * With waitForResponse false the request is sent and null returned at once; otherwise the
     * result receiver is registered before sending, so a quick reply is not missed, and
     * TimeoutException is thrown if none arrives within timeoutInMillis.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T callRpcMethod(final String methodName, boolean waitForResponse, int timeoutInMillis, boolean sticky, Serializable... parameters) throws InterruptedException, TimeoutException {

        final ManualResetEvent waitForResultEvent = new ManualResetEvent(false);
        Intent i = new Intent();
        i.setAction(methodName);
        i.setPackage(packageManagerProvider.getPackageName2());

        // Arguments travel as an ArrayList copy under "params", the type BroadcastDispatcher casts
        // the extra back to.
        final ArrayList<Serializable> invokeParams = new ArrayList<Serializable>();
        final ArrayList<T> returnValueList = new ArrayList<T>();

        for (Serializable param : parameters) {
            invokeParams.add(param);
        }

        i.putExtra(PARAMS, invokeParams);

        BroadcastReceiver waitForResultBroadcastReceiver = null;

        if (waitForResponse) {

            waitForResultBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A reply without a "result" extra still sets the event, ending the wait so
                    // that the call returns null.
                    if (intent.hasExtra(RESULT)) {
                        Serializable returnValue = intent.getSerializableExtra(RESULT);
                        returnValueList.add((T) returnValue);
                    }
                    waitForResultEvent.set();
                }
            };

            String waitForResultName = methodName + ".result";
            Intent stickyResult = broadcast.registerReceiver(waitForResultBroadcastReceiver, new IntentFilter(waitForResultName));
            if (stickyResult != null) {
                waitForResultBroadcastReceiver.onReceive(null, stickyResult); // Manually dispatch broadcast
            }
        }

        // Send out the Rpc intent
        broadcast.broadcast(i, sticky);

        if (!waitForResponse) {
            return null;
        }

        try {
            // Wait for the response
            if (!waitForResultEvent.waitOneMillis(timeoutInMillis)) {
                // The finally block below still removes the sticky request and the receiver before
                // this exception leaves the method.
                throw new TimeoutException("Did not receive an answer on broadcast RPC in time: " + methodName);
            }
        } finally {
            // A sticky request is removed whether or not an answer came, so it is not left pending
            // after the call.
            if (sticky) {
                // Remove the sticky intent again
                broadcast.removeStickyBroadcast(i);
            }
            if (waitForResultBroadcastReceiver != null) {
                broadcast.unregisterReceiver(waitForResultBroadcastReceiver);
            }
        }

        if (returnValueList.size() == 0) {
            returnValueList.add(0, null);
        }

        return returnValueList.get(0);
    }

    /**
     * Registers one receiver for every action name in the map and routes each incoming intent to
     * the Callable stored under its action, passing the "params" list; it stays registered until
     * dispose.
     */
    public class BroadcastDispatcher implements BroadcastDispatcherInterface {

        private final BroadcastReceiver receiver;

        private Boolean disposed = false;

        @SuppressWarnings("unchecked")
        public BroadcastDispatcher(final HashMap<String, Callable> methods) {

            IntentFilter intentFilter = new IntentFilter();
            for (String name : methods.keySet()) {
                intentFilter.addAction(name);
            }

            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Removing the request as a sticky broadcast first means a sticky call from
                    // callRpcMethod is handled once.
                    broadcast.removeStickyBroadcast(intent);

                    // params is null when the sender attached no "params" extra, and the Callable
                    // receives it as is.
                    ArrayList<Serializable> params = (ArrayList<Serializable>) intent.getSerializableExtra(PARAMS);
                    String action = intent.getAction();

                    if (methods.containsKey(action)) {
                        Callable c = methods.get(action);
                        c.call(params);
                    }
                }
            };

            broadcast.registerReceiver(receiver, intentFilter);
        }

        @Override
        public void dispose() {
            // A second dispose only logs an error, so the receiver is unregistered once.
            if (disposed) {
                Log.e("BroadcastRpc", "BroadcastDispatcher disposed twice!");
            } else {
                if (receiver != null) {
                    broadcast.unregisterReceiver(receiver);
                }
                disposed = true;
            }
        }
    }
}
