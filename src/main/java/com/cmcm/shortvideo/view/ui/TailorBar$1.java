/*
 * A touch listener for a TailorBar's tailor seek bar. Touches that land near the bar's right end
 * seek the wrapped player to the bar's current progress and are consumed. Other touches, or a
 * missing player, pass through to the bar.
 */
package com.cmcm.shortvideo.view.ui;

import android.view.MotionEvent;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.view.adapter.SongAdapter;

public final class TailorBar$1 implements View.OnTouchListener {
  final TailorBar bar;

  final SongAdapter.PlayerWrapper wrapper;

  public TailorBar$1(TailorBar owner, SongAdapter.PlayerWrapper playerWrapper) {
    bar=owner;
    wrapper=playerWrapper;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if(wrapper!=null && wrapper.player!=null) {
      int[] loc = new int[2];
      bar.tailorBar.getLocationInWindow(loc);
      int width = bar.tailorBar.getWidth();
      // x is the bar's right edge in window coordinates, less 5dp.
      int x = loc[0] + width - DimenUtils.dpToPx(5);
      int leftTime = wrapper.player.getDuration();
      // For tracks over 60 s, the zone is 1% of x. Otherwise it is the pixel span of 3 seconds: x
      // = 1000 and a 30000 ms track give 3000 * 1000 / 30000 = 100 px.
      int touchRange = leftTime > 60000 ? (int) (x * 0.01F) : 3000 * x / leftTime;
      // Touches to the right of x also pass, because the difference is then negative.
      if(x - event.getRawX() <= touchRange) {
        wrapper.player.seekTo(bar.tailorBar.getProgress());
        return true;
      }

      return false;
    } else {
      return false;
    }
  }
}
