/*
 * Shows one music category as a paged grid. getInstance puts the category in the arguments;
 * onCreateView builds the views, then reads the category and asks MusicListPresenter for the first
 * page. The IListDisplay methods, given to the presenter as its display, switch between loading,
 * error, no-data and content views and fill mData, appending each further page that scrolling to
 * the bottom requests until hasnext is 0. Adapter actions are relayed to the OnMusicViewControl
 * host, and download-state changes find their row by URL on the main thread.
 */
package com.meicam.nvcheez.music.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.meicam.nvcheez.music.bean.MusicCategory;
import com.meicam.nvcheez.music.bean.MusicSelectBean;
import com.meicam.nvcheez.music.presenter.MusicListPresenter;

import java.util.ArrayList;
import java.util.List;

public class MusicCategoryFragment extends BaseMusicFragment implements View.OnClickListener, IListDisplay, CaptureNetMusicAdapter.OnChooseMusicListener, MusicAdapter.IMusicControl {
    public static final String DATA_CATEGORY = "data";
    private MusicCategory mMusicCategory;
    /**
     * Stays empty when the arguments carry no category; requestCategory then shows the error view
     * instead of requesting.
     */
    private String mCategoryId="";
    private String mName;
    private View mRootView;
    private TextView mTitle;
    private View mBtnBack;
    private RefreshRecyclerView mRefreshRecyclerView;
    /**
     * Rows of mixed types handed to MusicAdapter; getSpanSize and updateDownState index this list
     * by row position, so each change to it is paired with an adapter notify.
     */
    private List<MusicBaseBean> mData=new ArrayList<>();
    private MusicListPresenter mListPresenter;
    private View mLoadingView;
    private View mErrorLayout;

    private NoNetViewPresenter mNoNetViewPresenter;

