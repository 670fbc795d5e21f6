/*
 * Main-thread runnable that ChatFraShortVideo$12 posts when loading the feed fails. It picks the
 * toast by connectivity: cut_video_err when a network is available, the network-error message
 * otherwise. It changes no fragment state.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.util.NetworkUtil;

final class ChatFraShortVideo$12$1
  implements Runnable
{
  final ChatFraShortVideo$12 callback;

  ChatFraShortVideo$12$1(ChatFraShortVideo$12 callback)
  {
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    BloodEyeApplication application;
    int messageId;
    if (NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance()))
    {
      application = BloodEyeApplication.getInstance();
      messageId = R.string.cut_video_err;
    }
    else
    {
      application = BloodEyeApplication.getInstance();
      messageId = R.string.message_for_network_error;
    }
    Toast.makeText(application, messageId, 0).show();
  }
}
