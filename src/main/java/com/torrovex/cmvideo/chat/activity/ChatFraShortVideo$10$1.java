/*
 * Main-thread runnable that handles the dance music query result delivered through
 * ChatFraShortVideo$10. A result other than 1 hides loading and shows the body_dance_music_offline
 * toast. Otherwise the first music bean is taken. If it is locked, an unlock dialog opens; if not,
 * it is downloaded with ChatFraShortVideo$10$1$3 as the callback.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.AlertDialog;
import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.msg.bean.BodyDancePropsBean;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.shorts.R;

final class ChatFraShortVideo$10$1
  implements Runnable
{
  final ChatFraShortVideo$10 callback;
  final int result;
  final Object data;

  ChatFraShortVideo$10$1(ChatFraShortVideo$10 callback, int result, Object data)
  {
    this.callback = callback;
    this.result = result;
    this.data = data;
  }
  
  @Override
  public final void run()
  {
    if (this.result != 1)
    {
      this.callback.fragment.hideLoading();
      Toast.makeText(BloodEyeApplication.getInstance(), R.string.body_dance_music_offline, 0).show();
      return;
    }
    // Requires data to be a BodyDancePropsBean with a non-empty list whose first item is a
    // DanceMusicBean. An empty list throws IndexOutOfBoundsException, and a different type throws
    // ClassCastException.
    DanceMusicBean bean = (DanceMusicBean)((BodyDancePropsBean)this.data).getBeanList().get(0);
    // Locked music asks the user whether to unlock it first
    if (bean.getLock() == 1)
    {
      // Loading stays shown until a button is tapped. Both ChatFraShortVideo$10$1$2 and $10$1$1
      // hide it.
      new AlertDialog.Builder(this.callback.fragment.getContext()).setTitle(this.callback.fragment.getString(R.string.music_dance_alert_title)).setMessage(this.callback.fragment.getString(R.string.music_dance_alert_content)).setPositiveButton(this.callback.fragment.getString(R.string.music_dance_go_to_unlock), new ChatFraShortVideo$10$1$2(this)).setNegativeButton(this.callback.fragment.getString(R.string.music_dance_still_player), new ChatFraShortVideo$10$1$1(this)).show();
      return;
    }
    // Loading stays visible during the download. The callback's error path hides it, and so does
    // the success path once the resource has loaded.
    BodyDanceDownloadHelper.download(bean, new ChatFraShortVideo$10$1$3(this));
  }
}
