/*
 * Unchecked exception with a message, optionally wrapping a cause; callers need not declare it.
 */
package com.miriria.f27f.exception;

public class MeritoException extends RuntimeException{
    public MeritoException(String message) {
        super(message);
    }

    public MeritoException(String message, Throwable cause) {
        super(message, cause);
    }
}
