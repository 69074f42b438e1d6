/*
 * Contract for the broadcast call scheme: sending a call and optionally waiting for its result,
 * replying with sendResult, and creating a disposable dispatcher for incoming calls.
 */
package com.lanraria.rpc;

import com.lanraria.lang.Disposable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public interface BroadcastRpcInterface {
    BroadcastDispatcherInterface createBroadcastDispatcher(HashMap<String, Callable> methods);

    void sendResult(String method, Serializable... result);

    <T> T callRpcMethod(final String methodName, boolean waitForResponse, int timeoutInMillis, boolean sticky, Serializable... parameters) throws InterruptedException, TimeoutException;

    interface BroadcastDispatcherInterface extends Disposable {
    }
}
