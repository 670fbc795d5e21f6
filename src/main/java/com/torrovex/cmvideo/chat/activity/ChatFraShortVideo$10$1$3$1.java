/*
 * Main-thread runnable that ChatFraShortVideo$10$1$3.onError posts when the dance resource
 * download fails. It hides the loading indicator and shows a short network-error toast built on
 * the application context.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

final class ChatFraShortVideo$10$1$3$1
  implements Runnable
{
  final ChatFraShortVideo$10$1$3 downloadCallback;

  ChatFraShortVideo$10$1$3$1(ChatFraShortVideo$10$1$3 downloadCallback)
  {
    this.downloadCallback = downloadCallback;
  }
  
  @Override
  public final void run()
  {
    this.downloadCallback.task.callback.fragment.hideLoading();
    Toast.makeText(BloodEyeApplication.getInstance(), R.string.message_for_network_error, 0).show();
  }
}
