/*
 * A TimerTask that moves its work onto the main thread, then updates a TailorBar's music progress
 * bar and start-time label from the player position. Once playback comes within a second of
 * endPosition, it loops the player back to the tailor bar's start.
 */
package com.cmcm.shortvideo.view.ui;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shortvideo.view.adapter.SongAdapter;

import java.util.TimerTask;

public final class TailorBar$2 extends TimerTask {
  final TailorBar bar;

  final SongAdapter.PlayerWrapper wrapper;

  final int endPosition;

  public TailorBar$2(TailorBar owner, SongAdapter.PlayerWrapper playerWrapper, int endPosition) {
    super(); bar=owner;
    wrapper=playerWrapper;
    this.endPosition=endPosition;
  }

  @Override
  public final void run() {
    MainThreadHandler.runOnMainThread(new Runnable() {
      @Override
      public final void run() {
        // A released wrapper is skipped, so ticks that arrive after release do not touch the
        // player.
        if(!wrapper.released) {
          new StringBuilder("run: ").append(hashCode());
          int currentPosition = wrapper.player.getCurrentPosition();
          // For example, with endPosition 30000, a position of 29100 triggers the jump back.
          if(endPosition - currentPosition <= 1000) {
            wrapper.player.seekTo(bar.tailorBar.getProgress());
            // Half a second after the jump, the display is pinned to endPosition; until then the
            // line below shows the position read before the seek.
            bar.postDelayed(new Runnable() {
              @Override
              public final void run() {
                bar.musicProgressBar.setProgress(endPosition);
                bar.startTimeView.setText(TailorBar.formatTime(endPosition));
              }
            }, 500L);
          }

          bar.musicProgressBar.setProgress(currentPosition);
          bar.startTimeView.setText(TailorBar.formatTime(currentPosition));
        }

      }
    });
  }
}
