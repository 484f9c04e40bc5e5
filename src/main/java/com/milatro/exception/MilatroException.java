package com.milatro.exception;

/** Thrown when the library is used before it is ready. */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
