/*
 * Callback for the dance music request. It passes the result code and data to the main thread by
 * posting ChatFraShortVideo$10$1.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class ChatFraShortVideo$10
  implements AsyncActionCallback
{
  final ChatFraShortVideo fragment;

  ChatFraShortVideo$10(ChatFraShortVideo fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void onResult(int result, Object data)
  {
    MainThreadHandler.post(new ChatFraShortVideo$10$1(this, result, data));
  }
}
