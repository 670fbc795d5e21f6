/*
 * Receives the play, stop, use and gather actions that the music list adapter forwards for the
 * tapped item.
 */
package com.cmcm.user.personal.adapter

import com.cmcm.user.personal.bo.UserMusic

interface UserMusicAdapterCallback {
    fun onPlayRequest(musicObj: UserMusic)
    fun onStopRequest(musicObj: UserMusic)
    fun onUseRequest(musicObj: UserMusic)
    fun onGatherRequest(musicObj: UserMusic)
}
