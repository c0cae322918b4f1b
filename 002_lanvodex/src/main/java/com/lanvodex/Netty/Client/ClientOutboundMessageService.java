package com.lanvodex.Netty.Client;

import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Sends messages to the server over the active connection.
 */
public class ClientOutboundMessageService {
    private static Logger logger = LogManager.getLogger(ClientOutboundMessageService.class);

    /**
     * Writes one message line. Without an active connection the message is logged and dropped;
     * this never throws, so callers may report from any state.
     */
    public static void sendProtobufString(String msg) {
        ChannelHandlerContext ctx = NettyClientMessageHandler.getCtx();
        if (ctx == null || !ctx.channel().isActive()) {
            logger.warn("No active server connection, message dropped: " + msg);
            return;
        }
        ctx.writeAndFlush(msg + "\n");
    }
}
