package com.lanvodex.Netty.Message.Status.Temperature;

import com.google.gson.Gson;

import java.util.List;

/**
 * Temperatures of a printer, sent as JSON inside STATUS_TEMPERATURE. printUUID is null when no job
 * is active; Gson then leaves it out.
 */
public class TemperatureMsg {
    private static final Gson gson = new Gson();

    private String printerUUID;
    private String printUUID;
    private String timestamp;
    private List<TemperatureElement> elements;

    public TemperatureMsg(String printerUUID, String printUUID, String timestamp, List<TemperatureElement> elements) {
        this.printerUUID = printerUUID;
        this.printUUID = printUUID;
        this.timestamp = timestamp;
        this.elements = elements;
    }

    public static String toJson(TemperatureMsg msg) {
        return gson.toJson(msg);
    }
}
