/*
 * Mutable pair of a printer UUID and console text; MessageBuilder.buildStatusConsole reads both
 * getters and sends either one left null as an empty string.
 */
package com.lanvodex.Netty.Message.Status;

/**
 * Content of STATUS_CONSOLE: the last console lines of a printer.
 */
public class StatusConsole {
    private String printerUUID;
    private String terminalData;

    public StatusConsole() {
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(String terminalData) {
        this.terminalData = terminalData;
    }
}
