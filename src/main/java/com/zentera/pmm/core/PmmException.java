/*
 * Unchecked exception carrying a message and, optionally, the cause it wraps.
 */
package com.zentera.pmm.core;

public class PmmException extends RuntimeException {

    public PmmException(String message) {
        super(message);
    }

    public PmmException(String message, Throwable cause) {
        super(message, cause);
    }
}
