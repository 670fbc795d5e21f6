// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry): builds the
// camera and gallery intents and handles their results: the camera photo is sent to the system crop (request 127)
// when cropping is on, the result is handed to the CropHandler and, when asked, compressed into a new file.
package org.hybridsquad.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class CropHelper {
    public static final int REQUEST_CROP = 127;
    public static final int REQUEST_CAMERA = 128;
    private static final String CACHE_DIR = "PhotoCropper";

    private static File cacheDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
        dir.mkdirs();
        return dir;
    }

    /** A new output file in the crop cache folder. */
    public static Uri generateUri() {
        return Uri.fromFile(new File(cacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
    }

    /** The gallery intent; with cropping on, the picker crops into params.uri. */
    public static Intent buildGalleryIntent(CropParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (params.enable) {
            putCropExtras(intent, params);
        }
        return intent;
    }

    /** The camera intent, writing the photo into params.uri. */
    public static Intent buildCameraIntent(CropParams params) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }

    private static Intent cropIntent(Uri source, CropParams params) {
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(source, "image/*");
        putCropExtras(intent, params);
        return intent;
    }

    private static void putCropExtras(Intent intent, CropParams params) {
        intent.putExtra("crop", "true")
                .putExtra("aspectX", params.aspectX)
                .putExtra("aspectY", params.aspectY)
                .putExtra("outputX", params.outputX)
                .putExtra("outputY", params.outputY)
                .putExtra("scale", true)
                .putExtra("return-data", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }

    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        CropParams params = handler.getCropParams();
        if (params == null) {
            handler.onFailed("CropHandler's params MUST NOT be null!");
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            if (params.enable) {
                Uri photo = params.uri;
                params.uri = generateUri();
                handler.handleIntent(cropIntent(photo, params));
            } else {
                deliver(handler, params, params.uri);
            }
        } else if (requestCode == REQUEST_CROP) {
            Uri result = params.uri;
            File file = result == null ? null : new File(result.getPath());
            if ((file == null || !file.isFile() || file.length() == 0) && data != null && data.getData() != null) {
                result = data.getData();
            }
            deliver(handler, params, result);
        }
    }

    private static void deliver(CropHandler handler, CropParams params, Uri uri) {
        if (uri == null) {
            handler.onFailed("No image was returned");
            return;
        }
        handler.onPhotoCropped(uri);
        if (params.compress) {
            Uri compressed = CompressImageUtils.compress(params.context, uri, new File(cacheDir(), "compress_" + System.currentTimeMillis() + ".jpg"));
            if (compressed == null) {
                handler.onFailed("Compressing the image failed");
            } else {
                handler.onCompressed(compressed);
            }
        }
    }

    public static boolean clearCacheDir() {
        File[] files = cacheDir().listFiles();
        boolean all = true;
        if (files != null) {
            for (File file : files) {
                all &= file.delete();
            }
        }
        return all;
    }
}
