/*
 * Handles the client side of the server connection as a Netty inbound handler. When the channel
 * becomes active it stores the context in a static field, sends an initialisation message and
 * keeps its UUID. When the server acknowledges that UUID with "received:<uuid>", it sends the
 * device, active-printer and connected-camera reports. Every other text except the "$" heartbeat
 * goes to a new ClientInboundMessageService. Closing, on inactivity or error, clears the stored
 * context, so getCtx returns null until the next connection.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.tcp.commands.Device;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NettyClientMessageHandler implements ChannelInboundHandler {
    private static Logger logger = LogManager.getLogger(NettyClientMessageHandler.class);
    /**
     * Static, so all instances share one context, exposed through getCtx; it is set from
     * channelActive until closeConnection.
     */
    private static ChannelHandlerContext ctx = null;
    private static String initMsgUUID;

    public static ChannelHandlerContext getCtx() {
        return ctx;
    }

    /**
     * Because the interface is implemented directly, these empty callbacks stop their events here
     * instead of passing them down the pipeline.
     */
    @Override
    public void channelRegistered(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void channelUnregistered(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void channelActive(ChannelHandlerContext channelHandlerContext) throws Exception {
        logger.info("Connected to server, sending initialization message");
        ctx = channelHandlerContext;
        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
        // Send basic information about this device
        String initMsg = MessageBuilder.buildClientInitMsg(deviceUUID);
        // The init message is parsed back to read the UUID the builder gave it, which is later
        // matched against the server's acknowledgement.
        initMsgUUID = MessageParser.parseMessage(initMsg).getMessageUUID();
        ClientOutboundMessageService.sendProtobufString(initMsg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext channelHandlerContext) throws Exception {
        logger.info("TCP channel inactive");
        closeConnection(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
        String incomingMsg = msg.toString();

        if (incomingMsg.equals("$")) {
            //Heartbeat message ignored
            return;
        }

        logger.info("Message received from server: " + incomingMsg);
        // For "received:abc", split gives ["received", "abc"], so index 1 is the acknowledged
        // UUID; a bare "received:" gives one element, and indexing it throws.
        if (incomingMsg.startsWith("received:")) {
            //The server confirms the reception of a message.

            //If the initial synchronization message was confirmed by the server, report all device info,
            //printer info and camera info
            if (incomingMsg.split(":")[1].equals(initMsgUUID)) {
                (new DeviceService()).reportInfoDevice();
                (new PrinterService()).reportActivePrinters();
                (new CameraService()).reportConnectedCameras();
                logger.info("Initial synchronization data sent");
            }
        } else {
            //Processing incoming message
            (new ClientInboundMessageService()).processMessage(incomingMsg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void handlerAdded(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void handlerRemoved(ChannelHandlerContext channelHandlerContext) throws Exception { }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("TCP channel error - ", cause);
        closeConnection(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext channelHandlerContext, Object evt) throws Exception {
        // Passes user events on unchanged to the next handler.
        channelHandlerContext.fireUserEventTriggered(evt);
    }

    public static void closeConnection(ChannelHandlerContext ctx) {
        logger.info("TCP channel closing");
        ctx.close();
        // Cleared whatever context was passed in, so getCtx reports no connection until
        // channelActive runs again.
        NettyClientMessageHandler.ctx = null;
    }
}
