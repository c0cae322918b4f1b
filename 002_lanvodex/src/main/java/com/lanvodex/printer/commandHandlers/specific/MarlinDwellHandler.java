package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends G4 (dwell) and waits a bounded time for its ok. Used as the connection test: no answer in
 * time means the printer does not understand us.
 */
public class MarlinDwellHandler extends MarlinDefaultHandler {

    private final int timeoutMs;

    public MarlinDwellHandler(int dwellMs, int timeoutMs) {
        command = "G4 P" + dwellMs + "\n";
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void waitForResponse() throws InterruptedException, TimeoutException {
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("No response to " + command.trim() + " within " + timeoutMs + " ms");
        }
    }
}
