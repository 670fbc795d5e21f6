/*
 * Download callback handed to BodyDanceDownloadHelper.download. onError and onSuccess only post a
 * runnable to the main thread. The UI work in ChatFraShortVideo$10$1$3$1 and $10$1$3$2 therefore
 * runs there, whatever thread the helper calls back on.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;

final class ChatFraShortVideo$10$1$3
  implements BodyDanceDownloadHelper.Callback
{
  final ChatFraShortVideo$10$1 task;

  ChatFraShortVideo$10$1$3(ChatFraShortVideo$10$1 task)
  {
    this.task = task;
  }
  
  @Override
  public final void onError()
  {
    MainThreadHandler.post(new ChatFraShortVideo$10$1$3$1(this));
  }
  
  @Override
  public final void onSuccess(BodyDanceDownloadHelper.Callback callback, BodyDanceDownLoadBean bean)
  {
    // The callback and bean are captured for the later loadResource call.
    MainThreadHandler.post(new ChatFraShortVideo$10$1$3$2(this, callback, bean));
  }
}
