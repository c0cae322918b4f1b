/*
 * A plain holder: the String fields start null and feedFailed starts false, so a new object
 * reports a working feed until setFeedFailed(true) is called.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * Content of INFO_CAMERA; feedFailed tells that no feed could be started for the camera.
 */
public class InfoCamera {
    private String cameraUUID;
    private String deviceUUID;
    private String cameraName;
    private String cameraType;
    private String cameraStatus;
    /**
     * May stay null; nothing here requires a camera to be tied to a printer.
     */
    private String printerUUID;
    /**
     * Held as a String, not a count, so it is stored exactly as set, with no parsing.
     */
    private String activeStreams;
    /**
     * A primitive, so it can never be null; when unset it reads false.
     */
    private boolean feedFailed;

    public InfoCamera() {
    }

    public String getCameraUUID() {
        return cameraUUID;
    }

    public void setCameraUUID(String cameraUUID) {
        this.cameraUUID = cameraUUID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public String getCameraStatus() {
        return cameraStatus;
    }

    public void setCameraStatus(String cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public void setPrinterUUID(String printerUUID) {
        this.printerUUID = printerUUID;
    }

    public String getActiveStreams() {
        return activeStreams;
    }

    public void setActiveStreams(String activeStreams) {
        this.activeStreams = activeStreams;
    }

    /**
     * Uses the get prefix rather than is, so callers must use this exact name.
     */
    public boolean getFeedFailed() {
        return feedFailed;
    }

    public void setFeedFailed(boolean feedFailed) {
        this.feedFailed = feedFailed;
    }
}
