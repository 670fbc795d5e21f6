/*
 * Loads one user's music list page by page through the XListPresenter flow. buildParams fills the
 * query, createRequest sends it to the USER_MUSIC_LIST address, and onLoad forwards the outcome to
 * the attached display.
 */
package com.cmcm.user.personal.presenter

import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.personal.bo.UserMusic
import com.cmcm.user.personal.bo.UserMusicData
import com.welsalia.xbean.XBean
import com.welsalia.xmessage.XNetMessage
import com.welsalia.xpresenter.XListPresenter
import com.welsalia.xpresenter.XPresenter

class UserMusicPresenter : XListPresenter<UserMusic, UserMusicData>() {
    /**
     * Set this before a load starts, because buildParams reads it on every request.
     */
    var userId = ""
    /**
     * The body is empty, so nothing happens here when loading starts.
     */
    override fun notifyLoadStart(presenter: XPresenter<UserMusicData>) {
    }

    override fun buildParams(presenter: XPresenter<UserMusicData>, parameters: HashMap<String, String>) {
        // Every page request asks for 30 items.
        parameters.put("pageSize", "30")
        parameters.put("uid", userId)
    }

    override fun createRequest(cb: AsyncActionCallback, parameters: HashMap<String, String>): XNetMessage<UserMusicData, XBean<UserMusicData>>? {
        return object : XNetMessage<UserMusicData, XBean<UserMusicData>>(cb, parameters) {
            override fun getBaseUrl(): String {
                return ServerAddressUtils.USER_MUSIC_LIST
            }

        }
    }

    /**
     * The base handling runs first; the display call is skipped when no display is attached.
     */
    override fun onLoad(presenter: XPresenter<UserMusicData>, code: Int) {
        super.onLoad(presenter, code)
        this.display?.onLoadingStart(this)
    }

}
