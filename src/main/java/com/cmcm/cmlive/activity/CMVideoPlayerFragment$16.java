/*
 * Player delegate handed to the chat fragment during chat setup. It only keeps a reference to the
 * player fragment.
 */
package com.cmcm.cmlive.activity;

import com.torrovex.cmvideo.chat.activity.ChatFraCM;

final class CMVideoPlayerFragment$16 implements ChatFraCM.CMVideoPlayerFraDelegate {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$16(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }
}
