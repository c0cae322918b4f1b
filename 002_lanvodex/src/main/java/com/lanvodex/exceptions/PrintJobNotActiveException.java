/*
 * Unchecked exception that carries only the message passed to its constructor.
 */
package com.lanvodex.exceptions;

public class PrintJobNotActiveException extends RuntimeException {

    public PrintJobNotActiveException(String message) {
        super(message);
    }
}
