/*
 * A plain holder with no checks: each field is null until its setter is called, and any action
 * string is stored as given.
 */
package com.lanvodex.Netty.Message.ControlCommand;

/**
 * Content of CONTROL_CAMERA: action CONTROL_CAMERA_*, the camera and the stream or upload token.
 */
public class ControlCamera {
    private String action;
    private String cameraUUID;
    private String token;

    /**
     * Leaves action, cameraUUID and token all null.
     */
    public ControlCamera() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCameraUUID() {
        return cameraUUID;
    }

    public void setCameraUUID(String cameraUUID) {
        this.cameraUUID = cameraUUID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
