/*
 * Snapshot of one print's progress, filled entirely through the constructor and turned into JSON
 * by toJson using one Gson instance shared by every call. Gson writes the private fields under
 * their own names, so renaming a field changes the JSON keys, and a null printUUID, timestamp or
 * printStatus is left out of the output.
 */
package com.lanvodex.Netty.Message.Status.PrintingProgress;

import com.google.gson.Gson;

/**
 * Progress of a print, sent as JSON inside STATUS_PRINT_PROGRESS.
 */
public class PrintingProgress {
    private static final Gson gson = new Gson();

    private String printUUID;
    private double z;
    private double x;
    private double y;
    private long filamentUsed;
    private long totalLines;
    private String timestamp;
    private long processedAtLine;
    private String printStatus;
    private long currentLayer;

    public PrintingProgress(String printUUID, double z, double x, double y, long filamentUsed, long totalLines,
            String timestamp, long processedAtLine, String printStatus, long currentLayer) {
        this.printUUID = printUUID;
        this.z = z;
        this.x = x;
        this.y = y;
        this.filamentUsed = filamentUsed;
        this.totalLines = totalLines;
        this.timestamp = timestamp;
        this.processedAtLine = processedAtLine;
        this.printStatus = printStatus;
        this.currentLayer = currentLayer;
    }

    public static String toJson(PrintingProgress progress) {
        return gson.toJson(progress);
    }
}
