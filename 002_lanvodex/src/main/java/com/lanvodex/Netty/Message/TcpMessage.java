/*
 * Plain mutable holder for the three envelope fields the rest of the code works with;
 * MessageParser.parseMessage fills it from a decoded protobuf, and the protobuf's device UUID and
 * timestamp have no place here.
 */
package com.lanvodex.Netty.Message;

/**
 * A TCP message exchanged with the server: NettyProto.TcpMessage, Base64 on the wire.
 */
public class TcpMessage {
    private String messageUUID;
    private String messageType;
    private String messageContent;

    public TcpMessage() {
    }

    public String getMessageUUID() {
        return messageUUID;
    }

    public void setMessageUUID(String messageUUID) {
        this.messageUUID = messageUUID;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }
}
