/*
 * Handles the update-check result, acting only on errorCode 1 with an UpdateVersionBean. The data
 * must have need equal to "1", a non-empty version and URL, and a version newer than the installed
 * one, and the network must be available. If that version's APK is already recorded as downloaded
 * and its file exists, completion is reported only when the prompt is due. Otherwise a fresh
 * download starts and the description is saved.
 */
package com.cmcm.updateversion

import android.content.Context
import android.text.TextUtils
import com.cmcm.updateversion.bean.UpdateVersionBean
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager
import com.cmcm.util.NetworkUtil
import com.cmcm.util.UIUtil

class UpdateCheckCallback : AsyncActionCallback {

    private var presenter: UpdateVersionPresenter
    private var context: Context

    constructor(presenter: UpdateVersionPresenter, context: Context) {
        this.presenter = presenter
        this.context = context
    }

    override fun onResult(errorCode: Int, result: Any?) {
        when (errorCode) {
            1 -> {
                if (result != null && result is UpdateVersionBean) {
                    if ("1" == result.data.need
                            && !TextUtils.isEmpty(result.data.ver)
                            && !TextUtils.isEmpty(result.data.url) && NetworkUtil.isNetworkAvailable(context)
                            && VideoShortActivity.isNewerVersion(result.data.ver)) {
                        val dstPath = DownLoadVersionManager.getDownloadPath(result.data.ver)
                        val versionName = result.data.ver
                        // The presenter writes "0" here when a download starts and the real
                        // version only on completion, so a match together with an existing file
                        // means an earlier download finished.
                        if (versionName == ConfigManager.getInstance().getDownloadVersionName()
                                && UIUtil.FileUtils.fileExists(dstPath) ) {
                            if (VideoShortActivity.isUpdatePromptDue()) {
                                presenter.onDownloadComplete(versionName , dstPath)
                            }
                        } else {
                            UpdateVersionPresenter.Companion.startDownload(presenter, result.data.url, result.data.ver)
                            ConfigManager.getInstance().setUpdateVersionDesc(result.data.desc)
                        }
                    }
                }
            }
        }
    }
}
