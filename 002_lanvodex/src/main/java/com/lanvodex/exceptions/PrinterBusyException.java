/*
 * Unchecked exception carrying only a message; HttpServerInit answers it with 409.
 */
package com.lanvodex.exceptions;

public class PrinterBusyException extends RuntimeException {

    public PrinterBusyException(String message) {
        super(message);
    }
}
