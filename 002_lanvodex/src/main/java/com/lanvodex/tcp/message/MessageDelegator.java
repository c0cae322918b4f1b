/*
 * Sends a protobuf command reply over the server link. It serializes the message, Base64-encodes
 * the bytes so they travel as text, and tags the result COMMAND under the message's own device
 * UUID.
 */
package com.lanvodex.tcp.message;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.tcp.commands.proto.TCPMessage;

import java.util.Base64;

public class MessageDelegator {

    /**
     * Sends a command reply to the server as a COMMAND message.
     */
    static void sendUplinkTCPMessage(TCPMessage.tcpMessage message) {
        ClientOutboundMessageService.sendProtobufString(MessageBuilder.buildTCPMessage(message.getDeviceUUID(),
                "COMMAND", Base64.getEncoder().encodeToString(message.toByteArray())));
    }
}
