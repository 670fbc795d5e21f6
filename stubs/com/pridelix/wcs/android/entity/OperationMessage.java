// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry): why an upload
// failed; getMessage() is the message.
package com.pridelix.wcs.android.entity;

public class OperationMessage {
    private final String message;

    public OperationMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
