// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry): the callbacks
// of a sliced upload. onSliceUploadSucceed(result) it succeeded, onSliceUploadFailured(errors) it failed (the SDK's own
// spelling), onProgress(uploaded, total) its progress.
package com.pridelix.wcs.android.listener;

import org.json.JSONObject;

import java.util.HashSet;

public interface SliceUploaderListener {
    void onSliceUploadSucceed(JSONObject result);

    void onSliceUploadFailured(HashSet<String> errors);

    void onProgress(long uploaded, long total);
}
