/*
 * Mutable holder of one printer's identity and state, with all six values as plain strings set one
 * at a time through setters. MessageBuilder.buildInfoPrinterMessage reads every getter into a
 * NettyProto.InfoPrinter and turns any field left null into an empty string, so a partly filled
 * instance still encodes.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * Content of INFO_PRINTER.
 */
public class InfoPrinter {
    private String printerUUID;
    private String printerName;
    private String printerModel;
    private String printerStatus;
    private String subStatus;
    private String firmware;

    /**
     * Leaves every field null, so callers fill only what they know; unset fields reach the server
     * as empty strings instead of making the protobuf build fail.
     */
    public InfoPrinter() {
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public String getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(String printerStatus) {
        this.printerStatus = printerStatus;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }
}
