/*
 * Reverses MessageBuilder's encoding: text is Base64-decoded, parsed by the generated protobuf
 * classes and copied into plain objects. parseMessage reads the envelope and signals bad input by
 * returning null. The two control parsers read payload strings and signal bad input by throwing
 * IllegalArgumentException instead.
 */
package com.lanvodex.Netty.Message;

import com.lanvodex.Netty.Message.ControlCommand.ControlCamera;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Base64;

/**
 * Reads the Base64 protobuf strings received from the server.
 */
public class MessageParser {
    /**
     * @return the message, or null if the line is no Base64 TcpMessage
     */
    public static TcpMessage parseMessage(String line) {
        try {
            // trim removes surrounding whitespace such as a line terminator, which the basic
            // decoder would otherwise reject with the same IllegalArgumentException it throws for
            // any non-Base64 character.
            NettyProto.TcpMessage msg = NettyProto.TcpMessage.parseFrom(Base64.getDecoder().decode(line.trim()));
            TcpMessage tcpMessage = new TcpMessage();
            // Only three envelope fields are copied; the parsed deviceUUID and timestamp are not
            // carried over.
            tcpMessage.setMessageUUID(msg.getMessageUUID());
            tcpMessage.setMessageType(msg.getMessageType());
            tcpMessage.setMessageContent(msg.getMessageContent());
            return tcpMessage;
        } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
            return null;
        }
    }

    /**
     * @throws IllegalArgumentException if the content is no Base64 ControlPrintJob
     */
    public static ControlPrintJob parseControlPrintJobMessage(String content) {
        NettyProto.ControlPrintJob msg;
        try {
            // Invalid Base64 already makes decode throw IllegalArgumentException, so only the
            // protobuf failure needs wrapping to give both cases one exception type.
            msg = NettyProto.ControlPrintJob.parseFrom(Base64.getDecoder().decode(content));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Unreadable ControlPrintJob: " + content, e);
        }
        ControlPrintJob ctrl = new ControlPrintJob();
        ctrl.setAction(msg.getAction());
        ctrl.setPrinterUUID(msg.getPrinterUUID());
        ctrl.setPrintUUID(msg.getPrintUUID());
        ctrl.setGcodeFileKey(msg.getGcodeFileKey());
        ctrl.setGcodeLink(msg.getGcodeLink());
        return ctrl;
    }

    /**
     * @throws IllegalArgumentException if the content is no Base64 ControlCamera
     */
    public static ControlCamera parseControlCameraMessage(String content) {
        NettyProto.ControlCamera msg;
        try {
            msg = NettyProto.ControlCamera.parseFrom(Base64.getDecoder().decode(content));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Unreadable ControlCamera: " + content, e);
        }
        // Fields absent from the payload come back as protobuf defaults; an empty content string
        // decodes to zero bytes and yields a ControlCamera with empty action, UUID and token
        // rather than an error.
        ControlCamera ctrl = new ControlCamera();
        ctrl.setAction(msg.getAction());
        ctrl.setCameraUUID(msg.getCameraUUID());
        ctrl.setToken(msg.getToken());
        return ctrl;
    }
}
