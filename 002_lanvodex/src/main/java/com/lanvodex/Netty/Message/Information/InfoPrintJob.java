/*
 * A plain holder for one print job's report: every String field is null until set, with no check
 * that the IDs or status are present or consistent.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * Content of INFO_PRINT_JOB.
 */
public class InfoPrintJob {
    private String printUUID;
    private String deviceUUID;
    private String printerUUID;
    private String gcodeFileKey;
    /**
     * A free-form String: any status value is stored as given, and no fixed set of values is
     * enforced here.
     */
    private String printStatus;

    /**
     * Leaves all five fields null.
     */
    public InfoPrintJob() {
    }

    public String getPrintUUID() {
        return printUUID;
    }

    public void setPrintUUID(String printUUID) {
        this.printUUID = printUUID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getGcodeFileKey() {
        return gcodeFileKey;
    }

    public void setGcodeFileKey(String gcodeFileKey) {
        this.gcodeFileKey = gcodeFileKey;
    }

    public String getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(String printStatus) {
        this.printStatus = printStatus;
    }
}
