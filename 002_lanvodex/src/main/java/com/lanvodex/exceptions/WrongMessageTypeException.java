/*
 * Unchecked exception whose message names the received and the expected message types.
 */
package com.lanvodex.exceptions;

public class WrongMessageTypeException extends RuntimeException {
    public WrongMessageTypeException(String got, String expected) {
        super("Wrong message type: " + got + ", expected: " + expected);
    }
}
