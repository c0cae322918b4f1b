package com.lanvodex.printer.commandHandlers;

/**
 * A command sent to a printer and the wait for its answer. SerialConnection writes the command
 * string, passes every line read to loadResponseAndNotify and blocks in waitForResponse.
 */
public interface SerialCommandHandler {

    String getCommandString();

    void waitForResponse() throws Exception;

    void loadResponseAndNotify(String line) throws Exception;
}
