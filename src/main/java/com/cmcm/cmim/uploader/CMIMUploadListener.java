/*
 * Callbacks for one upload; progress and success receive the shared upload context, and failure
 * carries no data.
 */
package com.cmcm.cmim.uploader;

public interface CMIMUploadListener {
    void onProgress(CMIMUploaderContext context);
    void onSuccess(CMIMUploaderContext context);
    void onFailure();
}
