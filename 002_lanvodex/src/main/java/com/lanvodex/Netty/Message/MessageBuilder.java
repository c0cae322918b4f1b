/*
 * Turns the device's outgoing data into Base64 text: each builder copies fields into a generated
 * protobuf message, serialises it to bytes and hands those bytes to encode. buildTCPMessage is the
 * envelope, and it wraps a type name and a content string with a fresh random message UUID and the
 * current UTC time. The other builders return bare payload messages encoded the same way. Every
 * string goes through str first, so a null getter never reaches a protobuf setter. The class keeps
 * no state between calls.
 */
package com.lanvodex.Netty.Message;

import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.Status.StatusConsole;
import com.lanvodex.Netty.Message.Status.StatusPrintProgress;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.lanvodex.Netty.NettyUtil.ToolUtil;

import java.util.Base64;
import java.util.UUID;

/**
 * Builds the Base64 protobuf strings sent to the server. The protobuf setters reject null, so
 * every null value is sent as "".
 */
public class MessageBuilder {

    /**
     * The first message on a new connection; the server acknowledges it with received:<messageUUID>.
     */
    public static String buildClientInitMsg(String deviceUUID) {
        // The device UUID is both the envelope's sender field and its content; for example, device
        // "abc" sends type CLIENT_INIT with content "abc".
        return buildTCPMessage(deviceUUID, "CLIENT_INIT", deviceUUID);
    }

    /**
     * Wraps content in a TcpMessage with a new random messageUUID.
     */
    public static String buildTCPMessage(String deviceUUID, String messageType, String content) {
        // Each call draws a new random UUID, so two envelopes built from identical arguments still
        // differ in messageUUID and usually in timestamp too.
        NettyProto.TcpMessage msg = NettyProto.TcpMessage.newBuilder()
                .setMessageUUID(UUID.randomUUID().toString())
                .setDeviceUUID(str(deviceUUID))
                .setMessageType(str(messageType))
                .setMessageContent(str(content))
                .setTimestamp(ToolUtil.getCurrentUTCTimeStampString())
                .build();
        // The text uses the basic Base64 alphabet with padding and no line breaks, which is the
        // form MessageParser's basic decoder reads back.
        return encode(msg.toByteArray());
    }

    public static String buildStatusTemperature(StatusTemperature status) {
        // Each status and info builder returns the Base64 of the payload message alone, with no
        // envelope UUID or timestamp.
        return encode(NettyProto.StatusTemperature.newBuilder()
                .setPrinterUUID(str(status.getPrinterUUID()))
                .setJsonMessage(str(status.getJsonMessage()))
                .build().toByteArray());
    }

    public static String buildStatusConsole(StatusConsole status) {
        return encode(NettyProto.StatusConsole.newBuilder()
                .setPrinterUUID(str(status.getPrinterUUID()))
                .setTerminalData(str(status.getTerminalData()))
                .build().toByteArray());
    }

    public static String buildStatusPrintProgress(StatusPrintProgress status) {
        return encode(NettyProto.StatusPrintProgress.newBuilder()
                .setPrintUUID(str(status.getPrintUUID()))
                .setPrintProgressJson(str(status.getPrintProgressJson()))
                .build().toByteArray());
    }

    public static String buildInfoDeviceMessage(InfoDevice info) {
        return encode(NettyProto.InfoDevice.newBuilder()
                .setDeviceUUID(str(info.getDeviceUUID()))
                .setDeviceNickName(str(info.getDeviceNickName()))
                .setDeviceStatus(str(info.getDeviceStatus()))
                .setDeviceSoftwareVersion(str(info.getDeviceSoftwareVersion()))
                .build().toByteArray());
    }

    public static String buildInfoPrinterMessage(InfoPrinter info) {
        return encode(NettyProto.InfoPrinter.newBuilder()
                .setPrinterUUID(str(info.getPrinterUUID()))
                .setPrinterName(str(info.getPrinterName()))
                .setPrinterModel(str(info.getPrinterModel()))
                .setPrinterStatus(str(info.getPrinterStatus()))
                .setSubStatus(str(info.getSubStatus()))
                .setFirmware(str(info.getFirmware()))
                .build().toByteArray());
    }

    public static String buildInfoPrintJobMessage(InfoPrintJob info) {
        return encode(NettyProto.InfoPrintJob.newBuilder()
                .setPrintUUID(str(info.getPrintUUID()))
                .setDeviceUUID(str(info.getDeviceUUID()))
                .setPrinterUUID(str(info.getPrinterUUID()))
                .setGcodeFileKey(str(info.getGcodeFileKey()))
                .setPrintStatus(str(info.getPrintStatus()))
                .build().toByteArray());
    }

    public static String buildInfoCameraMessage(InfoCamera info) {
        // feedFailed is the only value any builder sets without passing it through str.
        return encode(NettyProto.InfoCamera.newBuilder()
                .setCameraUUID(str(info.getCameraUUID()))
                .setDeviceUUID(str(info.getDeviceUUID()))
                .setCameraName(str(info.getCameraName()))
                .setCameraType(str(info.getCameraType()))
                .setCameraStatus(str(info.getCameraStatus()))
                .setPrinterUUID(str(info.getPrinterUUID()))
                .setActiveStreams(str(info.getActiveStreams()))
                .setFeedFailed(info.getFeedFailed())
                .build().toByteArray());
    }

    /**
     * Null becomes the empty string, and any other value, including an empty one, passes through
     * unchanged, so the receiver cannot tell an unset field from one set to empty.
     */
    private static String str(String value) {
        return value == null ? "" : value;
    }

    /**
     * Output length is four characters per started group of three bytes; for example, 10 bytes
     * give 4 × ceil(10/3) = 16 characters, ending in padding.
     */
    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
