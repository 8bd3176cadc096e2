package com.zentera.aws.core;

/**
 * Any failure of a cloud: a missing definition, a provider error, bad credentials.
 */
public class CloudException extends RuntimeException {

    public CloudException(String message) {
        super(message);
    }

    /**
     * Unchecked, so cloud methods throw it without declaring it.
     */
    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
