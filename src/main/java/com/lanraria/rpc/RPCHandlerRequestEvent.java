/*
 * Request message on the event buses: the posting handler's id as sender, the id of the handler
 * that should answer as target, a message id the response repeats, and the JSON request text.
 */
package com.lanraria.rpc;

public class RPCHandlerRequestEvent {
    private String senderId;
    private String targetId;
    private int messageId;
    private String jsonString;

    public RPCHandlerRequestEvent(String senderId, String targetId, int messageId, String jsonString) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.messageId = messageId;
        this.jsonString = jsonString;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getJsonString() {
        return jsonString;
    }
}
