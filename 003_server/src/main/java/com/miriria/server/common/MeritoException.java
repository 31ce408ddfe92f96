/*
 * Unchecked exception carrying a message and an optional cause, so callers need not declare it.
 */
package com.miriria.server.common;

public class MeritoException extends RuntimeException {

    public MeritoException(String message) {
        super(message);
    }

    public MeritoException(String message, Throwable cause) {
        super(message, cause);
    }
}
