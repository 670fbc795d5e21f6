// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry; the first commit
// overrides it under shrunk member names): the callbacks of a one-piece upload. a(result) it succeeded, b(message) it
// failed, a(request, written, total) its progress (no default action).
package com.pridelix.wcs.android.listener;

import com.pridelix.wcs.android.entity.OperationMessage;
import com.pridelix.wcs.android.internal.UploadFileRequest;

import org.json.JSONObject;

public abstract class FileUploaderListener {
    public abstract void a(JSONObject result);

    public abstract void b(OperationMessage message);

    public void a(UploadFileRequest request, long bytesWritten, long contentLength) {
    }
}