    public static MusicCategoryFragment getInstance(MusicCategory category) {
        MusicCategoryFragment fragment = new MusicCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA_CATEGORY, category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_item, null);
        // initView must run first: initData ends in requestCategory, which uses
        // mRefreshRecyclerView, and the display callbacks use mLoadingView and
        // mNoNetViewPresenter, all set in initView.
        initView();
        initData();
        return mRootView;
    }

    public MusicCategory getMusicCategory() {
        return mMusicCategory;
    }

    private <T> T findView(int id) {
        return (T) mRootView.findViewById(id);
    }

    private void initView() {
        mBtnBack = findView(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        mTitle = findView(R.id.tv_title);
        mRefreshRecyclerView = findView(R.id.rv_view);
        WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(getContext(), 4);
        mRefreshRecyclerView.setNestedScrollingEnabled(true);
        mRefreshRecyclerView.setNestedScroll(true);
        mAdapter = new MusicAdapter(this, mData,this);
        mAdapter.setMusicControl(this);
        RefreshRecyclerAdapterManager adapterManager = RecyclerViewManager.create(mAdapter, layoutManager);
        adapterManager.mode = RecyclerMode.BOTTOM;
        adapterManager = adapterManager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
        // Load-more asks for the next page of the same category with reload false, so
        // showContentLayout appends; isLoadingMore reports whether the presenter still has a
        // request pending.
        adapterManager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                mListPresenter.requestData(false,mCategoryId);
            }
            @Override
            public boolean isLoadingMore() {
                return mListPresenter.isRequesting();
            }
        };
        // For example, four category rows in a row fill one grid line, and a music row after them
        // starts a new line on its own.
        adapterManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // category items share a row, everything else takes the full width
                return mData.get(position).getType() != MusicBaseBean.TYPE_CATEGORY ? 4 : 1;
            }
        }).into(mRefreshRecyclerView);
        // With the item animator removed, notifyItemChanged from updateDownState redraws a row in
        // place instead of animating it.
        RecyclerView.ItemAnimator itemAnimator = mRefreshRecyclerView.recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mRefreshRecyclerView.recyclerView.setItemAnimator(null);

        mLoadingView = mRootView.findViewById(R.id.rl_loading);
        // The grid stays hidden behind the loading view until showContentLayout makes it visible.
        hideListLayout();
        showLoadingLayout(true);

        mErrorLayout = mRootView.findViewById(R.id.full_screen_no_net);
        mErrorLayout.setVisibility(View.GONE);
        mNoNetViewPresenter = new NoNetViewPresenter(mErrorLayout);
        mNoNetViewPresenter.init();
        // Retry reruns the same request; with an empty category id that just shows the error
        // again.
        mNoNetViewPresenter.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCategory();
            }
        });
    }

    private void initData() {
        mListPresenter = new MusicListPresenter(this);
        // Assumes the fragment came from getInstance; without arguments, getArguments returns null
        // and this line throws.
        mMusicCategory = getArguments().getParcelable(DATA_CATEGORY);
        if (mMusicCategory != null) {
            mCategoryId = mMusicCategory.getId();
            mName = mMusicCategory.getName();
        }
        updateTitle();
        requestCategory();
    }

    private void updateTitle() {
        if (mTitle != null) {
            mTitle.setText(mName);
        }
    }

    /**
     * With no category id, paging is switched off and error code 4 is shown, which keeps the error
     * view's current tips; otherwise the first page is requested with reload true.
     */
    private void requestCategory() {
        if(TextUtils.isEmpty(mCategoryId)) {
            mRefreshRecyclerView.setMode(RecyclerMode.NONE);
            showErrorLayout(4,true);
        }else{
            mListPresenter.requestData(true,mCategoryId);
        }
    }


    /**
     * Guards UI work from asynchronous callbacks: true only while an activity is attached and is
     * neither finishing nor destroyed.
     */
    private boolean isRunning() {
        return getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing();
    }

    private void showListLayout() {
        mRefreshRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideListLayout() {
        mRefreshRecyclerView.setVisibility(View.GONE);
    }

    /**
     * A hasnext of 0 turns off load-more. With reload the rows are replaced, otherwise appended: a
     * first page of 20 gives 20 rows, and a following page of 20 makes 40. A null result or null
     * list leaves mData as it was but still shows the grid.
     */
    @Override
    public void showContentLayout(WrapListBean obj,boolean reload) {
        mRefreshRecyclerView.completeLoading();
        if(obj!=null&&obj.getHasnext() == 0){
            mRefreshRecyclerView.setMode(RecyclerMode.NONE);
        }
        if(obj!=null&&obj.getList()!=null){
            if(reload){
                mData.clear();
            }
            mData.addAll(obj.getList());
        }
        showListLayout();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void cancelMusic(MusicSelectBean musicSelectBean) {

    }

    private MusicAdapter mAdapter;

    @Override
    public void setPlayFlag(boolean isPlay) {
        if(mAdapter != null){
            mAdapter.setPlayFlag(isPlay);
        }
    }

    /**
     * Empty URLs are ignored. The search is posted to the main thread, so mData and the adapter
     * are touched there whatever thread calls this. Only the first row whose URL matches is
     * updated, and rows that are not a MusicBean, such as categories, are skipped.
     */
    @Override
    public void updateDownState(final String url, final int state) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mData.size(); i++) {
                    MusicBaseBean obj = mData.get(i);
                    if(obj instanceof MusicBean){
                        if(url.equals(((MusicBean) obj).getUrl())){
                            ((MusicBean) obj).setDownState(state);
                            // The bean keeps the new state even when the activity is going away;
                            // only the redraw is skipped.
                            if(mAdapter!=null&&isRunning()){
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
    public void hideContentLayout() {
        hideListLayout();
    }

    /**
     * With canHide false, the loading view is left as it is.
     */
    @Override
    public void showLoadingLayout(boolean canHide) {
        if(canHide) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingLayout() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showNoDataLayout() {
        if (mNoNetViewPresenter == null) {
            return;
        }
        // The no-data tips are set only while attached to an activity, since getResources needs a
        // host; the view is shown either way.
        if (!this.isDetached() && getActivity() != null && getResources() != null) {
            mNoNetViewPresenter.setTips(getResources().getString(R.string.music_no_data), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
        }
        mNoNetViewPresenter.show();
    }

    @Override
    public void hideNoDataLayout() {
        if(mNoNetViewPresenter!=null){
            mNoNetViewPresenter.hide();
        }
    }

    /**
     * Codes 2 and 3 swap in the network-error tips; any other code, such as the 4 from
     * requestCategory, keeps the current tips. With canHide false the error view is left alone,
     * but the toast still appears while the activity runs.
     */
    @Override
    public void showErrorLayout(int errorCode,boolean canHide) {
        if(canHide) {
            // Returning here also skips the toast below.
            if (mNoNetViewPresenter == null) {
                return;
            }

            switch (errorCode) {
                case 2:
                case 3:
                    if (!this.isDetached() && getActivity() != null && getResources() != null) {
                        mNoNetViewPresenter.setTips(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    }
                    break;
                default:
                    break;
            }
            mNoNetViewPresenter.show();
        }
        // The host activity must be a BaseActivity for this cast to succeed.
        if(isRunning()) {
            ((BaseActivity) getActivity()).showToast(R.string.no_net_error);
        }
    }

    @Override
    public void hideErrorLayout() {
        if(mNoNetViewPresenter!=null){
            mNoNetViewPresenter.hide();
        }
    }


    /**
     * The back button defers to the host; the boolean the host returns is not used.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (onMusicViewControl != null) {
                    onMusicViewControl.onBackPressed();
                }
                break;
        }
    }

    /**
     * These adapter callbacks pass straight through to the host and are dropped when no host is
     * set.
     */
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
    public void changeMusic(int postion, MusicBean data) {
        if (onMusicViewControl != null) {
            onMusicViewControl.changeMusic(postion, data);
        }
    }

    @Override
    public void downloadMusic(int position, MusicBean data) {
        if (onMusicViewControl != null) {
            onMusicViewControl.downloadMusic(position, data);
        }
    }

    /**
     * On hiding, playback is stopped through the host and the adapter's selected row is reset;
     * becoming visible again triggers nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            if (onMusicViewControl != null) {
                onMusicViewControl.stopMusic();
            }
            mAdapter.resetSelectedPosAndNotify();
        }
    }

    public boolean isPlaying() {
        if (onMusicViewControl != null) {
            return onMusicViewControl.isPlaying();
        }
        return false;
    }

    /**
     * Always false through the base class, so the back press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }
}
