// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry; the first commit
// calls it under shrunk member names): why an upload failed; a() is the message.
package com.pridelix.wcs.android.entity;

public class OperationMessage {
    private final String message;

    public OperationMessage(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
