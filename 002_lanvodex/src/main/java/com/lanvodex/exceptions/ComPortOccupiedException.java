/*
 * Unchecked exception carrying only a message; HttpServerInit answers it with 409.
 */
package com.lanvodex.exceptions;

public class ComPortOccupiedException extends RuntimeException {

    public ComPortOccupiedException(String message) {
        super(message);
    }
}
