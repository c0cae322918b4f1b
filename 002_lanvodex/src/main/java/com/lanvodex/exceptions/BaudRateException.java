package com.lanvodex.exceptions;

/**
 * Thrown when the test command gets no answer, which usually means the baud rate is wrong.
 */
public class BaudRateException extends Exception {

    public BaudRateException(String message) {
        super(message);
    }
}
