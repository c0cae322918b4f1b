package com.lanvodex.tcp.message;

import com.lanvodex.exceptions.WrongMessageTypeException;
import com.lanvodex.tcp.TCPMain;
import com.lanvodex.tcp.commands.util.PrinterCommunicationModel;
import com.lanvodex.tcp.commands.util.UpstreamCommunicationModel;
import com.google.gson.Gson;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The purpose of this class is to potentially control and facilitate
 * communication back and forth between the tcp client to the cloud server.
 */
public class Message {
    // Create the GSON object

    private transient Gson gson = new Gson();

    /**
     * Represents the message we are sending to the server
     */
    String message = "";

    /**
     * Represents the message type we are sending
     */
    String messageType = "";

    public Message() {

    }

    /**
     * Creates a client message of type "message" and sends it over the given
     * channel.
     * 
     * @param message             is the text string
     * @param channelHandlerContext the context of the channel in Netty
     */
    public Message(String message, ChannelHandlerContext channelHandlerContext) {
        this.messageType = "message";
        this.message = message;
        sendMessage(channelHandlerContext);

    }

    /**
     * Message and Message Type for Upstream and Downstream Commands
     * 
     * @param message     is the text string
     * @param messageType is the message type
     */
    public Message(String message, String messageType) {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void executeMessageType() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InstantiationException, InvocationTargetException {

        try {
            if (messageType.equals("command")) {

                /*
                 * Get the Printer Communication Model of the message so we can grab the
                 * command
                 */
                PrinterCommunicationModel printerCommunicationModel = gson.fromJson(this.message,
                        PrinterCommunicationModel.class);

                /*
                 * The model only identifies the command class. The message is then
                 * deserialized into that class and its executeCommand method is invoked.
                 */
                runCommand(printerCommunicationModel.getCommand());
            }

            if (messageType.equals("UPSTREAM")) {
                /*
                 * This handles all Upstream Commands
                 */
                UpstreamCommunicationModel upstreamCommunicationModel = gson.fromJson(this.message,
                        UpstreamCommunicationModel.class);

                /*
                 * The model only identifies the command class. The message is then
                 * deserialized into that class and its executeCommand method is invoked.
                 */
                runCommand(upstreamCommunicationModel.getCommand());

            }

            if (messageType.equals("DOWNSTREAM")) {
                /*
                 * This handles all Downstream Commands
                 */
                PrinterCommunicationModel printerCommunicationModel = gson.fromJson(this.message,
                        PrinterCommunicationModel.class);

                /*
                 * The model only identifies the command class. The message is then
                 * deserialized into that class and its executeCommand method is invoked.
                 */
                runCommand(printerCommunicationModel.getCommand());

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Resolves the named command class of this application, deserializes the
     * message into it and invokes its executeCommand method.
     */
    private void runCommand(String commandName)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (commandName == null || !commandName.startsWith("com.lanvodex.")) {
            throw new ClassNotFoundException(String.valueOf(commandName));
        }
        Class<?> commandClass = Class.forName(commandName, false, Message.class.getClassLoader());
        Method method = commandClass.getDeclaredMethod("executeCommand");
        Object object = gson.fromJson(this.message, commandClass);
        method.invoke(object);
    }

    public void sendMessage(ChannelHandlerContext ctx) {

        if (this.messageType.equals("message")) {
            ctx.writeAndFlush(gson.toJson(this) + System.getProperty("line.separator"));
        }

        else if (this.messageType.equals("auth")) {
            ctx.writeAndFlush(gson.toJson(this) + System.getProperty("line.separator"));

        }

        else if (messageType.equals("initDevice")) {
            message = gson.toJson(TCPMain.device);
            ctx.writeAndFlush(gson.toJson(this) + System.getProperty("line.separator"));
        } else {
            throw new WrongMessageTypeException(messageType, "message");
        }

    }

}
