/*
 * Shows a two-column staggered grid of short videos for the tag id passed in the intent, and loads
 * pages through VideoListDownloadWrapper, whose results come back to the handler as message 17.
 * refreshData resets the page index to 1 and clears the shared card list kept under key "37".
 * Scrolling near the bottom requests the next page. Both paths go through loadPage, where the
 * isLoading flag lets only one request run at a time until the handler clears it. The handler
 * updates adapter.lastCardMode, sets the title and share button from the result's JSON extra, and
 * toggles the empty-result text. onEventMainThread copies like changes from EventBus FeedBO events
 * into the same card list, and onDestroy undoes the registrations made in onCreate.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.VideoShortActivityAdapter;
import com.cmcm.user.discovery.DiscoveryReport;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LoaderMoreHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoFunctionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Puts no extra_pagefrom, so pageFrom reads as 0 and reportVisit uses category 4.
	 */
	public static void start(final Context context, final String id) {
		Intent intent = new Intent();
		intent.setClass(context, VideoFunctionActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	/**
	 * Differs from start only by putting extra_pagefrom 7, which makes reportVisit use category 3
	 * instead of 4.
	 */
	public static void startFromPage(final Context context, final String id) {
		Intent intent = new Intent();
		intent.setClass(context, VideoFunctionActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("extra_pagefrom", (byte) 7);
		context.startActivity(intent);
	}

	/**
	 * Builds the same intent as start without launching it, for callers that start the activity
	 * themselves.
	 */
	public static Intent createIntent(final Context context, final String id) {
		Intent intent = new Intent();
		intent.setClass(context, VideoFunctionActivity.class);
		intent.putExtra("id", id);
		return intent;
	}
	SwipeRefreshLayout swipeRefreshLayout;
	RecyclerView recyclerView;
	/**
	 * Set by loadPage and cleared only by the handler, so refreshData and the scroll listener
	 * cannot overlap requests.
	 */
	boolean isLoading = false;

	/**
	 * Copied from the result's hasMore flag in handleResult and reset by refreshData; while true,
	 * scrolling requests no further pages.
	 */
	boolean noMoreData = false;
	private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
	/**
	 * Filled from the "id" extra; reportVisit parses it as an int and onCardBind compares it with
	 * the card JSON "id".
	 */
	String tagId = "";
	String tagTitle = "";
	StaggeredGridLayoutManager layoutManager;
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 17:
					if (msg == null || msg.obj == null)
						return;
					VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
					// A null data payload resets the loading flag and spinner here, but execution
					// still falls through to the resultCode checks below.
					if (info.data == null) {
						if (info.refresh) {
							NetworkToastHelper.getInstance().showNetworkErrorToast();
						}
						VideoFunctionActivity.this.isLoading = false;
						VideoFunctionActivity.this.swipeRefreshLayout.setRefreshing(false);
					}
					if (info.resultCode == 1) {
						// handleResult returns false only when it catches a ClassCastException;
						// then mode 2 is pushed to every item and a refresh also shows the network
						// toast.
						if (!handleResult(info)) {
							adapter.lastCardMode = 2;
							adapter.notifyItemRangeChanged(0, adapter.getItemCount());
							if (info.refresh) {
								NetworkToastHelper.getInstance().showNetworkErrorToast();
							}
						}
						// The JSON extra supplies title, uid and url; an empty url hides the share
						// button.
						if (info.extraInfo != null && info.extraInfo instanceof JSONObject) {
							// success  拿到title
							JSONObject jsonObject = (JSONObject) info.extraInfo;
							VideoFunctionActivity.this.titleText.setText(jsonObject.optString("title"));
							tagTitle = jsonObject.optString("title");
							//此时拿到share链接
							final VideoDataInfo info2 = new VideoDataInfo();
							info2.userId = jsonObject.optString("uid");
							info2.shareUrl = jsonObject.optString("url");
							info2.hasTwoText = true;
							info2.title = jsonObject.optString("title");
							info2.captureUrl = "http://cdn.example/static/res/ea/c1/512.png";

							if (TextUtils.isEmpty(info2.shareUrl)) {
								VideoFunctionActivity.this.shareButton.setVisibility(View.GONE);
							} else {
								VideoFunctionActivity.this.shareButton.setVisibility(View.VISIBLE);
							}
							VideoFunctionActivity.this.shareButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public final void onClick(final View v) {
									// A dialog is shown only when none exists or the existing one
									// is not attached, so repeated taps do not stack dialogs; an
									// existing instance is reused with the same share settings.
									if ((VideoFunctionActivity.this.shareDialog == null || !VideoFunctionActivity.this.shareDialog.isAdded())
											&& info2 != null) {
										if (VideoFunctionActivity.this.shareDialog == null) {
											VideoFunctionActivity.this.shareDialog = ShareDialogFragment.newInstance(527);
										} else {
											VideoFunctionActivity.this.getSupportFragmentManager().beginTransaction().remove(VideoFunctionActivity.this.shareDialog);
										}
										VideoFunctionActivity.this.shareDialog.shareType = 527;
										VideoFunctionActivity.this.shareDialog.setShareFrom(0);
										VideoFunctionActivity.this.shareDialog.setVideoInfo(info2);
										VideoFunctionActivity.this.shareDialog.show(VideoFunctionActivity.this.getSupportFragmentManager(), "ShareDialog");
									}
								}
							});
						}
						VideoFunctionActivity.this.isLoading = false;

						// The spinner stops here only once the grid is visible; before that,
						// onCardBind stops it when this tag's card binds.
						if (recyclerView.getVisibility() == View.VISIBLE) {

							swipeRefreshLayout.setRefreshing(false);

						}

					} else {
						adapter.lastCardMode = 2;
						adapter.notifyItemRangeChanged(0, adapter.getItemCount());
						if (info.refresh) {
							NetworkToastHelper.getInstance().showNetworkErrorToast();
						}
						VideoFunctionActivity.this.isLoading = false;

						VideoFunctionActivity.this.swipeRefreshLayout.setRefreshing(false);
					}
					// Runs after every message 17 result, success or failure, so the empty text
					// always matches the adapter's item count.
					if (adapter.getItemCount() == 0) {
						emptyResultText.setVisibility(View.VISIBLE);
					} else {
						emptyResultText.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}
	};
	ImageView recordButton;
	private TextView emptyResultText;
	private ImageView backButton;
	private ImageView shareButton;
	TextView titleText;
	byte pageFrom;
	View titleBgView;
	VideoShortActivityAdapter adapter;
	ShareDialogFragment shareDialog;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_activity);
		EventBus.getDefault().register(this);
		// Requires the launching intent to carry extras; all three factory methods put "id".
		tagId = getIntent().getExtras().getString("id");
		pageFrom = getIntent().getByteExtra("extra_pagefrom", (byte) 0);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				refreshData();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		emptyResultText = (TextView) findViewById(R.id.video_tag_on_result);
		recordButton = (ImageView) findViewById(R.id.video_tag_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountManager.getInstance().isLoggedIn()) {
					LoginMainActivity.startWithParam(VideoFunctionActivity.this, 0, 1);
				} else {
					LiveChoiceDialog liveChoiceDialog = LiveChoiceDialog.create(VideoFunctionActivity.this);
					liveChoiceDialog.updateLayoutForType(3);
					liveChoiceDialog.activityTag = tagTitle;
				}
			}
		});
		recordButton.setVisibility(View.VISIBLE);
		// The adapter shares downloadWrapper and key "37" with this activity, so both read the
		// same card list.
		adapter = new VideoShortActivityAdapter(this, downloadWrapper, "37", tagId);
		adapter.reportListener = new HomeVideoShortCard.ReportBattleVideoListener() {
			@Override
			public final void onBattleVideoReport(final boolean isShow, final String from) {
				reportVisit(2);
			}
		};

		adapter.cardListener = new OnCardListener() {
			@Override
			public final void onCardBind(final int position, final CardDataBO cardDataBO) {
				// The grid and title stay hidden until the card at position 8 binds with a JSON id
				// equal to tagId; only then are they shown and the spinner stopped.
				if (position == 8) {
					if (cardDataBO != null && cardDataBO.data != null && cardDataBO.data instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) cardDataBO.data;
						if (tagId.equals(jsonObject.optString("id"))) {
							recyclerView.setVisibility(View.VISIBLE);
							swipeRefreshLayout.setRefreshing(false);
							titleText.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public final void onCardAction(final byte key, final Object obj) {
			}
		};

		// Wrapper changes under "37" reach the adapter through this listener, which onDestroy
		// removes.
		downloadWrapper.addDataChangedListener("37", adapter);
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		// With gap handling off, spans are realigned by hand in onScrollStateChanged below.
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.INVISIBLE);
		// The load starts right away, while setRefreshing is posted so the indicator is set after
		// the layout is attached.
		refreshData();
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public final void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// State 0 is idle; when the first fully visible item in the first span is 0 or 1,
				// span assignments are recalculated so the top of the grid lines up again.
				if (newState == 0) {
					int[] positions = new int[2];
					((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(positions);
					if (positions[0] == 0 || positions[0] == 1) {
						layoutManager.invalidateSpanAssignments();
					}
				}
			}

			@Override
			public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (!VideoFunctionActivity.this.isLoading && !VideoFunctionActivity.this.noMoreData) {
					// The next page index is read from HomePageDataMgr for "37", and mode 0 is
					// pushed to all items before the request.
					boolean canLoadMore = LoaderMoreHelper.isNearBottom(VideoFunctionActivity.this.recyclerView);
					if (canLoadMore) {
						adapter.lastCardMode = 0;
						adapter.notifyItemRangeChanged(0, adapter.getItemCount());
						loadPage(false, HomePageDataMgr.getInstance().getPageIndex("37"));
					}
				}
				// The record button hides while scrolling down (dy > 0) and shows on any upward or
				// zero scroll.
				recordButton.setVisibility((dy > 0) ? View.GONE : View.VISIBLE);
				int cardHeight = 0;

				if (adapter.headerCard != null) {
					cardHeight = adapter.headerCard.headerView.getTop();
				}
				//titleView
				titleBgView.setVisibility(View.VISIBLE);
				// Alpha follows how far the header's top has moved: 0 at offset 0, linear up to
				// 200, opaque beyond. For example, top -50 gives 50/200 = 0.25. With no header
				// card, the offset stays 0 and the background is transparent.
				int offset = Math.abs(cardHeight);
				float alp = 0;
				if (offset == 0) {
					alp = 0;
				} else if (offset > 200) {
					alp = 1.0f;
				} else {
					alp = 1.0f * offset / 200;
				}
				titleBgView.setAlpha(alp);
			}
		});
		backButton = (ImageView) findViewById(R.id.img_left);
		shareButton = (ImageView) findViewById(R.id.title_right_img);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setVisibility(View.INVISIBLE);
		titleBgView = findViewById(R.id.personal_title_bg_view);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				onBackPressed();
			}
		});

		reportVisit(1);

	}

	/**
	 * Called with type 1 from onCreate and type 2 from the adapter's reportListener. A non-numeric
	 * tagId makes parseInt throw, and the report is skipped silently.
	 */
	final void reportVisit(final int type) {
		try {
			if (pageFrom == 7) {
				DiscoveryReport.reportAction("", 3, type, Integer.parseInt(tagId));
			} else {
				DiscoveryReport.reportAction("", 4, type, Integer.parseInt(tagId));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Ignored while a load is running. Otherwise it resets noMoreData and the page index to 1,
	 * requests page 1, then clears the cached cards while holding the list's own lock.
	 */
	final void refreshData() {
		if (!isLoading) {
			noMoreData = false;
			HomePageDataMgr.getInstance().setPageIndex("37", 1);
			loadPage(true, HomePageDataMgr.getInstance().getPageIndex("37"));
			if (this.adapter != null) {
				VideoShortActivityAdapter adapter = this.adapter;
				synchronized (HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "37")) {
					HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "37").clear();
				}
			}
		}
	}

	/**
	 * isLoading is set before the query, so a second call made before the handler runs is dropped.
	 */
	public final void loadPage(final boolean isRefreshLoader, final int page) {
		if (!this.isLoading) {
			this.isLoading = true;
			downloadWrapper.queryShortVideoActivity(handler, isRefreshLoader, page, tagId);
		}
	}

	/**
	 * Any exception other than ClassCastException propagates to the handler.
	 */
	private boolean handleResult(final VideoListDownloadWrapper.MsgResultInfo info) {
		boolean ret = true;
		try {
			noMoreData = !info.hasMore;
			adapter.lastCardMode = 1;
			adapter.notifyItemRangeChanged(0, adapter.getItemCount());
		} catch (ClassCastException e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
		HomePageDataMgr.getInstance().clearDisplayCards("37");
		if (downloadWrapper != null) {
			downloadWrapper.removeDataChangedListener("37", adapter);

		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {

	}

	/**
	 * Runs on the main thread via EventBus. It finds the card whose FeedBO has the same feedId and
	 * copies the liked flag and count only when the flags differ. After a match it redraws all
	 * items and stops, unless the adapter is null, in which case the loop goes on.
	 */
	public void onEventMainThread(final FeedBO feedBO) {
		if (this.isFinishing() || feedBO == null) {
			return;
		}
		ArrayList<CardDataBO> dataList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "37");
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		for (int i = 0; i < dataList.size(); i++) {
			CardDataBO bo = dataList.get(i);

			if (bo != null && bo.data != null && bo.data instanceof FeedBO) {
				FeedBO feedBo = (FeedBO) bo.data;
				if (TextUtils.equals(feedBo.feedId, feedBO.feedId)) {
					if (feedBO.isLiked) {
						if (!feedBo.isLiked) {
							//后台点赞
							feedBo.isLiked = true;
							feedBo.likeCount = feedBO.likeCount;
						}
					} else {
						if (feedBo.isLiked) {
							//后台取消点赞
							feedBo.isLiked = false;
							feedBo.likeCount = feedBO.likeCount;
						}
					}
					if (adapter != null) {
						adapter.notifyItemRangeChanged(0, adapter.getItemCount());
						return;
					}
				}
			}
		}
	}
}
