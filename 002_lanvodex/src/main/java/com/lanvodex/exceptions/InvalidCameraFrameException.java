package com.lanvodex.exceptions;

/**
 * Thrown by a camera feed when a grabbed frame has no usable size.
 */
public class InvalidCameraFrameException extends RuntimeException {
    public InvalidCameraFrameException(String message) {
        super(message);
    }
}
