package com.lanvodex.processexecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the output of a process run by a ProcessExecutor.
 */
public interface ProcessExecutorListener {

    /** Each line the process writes to stdout, in order. */
    void processOutputLines(String line);

    /** All of stdout, once the process has ended. */
    void processOutputString(String line);

    /** Each line the process writes to stderr, in order. */
    void processErrorLines(String line);

    /** All of stderr, once the process has ended. */
    void processErrorString(String line);

    /** The running flag of the process, true from its start until it ends. */
    void processRunning(AtomicBoolean running);
}
