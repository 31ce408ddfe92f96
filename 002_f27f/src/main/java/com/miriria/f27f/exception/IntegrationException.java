/*
 * Unchecked exception carrying a message and the cause it wraps.
 */
package com.miriria.f27f.exception;

public class IntegrationException extends RuntimeException{
    public IntegrationException(String message, Throwable e) {
        super(message, e);
    }
}
