/*
 * Starts playback when the shared player finishes preparing, acting as the OnPrepared callback
 * bound to one AudioPlyerUtil.
 */
package com.cmcm.letter.util;

import android.media.MediaPlayer;

public final class AudioPlyerUtil$2
  implements MediaPlayer.OnPreparedListener
{
  final AudioPlyerUtil playerUtil;

  public AudioPlyerUtil$2(AudioPlyerUtil paramAudioPlyerUtil)
  {
    this.playerUtil = paramAudioPlyerUtil;
  }

  @Override
  public final void onPrepared(MediaPlayer paramMediaPlayer)
  {
    // Starts the owner's current mediaPlayer field, not the paramMediaPlayer passed in.
    this.playerUtil.mediaPlayer.start();
    if (this.playerUtil.listener != null)
    {
      AudioPlyerUtil.AudioPlayListener localAudioPlayListener = this.playerUtil.listener;
      String currentPath = this.playerUtil.currentPath;
    }
  }
}
