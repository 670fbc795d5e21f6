/*
 * Main-thread runnable that ChatFraShortVideo$12 posts once the loaded feed is stored on the
 * fragment; it binds that feed to the short video screen. First, a matching cached home page card
 * is synced. Then, if the activity is alive and videoInfo is set, it builds the comment, user,
 * guardian and share views, the follow button, counts, music, title spans and like icons. Last, it
 * creates the comment fragment, which can auto-open the share, comment or comments page depending
 * on dynamicCommentLike.
 */
package com.torrovex.cmvideo.chat.activity;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;

import com.cm.common.util.StringUtil;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.fragment.ShortVideoCommentFragment;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.ShareCountPresenter;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.TagMatcher;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import util.VideoTagManager;

final class ChatFraShortVideo$12$2
  implements Runnable
{
  final ChatFraShortVideo$12 callback;

  ChatFraShortVideo$12$2(ChatFraShortVideo$12 callback)
  {
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    // Only the first card of home page data "22" is checked. A null or empty list skips the sync.
    ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22");
    if ((cards != null) && (cards.size() > 0))
    {
      CardDataBO card = cards.get(0);
      // Keep the cached home page card in sync with the loaded feed
      if ((card.cardType == 1026) && (card.data != null))
      {
        FeedBO cardFeed = (FeedBO)card.data;
        // A null feedId never matches. The card's FeedBO is modified in place, so the cached
        // object itself changes.
        if ((this.callback.fragment.feed.feedId != null) && (this.callback.fragment.feed.feedId.equals(cardFeed.feedId)))
        {
          cardFeed.userName = this.callback.fragment.feed.userName;
          cardFeed.userVerifyInfo = this.callback.fragment.feed.userVerifyInfo;
          cardFeed.likeCount = this.callback.fragment.feed.likeCount;
          // A NotifyEvent is posted only when a card was actually updated.
          EventBus.getDefault().post(new VideoTagActivity.NotifyEvent());
        }
      }
    }
    // The like presenter is created once and reused, even when the checks below return early.
    if (this.callback.fragment.likePresenter == null) {
      this.callback.fragment.likePresenter = new LikePresenter(this.callback.fragment.feed);
    }
    // Returns before any view is touched. The card sync and presenter setup above have already
    // taken effect.
    if (!this.callback.fragment.isActivityAlive()) {
      return;
    }
    if (this.callback.fragment.videoInfo == null) {
      return;
    }
    // isCommentAllowed equal to 1 gives commentMode 2, and any other value gives 4. The mode is
    // set before the init calls below run.
    this.callback.fragment.commentMode = this.callback.fragment.feed.isCommentAllowed == 1 ? 2 : 4;
    ChatFraShortVideo.initCommentViews(this.callback.fragment);
    ChatFraShortVideo.initUserInfo(this.callback.fragment);
    this.callback.fragment.initGuardianViews();
    ChatFraShortVideo.initShareViews(this.callback.fragment);
    this.callback.fragment.initViews();
    ChatFraShortVideo fragment = this.callback.fragment;
    // The follow button is changed only outside fans display, with a live activity that implements
    // IPlayerFragment. Otherwise its visibility is left as it was.
    if ((!fragment.isFansShow) && (fragment.isActivityAlive()) && ((fragment.getActivity() instanceof IPlayerFragment)))
    {
      IPlayerFragment player = (IPlayerFragment)fragment.getActivity();
      // Hidden on the user's own video unless the player type is 2
      if ((fragment.feed.userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) && (player.getPlayerType() != 2)) {
        fragment.followButton.setVisibility(8);
      } else {
        fragment.followButton.setVisibility(0);
      }
    }
    ((CMVideoPlayerFragment)this.callback.fragment.getParentFragment()).setFeedLoaded(true);
    // The ShareCountPresenter singleton takes this feed's resource id and share count, so it
    // reflects whichever feed was bound last.
    ShareCountPresenter.getInstance().shareId = this.callback.fragment.feed.resourceId;
    this.callback.fragment.setLikeCount((int)this.callback.fragment.feed.likeCount);
    this.callback.fragment.onSpecialAction((int)this.callback.fragment.feed.commentCount);
    this.callback.fragment.updateGatherMusic(this.callback.fragment.feed.isBodyDance(), this.callback.fragment.feed.hasGatherMusic(), this.callback.fragment.feed.gatherMusicBean);
    ShareCountPresenter.getInstance().count = this.callback.fragment.feed.share;
    this.callback.fragment.setShareCount(this.callback.fragment.feed.share);
    ChatFraShortVideo.initFeedViews(this.callback.fragment);
    // Fields are read into locals. The title work below is skipped if the activity died during the
    // earlier init calls.
    String shortVideoTag = this.callback.fragment.feed.shortVideoTag;
    List<FeedBO.FollowNameTag> followNameTags = this.callback.fragment.feed.followNameTags;
    String titleHint = this.callback.fragment.feed.titleHint;
    String feedId = this.callback.fragment.feed.feedId;
    if (fragment.isActivityAlive())
    {
      if (!StringUtil.isEmpty(shortVideoTag))
      {
        // The tag gets a leading space ("dance" becomes " dance") and stays INVISIBLE, so it keeps
        // its layout space without showing.
        fragment.videoTagText.setVisibility(4);
        fragment.videoTagText.setText(" ".concat(String.valueOf(shortVideoTag)));
      }
      if (!StringUtil.isEmpty(titleHint))
      {
        fragment.titleText.setVisibility(0);
        // The TagMatcher is created lazily once and kept on the fragment for later feeds.
        if (fragment.tagMatcher == null) {
          fragment.tagMatcher = new TagMatcher();
        }
        fragment.titleTags = fragment.tagMatcher.match(titleHint);
        List<TagMatcher.Tag> followTags = TagMatcher.matchFollowNames(titleHint, followNameTags);
        // Fall back to the tags kept for this feed
        if ((followTags == null) && (fragment.getActivity() != null) && (!TextUtils.isEmpty(feedId)) && (feedId.equals(VideoTagManager.getInstance().feedId))) {
          // This applies only when matching returned null and VideoTagManager's stored feedId
          // equals this feed's id.
          followTags = VideoTagManager.getInstance().tags;
        }
        if (followNameTags != null) {
          new StringBuilder("followNameTags ").append(followNameTags.toString());
        }
        // Each tag's start and end index into titleHint, so tags from both lists must lie within
        // its length, or setSpan throws.
        SpannableString title = new SpannableString(titleHint);
        if (fragment.titleTags != null) {
          for (TagMatcher.Tag tag : fragment.titleTags)
          {
            // Each title tag gets a click span routed to ChatFraShortVideo$26 (flag 17,
            // SPAN_INCLUSIVE_EXCLUSIVE). It is also styled bold, opaque white and 1.15 times wider
            // (flag 18, SPAN_INCLUSIVE_INCLUSIVE).
            title.setSpan(new ViewUtils.Clickable(new ChatFraShortVideo$26(fragment, tag)), tag.start, tag.end, 17);
            title.setSpan(new StyleSpan(1), tag.start, tag.end, 18);
            title.setSpan(new ForegroundColorSpan(-1), tag.start, tag.end, 18);
            title.setSpan(new ScaleXSpan(1.15F), tag.start, tag.end, 18);
          }
        }
        if (followTags != null) {
          for (TagMatcher.Tag tag : followTags)
          {
            // Follow-name tags get the same styling, but their clicks go to ChatFraShortVideo$27.
            title.setSpan(new ViewUtils.Clickable(new ChatFraShortVideo$27(fragment, tag)), tag.start, tag.end, 17);
            title.setSpan(new StyleSpan(1), tag.start, tag.end, 18);
            title.setSpan(new ForegroundColorSpan(-1), tag.start, tag.end, 18);
            title.setSpan(new ScaleXSpan(1.15F), tag.start, tag.end, 18);
          }
        }
        fragment.titleText.setText(title);
        // LinkMovementMethod lets the TextView deliver taps to the click spans in the text.
        fragment.titleText.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
    // Type-specific setup and the bottom views run even when the alive check above failed.
    ChatFraShortVideo.initByFeedType(this.callback.fragment, this.callback.fragment.feed.type);
    ChatFraShortVideo.initBottomViews(this.callback.fragment);
    // The main like button and the bottom bar icon always get the same drawable, selected or
    // normal.
    if (this.callback.fragment.feed.isLiked)
    {
      this.callback.fragment.likeButton.setImageDrawable(this.callback.fragment.getActivity().getResources().getDrawable(R.drawable.play_like_icn_selected));
      this.callback.fragment.bottomLayout.likeIcon.setBackgroundResource(R.drawable.play_like_icn_selected);
    }
    else
    {
      this.callback.fragment.likeButton.setImageDrawable(this.callback.fragment.getActivity().getResources().getDrawable(R.drawable.play_like_icn_normat));
      this.callback.fragment.bottomLayout.likeIcon.setBackgroundResource(R.drawable.play_like_icn_normat);
    }
    // The comment fragment is built only once. If it already exists, the auto-open steps below are
    // skipped as well.
    if (this.callback.fragment.commentLikeFragment != null) {
      return;
    }
    // All four branches create the same fragment and differ only in the exposure report's second
    // argument. It is 1 for dynamicCommentLike 1 or 2, 2 for 3, and 0 for anything else.
    if (this.callback.fragment.dynamicCommentLike == 2)
    {
      this.callback.fragment.commentLikeFragment = ShortVideoCommentFragment.newInstance(this.callback.fragment.feed);
      DynamicUtil.reportProfileVideoExposure(this.callback.fragment.feed.feedId, 1, 3);
    }
    else if (this.callback.fragment.dynamicCommentLike == 1)
    {
      this.callback.fragment.commentLikeFragment = ShortVideoCommentFragment.newInstance(this.callback.fragment.feed);
      DynamicUtil.reportProfileVideoExposure(this.callback.fragment.feed.feedId, 1, 3);
    }
    else if (this.callback.fragment.dynamicCommentLike == 3)
    {
      this.callback.fragment.commentLikeFragment = ShortVideoCommentFragment.newInstance(this.callback.fragment.feed);
      DynamicUtil.reportProfileVideoExposure(this.callback.fragment.feed.feedId, 2, 3);
    }
    else
    {
      this.callback.fragment.commentLikeFragment = ShortVideoCommentFragment.newInstance(this.callback.fragment.feed);
      DynamicUtil.reportProfileVideoExposure(this.callback.fragment.feed.feedId, 0, 3);
    }
    this.callback.fragment.commentLikeFragment.setBottomLayout(this.callback.fragment.bottomLayout);
    // Values other than 0 continue. Values outside 1 to 3 still reach the loading and playback
    // changes below, but open nothing.
    if (this.callback.fragment.dynamicCommentLike == 0) {
      return;
    }
    // The activity is cast to IPlayerFragment, so a host that does not implement it throws
    // ClassCastException here.
    CMVideoPlayerFragment playerFragment = ((IPlayerFragment)this.callback.fragment.act).getPlayerFragment();
    boolean loadingShown = playerFragment.loadingShown;
    // When loading is shown, it is first updated with (false, true, true); then it is always
    // updated with (loadingShown, false, false). Playback is disabled between the two calls.
    if (loadingShown) {
      playerFragment.showLoading2(false, true, true);
    }
    this.callback.fragment.allowPlayback = false;
    playerFragment.showLoading2(loadingShown, false, false);
    // 1 simulates a tap on the share count view, 2 a tap on the comment button, and 3 opens the
    // comments page with arguments 1 and 200.
    if (this.callback.fragment.dynamicCommentLike == 1)
    {
      this.callback.fragment.shareCountView.performClick();
      return;
    }
    if (this.callback.fragment.dynamicCommentLike == 2)
    {
      this.callback.fragment.commentButton.performClick();
      return;
    }
    if (this.callback.fragment.dynamicCommentLike == 3) {
      this.callback.fragment.openCommentsPage(1, 200);
    }
  }
}
