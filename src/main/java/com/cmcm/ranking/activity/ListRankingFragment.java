/*
 * Shows one paged ranking list in a RefreshRecyclerView. The createOfType factories put the type
 * into the arguments and keep the listener in a field. onCreateView builds the presenter, adapter
 * and views once. A downward scroll near the end asks for the next page while hasNext is set and
 * no request is pending. The presenter reports back through the IListDisplay methods:
 * showContentLayout appends the page, records hasNext and myRank and forwards the result to the
 * listener, while the error and empty methods stop loading and show views or toasts. Share clicks
 * travel from adapter to fragment to listener.
 */
package com.cmcm.ranking.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.bean.WrapListBean;
import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapStaggeredGridLayoutManager;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.util.HashMap;
import java.util.Map;

public class ListRankingFragment extends BaseFra implements IListDisplay, ListRankingAdapter.OnShareClickListener {
	private RefreshRecyclerView recyclerView;
	private StaggeredGridLayoutManager layoutManager;
	private ListRankingAdapter adapter;
	/**
	 * RankingListPresenter for both known types; stays null for any other type.
	 */
	BaseListPresenter presenter;
	/**
	 * Read from the "type" argument; 0 when there are no arguments.
	 */
	private int type;
	private NoNetViewPresenter noNetPresenter;
	private View noNetView;
	RecyclerView contentRecycler;
	private View noDataView;
	private TextView noDataText;
	private View rootView;
	/**
	 * Set from the last page's hasnext field, where non-zero means more pages exist.
	 */
	boolean hasNext;
	/**
	 * Throttles the no-more-data toast to one per 2000 ms.
	 */
	long lastToastTime;
	/**
	 * Set when a next-page request starts and cleared by stopLoading, which every display callback
	 * runs; while set, scrolling sends no duplicate requests.
	 */
	boolean loading;
	/**
	 * Set after the first page arrives; it stops onCreateView from asking again for page one when
	 * the view is recreated, and switches retry to next-page requests.
	 */
	private boolean contentLoaded;
	private ListRankingFragmentListener listener;
	/**
	 * Only the type goes into the arguments; the listener lives in a field.
	 */
	public static ListRankingFragment createOfType1(ListRankingFragmentListener listener) {
		ListRankingFragment fragmentOfType1 = new ListRankingFragment();
		Bundle args = new Bundle();
		args.putInt("type", 1);
		fragmentOfType1.setArguments(args);
		fragmentOfType1.listener = listener;
		return fragmentOfType1;
	}

