/*
 * Callbacks for the token request, passing the parsed response model on success.
 */
package com.cmcm.cmim.uploader;

public interface CMIMUploadTokenListener {
    void onSuccess(Object model);
    void onFailure();
}
