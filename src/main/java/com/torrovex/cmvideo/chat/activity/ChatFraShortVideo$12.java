/*
 * Callback for the feed request. A result other than 1 posts the error toast runnable. Otherwise
 * it stores the FeedBO on the fragment, creates a CommentPresenter for it, and posts
 * ChatFraShortVideo$12$2 to bind the views.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.user.account.AsyncActionCallback;

final class ChatFraShortVideo$12
  implements AsyncActionCallback
{
  final ChatFraShortVideo fragment;

  ChatFraShortVideo$12(ChatFraShortVideo fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void onResult(int result, Object data)
  {
    if (result != 1)
    {
      MainThreadHandler.post(new ChatFraShortVideo$12$1(this));
      return;
    }
    // A null result is still stored on the fragment before the early return.
    this.fragment.feed = ((FeedBO)data);
    if (this.fragment.feed == null) {
      return;
    }
    this.fragment.commentPresenter = new CommentPresenter(this.fragment.feed);
    MainThreadHandler.post(new ChatFraShortVideo$12$2(this));
  }
}
