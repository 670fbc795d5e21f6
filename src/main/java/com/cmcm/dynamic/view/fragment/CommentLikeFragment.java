/*
 * Fragment showing a feed's comments and likes as two pages of a ViewPager, page 0 for comments
 * and page 1 for likes, kept in step with a PinnedView tab strip and, in a DynamicDetailActivity
 * host, with that screen's floating tabs. onCreate reads feed, source and tabType from the
 * arguments set by newInstance. onViewCreated then builds both child pages with their presenters
 * and hands the bottom input bar to the comment page, so setBottomLayout must run before the view
 * is created for the bar's callback and praise icon to be set. A global layout listener keeps
 * visibleHeight current, and ScrollCheckTask compares it with fullHeight to tell when the soft
 * keyboard has opened before scrolling to the newest comments. Like toggles change the feed and
 * icons at once, then roll back on some error codes or sync counts and broadcast the feed through
 * EventBus on success.
 */
package com.cmcm.dynamic.view.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.event.ShareEvent;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.adapter.DynamicFragmentPagerAdapter;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.dynamic.view.widget.PinnedView;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoFollowFra;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.UserUtils;
import com.torrovex.cmvideo.chat.activity.ChatFraReplay;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CommentLikeFragment extends BaseCommentLikeFragment implements ViewPager.OnPageChangeListener,
    DynamicBottomLayout.ClickCallback, PinnedView.Callback {

  /**
   * Uses source 2 and sets no tab type, so onCreate falls back to tabType 3.
   */
  public static CommentLikeFragment newInstance(FeedBO feedBO) {
    CommentLikeFragment fragment = new CommentLikeFragment();
    Bundle args = new Bundle();
    args.putParcelable("param_feed", feedBO);
    args.putInt("param_source", 2);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * tabType picks the page opened in onViewCreated: 2 opens likes, while 0, 1 and 3 open comments.
   * Source 1 fixes the pager height for the detail screen and source 2 switches the tabs to color
   * scheme 1.
   */
  public static CommentLikeFragment newInstance(FeedBO feed, int source, int tabType) {
    CommentLikeFragment fragment = new CommentLikeFragment();
    Bundle args = new Bundle();
    args.putParcelable("param_feed", feed);
    args.putInt("param_source", source);
    args.putInt("param_tab_type", tabType);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * visibleHeight is the window's visible frame height, refreshed by layoutListener; it drops
   * below fullHeight, the content height taken at view creation, when the keyboard takes screen
   * space.
   */
  private int visibleHeight;
  private int fullHeight;
  /**
   * Raised once a ScrollCheckTask queues its 300 ms delayed scroll and cleared when that scroll
   * runs, so a task arriving in between returns without acting.
   */
  private boolean scrollBusy;
  private View rootView = null;
  public PinnedView tabsView = null;

  public ViewPager viewPager = null;
  private LikePresenter likePresenter = null;
  private CommentPresenter commentPresenter = null;
  private CommentFragment commentFragment = null;
  public LikeFragment likeFragment = null;
  private List<BaseFra> fragments = null;
  private FragmentPagerAdapter pagerAdapter = null;
  /**
   * How many more 500 ms rechecks a ScrollCheckTask may queue while the keyboard is not yet up; it
   * is reset to 3 once used up.
   */
  private int retryCount = 3;
  /**
   * Same default that onCreate applies when the argument is missing.
   */
  public int tabType = 3;
  private AccountInfo accountInfo = null;
  public FeedBO feed = null;
  private int source;

  /* the parent fragment */
  public Fragment parentFragment;
  /**
   * 弹起输入栏做任务的Runnable
   */
  private ScrollCheckTask pendingScroll = null;


  /**
   * Delayed check queued by scheduleScrollCheck. While the keyboard is not up it requeues itself
   * up to retryCount times. Once the visible height has shrunk, or at once for a smooth scroll
   * with tabType 1, it opens the comments page and scrolls the comment list down. After 300 ms it
   * scrolls the detail screen, and after another 300 ms it focuses the input.
   */
  final class ScrollCheckTask implements Runnable {
    boolean smoothScroll;

    public ScrollCheckTask(boolean smoothScroll) {
      this.smoothScroll = smoothScroll;
    }

    @Override
    public final void run() {
      // A hidden fragment ends the task without rescheduling.
      if (isVisible()) {
        // Equal heights mean the keyboard has not opened yet; a smooth scroll with tabType 1 skips
        // this wait. Example: starting from retryCount 3, the task requeues three times at 500 ms,
        // and on the fourth miss it resets the count to 3 and stops.
        if (visibleHeight >= fullHeight && (!smoothScroll || tabType != 1)) {
          if (retryCount > 0) {
            retryCount--;
            scheduleScrollCheck(smoothScroll);
            return;
          }
          retryCount = 3;
        } else {
          // Another task's delayed scroll is still pending, so this one drops out instead of
          // stacking a second scroll.
          if (scrollBusy) {
            return;
          }
          viewPager.setCurrentItem(0);
          viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
              // The detail-screen scroll happens only for source 1 inside a DynamicDetailActivity;
              // other hosts get only the focus step.
              if (source == 1 && act instanceof DynamicDetailActivity) {
                if (smoothScroll && tabType == 1) {
                  ((DynamicDetailActivity)act).scrollView.fullScroll(View.FOCUS_DOWN);
                } else {
                  // 屏幕高度
                  int screenHeight = BloodEyeApplication.screenHeight - DimenUtils.getStatusBarHeight();

                  // Part of the usable screen height that is not visible. Example: a usable height
                  // of 1800 px with visibleHeight 1000 gives 800.
                  int emotionAreaHeight = screenHeight - visibleHeight;

                  // Free space under the comment list inside a pager whose height is the one
                  // onViewCreated sets for source 1.
                  long commentListHeight = BloodEyeApplication.screenHeight - DimenUtils.getStatusBarHeight()
                      - DimenUtils.dpToPx(152.0F) - ViewUtils.measureListViewHeight(commentFragment.commentList);
                  // A visible load-more row's height is taken off this free space; a hidden or
                  // absent row counts as 0.
                  long invisibleHeight = (int) (commentListHeight
                      - (commentFragment.loadMoreContainer != null && commentFragment.loadMoreContainer.getVisibility() == View.VISIBLE ? commentFragment.loadMoreContainer
                      .getHeight() : 0));

                  boolean handled = false;
                  int scrollY = 0;
                  // With free space left, the scroll goes to the header's height, plus the
                  // shortfall when the free space is smaller than the hidden area. Example: free
                  // 300 and hidden 800 give top -500, so scrollY is the header height + 500. Free
                  // 900 gives top 100, so scrollY is just the header height. Without free space it
                  // falls back to fullScroll.
                  if (invisibleHeight > 0) {
                    handled = true;
                    int top = (int) (invisibleHeight - emotionAreaHeight);
                    if (top > 0) {
                      scrollY = ((DynamicDetailActivity)act).headerLayout.getHeight();
                    } else {
                      scrollY = ((DynamicDetailActivity)act).headerLayout.getHeight() - top;
                    }
                  }

                  if (handled) {
                    ((DynamicDetailActivity)act).scrollView.scrollTo(0, scrollY);
                  } else {
                    ((DynamicDetailActivity)act).scrollView.fullScroll(View.FOCUS_DOWN);
                  }
                }
              }
              // Cleared before the focus step so that the next queued check may scroll again.
              scrollBusy = false;
              bottomLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                  bottomLayout.inputView.requestFocus();

                }

              }, 300);

            }
          }, 300);
          // Runs right away, ahead of the delayed detail-screen scroll; scrollBusy goes up just
          // after, so overlapping tasks bail out until that scroll has run.
          commentFragment.scrollToBottom();
          scrollBusy = true;
        }
      }
    }

  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments, feed stays null and tabType keeps 3; onViewCreated reads feed fields
    // without a null check.
    if (getArguments() != null) {
      feed = getArguments().getParcelable("param_feed");
      source = getArguments().getInt("param_source");
      tabType = getArguments().getInt("param_tab_type", 3);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_comment_like, container, false);
    View layout = rootView;
    // Registered here and removed in onDestroyView, so it only observes while this view exists.
    layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    // Both heights start equal, so ScrollCheckTask sees no keyboard until the listener records a
    // smaller visible frame.
    visibleHeight = fullHeight = DimenUtils.getContentHeight();
    tabsView = (PinnedView)layout.findViewById(R.id.layout_tabs);
    viewPager = (ViewPager)layout.findViewById(R.id.view_pager_detail);
    return rootView;
  }

  /**
   * Runs on every global layout pass, so the keyboard opening or closing is picked up without
   * polling.
   */
  ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

    @Override
    public void onGlobalLayout() {
      Rect r = new Rect();

      // 计算出可见屏幕的高度
      rootView.getWindowVisibleDisplayFrame(r);
      visibleHeight = r.bottom - r.top;
    }

  };

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    accountInfo = AccountManager.getInstance().getCurrentAccount();

    // Without a bar from setBottomLayout, the click callback and praise icon are left unset, but
    // the null bar is still handed to the comment page below.
    if (bottomLayout != null) {
      bottomLayout.setCallback(this);
      // The liked icon is the same in every host; the unliked icon differs between the detail
      // screen and other hosts, as in updateLikeState.
      if (feed.isLiked) {
        bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);
      } else {
        if (act instanceof DynamicDetailActivity) {
          bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
        } else {
          bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);
        }
      }
    }

    tabsView.setCallback(this);
    tabsView.setCommentNum(feed.commentCount);
    tabsView.setLikeNum(feed.likeCount);

    // Any other source value leaves the tabs' default colors.
    if (source == 1) {
      tabsView.setColorScheme(0);
    } else if (source == 2) {
      tabsView.setColorScheme(1);
    }

    // Each child page is created with its presenter assigned directly rather than through
    // arguments; both presenters are built on this fragment's feed.
    commentFragment = CommentFragment.newInstance(feed, source);
    commentPresenter = new CommentPresenter(feed);
    commentFragment.presenter = commentPresenter;
    commentFragment.bottomLayout = this.bottomLayout;

    likeFragment = LikeFragment.newInstance(feed, source);
    likePresenter = new LikePresenter(feed);
    likeFragment.presenter = likePresenter;

    // Page order comments then likes gives the indices 0 and 1 that the tabs, onSendComment and
    // ScrollCheckTask depend on.
    fragments = new ArrayList<>();
    fragments.add(commentFragment);
    fragments.add(likeFragment);

    pagerAdapter = new DynamicFragmentPagerAdapter(getChildFragmentManager(), fragments);
    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
    // For source 1 the pager is fixed to the screen height minus the status bar and a 152 dp band,
    // the same figure ScrollCheckTask uses.
    if (source == 1) {
      params.height = BloodEyeApplication.screenHeight - DimenUtils.getStatusBarHeight() - DimenUtils.dpToPx(152.0F);
    }
    viewPager.setLayoutParams(params);

    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(this);

    // tabType 3 posts CommentLikeFragment$1 to tabsView, so it runs on a later pass of the main
    // thread instead of selecting a tab here.
    if (tabType == 0) {
      viewPager.setCurrentItem(0);
      tabsView.selectTab(0);
    } else if (tabType == 3) {
      viewPager.setCurrentItem(0);
      tabsView.post(new CommentLikeFragment$1(this));
    } else if (tabType == 1) {
      viewPager.setCurrentItem(0);
      tabsView.selectTab(0);
    } else if (tabType == 2) {
      viewPager.setCurrentItem(1);
      tabsView.selectTab(1);
    }

    // Read once here for later callbacks; null when the fragment is attached straight to an
    // activity.
    parentFragment = getParentFragment();

    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the tab callback and the layout listener so that neither keeps pointing at this
    // fragment once its view is gone.
    if (tabsView != null) {
      tabsView.setCallback(null);
    }
    if (rootView != null) {
      rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public final void setBottomLayout(DynamicBottomLayout bottomLayout) {
    this.bottomLayout = bottomLayout;
  }

  /**
   * Stores the bar's input mode; in tabType 0, a change made by the user also requests input with
   * mode 2.
   */
  public final void onBottomStateChanged(int state, boolean byUser) {
    bottomLayout.inputMode = state;
    if (byUser && tabType == 0) {
      bottomLayout.requestInput(2);
    }
  }

  /**
   * Reports the tap with code 7 for comments or 3 for likes, then moves the pager; onPageSelected
   * then brings the tab strips in line.
   */
  @Override
  public final void onTabSelected(int pos) {
    if (pos == 0) {
      DynamicUtil.reportVideoClick(feed.feedId, 7);
    } else if (pos == 1) {
      DynamicUtil.reportVideoClick(feed.feedId, 3);
    }
    viewPager.setCurrentItem(pos);
  }


  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Turns off the detail screen's outer scroll view whenever a page swipe is in progress.
    if (act instanceof DynamicDetailActivity) {
      ((DynamicDetailActivity)act).scrollView.setIsCanScroll(false);
    }
  }

  @Override
  public void onPageSelected(int position) {
    tabsView.selectTab(position);
    if (act instanceof DynamicDetailActivity) {
      ((DynamicDetailActivity)act).floatTabs.selectTab(position);
    }
    // Opening the likes page resets the bottom bar to state 0.
    if (position == 1) {
      DynamicUtil.reportVideoClick(feed.feedId, 3);
      bottomLayout.setState(0);
    } else if (position == 0) {
      DynamicUtil.reportVideoClick(feed.feedId, 10);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * Tapping the input always goes back to the comments page.
   */
  @Override
  public final void onInputClick() {
    DynamicUtil.reportVideoClick(feed.feedId, 5);
    viewPager.setCurrentItem(0);
  }

  /**
   * Passes the current state; updateLikeState treats it as the state before the tap and flips it.
   */
  @Override
  public final void onPraiseClick() {
    updateLikeState(feed.isLiked);
  }

  @Override
  public final void onShareClick() {
    // Only the detail screen shares. In any other host a non-null parent is cast to ChatFraReplay
    // and told onChatReady, so it must be of that type.
    if (act instanceof DynamicDetailActivity) {
      if (feed != null) {
        DynamicUtil.reportVideoClick(feed.feedId, 6);

        ShareEvent shareEvent = new ShareEvent();
        // Share action by feed type: 1 posts the cover image, 2 a replay's video info with its
        // resource id as the video id, and 3 a short video marked as such. INS_VIDEO and other
        // types post nothing.
        if (FeedBO.FeedType.INS_IMAGE.val.equals(feed.type.val)) {
          shareEvent.imageUrl = feed.feedCoverUrl;
          shareEvent.action = 1;
          EventBus.getDefault().post(shareEvent);
        } else if (FeedBO.FeedType.INS_VIDEO.val.equals(feed.type.val)) {
          // disabled share
        } else if (FeedBO.FeedType.REPLAY.val.equals(feed.type.val)) {
          VideoDataInfo videoDataInfo = feed.toVideoDataInfo();
          videoDataInfo.videoId = feed.resourceId;
          videoDataInfo.status = 1;
          shareEvent.videoInfo = videoDataInfo;
          shareEvent.action = 2;
          EventBus.getDefault().post(shareEvent);
        } else if (FeedBO.FeedType.SHORT_VIDEO.val.equals(feed.type.val)) {
          VideoDataInfo videoDataInfo = feed.toVideoDataInfo();
          videoDataInfo.status = 1;
          videoDataInfo.isShortVideo = true;
          shareEvent.videoInfo = videoDataInfo;
          shareEvent.action = 3;
          EventBus.getDefault().post(shareEvent);
        }
      }
    } else {
      Fragment parent = getParentFragment();
      if (parent != null) {
        ((ChatFraReplay)parent).onChatReady();
      }
    }
  }

  /**
   * Forces the comments page, reports a type code, scrolls the list down and publishes through the
   * comment page's presenter; a null reply target is sent as parent id "0".
   */
  @Override
  public final void onSendComment(final String comment, CommentBO replyComment) {
    // when in bottom input state, comment tab must be selected
    int commentType = 0;
    if (viewPager.getCurrentItem() != 0) {
      viewPager.setCurrentItem(0);
    }
    CommentFragment fragment = commentFragment;
    if (fragment.feed != null) {
      // Type codes: INS_IMAGE 1, INS_VIDEO 2, REPLAY 3, SHORT_VIDEO 4, anything else 0. The report
      // is skipped when the comment page has no feed.
      switch (fragment.feed.type) {
        case INS_IMAGE:
          commentType = 1;
          break;
        case INS_VIDEO:
          commentType = 2;
          break;
        case REPLAY:
          commentType = 3;
          break;
        case SHORT_VIDEO:
          commentType = 4;
          break;
        default:
          break;
      }
      VideoFollowFra.reportComment(2, (byte)commentType);
    }
    fragment.scrollToBottom();
    // The comment target is the feed's extra1 field, or null when the page has no feed.
    String targetId = fragment.feed != null ? fragment.feed.extra1 : null;
    fragment.presenter.publishComment(targetId, replyComment == null ? "0" : replyComment.commentId, comment,
        new CommentSendCallback(fragment, comment, replyComment));

  }

  /**
   * Does nothing while a video player host shows an ad, and acts only for tabType 0 and 1. For
   * tabType 0 in a player host, the bar opens only when the parent ChatFraReplay's comments
   * container is visible; in other hosts it opens directly. Both types then queue a smooth scroll
   * check.
   */
  public final void showCommentInput() {
    boolean isAdShowing = false;
    if (act instanceof CMVideoPlayerActivity && isActivityAlive()) {
      CMVideoPlayerFragment fragment = ((CMVideoPlayerActivity)act).mCurrentFragment;
      if (fragment != null && fragment.adShowing) {
        isAdShowing = true;
      }
    }

    if (isAdShowing) {
      return;
    }

    if (tabType == 0 || tabType == 1) {
      if (tabType == 0) {
        if (act instanceof CMVideoPlayerActivity && isActivityAlive()) {
          CMVideoPlayerFragment fragment = ((CMVideoPlayerActivity)getActivity()).mCurrentFragment;
          if (fragment != null && fragment.adShowing) {
            // do nothing
          } else {
            if (parentFragment != null) {
              if (((ChatFraReplay)parentFragment).commentsContainer != null) {
                if (((ChatFraReplay)parentFragment).commentsContainer.getVisibility() == View.VISIBLE) {
                  bottomLayout.setState(1);
                }
              }
            }
          }
        } else {
          bottomLayout.setState(1);
        }
      }

      scheduleScrollCheck(true);
      if (tabType == 0) {
        bottomLayout.inputView.requestFocus();
      }

    }
  }


  /**
   * 延时做上述任务
   */
  public final void scheduleScrollCheck(boolean smoothScroll) {
    // Cancels any queued check first, so only the latest request and its smoothScroll flag run,
    // 500 ms after the last call.
    if (pendingScroll != null) {
      MainThreadHandler.removeCallbacks(pendingScroll);
      pendingScroll = null;
    }
    pendingScroll = new ScrollCheckTask(smoothScroll);
    MainThreadHandler.postDelayed(pendingScroll, 500);
  }

  /**
   * pre is the like state before the tap, so true means unliking. Icon, count and isLiked change
   * before the server answers. The callback undoes them on error 2 or 4; on 1 it syncs counts, the
   * like list and the top likers, then broadcasts the feed.
   */
  public final void updateLikeState(final boolean pre) {
    if (pre) {
      if (feed != null) {
        // Like type codes: INS_IMAGE 1, INS_VIDEO 2, REPLAY 3, SHORT_VIDEO keeps 4, anything else
        // 0; the report is sent only on this unlike path.
        int likeType = 4;

        switch (feed.type) {
          case INS_IMAGE:
            likeType = 1;
            break;
          case INS_VIDEO:
            likeType = 2;
            break;
          case REPLAY:
            likeType = 3;
            break;
          case SHORT_VIDEO:
            break;
          default:
            likeType = 0;
            break;
        }

        VideoFollowFra.reportLike(2, (byte)likeType);
      }

      if (act instanceof DynamicDetailActivity) {
        bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
      } else {
        bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);

        if (parentFragment != null && parentFragment instanceof ChatFraReplay) {
          ((ChatFraReplay)parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(
              R.drawable.feed_like_follow_icon));
        }
      }

      // Floored at 0. Example: a likeCount of 0 stays 0, and 5 becomes 4.
      feed.likeCount = feed.likeCount - 1 >= 0 ? feed.likeCount - 1 : 0;
    } else {
      bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);

      if (parentFragment != null && parentFragment instanceof ChatFraReplay) {
        ((ChatFraReplay)parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(
            R.drawable.feed_liked_personal_icon));
      }
      feed.likeCount = feed.likeCount + 1;
    }

    feed.isLiked = !pre;

    likePresenter.addLike(pre, new AsyncActionCallback() {
      @Override
      public void onResult(final int errCode, final Object object) {
        // Results are handled on the main thread through MainThreadHandler, since they change
        // views and the feed.
        MainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            // Error 2 or 4 undoes the change made before the request: it restores the old icon,
            // reverses the count step (again floored at 0), resets isLiked and shows a
            // connection-failure toast.
            if (errCode == 2 || errCode == 4) {
              if (pre) {
                bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);
                if (parentFragment != null && parentFragment instanceof ChatFraReplay) {
                  ((ChatFraReplay)parentFragment).likeButton.setImageDrawable(getActivity().getResources()
                      .getDrawable(R.drawable.feed_liked_personal_icon));
                }
                feed.likeCount = feed.likeCount + 1;
              } else {
                feed.likeCount = feed.likeCount - 1 >= 0 ? feed.likeCount - 1 : 0;
                if (act instanceof DynamicDetailActivity) {
                  bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
                } else {
                  bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);

                  if (parentFragment != null && parentFragment instanceof ChatFraReplay) {
                    ((ChatFraReplay)parentFragment).likeButton.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.feed_like_follow_icon));
                  }
                }
              }
              feed.isLiked = pre;
              Toast.makeText(BloodEyeApplication.getInstance(), R.string.connect_failure, Toast.LENGTH_LONG).show();
            } else if (errCode == 1) {
              // Code 1 is treated as success: the new count goes to both tab strips and the like
              // list is refreshed.
              DynamicUtil.reportVideoClick(feed.feedId, 4);

              if (tabsView != null) {
                tabsView.setLikeNum(feed.likeCount);
              }
              if (act instanceof DynamicDetailActivity) {
                ((DynamicDetailActivity)act).floatTabs.setLikeNum(feed.likeCount);
              }
              likeFragment.refreshLikeList(feed.isLiked);
              // Inside a ChatFraReplay the parent gets the feed and the formatted count. Otherwise
              // the current account, matched by userId, is removed from feed.topLikeBOs on unlike.
              // On like it is appended at the end, after any existing entry is removed.
              if (parentFragment != null) {
                ((ChatFraReplay)parentFragment).feed = feed;
                ((ChatFraReplay)parentFragment).likeCountView.setText("Likes " + UserUtils.formatDouble((double)feed.likeCount));
              } else {
                LikeBO likeBO = new LikeBO();
                likeBO.userId = accountInfo.uid;
                likeBO.userAvatarUrl = accountInfo.bigHeadImgUrl;
                likeBO.userName = accountInfo.nickName;
                likeBO.level = (int)accountInfo.mUserLevel;
                likeBO.userId = accountInfo.uid;
                likeBO.verifyInfo = accountInfo.is_verified;

                if (feed.topLikeBOs == null) {
                  feed.topLikeBOs = new ArrayList<>();
                }

                if (pre) {
                  feed.topLikeBOs = removeLike(feed.topLikeBOs, likeBO);
                } else {
                  if (containsLike(feed.topLikeBOs, likeBO)) {
                    feed.topLikeBOs = removeLike(feed.topLikeBOs, likeBO);
                  }
                  feed.topLikeBOs.add(likeBO);
                }
              }

              // Posted after either branch, so subscribers receive the updated feed.
              postFeedUpdate();
            }
          }
        });
      }
    });


  }

  public final void postFeedUpdate() {
    EventBus.getDefault().post(feed);
  }

  /**
   * Removes the last element whose userId equals bo's and returns the same list; no match leaves
   * the list unchanged. Every element's userId must be non-null.
   */
  public static List<LikeBO> removeLike(List<LikeBO> list, LikeBO bo) {
    LikeBO targetBO = null;
    for (LikeBO e : list) {
      if (e.userId.equals(bo.userId)) {
        targetBO = e;
      }
    }
    if (targetBO != null) {
      list.remove(targetBO);
    }
    return list;
  }

  /**
   * True at the first element with bo's userId; an empty list gives false.
   */
  public static boolean containsLike(List<LikeBO> list, LikeBO bo) {
    for (LikeBO e : list) {
      if (e.userId.equals(bo.userId)) {
        return true;
      }
    }

    return false;
  }

}
