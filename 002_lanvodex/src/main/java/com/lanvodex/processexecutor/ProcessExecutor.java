/*
 * Runs an external command and hands its output to a listener, line by line while it runs and as
 * whole text once it ends. run is meant to be the body of a thread. It reads stderr on a second
 * thread and stdout on its own, so neither pipe can fill up and stall the process. A latch
 * released in finally lets waitTillComplete callers block until run is over, whether it ended
 * normally or failed.
 */
package com.lanvodex.processexecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs one command line (split on whitespace, no shell) and passes its output to a listener.
 * Started through ProcessManagement.
 */
public class ProcessExecutor implements Runnable {

    private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);

    private final String[] command;
    private final ProcessExecutorListener listener;
    /**
     * This object itself is given to the listener, so the listener sees it turn false when run
     * ends.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final CountDownLatch completed = new CountDownLatch(1);

    public ProcessExecutor(String cmdLine, ProcessExecutorListener listener) {
        // No quote handling: echo "a b" becomes the three words echo, "a and b".
        this.command = cmdLine.trim().split("\\s+");
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Process process = new ProcessBuilder(command).start();
            running.set(true);
            listener.processRunning(running);
            StringBuilder errors = new StringBuilder();
            Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), errors, listener::processErrorLines));
            errorReader.start();
            StringBuilder output = new StringBuilder();
            readLines(process.getInputStream(), output, listener::processOutputLines);
            // Joining the stderr reader first means processErrorString receives all of stderr, not
            // a partial buffer.
            errorReader.join();
            process.waitFor();
            listener.processOutputString(output.toString());
            listener.processErrorString(errors.toString());
        } catch (IOException e) {
            logger.error("Unable to run " + String.join(" ", command) + " - ", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Here and on IOException the whole-text callbacks are
            // skipped, but finally still clears the flag and releases waiters.
            Thread.currentThread().interrupt();
        } finally {
            running.set(false);
            completed.countDown();
        }
    }

    private void readLines(InputStream in, StringBuilder all, Consumer<String> perLine) {
        // Decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                all.append(line).append("\n");
                perLine.accept(line);
            }
        } catch (IOException e) {
            logger.error("Error reading output of " + String.join(" ", command) + " - ", e);
        }
    }

    /**
     * Blocks until the process has ended and all its output has been passed to the listener.
     */
    public void waitTillComplete() {
        try {
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
