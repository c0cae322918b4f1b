package com.lanvodex.processexecutor;

/**
 * Starts process executors on their own threads.
 */
public class ProcessManagement {

    public static void startProcess(ProcessExecutor processExecutor) {
        new Thread(processExecutor, "process-executor").start();
    }
}
