package com.lanvodex.printer.communications;

/**
 * Stored and sent by name.
 */
public enum PrintStatus {
    printing,
    paused,
    stopped,
    finished
}
