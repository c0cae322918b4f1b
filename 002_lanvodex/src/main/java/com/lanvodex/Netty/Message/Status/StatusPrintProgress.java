package com.lanvodex.Netty.Message.Status;

/**
 * Content of STATUS_PRINT_PROGRESS: the progress of a print as a JSON string (PrintingProgress).
 */
public class StatusPrintProgress {
    private String printUUID;
    private String printProgressJson;

    public StatusPrintProgress() {
    }

    public String getPrintUUID() {
        return printUUID;
    }

    public void setPrintUUID(String printUUID) {
        this.printUUID = printUUID;
    }

    public String getPrintProgressJson() {
        return printProgressJson;
    }

    public void setPrintProgressJson(String printProgressJson) {
        this.printProgressJson = printProgressJson;
    }
}
