/*
 * Event object named "GlobalRPCResponseEvent" that carries a message id and its JSON response text
 * for the JavaScript side, exposed through getName and getParams.
 */
package com.lanraria.rpc;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class GlobalRPCResponseEvent extends JavaScriptEventObject {

    private static final long serialVersionUID = -2165249588508842773L;
    int messageId;
    String jsonResponse;

    public GlobalRPCResponseEvent(Object source, int messageId, String jsonResponse) {
        super(source);
        this.messageId = messageId;
        this.jsonResponse = jsonResponse;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public int getMessageId() {
        return messageId;
    }

    @Override
    public String getName() {
        return "GlobalRPCResponseEvent";
    }

    @Override
    public List<Object> getParams() {
        // Order matters: index 0 is the message id, boxed as an Integer, and index 1 the JSON
        // text.
        List<Object> params = new ArrayList<>(2);
        params.add(messageId);
        params.add(jsonResponse);
        return params;
    }

}
