package com.lanvodex.Netty.Message.Status;

/**
 * Content of STATUS_TEMPERATURE: the temperatures of a printer as a JSON string (TemperatureMsg).
 */
public class StatusTemperature {
    private String printerUUID;
    private String jsonMessage;

    public StatusTemperature() {
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getJsonMessage() {
        return jsonMessage;
    }

    public void setJsonMessage(String jsonMessage) {
        this.jsonMessage = jsonMessage;
    }
}
