/*
 * Turns video upload byte counts from ProgressRequestBody into a percentage and passes it to the
 * uploader's vidInfo through retryUpload.
 */
package com.cmcm.shortvideo.presenter;

final class VideoProgressListener implements NewAMZUploader.ProgressRequestListener {

    final NewAMZUploader uploader;

    VideoProgressListener(final NewAMZUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void onProgress(final long currentSize, final long totalSize) {
        new StringBuilder("currentSize ").append(currentSize).append("  totalSize ").append(totalSize);
        if (uploader.vidInfo != null) {
            // Float division followed by truncation: 3 of 8 bytes gives 37.5, reported as 37.
            uploader.vidInfo.retryUpload((int) ((currentSize / (float) totalSize) * 100));
        }
    }
}
