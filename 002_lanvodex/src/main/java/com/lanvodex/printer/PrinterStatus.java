package com.lanvodex.printer;

/**
 * Stored and sent by name.
 */
public enum PrinterStatus {
    disconnected,
    connected,
    printing
}
