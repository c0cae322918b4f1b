/*
 * Unchecked exception carrying only a message; HttpServerInit answers it with 404.
 */
package com.lanvodex.exceptions;

public class PrinterNotFoundException extends RuntimeException {

    public PrinterNotFoundException(String message) {
        super(message);
    }
}
