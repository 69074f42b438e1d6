/*
 * Response message on the event buses, built by the answering handler with its own id as sender,
 * the requester's id as target, the request's message id, and the JSON result, which is empty on
 * failure or timeout.
 */
package com.lanraria.rpc;

public class RPCHandlerResponseEvent {
    private String senderId;
    private String targetId;
    private int messageId;
    private String jsonString;

    public RPCHandlerResponseEvent(String senderId, String targetId, int messageId, String jsonString) {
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
