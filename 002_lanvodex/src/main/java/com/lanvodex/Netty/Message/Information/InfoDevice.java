/*
 * A plain holder with four String fields, all null until set; there is no validation, so status
 * and version are kept exactly as given.
 */
package com.lanvodex.Netty.Message.Information;

/**
 * Content of INFO_DEVICE.
 */
public class InfoDevice {
    private String deviceUUID;
    private String deviceNickName;
    private String deviceStatus;
    /**
     * A free-form String, so versions are neither compared nor parsed here.
     */
    private String deviceSoftwareVersion;

    /**
     * Leaves every field null, so a reader must expect null for any field the sender did not set.
     */
    public InfoDevice() {
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getDeviceNickName() {
        return deviceNickName;
    }

    public void setDeviceNickName(String deviceNickName) {
        this.deviceNickName = deviceNickName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceSoftwareVersion() {
        return deviceSoftwareVersion;
    }

    public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }
}
