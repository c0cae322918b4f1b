/*
 * Unchecked exception carrying only a message; HttpServerInit answers it with 404.
 */
package com.lanvodex.exceptions;

public class ComPortNotFoundException extends RuntimeException {

    public ComPortNotFoundException(String message) {
        super(message);
    }
}
