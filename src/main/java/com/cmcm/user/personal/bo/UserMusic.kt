/*
 * Carries one music item's fields as mutable properties on an XData base, each defaulting to an
 * empty string or zero.
 */
package com.cmcm.user.personal.bo

import com.welsalia.xbean.XData

class UserMusic : XData() {

    companion object {
        const val STATE_UN_PLAY = 0
        const val STATE_PAUSE = 1
        const val STATE_PLAYING = 2
        const val STATE_LOADING = 3
        const val STATE_RETRY = 4
    }

    var musicId: String = ""
    var name = ""
    var url = ""
    var length = 0f
    var author = ""
    var video_num = 0
    var image = ""
    var localPath = ""
    /**
     * Holds one of the STATE_ constants above; it starts at 0, which equals STATE_UN_PLAY.
     */
    var playState = 0

    override fun toString(): String {
        return "UserMusic(musicId='$musicId', name='$name', url='$url', length=$length, author='$author', video_num=$video_num, image='$image', localPath='$localPath', playState=$playState)"
    }


}
