/*
 * Loads a paged list of chartlets and feeds it to a list adapter. requestChartlets picks page 1 or
 * the next page, and requestPage sends a VideoChartletMessage through HttpManager. Its result is
 * posted as a message to the handler, which clears the loading flag, tells the fragment callback
 * the request finished and appends the page to chartletList. The loading flag allows one request
 * at a time: it is set when a request is sent and cleared only in the handler.
 */
package com.cmcm.shortvideo.presenter;

import android.os.Handler;
import android.os.Message;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.VideoChartletMessage;
import com.cmcm.shortvideo.view.adapter.ChartletListAdapter;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.model.base.WrapBitmap;

import java.util.ArrayList;
import java.util.List;

public class ChartletPresenter {
	private static final String TAG = "ChartletPresenter";
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the presenter, and all list and adapter updates happen there. Message 1 carries a result;
	 * message 2 carries none.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					loading = false;
					if (fragmentCallback != null) {
						fragmentCallback.onRequestFinished();
					}
					if (msg.obj != null) {
						VideoChartletMessage.ChartletListResult result = (VideoChartletMessage.ChartletListResult) msg.obj;

						if (fragmentCallback == null || fragmentCallback.isActive()) {
							return;
						}

						if (chartletList == null) {
							chartletList = new ArrayList<>();
						}
						// Page 1 replaces the list and later pages append to it. After pages 1 and
						// 2 of ten items each the list holds twenty, and a new page-1 result drops
						// it back to ten.
						if (page == 1) {
							chartletList.clear();
						}

						if (fragmentCallback != null) {
							// Any positive hasNext counts as more data.
							if (result.hasNext > 0) {
								fragmentCallback.onHasMoreData();
							} else {
								fragmentCallback.onNoMoreData();
							}
						}

						if (result.chartlets != null) {
							chartletList.addAll(result.chartlets);
							if (adapter != null) {
								// The adapter is refreshed only when a page carries chartlets and
								// an adapter is set.
								adapter.setChartlets(chartletList);
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 2:
					loading = false;
					if (fragmentCallback != null) {
						fragmentCallback.onRequestFinished();
					}
					break;
			}
		}
	};

	private int page;
	public boolean loading;
	public VideoChartletMessage request;
	public ChartletListAdapter adapter;

	public ChartletFragmentCallback fragmentCallback;
	public ChartletActivityCallback activityCallback;
	public List<VideoChartletMessage.ChartletInfo> chartletList;

	public final void requestChartlets(boolean freshPage) {
		if (freshPage) {
			loadFirstPage();
		} else {
			loadNextPage();
		}
	}

	private void loadFirstPage() {
		page = 1;
		requestPage();
	}

	private void loadNextPage() {
		// The page advances only when no request is loading.
		if (loading) {
			return;
		}
		page++;
		requestPage();
	}

	private void requestPage() {
		if (this.loading) {
			return;
		}
		this.loading = true;
		// actionId 1 forwards its param as message 1. Any other id sends message 2, which only
		// ends loading and leaves the list untouched.
		this.request = new VideoChartletMessage(this.page, new AsyncActionCallback() {
			@Override
			public final void onResult(int actionId, Object param) {
				if (actionId == 1) {
					VideoChartletMessage.ChartletListResult result = (VideoChartletMessage.ChartletListResult) param;
					Message msg = Message.obtain();
					msg.obj = result;
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		});
		HttpManager.getInstance().add(request);
	}

	/**
	 * The handler calls isActive, onRequestFinished and the more/no-more signals; showLoading3 and
	 * getAdapter are not called in this class.
	 */
	public interface ChartletFragmentCallback {
		boolean isActive();

		void showLoading3();

		void onRequestFinished();

		void onHasMoreData();

		void onNoMoreData();

		ChartletListAdapter getAdapter();
	}

	public interface ChartletActivityCallback {
		void onLoadStart();

		void onLoadEnd();

		void onBitmapLoaded(WrapBitmap wrapBitmap);
	}
}
