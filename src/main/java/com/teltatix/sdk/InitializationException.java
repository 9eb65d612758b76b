package com.teltatix.sdk;

/**
 * Thrown when the SDK is started with invalid arguments or used before it was started.
 */
public class InitializationException extends RuntimeException {
    public InitializationException() {
        super("TeltaTix SDK is not started");
    }

    public InitializationException(String message) {
        super(message);
    }
}
