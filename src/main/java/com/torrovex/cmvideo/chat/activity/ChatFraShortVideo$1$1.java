/*
 * Runnable that ChatFraShortVideo$1 posts three seconds after a touch. It hides the swipe guide
 * completely, shows the follow guide text, and then notifies the fragment through
 * onFollowGuideShown.
 */
package com.torrovex.cmvideo.chat.activity;

final class ChatFraShortVideo$1$1
  implements Runnable
{
  final ChatFraShortVideo$1 touchListener;

  ChatFraShortVideo$1$1(ChatFraShortVideo$1 touchListener)
  {
    this.touchListener = touchListener;
  }
  
  @Override
  public final void run()
  {
    // Swap the swipe guide for the follow guide
    this.touchListener.fragment.guideSwipeLayout.setVisibility(8);
    this.touchListener.fragment.guideFollowText.setVisibility(0);
    ChatFraShortVideo.onFollowGuideShown(this.touchListener.fragment);
  }
}
