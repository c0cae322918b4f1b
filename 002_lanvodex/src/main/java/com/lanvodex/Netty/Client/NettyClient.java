/*
 * Keeps one line-based TCP connection to the server at Config.tcpHost and Config.tcpPort,
 * reconnecting until the running thread is interrupted. run() builds the Bootstrap once, and each
 * connection gets a fresh pipeline: idle detection, newline framing, UTF-8 string codecs,
 * NettyClientMessageHandler on its own single-thread executor, and IdleWatchdog. run() blocks
 * while a channel is open, so it must be given a thread of its own. A server hang-up or a watchdog
 * close ends that wait, and the loop connects again after a pause.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Config;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keeps the connection to the server: connects, waits until the channel closes, then connects
 * again after RECONNECT_DELAY_MS.
 */
public class NettyClient implements Runnable {
    private static Logger logger = LogManager.getLogger(NettyClient.class);
    /**
     * The only instance: the constructor is private, so getNettyClient always returns this object,
     * and its one messageExecutor is shared by every connection.
     */
    private static final NettyClient nettyClient = new NettyClient();

    private static final int READ_IDLE_SECONDS = 90;
    private static final int WRITE_IDLE_SECONDS = 30;
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; if a line grows past this before its newline arrives,
     * LineBasedFrameDecoder fails that frame rather than buffering more.
     */
    private static final int MAX_LINE_LENGTH = 10 * 1024 * 1024;

    /**
     * Inbound messages are processed on this single thread, one after another, so a long action
     * (a gcode download) does not block the IO thread.
     */
    private final EventExecutorGroup messageExecutor = new DefaultEventExecutorGroup(1);

    private NettyClient() {
    }

    public static NettyClient getNettyClient() {
        return nettyClient;
    }

    @Override
    public void run() {
        // Created once outside the loop, so the same IO thread serves every reconnect until the
        // finally block releases it.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Bootstrap bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Order matters: inbound bytes are framed on newlines, decoded, then
                            // handled, and outbound strings pass back through StringEncoder.
                            // IdleWatchdog comes last, so it sees idle events only if
                            // NettyClientMessageHandler passes them on.
                            ch.pipeline()
                                    .addLast(new IdleStateHandler(READ_IDLE_SECONDS, WRITE_IDLE_SECONDS, 0))
                                    .addLast(new LineBasedFrameDecoder(MAX_LINE_LENGTH))
                                    .addLast(new StringDecoder(StandardCharsets.UTF_8))
                                    .addLast(new StringEncoder(StandardCharsets.UTF_8))
                                    .addLast(messageExecutor, new NettyClientMessageHandler())
                                    .addLast(new IdleWatchdog());
                        }
                    });
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    logger.info("Connecting to server " + Config.tcpHost + ":" + Config.tcpPort);
                    // sync() rethrows a failed connect, and a non-numeric tcpPort throws
                    // NumberFormatException; both fall into the generic catch and are retried.
                    Channel channel = bootstrap.connect(Config.tcpHost, Integer.parseInt(Config.tcpPort)).sync().channel();
                    // Blocks until the channel closes, whether the server hung up, an error
                    // occurred or IdleWatchdog closed it.
                    channel.closeFuture().sync();
                    logger.info("Disconnected from server");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    logger.warn("Unable to connect to server - " + e.getMessage());
                }
                try {
                    // Runs after a clean disconnect as well as after a failed attempt, so with the
                    // server down, attempts come about every 5 s plus the connect time.
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    // Restoring the flag makes the while test false, so the loop ends without
                    // another attempt.
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    /**
     * Closes a connection that received nothing (not even the "$" heartbeat) for READ_IDLE_SECONDS,
     * and sends a "$" heartbeat after WRITE_IDLE_SECONDS without output.
     */
    private static class IdleWatchdog extends ChannelDuplexHandler {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent e = (IdleStateEvent) evt;
                // Closing ends closeFuture().sync() in run, which then waits RECONNECT_DELAY_MS
                // and reconnects.
                if (e.state() == IdleState.READER_IDLE) {
                    logger.warn("No data from server for " + READ_IDLE_SECONDS + " s, closing connection");
                    ctx.close();
                } else if (e.state() == IdleState.WRITER_IDLE) {
                    // This write resets the writer idle timer, so when nothing else is sent, a
                    // heartbeat goes out every 30 s.
                    ctx.writeAndFlush("$\n");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }
    }
}
