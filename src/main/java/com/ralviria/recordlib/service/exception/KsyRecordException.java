package com.ralviria.recordlib.service.exception;

/**
 * Thrown when the recorder cannot start.
 */
public class KsyRecordException extends Exception {

    public KsyRecordException(String message) {
        super(message);
    }
}
