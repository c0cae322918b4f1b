package com.lanvodex.tcp.commands.util;

/**
 * Read from a JSON message only to learn the name of the command class to run.
 */
public class PrinterCommunicationModel {
    String command;

    public String getCommand() {
        return command;
    }
}
