/*
 * Turns a path or a File into a Uri that other apps can open. On Android N (API 24) and later it
 * uses FileProvider with the application context; on older versions it returns a plain file Uri.
 */
package com.cmcm.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import com.cmcm.BloodEyeApplication
import java.io.File

object ShareProvider {
    /**
     * This must match the authority of a FileProvider declared in the manifest, or
     * FileProvider.getUriForFile throws.
     */
    private val AUTHOR_PROFILE = "com.cmcm.shorts.fileprovider"

    fun getUriForPath(path: String): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(BloodEyeApplication.getInstance() as Context, AUTHOR_PROFILE, File(path))
        } else {
            uri = Uri.fromFile(File(path))
        }
        return uri
    }

    fun getUriForFile(file: File): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(BloodEyeApplication.getInstance() as Context, AUTHOR_PROFILE, file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }
}
