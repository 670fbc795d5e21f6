/*
 * Shows a feed item's comment list and lets the viewer page through, post, resend, delete and like
 * comments, and like or unlike the feed itself. onCreate reads the feed and options from the
 * fragment arguments and builds presenters around that feed. onViewCreated wires the adapter and
 * pull-from-end paging, then starts the first load. Each network callback edits the adapter's
 * comments list and then calls notifyDataSetChanged. Changes to the comment count are pushed to
 * the enclosing fragment through updateParentComments, and the feed like button is flipped before
 * its request and restored when the request reports code 2 or 4.
 */
package com.cmcm.dynamic.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.model.CommentMessage;
import com.cmcm.dynamic.model.LikeMessage;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.LikePresenter$3;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.CommentConfig;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.adapter.ShortVideoCommentAdapter;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.dynamic.view.widget.OperationDialog;
import com.cmcm.pullnew.util.DayTaskReport;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFollowFra;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.SoftKeyBoardListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrovex.cmvideo.chat.activity.ChatFraShortVideo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortVideoCommentFragment
	extends BaseCommentLikeFragment
	implements ShortVideoCommentAdapter.Callback, DynamicBottomLayout.ClickCallback, OperationDialog.Callback, SoftKeyBoardListener.OnSoftKeyBoardChangeListener
{
  private static final String TAG = "ShortVideoCommentFragment";
  public String authorUid;
  public Fragment parentFragment;
  public FeedBO feed = null;
  /**
   * Defaults to 3; onCreate overwrites it from "param_tab_type" when arguments exist, again
   * falling back to 3.
   */
  public int tabType = 3;
  ShortVideoCommentAdapter commentAdapter;
  CommentPresenter commentPresenter;
  ViewGroup firstCommentLayout;
  private PullToRefreshListView commentListView;
  private CommentPresenter secondCommentPresenter;
  private LikePresenter likePresenter;
  /**
   * Stops loadComments from starting a second request while one is in flight; the result callback
   * clears it whatever the result code.
   */
  private boolean isLoading;
  /**
   * Read from "param_source" (newInstance stores 2) and handed to the adapter.
   */
  private int source;
  /**
   * Kept across view re-creation so the layout is inflated once per fragment instance, while the
   * child views are looked up again on every onCreateView.
   */
  private View rootView = null;
  /**
   * Stays true until the first successful load that returns a CommentConfig, which then asks a
   * CommentLikeFragment parent to show its comment input; onDestroy sets it back to true.
   */
  private boolean firstLoad = true;
  /**
   * Holds the clicked row only when the viewer owns neither the comment nor the feed; otherwise
   * -1, and sending a comment resets it.
   */
  private int pendingReplyPosition = -1;
  private LinearLayout privacyLayout;
  private TextView firstCommentText;
  private ProgressBar loadingProgress;

  /**
   * Stores only the feed and source 2, so onCreate falls back to tab type 3 and a null author uid
   * for instances built here.
   */
  public static ShortVideoCommentFragment newInstance(FeedBO paramFeedBO)
  {
	ShortVideoCommentFragment localShortVideoCommentFragment = new ShortVideoCommentFragment();
	Bundle localBundle = new Bundle();
	localBundle.putParcelable("param_feed", paramFeedBO);
	localBundle.putInt("param_source", 2);
	localShortVideoCommentFragment.setArguments(localBundle);
	return localShortVideoCommentFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
	super.onCreate(savedInstanceState);
	// Without arguments, feed stays null and the presenters below are built around null.
	if (getArguments() != null)
	{
	  this.feed = getArguments().getParcelable("param_feed");
	  this.source = getArguments().getInt("param_source");
	  this.tabType = getArguments().getInt("param_tab_type", 3);
	  this.authorUid = getArguments().getString("param_author_uid");
	}
	this.commentPresenter = new CommentPresenter(this.feed);
	this.secondCommentPresenter = new CommentPresenter(this.feed);
	this.likePresenter = new LikePresenter(this.feed);
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater paramLayoutInflater, @Nullable ViewGroup paramViewGroup, @Nullable Bundle paramBundle)
  {
	if (this.rootView == null)
	{
	  this.rootView = paramLayoutInflater.inflate(R.layout.fragment_short_video_comment, paramViewGroup, false);
	}
	this.commentListView = (PullToRefreshListView) this.rootView.findViewById(R.id.comment_list);
	this.firstCommentLayout = (ViewGroup) this.rootView.findViewById(R.id.layout_be_first_comment);
	privacyLayout = (LinearLayout) rootView.findViewById(R.id.layout_privacy_layout);

	this.firstCommentText = (TextView) this.rootView.findViewById(R.id.txt_be_first_comment);
	loadingProgress = (ProgressBar) rootView.findViewById(R.id.progress_loading);
	// bottomLayout comes from the base class and may be null here, so every use in this method is
	// guarded.
	if (this.bottomLayout != null)
	{
	  this.bottomLayout.setShareBtnShow(false);
	  this.bottomLayout.setSource(1);
	}
	return this.rootView;
  }

  @Override
  public void onViewCreated(View paramView, @Nullable Bundle paramBundle)
  {
	super.onViewCreated(paramView, paramBundle);
	// The spinner stays up until the first load callback hides it; the privacy and "be first"
	// views start hidden and are revealed only by load results.
	loadingProgress.setVisibility(View.VISIBLE);
	privacyLayout.setVisibility(View.GONE);
	this.firstCommentLayout.setVisibility(View.GONE);
	this.parentFragment = getParentFragment();
	if (this.bottomLayout != null)
	{
	  this.bottomLayout.setCallback(this);
	  // Three-way icon choice: liked icon, else the personal icon inside DynamicDetailActivity,
	  // else the follow icon; onPraiseClick repeats the same choice.
	  if (this.feed.isLiked) {
		this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);
	  } else if ((this.act instanceof DynamicDetailActivity)) {
		this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
	  } else {
		this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);
	  }
	}
	this.commentAdapter = new ShortVideoCommentAdapter(this.act, this.commentPresenter, this.likePresenter, this.source, this.authorUid, this);
	this.commentListView.setAdapter(this.commentAdapter);
	// Only pulling up at the end of the list fetches another page; the pull-down handler below
	// does nothing.
	this.commentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	this.commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
	{
	  @Override
	  public final void onPullDownToRefresh(PullToRefreshBase<ListView> paramAnonymousPullToRefreshBase) {}

	  @Override
	  public final void onPullUpToRefresh(PullToRefreshBase<ListView> paramAnonymousPullToRefreshBase)
	  {
		loadComments();
	  }
	});
	loadComments();
	// Registers this fragment for keyboard show/hide events, whose handlers here are both empty.
	SoftKeyBoardListener.attach(this.act, this);
  }

  /**
   * Asks the comment presenter for the next page and merges the result into the adapter; the
   * isLoading flag makes repeat calls during a request return at once.
   */
  final void loadComments()
  {
	if (this.isLoading) {
	  return;
	}
	this.isLoading = true;
	this.commentPresenter.loadComments(new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(int resultCode, Object result)
	  {
		// These three steps run for every result code, so a failed load still stops the refresh
		// animation and allows a retry.
		commentListView.onRefreshComplete();
		loadingProgress.setVisibility(View.GONE);
		isLoading = false;
		if (resultCode == 1)
		{
		  bottomLayout.inputView.setEnabled(true);
		  if ((result != null) && ((result instanceof CommentConfig)))
		  {
			CommentConfig localCommentConfig = (CommentConfig)result;
			// A total count of 0 shows the "be the first to comment" prompt; any other count hides
			// it.
			if (localCommentConfig.count == 0L) {
			  firstCommentLayout.setVisibility(View.VISIBLE);
			} else {
			  ShortVideoCommentFragment.this.firstCommentLayout.setVisibility(View.GONE);
			}
			Fragment localFragment = getParentFragment();
			// The total count is pushed to the detail activity's floating tabs and to a
			// CommentLikeFragment parent's tabs, when either is present.
			if ((act instanceof DynamicDetailActivity)) {
			  ((DynamicDetailActivity)act).floatTabs.setCommentNum(localCommentConfig.count);
			}
			if ((localFragment != null) && ((localFragment instanceof CommentLikeFragment))) {
			  ((CommentLikeFragment)localFragment).tabsView.setCommentNum(localCommentConfig.count);
			}
			List<CommentBO> localCommentList = localCommentConfig.commentBOs;
			if (!localCommentList.isEmpty())
			{
			  ArrayList<CommentBO> localArrayList = new ArrayList<>();
			  localArrayList.addAll(localCommentList);
			  // Each page is reversed before being appended: a page of [c1, c2, c3] lands at the
			  // end of the list as c3, c2, c1.
			  Collections.reverse(localArrayList);
			  commentAdapter.comments.addAll(localArrayList);
			}
			else
			{
			  // An empty page turns pulling off, so paging stops once the list is exhausted.
			  commentListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			ShortVideoCommentAdapter localAdapter = commentAdapter;
			List<CommentBO> localGodComments = localCommentConfig.godCommentBOs;
			// The pinned comments are inserted at the head only while pendingComments is empty, so
			// they are added on the first page that carries them and skipped on later pages.
			if ((localGodComments != null) && (localGodComments.size() > 0) && (localAdapter.pendingComments.size() == 0))
			{
			  localAdapter.pendingComments.addAll(localGodComments);
			  localAdapter.comments.addAll(0, localAdapter.pendingComments);
			}
			commentAdapter.notifyDataSetChanged();
			// Runs once per firstLoad cycle, and only on a success that carried a CommentConfig.
			if (firstLoad)
			{
			  firstLoad = false;
			  if ((localFragment != null) && ((localFragment instanceof CommentLikeFragment))) {
				((CommentLikeFragment)localFragment).showCommentInput();
			  }
			}
		  }
		}
		else if (resultCode == 11)
		{
		  // Code 11 shows the privacy notice and hides the bottom bar (INVISIBLE, so it keeps its
		  // space).
		  privacyLayout.setVisibility(View.VISIBLE);
		  bottomLayout.setVisibility(View.INVISIBLE);
		}
		else if (resultCode == 2)
		{
		  Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		}
	  }
	});
  }

  @Override
  public final void onUserClick(String uid)
  {
	// Another user's id opens their profile with AnchorAct.start and mode 9; the viewer's own id
	// goes through AnchorAct.launch with -1.
	if (!TextUtils.equals(uid, AccountManager.getInstance().getUid())) {
	  AnchorAct.start(this.act, uid, null, 9);
	} else {
	  AnchorAct.launch((Context) this.act, AccountManager.getInstance().getUid(), -1);
	}
  }

  @Override
  public final void onShareClick() {}

  /**
   * Opens an OperationDialog whose mode depends on who the viewer is: 1 for their own comment, 3
   * when they own the feed, 2 otherwise. The own-comment test runs first, so a feed owner clicking
   * their own comment gets mode 1.
   */
  @Override
  public final void onCommentClick(CommentBO paramCommentBO, int position)
  {
	DynamicUtil.reportVideoClick(this.feed.feedId, 7);
	// The bottom bar is set to state 0 before any dialog opens; only the mode-2 branch keeps the
	// current hint and records a reply position.
	this.bottomLayout.setState(0);
	if (TextUtils.equals(paramCommentBO.userId, AccountManager.getInstance().getCurrentAccount().uid))
	{
	  new OperationDialog(this.act, 1, paramCommentBO, this);
	  this.pendingReplyPosition = -1;
	  this.bottomLayout.resetHint();
	}
	else if (TextUtils.equals(this.feed.userId, AccountManager.getInstance().getCurrentAccount().uid))
	{
	  new OperationDialog(this.act, 3, paramCommentBO, this);
	  this.pendingReplyPosition = -1;
	  this.bottomLayout.resetHint();
	}
	else
	{
	  new OperationDialog(this.act, 2, paramCommentBO, this);
	  this.pendingReplyPosition = position;
	}
  }

  @Override
  public final void onReply(CommentBO paramCommentBO)
  {
	// Nothing happens without a bottom bar. Otherwise the bar is put in reply state 2 with the
	// target comment stored, which onSendComment later receives as its reply target.
	if (this.bottomLayout != null)
	{
	  this.bottomLayout.setInputTxtHint("Reply to : " + paramCommentBO.userName);
	  this.bottomLayout.setState(2);
	  this.bottomLayout.replyComment = paramCommentBO;
	  final Fragment parent = getParentFragment();
	  if ((parent != null) && ((parent instanceof CommentLikeFragment)))
	  {
		// After 300 ms the parent's pager is moved to page 0, giving the input state time to apply
		// first.
		this.bottomLayout.postDelayed(new Runnable()
		{
		  @Override
		  public final void run()
		  {
			((CommentLikeFragment)parent).viewPager.setCurrentItem(0);
		  }
		}, 300L);
	  }
	}
  }

  @Override
  public final void onKeyboardShown() {}

  @Override
  public final void onKeyboardHidden() {}

  /**
   * Reports the delete, marks the comment as deleting, then deletes it. A localTime of 0 or one at
   * least 5000 ms old deletes at once; a newer comment waits a full 5000 ms from the click, not
   * the remainder, so one sent 2 s earlier is deleted about 7 s after sending.
   */
  @Override
  public final void onDelete(final CommentBO paramCommentBO)
  {
	new BaseTracerImpl("shorts_delneirong").set("userid2 ", AccountManager.getInstance().getUid()).set("kid", 2).set("source", 2).report();
	paramCommentBO.isDeleting = true;
	if ((paramCommentBO.localTime == 0L) || (System.currentTimeMillis() - paramCommentBO.localTime >= 5000L)) {
	  deleteComment(paramCommentBO);
	} else {
	  // a comment sent less than 5 seconds ago is deleted only after that delay
	  MainThreadHandler.postDelayed(new Runnable()
	  {
		@Override
		public final void run() {
		  deleteComment(paramCommentBO);
		}
	  }, 5000L);
	}
	// Refreshes right away so the adapter can show the isDeleting state before the request
	// returns.
	this.commentAdapter.notifyDataSetChanged();
  }

  /**
   * Likes or unlikes a single comment. The action is 1 when hasLike is false and 2 when it is
   * true, and the comment id fills both id slots of the message. This method leaves hasLike
   * unchanged, and its callback ignores the result.
   */
  @Override
  public final void onLikeClick(CommentBO paramCommentBO)
  {
	boolean bool = paramCommentBO.hasLike;
	new BaseTracerImpl("shorts_comment_like").set("feedid", paramCommentBO.commentId).set("action", !bool ? 1 : 2).set("sid", paramCommentBO.commentId).report();
	LikePresenter localLikePresenter = this.likePresenter;
	String commentId = paramCommentBO.commentId;
	AsyncActionCallback localCallback = new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(int resultCode, Object result) {}
	};
	LikeMessage.AddLikeMessage localAddLikeMessage = new LikeMessage.AddLikeMessage(commentId, commentId, FeedBO.FeedType.COMMENT, !bool ? 1 : 2, new LikePresenter$3(localLikePresenter, localCallback));
	// The message is queued on HttpManager directly rather than through a LikePresenter method.
	HttpManager.getInstance().add(localAddLikeMessage);
  }

  /**
   * Deletes a comment on the server. On code 1 it updates the parent's count and then removes
   * every adapter entry with the same id. Codes 2 and 4 clear isDeleting and show a toast. Every
   * result ends with a refresh and a re-check of the empty prompt.
   */
  final void deleteComment(final CommentBO paramCommentBO)
  {
	this.commentPresenter.deleteComment(paramCommentBO.commentId, new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(int resultCode, Object result)
	  {
		if (resultCode == 1)
		{
		  ShortVideoCommentFragment.updateParentComments(ShortVideoCommentFragment.this, paramCommentBO, false);
		  ShortVideoCommentAdapter localAdapter = commentAdapter;
		  CommentBO localCommentBO = paramCommentBO;
		  if ((localCommentBO != null) && (!localAdapter.comments.isEmpty()))
		  {
			// The scan runs from the end, so a removal never shifts entries not yet visited: for
			// ids [a, b, a], deleting a removes index 2, keeps index 1, removes index 0, leaving
			// [b].
			int i = localAdapter.comments.size() - 1;
			while (i >= 0)
			{
			  if (TextUtils.equals(localAdapter.comments.get(i).commentId, localCommentBO.commentId)) {
				localAdapter.comments.remove(i);
			  }
			  i -= 1;
			}
		  }
		}
		else if (resultCode == 2)
		{
		  paramCommentBO.isDeleting = false;
		  Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		}
		else if (resultCode == 4)
		{
		  paramCommentBO.isDeleting = false;
		  Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		}
		commentAdapter.notifyDataSetChanged();
		if (commentAdapter.comments.size() != 0)
		{
		  firstCommentLayout.setVisibility(View.GONE);
		}
		else
		{
		  firstCommentLayout.setVisibility(View.VISIBLE);
		}
	  }
	});
  }

  /**
   * Flips the feed like before sending the request: it swaps the icon, moves likeCount by one and
   * inverts isLiked. The callback undoes all three on code 2 or 4 and, on code 1, syncs the counts
   * and the top-likes list.
   */
  @Override
  public final void onPraiseClick()
  {
	final boolean lastIsLiked = this.feed.isLiked;
	if (lastIsLiked)
	{
	  if (this.feed != null)
	  {
		int typeCode;
		// Maps the feed type to a report code: SHORT_VIDEO 4, REPLAY 3, INS_VIDEO 2, INS_IMAGE 1,
		// anything else 0. This report is sent only when unliking.
		switch (feed.type)
		{
		  default:
			typeCode = 0;
			break;
		  case SHORT_VIDEO:
			typeCode = 4;
			break;
		  case REPLAY:
			typeCode = 3;
			break;
		  case INS_VIDEO:
			typeCode = 2;
			break;
		  case INS_IMAGE:
			typeCode = 1;
		}
		VideoFollowFra.reportLike(2, (byte)typeCode);
	  }
	  if ((this.act instanceof DynamicDetailActivity)) {
		this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
	  } else {
		this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);
		if ((this.parentFragment != null) && ((this.parentFragment instanceof ChatFraShortVideo))) {
		  ((ChatFraShortVideo)this.parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.feed_like_follow_icon));
		}
	  }
	  // Clamped at zero: a likeCount of 0 stays 0 on unlike.
	  this.feed.likeCount = (this.feed.likeCount - 1L >= 0L ? this.feed.likeCount - 1L : 0L);
	}
	else
	{
	  // Liking always uses the liked icon, whatever the hosting activity.
	  this.bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);
	  if ((this.parentFragment != null) && ((this.parentFragment instanceof ChatFraShortVideo))) {
		((ChatFraShortVideo)this.parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.feed_liked_personal_icon));
	  }
	  this.feed.likeCount = (1L + this.feed.likeCount);
	}
	// XOR with true is plain negation; lastIsLiked keeps the old value for the callback to
	// restore.
	this.feed.isLiked = (lastIsLiked ^ true);
	this.likePresenter.addLike(lastIsLiked, new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(final int resultCode, final Object result)
	  {
		// The result is handled on the main thread because it touches views and shows toasts.
		MainThreadHandler.post(new Runnable()
		{
		  @Override
		  public final void run()
		  {
			// Codes 2 and 4 restore the icon, the count and isLiked as they were before the click,
			// and then show a long toast.
			if ((resultCode == 2) || (resultCode == 4))
			{
			  // request failed: restore the previous like state
			  if (lastIsLiked)
			  {
				bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_liked_personal_icon);
				if ((parentFragment != null) && ((parentFragment instanceof ChatFraShortVideo))) {
				  ((ChatFraShortVideo)parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.feed_liked_personal_icon));
				}
				feed.likeCount = (1L + feed.likeCount);
			  }
			  else
			  {
				feed.likeCount = (feed.likeCount - 1L >= 0L ? feed.likeCount - 1L : 0L);
				if ((act instanceof DynamicDetailActivity))
				{
				  bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_personal_icon);
				}
				else
				{
				  bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);
				  if ((parentFragment != null) && ((parentFragment instanceof ChatFraShortVideo)))  {
					((ChatFraShortVideo)parentFragment).likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.feed_like_follow_icon));
				  }
				}
			  }
			  feed.isLiked = lastIsLiked;
			  Toast.makeText(BloodEyeApplication.getInstance(), R.string.connect_failure, Toast.LENGTH_LONG).show();
			}
			else
			{
			  // Only code 1 reaches the sync below; other codes change nothing here.
			  if (resultCode == 1)
			  {
				DynamicUtil.reportVideoClick(feed.feedId, 4);
				if ((act instanceof DynamicDetailActivity)) {
				  ((DynamicDetailActivity)act).floatTabs.setLikeNum(feed.likeCount);
				}
				// A ChatFraShortVideo parent takes the whole feed and its count; any other parent
				// gets the top-likes list updated in place on the feed.
				if (parentFragment instanceof ChatFraShortVideo)
				{
				  ((ChatFraShortVideo)parentFragment).feed = feed;
				  ((ChatFraShortVideo)parentFragment).setLikeCount((int)feed.likeCount);
				}
				else
				{
				  // The like entry is built from the current account; only its userId is used to
				  // match entries in removeLike and containsLike.
				  LikeBO localLikeBO = new LikeBO();
				  localLikeBO.userId = AccountManager.getInstance().getCurrentAccount().uid;
				  localLikeBO.userAvatarUrl = AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl;
				  localLikeBO.userName = AccountManager.getInstance().getCurrentAccount().nickName;
				  localLikeBO.level = (int)AccountManager.getInstance().getCurrentAccount().mUserLevel;
				  localLikeBO.userId = AccountManager.getInstance().getCurrentAccount().uid;
				  localLikeBO.verifyInfo = AccountManager.getInstance().getCurrentAccount().is_verified;
				  if (feed.topLikeBOs == null) {
					feed.topLikeBOs = new ArrayList<>();
				  }
				  if (lastIsLiked)
				  {
					// Unliking removes the viewer's last matching entry from the top likes.
					feed.topLikeBOs = ShortVideoCommentFragment.removeLike(feed.topLikeBOs, localLikeBO);
				  }
				  else
				  {
					// Liking first drops any earlier entry of the viewer, then appends one, so the
					// viewer appears once, at the end.
					if (ShortVideoCommentFragment.containsLike(feed.topLikeBOs, localLikeBO)) {
						feed.topLikeBOs = ShortVideoCommentFragment.removeLike(feed.topLikeBOs, localLikeBO);
					}
					feed.topLikeBOs.add(localLikeBO);
				  }
				}
				// Broadcasts the updated feed to EventBus subscribers after either branch.
				postFeedUpdate();
			  }
			}
		  }
		});
	  }
	});
  }

  @Override
  public final void onInputClick() {}

  /**
   * Reports the comment (same type mapping as onPraiseClick, whenever feed is set), scrolls to the
   * top and publishes the text. The parent id is "0" for a top-level comment, or the target
   * comment's id for a reply. The callback inserts a local copy at the head of the list whether or
   * not the send succeeded.
   */
  @Override
  public final void onSendComment(final String content, final CommentBO paramCommentBO)
  {
	this.pendingReplyPosition = -1;
	if (this.feed != null)
	{
	  int typeCode;
	  switch (feed.type)
	  {
		default:
		  typeCode = 0;
		  break;
		case SHORT_VIDEO:
		  typeCode = 4;
		  break;
		case REPLAY:
		  typeCode = 3;
		  break;
		case INS_VIDEO:
		  typeCode = 2;
		  break;
		case INS_IMAGE:
		  typeCode = 1;
	  }
	  VideoFollowFra.reportComment(2, (byte)typeCode);
	}
	scrollToTop();
	Object tracerId;
	if (this.feed == null)
	{
	  tracerId = null;
	}
	else
	{
	  tracerId = this.feed.extra1;
	}
	Object parentId;
	if (paramCommentBO == null) {
	  parentId = "0";
	} else {
	  parentId = paramCommentBO.commentId;
	}
	this.commentPresenter.publishComment((String)tracerId, (String)parentId, content, new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(int resultCode, Object result)
	  {
		// The new entry's isSendSuccess is set true only for code 1 with a CommentBean, and false
		// for codes 2 and 4.
		CommentBO localCommentBO = new CommentBO();
		if (resultCode == 1)
		{
		  if ((result != null) && ((result instanceof CommentMessage.CommentBean)))
		  {
			CommentMessage.CommentBean localCommentBean = (CommentMessage.CommentBean)result;
			localCommentBO.commentId = localCommentBean.commentId;
			localCommentBO.isSendSuccess = true;
			// The task toast appears only while the activity is alive and is a BaseActivity, and
			// only when task_status is 1 and task_toast is non-empty; the task completion report
			// is sent along with it.
			if ((getActivity() != null) && (!getActivity().isFinishing()) && (!getActivity().isDestroyed()) && ((getActivity() instanceof BaseActivity)))
			{
			  if (!TextUtils.isEmpty(localCommentBean.task_toast))
			  {
				if (localCommentBean.task_status == 1)
				{
				  ((BaseActivity)getActivity()).showToast(localCommentBean.task_toast);
				  String taskTypeId = localCommentBean.task_type_id;
				  DayTaskReport.reportComplete(taskTypeId, DayTaskReport.getSecondType());
				}
			  }
			}
		  }
		}
		else
		{
		  if (resultCode == 2)
		  {
			localCommentBO.isSendSuccess = false;
			Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		  }
		  else if (resultCode == 4)
		  {
			localCommentBO.isSendSuccess = false;
			Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		  }
		}
		// Author fields come from the current account at callback time, so the entry shows the
		// viewer as author.
		localCommentBO.userId = AccountManager.getInstance().getCurrentAccount().uid;
		localCommentBO.userAvatarUrl = AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl;
		localCommentBO.userName = AccountManager.getInstance().getCurrentAccount().nickName;
		localCommentBO.userLevel = (int)AccountManager.getInstance().getCurrentAccount().mUserLevel;
		localCommentBO.userVerifyInfo = AccountManager.getInstance().getCurrentAccount().is_verified;
		// This timestamp is what onDelete compares against its 5-second window.
		localCommentBO.localTime = System.currentTimeMillis();
		localCommentBO.content = content;
		// A reply records who and which comment it answers (AT_SOMEONE); a plain comment is typed
		// AT_CONTENT.
		if (paramCommentBO != null)
		{
		  localCommentBO.type = CommentBO.CommentType.AT_SOMEONE;
		  localCommentBO.atUserId = paramCommentBO.userId;
		  localCommentBO.atUserName = paramCommentBO.userName;
		  localCommentBO.atUserLevel = paramCommentBO.userLevel;
		  localCommentBO.atCommentId = paramCommentBO.commentId;
		}
		else
		{
		  localCommentBO.type = CommentBO.CommentType.AT_CONTENT;
		}
		// Only a successful send raises the parent's comment count; a failed entry is still shown
		// in the list.
		if (localCommentBO.isSendSuccess)
		{
		  ShortVideoCommentFragment.updateParentComments(ShortVideoCommentFragment.this, localCommentBO, true);
		}
		commentPresenter.addComment(localCommentBO);
		ShortVideoCommentFragment.this.commentAdapter.comments.add(0, localCommentBO);
		ShortVideoCommentFragment.this.commentAdapter.notifyDataSetChanged();
		scrollToTop();
		if (commentAdapter.comments.size() != 0) {
		  firstCommentLayout.setVisibility(View.GONE);
		} else {
		  ShortVideoCommentFragment.this.firstCommentLayout.setVisibility(View.VISIBLE);
		}
	  }
	});
	// Tracked as soon as the request is queued, without waiting for its result.
	if ((this.parentFragment != null) && ((this.parentFragment instanceof ChatFraShortVideo))) {
	  ((ChatFraShortVideo)this.parentFragment).trackAction(8);
	}
  }

  public final void scrollToTop()
  {
	// Guarded because commentListView is set only in onCreateView, while onSendComment can call
	// this earlier.
	if (this.commentListView != null) {
	  (this.commentListView.getRefreshableView()).smoothScrollToPosition(0);
	}
  }

  public final void postFeedUpdate()
  {
	// Posts the feed object itself on the default bus, so subscribers for FeedBO receive it.
	EventBus.getDefault().post(this.feed);
  }
  
  /**
   * Removes only the last entry whose userId equals the given one, matching by userId alone, and
   * returns the same list, changed in place: [u1, u2, u1] minus u1 becomes [u1, u2]. Each entry's
   * userId must be non-null.
   */
  public static List<LikeBO> removeLike(List<LikeBO> paramList, LikeBO paramLikeBO)
  {
	LikeBO lastMatch = null;
	for (LikeBO like : paramList)
	{
	  if (like.userId.equals(paramLikeBO.userId)) {
		lastMatch = like;
	  }
	}
	if (lastMatch != null) {
	  paramList.remove(lastMatch);
	}
	return paramList;
  }

  /**
   * Returns true at the first entry with the same userId; an empty list gives false.
   */
  public static boolean containsLike(List<LikeBO> paramList, LikeBO paramLikeBO)
  {
	for (LikeBO localLikeBO : paramList) {
	  if (localLikeBO.userId.equals(paramLikeBO.userId)) {
		return true;
	  }
	}
	return false;
  }

  @Override
  public void onDestroy()
  {
	super.onDestroy();
	// Resets the flag so that a later first load again opens the parent's comment input.
	this.firstLoad = true;
  }

  /**
   * Sends a failed comment again, using its atCommentId as the parent id and its stored content.
   * Success writes the server id back into the same object, marks it sent and raises the parent's
   * count. Codes 2 and 4 mark it unsent with a toast. Every result clears isResending and
   * refreshes the list.
   */
  @Override
  public final void onResend(final CommentBO paramCommentBO)
  {
	String noTracerId = null;
	String tracerId = noTracerId;
	if (this.feed != null) {
	  tracerId = this.feed.extra1;
	}
	this.commentPresenter.publishComment(tracerId, paramCommentBO.atCommentId, paramCommentBO.content, new AsyncActionCallback()
	{
	  @Override
	  public final void onResult(int resultCode, Object result)
	  {
		if (resultCode == 1)
		{
		  if ((result != null) && ((result instanceof CommentMessage.CommentBean)))
		  {
			String localCommentId = ((CommentMessage.CommentBean)result).commentId;
			paramCommentBO.commentId = localCommentId;
			paramCommentBO.isSendSuccess = true;
			ShortVideoCommentFragment.updateParentComments(ShortVideoCommentFragment.this, paramCommentBO, true);
		  }
		}
		else
		{
		  if (resultCode == 2)
		  {
			paramCommentBO.isSendSuccess = false;
			Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		  }
		  else if (resultCode == 4)
		  {
			paramCommentBO.isSendSuccess = false;
			Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
		  }
		}
		paramCommentBO.isResending = false;
		commentAdapter.notifyDataSetChanged();
	  }
	});
  }

  // Brings the parent's top comment and comment count in line after a comment was added or deleted.
  private static void updateParentComments(ShortVideoCommentFragment paramFragment, CommentBO paramCommentBO, boolean paramAdded)
  {
	// Handles two parent shapes: a CommentLikeFragment, which owns the feed's counters, or a
	// ChatFraShortVideo hosting this fragment directly.
	Fragment localFragment = paramFragment.getParentFragment();
	if ((localFragment != null) && ((localFragment instanceof CommentLikeFragment)))
	{
	  CommentLikeFragment localLikeFragment = (CommentLikeFragment)localFragment;
	  List<CommentBO> localList = localLikeFragment.feed.topCommentBOs;
	  // A missing list is replaced with a new one, which is stored back on the feed further down.
	  if (localList == null) {
		localList = new ArrayList<>();
	  }
	  if (paramAdded)
	  {
		// When adding, the list is cleared and left holding just this comment, isAddComment is set
		// and the count goes up by one.
		localList.clear();
		localList.add(paramCommentBO);
		localLikeFragment.feed.isAddComment = true;
		localLikeFragment.feed.commentCount = (1L + localLikeFragment.feed.commentCount);
	  }
	  else
	  {
		// When deleting, the list is likewise left holding just the given comment, isAddComment is
		// cleared and the count goes down by one.
		localList.clear();
		localList.add(paramCommentBO);
		localLikeFragment.feed.isAddComment = false;
		localLikeFragment.feed.commentCount = (localLikeFragment.feed.commentCount - 1L);
	  }
	  if ((paramFragment.act instanceof DynamicDetailActivity)) {
		((DynamicDetailActivity)paramFragment.act).floatTabs.setCommentNum(localLikeFragment.feed.commentCount);
	  }
	  localLikeFragment.tabsView.setCommentNum(localLikeFragment.feed.commentCount);
	  localLikeFragment.feed.topCommentBOs = localList;
	  localLikeFragment.postFeedUpdate();
	  // A ChatFraShortVideo grandparent receives the updated feed and the new count.
	  Fragment localGrandParent = localFragment.getParentFragment();
	  if ((localGrandParent != null) && ((localGrandParent instanceof ChatFraShortVideo)))
	  {
		ChatFraShortVideo localVideo = (ChatFraShortVideo)localGrandParent;
		localVideo.feed = localLikeFragment.feed;
		localVideo.onSpecialAction((int)localLikeFragment.feed.commentCount);
	  }
	}
	else if ((localFragment != null) && ((localFragment instanceof ChatFraShortVideo)))
	{
	  ChatFraShortVideo localVideo = (ChatFraShortVideo)localFragment;
	  // Here the count comes from checkLoginOrRedirect: adding passes it plus one, and deleting
	  // passes it minus one only when it is above 0, otherwise unchanged, so a count of 0 stays 0.
	  if (paramAdded)
	  {
		localVideo.onSpecialAction(localVideo.checkLoginOrRedirect() + 1);
	  }
	  else if (localVideo.checkLoginOrRedirect() > 0)
	  {
		localVideo.onSpecialAction(localVideo.checkLoginOrRedirect() - 1);
	  }
	  else
	  {
		localVideo.onSpecialAction(localVideo.checkLoginOrRedirect());
	  }
	}
  }
}
