/*
 * Runnable for the double-click step of the guide. After the visibility change, it starts the
 * fragment's guideScaleAnimation on the double-click image and reports the step through
 * onDoubleClickGuideShown.
 */
package com.torrovex.cmvideo.chat.activity;

final class ChatFraShortVideo$11
  implements Runnable
{
  final ChatFraShortVideo fragment;

  ChatFraShortVideo$11(ChatFraShortVideo fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void run()
  {
    // Swap the follow guide for the double click guide
    this.fragment.guideFollowText.setVisibility(8);
    this.fragment.guideDoubleClickLayout.setVisibility(0);
    this.fragment.guideDoubleClickImage.startAnimation(this.fragment.guideScaleAnimation);
    ChatFraShortVideo.onDoubleClickGuideShown(this.fragment);
  }
}