	public static ListRankingFragment createOfType2(ListRankingFragmentListener listener) {
		ListRankingFragment fragmentOfType2 = new ListRankingFragment();
		Bundle args = new Bundle();
		args.putInt("type", 2);
		fragmentOfType2.setArguments(args);
		fragmentOfType2.listener = listener;
		return fragmentOfType2;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is inflated and wired only once and reused on later calls. The first-page
		// request further down runs only until content has loaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
			if (getArguments() != null) {
				type = getArguments().getInt("type");
			}
			// Both types currently get the same presenter and adapter classes; any other type
			// finishes the hosting activity.
			switch (type) {
				case 1:
					presenter = new RankingListPresenter(this);
					adapter = new ListRankingAdapter(getContext());
					break;
				case 2:
					presenter = new RankingListPresenter(this);
					adapter = new ListRankingAdapter(getContext());
					break;
				default:
					getActivity().finish();
					break;
			}
			adapter.shareClickListener = this;
			if (adapter != null) {
				noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
				switch (type) {
					case 1:
					case 2:
						if (!isDetached() && getActivity() != null && getResources() != null)
							noDataText.setText(getResources().getString(R.string.no_ranking));
						break;
				}
				noDataView = rootView.findViewById(R.id.fl_no_data);
				noDataView.setVisibility(View.GONE);
				recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.recycler_view);
				recyclerView.setMode(RecyclerMode.BOTTOM);
				recyclerView.setVisibility(View.VISIBLE);
				// One span makes the staggered grid a plain vertical list; GAP_HANDLING_NONE stops
				// items from being moved to fill gaps.
				layoutManager =
						new WrapStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
				layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
				RefreshRecyclerAdapterManager goodRecord2Manager = RecyclerViewManager.create(adapter, layoutManager);
				goodRecord2Manager.mode = RecyclerMode.BOTTOM;
				goodRecord2Manager.attachTo(recyclerView);
				contentRecycler = recyclerView.recyclerView;
				recyclerView.addItemDecoration(new ItemDecoration(getActivity()));
				// Turning off change animations stops rows from cross-fading on each
				// notifyDataSetChanged after a page or a follow.
				RecyclerView.ItemAnimator itemAnimator = contentRecycler.getItemAnimator();
				if (itemAnimator instanceof SimpleItemAnimator) {
					((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
				}
				contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

						super.onScrolled(recyclerView, dx, dy);
						// Only downward scrolls can trigger paging.
						if (dy > 0) {
							StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)contentRecycler.getLayoutManager();
							int visibleItemCount = layoutManager.getChildCount();
							int totalItemCount = layoutManager.getItemCount();
							int[] preVisibleItems = new int [2];

							layoutManager.findLastCompletelyVisibleItemPositions(preVisibleItems);
							// With one span only slot 0 is filled and slot 1 stays 0, so the max
							// is the last fully visible position. Example: last visible 20, 8
							// children, 28 items gives 28 >= 28, so loading starts about one
							// screen before the end.
							int needLoadIndex = Math.max(preVisibleItems[0], preVisibleItems[1]);
							if (needLoadIndex + visibleItemCount >= totalItemCount) {
								if (!hasNext) {
									if (System.currentTimeMillis() - lastToastTime > 2000) {
										lastToastTime = System.currentTimeMillis();
										showToast(R.string.no_more_data);
									}
								} else if (presenter != null && !loading){
									// false asks for a following page instead of the first.
									presenter.requestData(false, buildRequestParams());
									loading = true;
									showLoading();
								}
							}
						}
					}
				});

				noNetView = rootView.findViewById(2131300900);
				noNetView.setVisibility(View.GONE);
			}
		}
		// Requests the first page when the view is created and nothing is loaded yet. The retry
		// button repeats the first-page request, or the next-page request once content is loaded.
		if (presenter != null) {
			if (!contentLoaded) {
				presenter.requestData(true, buildRequestParams());
			}
			// A new NoNetViewPresenter wraps the reused no-net view on each onCreateView call.
			noNetPresenter = new NoNetViewPresenter(noNetView);
			noNetPresenter.init();
			noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (presenter != null) {
						presenter.requestData(!contentLoaded, buildRequestParams());
					}
				}
			});
		}
		return rootView;
	}


	/**
	 * Every display callback runs this, so a failed or empty response also frees the scroll
	 * listener to page again.
	 */
	final void stopLoading() {
		loading = false;
		super.hideLoading();
	}
	@Override
	public void showErrorLayout(int errType, boolean refreshable) {

		ensureAttached();

		stopLoading();
		if (refreshable) {
			if (noNetPresenter == null) {//防crash
				return;
			}
			switch (errType) {
				case 2:
				case 3:
					if (!isDetached() && getActivity() != null && getResources() != null) {
						noNetPresenter.setTexts(getResources().getString(R.string.notwork_error),
								getResources().getString(R.string.vcall_host_hint_dialog_button_try));
					}
					break;
			}
			noNetPresenter.show();
		}
		showToast(R.string.no_net_error);
	}

	/**
	 * Skipped when there is no activity or it is finishing.
	 */
	private void showToast(int id) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void showLoadingLayout(boolean loading) {

	}

	@Override
	public void hideErrorLayout() {
		ensureAttached();
		if (noNetPresenter != null)
			noNetPresenter.hide();
	}

	/**
	 * 只查询附加状态，没有其他作用。
	 */
	private void ensureAttached() {
		if (isAdded() && !isDetached()) {
		}
	}

	@Override
	public void showContentLayout(WrapListBean rankingListResult, boolean refreshable) {

		stopLoading();

		if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) {
			recyclerView.setVisibility(View.VISIBLE);
		}

		if(rankingListResult!= null && rankingListResult instanceof RankingListResult){
			RankingListResult listResult = (RankingListResult)rankingListResult;

			hasNext =  rankingListResult.getHasnext() != 0;
			adapter.addRankings(listResult.getList());
			contentLoaded = true;
			adapter.myRank = listResult.rankingBean;
			adapter.notifyDataSetChanged();
			if (listener != null) {
				listener.onListLoaded(type, listResult);
			}
		}
	}

	@Override
	public void hideLoadingLayout() {
		ensureAttached();
		stopLoading();
		if (null != this.recyclerView) {
			recyclerView.onRefreshComplete();
		}
	}

	@Override
	public void showNoDataLayout() {

		ensureAttached();

		// An empty result both toasts and shows the no-data view.
		showToast(R.string.no_body_play_dance_off);

		stopLoading();

		if(noDataView != null){
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideNoDataLayout() {
		ensureAttached();
		stopLoading();
		if(noDataView != null){
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void hideContentLayout() {

		ensureAttached();

		stopLoading();

		if (recyclerView != null) {
			// INVISIBLE hides the list but keeps its layout space, unlike GONE.
			recyclerView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The map carries no page number; only the first-page flag passed next to it into requestData
	 * tells page one from later pages.
	 */
	public final Map<String, String> buildRequestParams() {
		Map<String, String> requestParam = new HashMap<>();
		requestParam.put("type", String.valueOf(type));
		requestParam.put("pageSize", "30");
		return requestParam;
	}

	@Override
	public final void onShareClick() {
		if (listener != null) {
			listener.onShareClick();
		}
	}

	public interface ListRankingFragmentListener {
		void onShareClick();
		/**
		 * Gets the fragment's type, so one listener can serve fragments of both types.
		 */
		void onListLoaded(int type, RankingListResult result);
	}
}
