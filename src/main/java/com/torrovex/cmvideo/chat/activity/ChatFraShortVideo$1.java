/*
 * Touch listener for the fragment's guide. On each finger-down event (action 0) it makes a visible
 * swipe guide INVISIBLE and posts ChatFraShortVideo$1$1 to the main thread with a three-second
 * delay.
 */
package com.torrovex.cmvideo.chat.activity;

import android.view.MotionEvent;
import android.view.View;

import com.cm.common.run.MainThreadHandler;

final class ChatFraShortVideo$1
  implements View.OnTouchListener
{
  final ChatFraShortVideo fragment;

  ChatFraShortVideo$1(ChatFraShortVideo fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    if (event.getAction() == 0)
    {
      if (this.fragment.guideSwipeLayout.getVisibility() == 0) {
        this.fragment.guideSwipeLayout.setVisibility(4);
      }
      MainThreadHandler.postDelayed(new ChatFraShortVideo$1$1(this), 3000L);
    }
    // Returning false leaves the touch unconsumed, so normal touch handling continues.
    return false;
  }
}
