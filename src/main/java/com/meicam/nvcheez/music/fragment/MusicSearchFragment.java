/*
 * A music search screen: an IME search action stores the trimmed keyword, clears the shared result
 * list and asks MusicSearchPresenter for results. The presenter reports back through the
 * IListDisplay callbacks, which switch the loading, error, no-result and list views and append
 * results to mData. mData is the same list the MusicAdapter renders. Scrolling to the bottom asks
 * for more results with the same keyword. Choose, play, download and back actions are passed on to
 * onMusicViewControl. Hiding the fragment stops playback and clears the search.
 */
package com.meicam.nvcheez.music.fragment;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.bean.WrapListBean;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.meicam.nvcheez.music.CaptureNetMusicAdapter;
import com.meicam.nvcheez.music.adapter.MusicAdapter;
import com.meicam.nvcheez.music.bean.MusicBaseBean;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.music.bean.MusicSelectBean;
import com.meicam.nvcheez.music.presenter.MusicSearchPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Most control callbacks are passed straight on to the inherited onMusicViewControl and do nothing
 * when it is null.
 */
public class MusicSearchFragment extends BaseMusicFragment implements View.OnClickListener, IListDisplay,
        CaptureNetMusicAdapter.OnChooseMusicListener, MusicAdapter.IMusicControl {

    private RefreshRecyclerView mRefreshRecyclerView;
    private MusicAdapter mAdapter;
    private View mLoadingView;
    private MusicSearchPresenter mListPresenter;
    public static final String DATA_CATEGORY = "categoryId";
    private View mNoResutView;
    private EditText mSearchView;
    /**
     * Starts empty, so requestSearch clears the list but sends no request until a keyword has been
     * set.
     */
    private String mKeyword = "";
    private View mRootView;
    private View mBtnBack;
    /**
     * This list object is handed to the adapter, so it is cleared and appended in place, never
     * replaced. The span lookup, presenter callbacks and download updates all read or change it.
     */
    private List<MusicBaseBean> mData = new ArrayList<>();
    private static final int MSG_WHAT_SEARCH = 256;

    private NoNetViewPresenter mNoNetViewPresenter;
    private View mErrorLayout;

    /**
     * Runs on the main looper. For MSG_WHAT_SEARCH, msg.obj becomes the keyword and a new search
     * starts, but only while the activity is alive and the presenter exists.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SEARCH:
                    if (!isRunning()) {
                        return;
                    }
                    if (mListPresenter != null) {
                        mKeyword = (String) msg.obj;
                        requestSearch();
                    }
                    break;
            }
        }
    };

    public static MusicSearchFragment getInstance() {
        MusicSearchFragment musicSearchFragment = new MusicSearchFragment();
        return musicSearchFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView runs before initData, but the listeners it installs only reach mListPresenter
        // later, when they fire, and the presenter exists by then.
        mRootView = inflater.inflate(R.layout.fragment_music_search, container, false);
        initView();
        initData();
        return mRootView;
    }


    /**
     * Unchecked cast: the type of the variable being assigned decides T, so a mismatched view type
     * fails with a ClassCastException at that assignment.
     */
    private <T> T findView(int id) {
        return (T) mRootView.findViewById(id);
    }

    private void initView() {
        mBtnBack = findView(R.id.cancelButton);
        mBtnBack.setOnClickListener(this);

        mRefreshRecyclerView = (RefreshRecyclerView) findView(R.id.rv_view);
        // Four columns, matching the span sizes of 4 and 1 returned below.
        WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(getContext(), 4);

        mRefreshRecyclerView.setNestedScrollingEnabled(true);
        mRefreshRecyclerView.setNestedScroll(true);

        mAdapter = new MusicAdapter(this, mData, this);
        mAdapter.setMusicControl(this);
        RefreshRecyclerAdapterManager adapterManager = RecyclerViewManager.create(mAdapter, layoutManager);
        // BOTTOM turns on load-more at the end of the list; showContentLayout switches to NONE
        // when the server reports no next page.
        adapterManager.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager loadMoreManager = adapterManager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
        loadMoreManager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreSearch();
            }

            @Override
            public boolean isLoadingMore() {
                // While the presenter is requesting, this reports loading in progress, so a second
                // load-more is not fired on top of the first.
                return mListPresenter.isRequesting();
            }
        };
        RefreshRecyclerAdapterManager spanManager = loadMoreManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items of type 2 take one column, all others the full row
                if (mData.get(position).getType() != 2) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        getContext();
        spanManager.into(mRefreshRecyclerView);

        //取消item渐变效果
        RecyclerView recyclerView = mRefreshRecyclerView.recyclerView;
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Removing the animator entirely means list updates also show no add, remove or move
        // animations.
        recyclerView.setItemAnimator(null);

        mLoadingView = mRootView.findViewById(R.id.rl_loading);
        // The list stays hidden until showContentLayout receives results.
        hideListLayout();

        mErrorLayout = mRootView.findViewById(R.id.layout_error);
        mErrorLayout.setVisibility(View.GONE);
        mNoNetViewPresenter = new NoNetViewPresenter(mErrorLayout);
        mNoNetViewPresenter.init();
        mNoNetViewPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the stored keyword from scratch: the list is cleared and the first
                // page is requested again.
                requestSearch();
            }
        });


        mSearchView = findView(R.id.musicEditText);
        mSearchView.setFocusable(true);
        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search. Returning false leaves the editor's
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mKeyword = mSearchView.getText().toString().trim();
                    requestSearch();
                    hideSoftInput();
                }
                return false;
            }
        });
        mNoResutView = findView(R.id.search_no_result);
    }

    private void showSoftInput() {
        if (mSearchView != null) {
            InputMethodManager inputManager = (InputMethodManager) mSearchView.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mSearchView, 0);
        }
    }

    private void hideSoftInput() {
        if (mSearchView != null) {
            InputMethodManager inputManager = (InputMethodManager) mSearchView.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), 0);
        }
    }

    private void initData() {
        mListPresenter = new MusicSearchPresenter(this);
    }

    /**
     * If music is playing, the player state is toggled first so playback stops. The list is
     * cleared and refreshed even when the keyword is empty, so stale results disappear either way.
     */
    private void requestSearch() {
        if (isPlaying()) {
            changeMediaPlayerState();
        }
        mData.clear();
        mAdapter.notifyDataSetChanged();

        if (!TextUtils.isEmpty(mKeyword)) {
            // true here and false in loadMoreSearch tell the presenter whether this is a new
            // search or a request for the next page.
            mListPresenter.requestData(true, mKeyword);
        }
    }

    private void loadMoreSearch() {
        mListPresenter.requestData(false, mKeyword);
    }

    /**
     * Guards UI work in callbacks that can arrive after the host activity is finishing or
     * destroyed.
     */
    private boolean isRunning() {
        return (getActivity() != null) && !getActivity().isDestroyed() && !getActivity().isFinishing();
    }

    private void showListLayout() {
        mRefreshRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideListLayout() {
        mRefreshRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContentLayout(WrapListBean wrapListBean, boolean firstPage) {

        // Stops the bottom loading indicator before the next-page mode is decided.
        mRefreshRecyclerView.completeLoading();
        if (wrapListBean != null) {
            // A hasnext of 0 disables load-more. Any other value keeps it on. When wrapListBean is
            // null, the mode is left unchanged.
            if (wrapListBean.getHasnext() == 0) {
                mRefreshRecyclerView.setMode(RecyclerMode.NONE);
            } else {
                mRefreshRecyclerView.setMode(RecyclerMode.BOTTOM);
            }
        }

        if ((wrapListBean != null) && (wrapListBean.getList() != null)) {
            // Results are appended, not swapped in, so a fresh search depends on requestSearch
            // having emptied mData first. Example: a first page of 20 followed by a next page of
            // 20 gives 40 rows.
            mData.addAll(wrapListBean.getList());
        }

        // The list is shown and refreshed even when no results came back, so it then displays only
        // the existing items.
        showListLayout();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPlayFlag(boolean isPlay) {
        if (mAdapter != null) {
            mAdapter.setPlayFlag(isPlay);
        }
    }

    @Override
    public void updateDownState(final String musicId, final int downloadState) {
        new StringBuilder("search updateDownState musicId ").append(musicId).append(" state ").append(downloadState);
        // musicId is matched against each bean's URL. An empty id cannot match anything, so the
        // method returns at once.
        if (TextUtils.isEmpty(musicId)) {
            return;
        }
        // Posting to the main thread keeps mData and the adapter from being touched off the UI
        // thread.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Scans on the main thread and updates only the first matching bean. The row
                // refresh is skipped if the activity is no longer running.
                for (int i = 0; i < mData.size(); i++) {
                    MusicBaseBean musicBaseBean = mData.get(i);
                    if (musicBaseBean instanceof MusicBean) {
                        MusicBean musicBean = (MusicBean) musicBaseBean;
                        if (musicId.equals(musicBean.getUrl())) {
                            ((MusicBean) musicBaseBean).setDownState(downloadState);
                            if (mAdapter != null && isRunning()) {
                                new StringBuilder("search notifyItemChanged pos ").append(i);
                                mAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void cancelMusic(MusicSelectBean musicSelectBean) {

    }

    @Override
    public void hideContentLayout() {
        hideListLayout();
    }

    @Override
    public void showLoadingLayout(boolean loadingDatas) {
        // With false, nothing changes. With true, any error or no-result view is cleared before
        // the spinner appears, so only one state is visible.
        if (loadingDatas) {
            hideErrorLayout();
            hideNoDataLayout();
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingLayout() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showNoDataLayout() {
        if (mNoResutView != null) {
            mNoResutView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNoDataLayout() {
        if (mNoResutView != null) {
            mNoResutView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorLayout(int errorCode, boolean loadingDatas) {
        // The error panel appears only for the initial load. A failed load-more shows just the
        // toast below.
        if (loadingDatas) {
            if (null == mNoNetViewPresenter) {
                return;
            }

            switch (errorCode) {
                // Codes 2 and 3 swap in the network error text and retry button label. Other codes
                // keep whatever text the panel already has.
                case 2:
                case 3: {
                    if (!isDetached() && getActivity() != null && getResources() != null) {
                        mNoNetViewPresenter.setErrorText(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    }
                }
                break;
            }

            mNoNetViewPresenter.show();
        }

        // The toast appears whenever the activity is running, whether or not the error panel was
        // shown. It assumes the host activity is a BaseActivity.
        if (isRunning()) {
            ((BaseActivity) getActivity()).showToast(R.string.no_net_error);
        }
    }

    @Override
    public void hideErrorLayout() {
        if (mNoNetViewPresenter != null) {
            mNoNetViewPresenter.hide();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                // The keyboard is hidden before handing back to the controller, so it does not
                // stay open over the previous screen.
                hideSoftInput();
                if (onMusicViewControl != null) {
                    onMusicViewControl.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void chooseMusic(MusicBean musicBean) {
        if (onMusicViewControl != null) {
            onMusicViewControl.chooseMusic(musicBean);
        }
    }

    @Override
    public void changeMediaPlayerState() {
        if (onMusicViewControl != null) {
            onMusicViewControl.changeMediaPlayerState();
        }
    }

    @Override
    public void changeMusic(int pos, MusicBean musicBean) {
        if (onMusicViewControl != null) {
            onMusicViewControl.changeMusic(pos, musicBean);
        }
    }

    @Override
    public void downloadMusic(int pos, MusicBean musicBean) {
        if (onMusicViewControl != null) {
            onMusicViewControl.downloadMusic(pos, musicBean);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide, the music stops, and the text, results and selected position (-1 means none)
        // are reset. The field is then made unfocusable so it cannot take focus while the fragment
        // is hidden.
        if (hidden) {
            if (onMusicViewControl != null) {
                onMusicViewControl.stopMusic();
            }
            if (mSearchView != null) {
                mSearchView.setText("");
            }
            mData.clear();
            mAdapter.setSelectedPos(-1);
            mAdapter.notifyDataSetChanged();
            hideSoftInput();
            mSearchView.setFocusable(false);
        } else {
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.requestFocus();
            if (mData.size() == 0) {
                showSoftInput();
            }
        }
    }

    /**
     * Reports false when there is no controller, so requestSearch then skips stopping playback.
     */
    public boolean isPlaying() {
        if (onMusicViewControl != null) {
            return onMusicViewControl.isPlaying();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the focus setup from onHiddenChanged, but skips the keyboard while the fragment
        // is hidden.
        mSearchView.setFocusable(true);
        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();
        if (mData.size() == 0 && !isHidden()) {
            showSoftInput();
        }
    }
}
