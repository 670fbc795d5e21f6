/*
 * Negative button of the locked-music dialog that ChatFraShortVideo$10$1 builds. Tapping it only
 * hides the fragment's loading indicator and starts no download.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.DialogInterface;

final class ChatFraShortVideo$10$1$1
  implements DialogInterface.OnClickListener
{
  final ChatFraShortVideo$10$1 task;

  ChatFraShortVideo$10$1$1(ChatFraShortVideo$10$1 task)
  {
    this.task = task;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.task.callback.fragment.hideLoading();
  }
}
