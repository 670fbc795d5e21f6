// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry): the callbacks
// of a one-piece upload. onSuccess(result) it succeeded, onFailure(message) it failed, onProgress(request, written,
// total) its progress (no default action).
package com.pridelix.wcs.android.listener;

import com.pridelix.wcs.android.entity.OperationMessage;
import com.pridelix.wcs.android.internal.UploadFileRequest;

import org.json.JSONObject;

public abstract class FileUploaderListener {
    public abstract void onSuccess(JSONObject result);

    public abstract void onFailure(OperationMessage message);

    public void onProgress(UploadFileRequest request, long bytesWritten, long contentLength) {
    }
}
