/*
 * Passes JSON requests between handler objects over the event buses, each handler addressed by its
 * id string. invoke posts a request event with this handler's id as sender. The handler whose id
 * equals the target runs the JSON through its RPC on the executor, waits at most five seconds, and
 * posts a response event back to the sender. The sender's listener then gets the message id and
 * JSON. Every constructor registers on the buses, so dispose is needed to stop receiving events.
 */
package com.lanraria.rpc;

import com.google.inject.Inject;
import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;
import com.lanraria.json.Deserializer;
import com.lanraria.ui.UIThread;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class GlobalRPCHandler {

    private ExecutorService executorService;
    private RPC rpc;
    private String id;
    private OnResponseReceivedListener onResponseReceivedListener;

    @Inject
    public GlobalRPCHandler(ExecutorService executorService, RPC rpc) {
        // Injected handlers get a random id, "LanraRia" followed by a UUID, so others can address
        // one only after reading getId.
        init(executorService, "LanraRia" + UUID.randomUUID().toString(), rpc);
    }

    public GlobalRPCHandler(ExecutorService executorService, UIThread uiThread, String targetId) {
        init(executorService, targetId, new RPC(uiThread));
    }

    public GlobalRPCHandler(ExecutorService executorService, String targetId, RPC rpc) {
        init(executorService, targetId, rpc);
    }

    private void init(ExecutorService executorService, String targetID, RPC rpc) {
        this.executorService = executorService;
        this.id = targetID;
        this.rpc = rpc;
        EventBuses.register(this);
    }

    public RPC getRPC() {
        return rpc;
    }

    public String getId() {
        return id;
    }

    public void dispose() {
        EventBuses.unregister(this);
    }

    public void setOnResponseReceivedListener(OnResponseReceivedListener l) {
        onResponseReceivedListener = l;
    }

    public void invoke(String targetId, int messageId, String jsonRequest) {
        // The sender id is this handler's own id, which is where the answering handler addresses
        // its response event.
        EventBuses.post(new RPCHandlerRequestEvent(id, targetId, messageId, jsonRequest));
    }

    /**
     * Takes the message id from the request's own id field; a request that fails to parse is
     * dropped without posting anything or reporting an error.
     */
    public void invoke(String targetId, String jsonRequest) {
        Request request;
        try {
            request = (Request) Deserializer.Deserialize(Request.class, jsonRequest);
        } catch (Exception ex) {
            return;
        }

        invoke(targetId, request.id, jsonRequest);
    }

    @Subscribe
    public void handleRPCHandlerRequestEvent(RPCHandlerRequestEvent event) throws InterruptedException {
        // Every registered handler sees every request event and only the one with a matching id
        // answers; the answer is posted even when handleGlobalRPC returned an empty string.
        if (event.getTargetId().equals(id)) {
            String jsonResult = handleGlobalRPC(event.getSenderId(), event.getMessageId(), event.getJsonString());
            sendResponse(event.getSenderId(), event.getMessageId(), jsonResult);
        }
    }

    @Subscribe
    public void handleRPCHandlerResponseEvent(RPCHandlerResponseEvent event) {
        // Responses addressed here are ignored until a listener is set.
        if (event.getTargetId().equals(id) && onResponseReceivedListener != null) {
            onResponseReceivedListener.onReceived(event.getMessageId(), event.getJsonString());
        }
    }

    /**
     * Runs rpc.invoke on the executor and blocks the calling thread up to five seconds for it.
     * rpc.invoke turns failures inside the called method into an error response, so exceptions
     * caught here come from parsing or serializing the JSON.
     */
    protected String handleGlobalRPC(String senderID, int messageId, final String jsonString) throws InterruptedException {
        final StringWrapper stringWrapper = new StringWrapper();
        final CountDownLatch latch = new CountDownLatch(1);
        this.executorService.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    stringWrapper.Value = rpc.invoke(jsonString);
                } catch (Exception ex) {
                    android.util.Log.e(com.lanraria.util.Log.Facility.kioskAndroid, String.format("RPC failed: %s\n\n%s", jsonString, ex.getMessage()), ex);
                }

                // The latch is counted down after a failure too, so an error does not hold the
                // caller for the full five seconds.
                latch.countDown();
            }
        });

        try {
            // A timeout falls through to the return below with Value still at its initial empty
            // string, unless the task writes it meanwhile.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            android.util.Log.e(com.lanraria.util.Log.Facility.kioskAndroid, String.format("RPC failed: %s\n\n%s", jsonString, ex.getMessage()), ex);
            throw ex;
        }

        return stringWrapper.Value;
    }

    private void sendResponse(String senderId, int messageId, String jsonResult) {
        EventBuses.post(new RPCHandlerResponseEvent(id, senderId, messageId, jsonResult));
    }

    private class StringWrapper {
        /**
         * Carries the result from the executor task back to the waiting thread; the empty string
         * is what callers get on failure or timeout.
         */
        public String Value = "";
    }

    public interface OnResponseReceivedListener {
        void onReceived(int messageId, String jsonString);
    }

}
