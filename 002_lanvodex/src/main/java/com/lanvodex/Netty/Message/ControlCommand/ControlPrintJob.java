/*
 * A plain holder with no checks: every field starts null, any action string is accepted, and
 * nothing ties the action to which other fields must be set.
 */
package com.lanvodex.Netty.Message.ControlCommand;

/**
 * Content of CONTROL_PRINT_JOB: action CONTROL_PRINT_JOB_START/STOP/PAUSE/UNPAUSE and the job it applies to.
 */
public class ControlPrintJob {
    private String action;
    private String printerUUID;
    private String printUUID;
    /**
     * Both a file key and a link are kept; this class requires neither and does not check that
     * they agree.
     */
    private String gcodeFileKey;
    private String gcodeLink;

    public ControlPrintJob() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getPrintUUID() {
        return printUUID;
    }

    public void setPrintUUID(String printUUID) {
        this.printUUID = printUUID;
    }

    public String getGcodeFileKey() {
        return gcodeFileKey;
    }

    public void setGcodeFileKey(String gcodeFileKey) {
        this.gcodeFileKey = gcodeFileKey;
    }

    public String getGcodeLink() {
        return gcodeLink;
    }

    public void setGcodeLink(String gcodeLink) {
        this.gcodeLink = gcodeLink;
    }
}
