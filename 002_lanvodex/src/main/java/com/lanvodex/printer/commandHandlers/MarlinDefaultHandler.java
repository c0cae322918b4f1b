package com.lanvodex.printer.commandHandlers;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

/**
 * Sends one Marlin command and waits for its "ok". The wait has no time limit, since a homing or
 * a long move answers only when done.
 */
public class MarlinDefaultHandler implements SerialCommandHandler {

    protected String command;
    //first line containing ok, null until it arrives
    protected String responseLine;
    protected CountDownLatch latch = new CountDownLatch(1);

    public MarlinDefaultHandler() {
    }

    public MarlinDefaultHandler(String command) {
        this.command = command;
    }

    @Override
    public String getCommandString() {
        return command;
    }

    public String getResponseLine() {
        return responseLine;
    }

    @Override
    public void waitForResponse() throws InterruptedException, SQLException, TimeoutException {
        latch.await();
    }

    @Override
    public void loadResponseAndNotify(String line) throws SQLException {
        if (responseLine == null && line.contains("ok")) {
            responseLine = line;
            latch.countDown();
        }
    }
}
