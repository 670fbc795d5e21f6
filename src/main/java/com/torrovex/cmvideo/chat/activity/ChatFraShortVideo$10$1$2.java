/*
 * Positive button of the locked-music dialog that ChatFraShortVideo$10$1 shows. It opens
 * DanceMusicActivity from the fragment's host activity, then hides the loading indicator.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.cmcm.bodydance.activity.DanceMusicActivity;

final class ChatFraShortVideo$10$1$2
  implements DialogInterface.OnClickListener
{
  final ChatFraShortVideo$10$1 task;

  ChatFraShortVideo$10$1$2(ChatFraShortVideo$10$1 task)
  {
    this.task = task;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // getActivity() is called twice, so the fragment must still be attached when the button is
    // tapped.
    Intent intent = new Intent(this.task.callback.fragment.getActivity(), DanceMusicActivity.class);
    this.task.callback.fragment.getActivity().startActivity(intent);
    this.task.callback.fragment.hideLoading();
  }
}
