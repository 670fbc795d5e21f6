// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry): the uploader.
// setUploadUrl(siteUrl) sets the upload site; upload(context, token, file, listener) uploads a file in one piece,
// sliceUpload(tag, context, token, file, listener) in slices. The storage service is not reachable from here: every
// upload fails at once.
package com.pridelix.wcs.android.api;

import android.content.Context;

import com.pridelix.wcs.android.entity.OperationMessage;
import com.pridelix.wcs.android.listener.FileUploaderListener;
import com.pridelix.wcs.android.listener.SliceUploaderListener;

import java.io.File;
import java.util.HashSet;

public class FileUploader {
    private static final String NO_SERVICE = "upload service not reachable";

    private static String siteUrl;

    public static void setUploadUrl(String url) {
        siteUrl = url;
    }

    public static void upload(Context context, String token, File file, FileUploaderListener listener) {
        listener.onFailure(new OperationMessage(NO_SERVICE));
    }

    public static void sliceUpload(String tag, Context context, String token, File file, SliceUploaderListener listener) {
        HashSet<String> errors = new HashSet<>();
        errors.add(NO_SERVICE);
        listener.onSliceUploadFailured(errors);
    }
}
