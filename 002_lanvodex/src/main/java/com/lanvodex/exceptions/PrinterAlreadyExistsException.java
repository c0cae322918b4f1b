/*
 * Unchecked exception carrying only a message; HttpServerInit answers it with 409.
 */
package com.lanvodex.exceptions;

public class PrinterAlreadyExistsException extends RuntimeException {

    public PrinterAlreadyExistsException(String message) {
        super(message);
    }
}
