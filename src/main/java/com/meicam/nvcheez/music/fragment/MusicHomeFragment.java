/*
 * Shows a music picker: a four-column grid whose rows come from a category request, followed by
 * one blank item, an optional selected-music item, and then pages of music appended by
 * MusicListPresenter. onCreateView runs initView, then initData (which builds the presenter and
 * requests categories), then setListener. A successful category reply rebuilds mData and starts
 * the first page request, and each page comes back through showContentLayout. Category and search
 * screens are child fragments swapped inside sub_category_layout by showFragment and tracked in
 * mCurrentFragment. Play, choose, download and cancel actions from the adapter and from child
 * fragments are forwarded to the host's OnMusicHomeControl.
 */
package com.meicam.nvcheez.music.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.bean.WrapListBean;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.notification.ActivityAct;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.meicam.nvcheez.music.CaptureNetMusicAdapter;
import com.meicam.nvcheez.music.adapter.MusicAdapter;
import com.meicam.nvcheez.music.bean.MusicBaseBean;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.music.bean.MusicBlankBean;
import com.meicam.nvcheez.music.bean.MusicCategory;
import com.meicam.nvcheez.music.bean.MusicSelectBean;
import com.meicam.nvcheez.music.message.MusicCategoryMessage;
import com.meicam.nvcheez.music.presenter.MusicListPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own adapter and for its child fragments, so both routes reach the
 * same handlers; most handlers do nothing when no OnMusicHomeControl has been set.
 */
public class MusicHomeFragment extends BaseFragment implements View.OnClickListener,IListDisplay,
        CaptureNetMusicAdapter.OnChooseMusicListener, MusicAdapter.IMusicControl, BaseMusicFragment.OnMusicViewControl {
    /**
     * The last child passed to showFragment; it stays null until the first category or search
     * screen opens, and onBackPressed and hideCurFragment act on it.
     */
    private BaseMusicFragment mCurrentFragment;

    private View mBtnBack;
    private TextView mBtnoriginal;
    private View mBtnLocal, mBtnSearch;

    private View mLoadingView;
    private View mErrorLayout;
    private NoNetViewPresenter mNoNetViewPresenter;
    private RefreshRecyclerView mRefreshRecyclerView;
    private MusicAdapter mAdapter;
    private MusicListPresenter mListPresenter;
    private MusicSelectBean mMusicSelectBean;

    /**
     * Read only once, when initView builds the adapter, so setHideCancel must be called before
     * onCreateView for it to take effect.
     */
    private boolean mHideCancel;
    private RoundImageView mLogoOriginalGuide;
    private ImageView mIvArrowOriginalGuide;
    private TextView mTxtOriginalGuide;
    private RelativeLayout mContainerOriginalGuide;
    private ViewStub mViewStub;

    private View mRootView;
    /**
     * Every page request passes this value, and nothing in this class changes it from the empty
     * string.
     */
    private String mCategoryId = "";
    /**
     * The span lookup and updateDownState use indexes into this list as adapter positions, so its
     * order must match the adapter's items.
     */
    private List<MusicBaseBean> mData = new ArrayList<>();
    /**
     * Holds the last non-empty category reply; only its items are copied into mData, after mData
     * has been cleared.
     */
    private List<MusicBaseBean> mCategoryData;

    /**
     * Bound to the main looper so that network callbacks touch views and mData on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so that onDestroyView can unregister it if it never fired.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private OnMusicHomeControl onMusicHomeControl;
    // link to the original music page
    public final String url = "http://www.shortvideo.example/activity/musician/index.html";

    public static MusicHomeFragment getInstance() {
        return new MusicHomeFragment();
    }

    /**
     * Appended to mData only when the category reply arrives; to change the selection after that,
     * use updateSelectMusic.
     */
    public void setMusicSelectBean(MusicSelectBean musicSelectBean) {
        this.mMusicSelectBean = musicSelectBean;
    }

    public void setHideCancel(boolean hideCancel) {
        this.mHideCancel = hideCancel;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initView creates the views and the adapter that the presenter and the
        // category callback later use, and setListener needs getActivity() to be non-null.
        mRootView = inflater.inflate(R.layout.fragment_music_select, container, false);
        initView();
        initData();
        setListener();
        return mRootView;
    }

    /**
     * Unchecked cast to whatever type the caller assigns to, so a wrong id or type fails with
     * ClassCastException at the assignment.
     */
    private <T> T findView(int id) {
        return (T) mRootView.findViewById(id);
    }

    private void initView() {
        mBtnBack = findView(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnLocal = findView(R.id.tv_local);
        mBtnLocal.setOnClickListener(this);
        mBtnoriginal = (TextView) findView(R.id.tv_original);
        mBtnoriginal.setOnClickListener(this);

        mBtnSearch = findView(R.id.search_rl);
        mBtnSearch.setOnClickListener(this);

        CloudConfigDefine.isMusicLocal();
        mBtnLocal.setVisibility(View.GONE);
        mBtnoriginal.setVisibility(View.VISIBLE);
        mRefreshRecyclerView = (RefreshRecyclerView) findView(R.id.rv_view);
        // Four columns. With the span lookup below, five type-2 items followed by one other item
        // lay out as a row of four, a row holding one, and then the other item on a row of its
        // own, because a span of four never fits in the columns left over.
        final WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(getContext(), 4);
        mRefreshRecyclerView.setNestedScrollingEnabled(true);
        mRefreshRecyclerView.setNestedScroll(true);
        mAdapter = new MusicAdapter(this, mData, this);
        mAdapter.setHideCancel(mHideCancel);
        mAdapter.setMusicControl(this);
        RefreshRecyclerAdapterManager adapterManager = RecyclerViewManager.create(mAdapter, layoutManager);
        adapterManager.mode = RecyclerMode.BOTTOM;
        adapterManager = adapterManager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
        // Later pages pass false, while the first page after categories arrive passes true;
        // isLoadingMore reports whether the presenter is still waiting on a request.
        adapterManager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                mListPresenter.requestData(false, mCategoryId);
            }

            @Override
            public boolean isLoadingMore() {
                return mListPresenter.isRequesting();
            }
        };
        adapterManager = adapterManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // items of type 2 take one column, all others the full row
                if (mData.get(i).getType() == 2) {
                    return 1;
                } else {
                    return 4;
                }
            }
        });
        adapterManager.into(mRefreshRecyclerView);

        RecyclerView recyclerView = mRefreshRecyclerView.recyclerView;
        // Change animations are turned off, and then the animator is removed completely, so
        // notifyItemChanged in updateDownState redraws the row in place.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(null);

        mLoadingView = mRootView.findViewById(R.id.rl_loading);
        // The list stays hidden behind the loading view until showContentLayout makes it visible.
        hideListLayout();
        showLoadingLayout(true);

        mErrorLayout = mRootView.findViewById(R.id.rl_no_net);
        mErrorLayout.setVisibility(View.GONE);

        mNoNetViewPresenter = new NoNetViewPresenter(mErrorLayout);
        mNoNetViewPresenter.init();
        // Retry repeats the category request, which also starts the first page again on success.
        mNoNetViewPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCategory();
            }
        });

        // The guide stub is inflated only while the flag is true, so the guide fields stay null
        // otherwise; sureData relies on isShowOriginalGuide having checked the same flag first.
        if (ConfigManager.getInstance().getBoolean("show_original_guide", true)) {
            mViewStub = (ViewStub) findView(R.id.view_music_original_guide);
            mContainerOriginalGuide = (RelativeLayout) mViewStub.inflate();
            mLogoOriginalGuide = (RoundImageView) mContainerOriginalGuide.findViewById(R.id.original_guide_logo1);
            mIvArrowOriginalGuide = (ImageView) mContainerOriginalGuide.findViewById(R.id.original_guide_image);
            mTxtOriginalGuide = (TextView) mContainerOriginalGuide.findViewById(R.id.original_guide_txt);
            mContainerOriginalGuide.setVisibility(View.GONE);
        }
    }

    private void initData() {
        mListPresenter = new MusicListPresenter(this);
        requestCategory();
    }


    /**
     * Success means result 1 with a non-empty List. mData is then rebuilt as the categories, one
     * MusicBlankBean and, if set, the select bean; for example, eight categories put the blank at
     * index 8 and the select bean at 9. Any other reply hides the list, the loading view and the
     * no-data view, and shows the error view with type 4.
     */
    private void requestCategory() {
        MusicCategoryMessage musicCategoryMessage = new MusicCategoryMessage(new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object objParam) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 1 && objParam != null && objParam instanceof List && ((List) objParam).size() > 0) {
                            mCategoryData = (List<MusicBaseBean>) objParam;
                            mData.clear();
                            mData.addAll(mCategoryData);
                            mData.add(new MusicBlankBean());
                            if (mMusicSelectBean != null) {
                                mData.add(mMusicSelectBean);
                            }
                            // If the activity is gone, the request stops here. mData has already
                            // been rebuilt, but the adapter has not been notified.
                            if (!isRunning()) {
                                return;
                            }
                            mListPresenter.requestData(true, mCategoryId);
                        } else {
                            hideContentLayout();
                            hideLoadingLayout();
                            hideNoDataLayout();
                            // Type 4 falls into the default case of showErrorLayout, so the no-net
                            // view keeps whatever texts it had before.
                            showErrorLayout(4, true);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(musicCategoryMessage);
    }

    private boolean isRunning() {
        // False when there is no activity, or when it is finishing or destroyed; list updates and
        // toasts are skipped in that case.
        return !(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing());
    }


    private void showListLayout() {
        mRefreshRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideListLayout() {
        mRefreshRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContentLayout(WrapListBean list, boolean isCache) {
        mRefreshRecyclerView.onRefreshComplete();
        if (list != null && list.getHasnext() == 0) {
            mRefreshRecyclerView.setMode(RecyclerMode.NONE);
        }
        if (list != null && list.getList() != null) {
            mData.addAll((List<MusicBaseBean>) list.getList());
        }
        showListLayout();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fires on each layout of the activity's decor view until the list is taller than 10 px. A
     * GONE list is not measured, so in practice this waits until showContentLayout has shown it.
     * It then tries the guide once and unregisters itself, whether or not the guide appears.
     */
    private void setListener() {
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mRefreshRecyclerView.getMeasuredHeight() > 10) {
                    isShowOriginalGuide();
                    getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void onDestroyView() {
        // Covers a view destroyed before the listener fired; getActivity() is checked because the
        // fragment may already be detached.
        if (mGlobalLayoutListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        super.onDestroyView();
    }

    /**
     * Places the guide logo exactly over the image of the first grid cell. The screen coordinates
     * are shifted up by the visible frame top so that they fit the window content. The arrow start
     * margin is (x + imageWidth/2 - arrowWidth)/2; for example x=30, width=120 and arrow 40 give
     * (30+60-40)/2 = 25, and the text margin is double that, 50. The flag is saved false as soon
     * as the overlay is shown, even if no holder is found and the logo stays where it was.
     */
    private void sureData(final MusicCategory bean) {
 if (mAdapter.getItemCount() > 0) {
            mContainerOriginalGuide.setVisibility(View.VISIBLE);
            mContainerOriginalGuide.setOnClickListener(this);

            // Tapping the logo hides the overlay and opens that category; tapping elsewhere on the
            // container only hides it, through onClick.
            mLogoOriginalGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContainerOriginalGuide.setVisibility(View.GONE);
                    showCategoryFragment(bean);
                }
            });
            ConfigManager.getInstance().saveBoolean("show_original_guide", false);
            RecyclerView.ViewHolder holder = mRefreshRecyclerView.recyclerView.findViewHolderForAdapterPosition(0);
            if (holder != null && holder instanceof MusicAdapter.CategoryViewHolder) {
                final MusicAdapter.CategoryViewHolder categoryViewHolder = (MusicAdapter.CategoryViewHolder) holder;
                int[] location = new int[2];
                categoryViewHolder.image.getLocationOnScreen(location);
                int status = DimenUtils.getVisibleFrameTop(getActivity());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLogoOriginalGuide.getLayoutParams();
                params.width = categoryViewHolder.image.getWidth();
                params.height = categoryViewHolder.image.getHeight();
                params.setMargins(location[0], location[1] - status, 0, 0);
                mLogoOriginalGuide.setLayoutParams(params);

                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mIvArrowOriginalGuide.getLayoutParams();
                int marginStart = (location[0] + categoryViewHolder.image.getWidth() / 2 + (-mIvArrowOriginalGuide.getWidth())) / 2;
                params1.setMarginStart(marginStart);
                mIvArrowOriginalGuide.setLayoutParams(params1);

                mLogoOriginalGuide.loadImage(bean.getImage(), R.drawable.category_default_img);

                params1 = (RelativeLayout.LayoutParams) mTxtOriginalGuide.getLayoutParams();
                params1.setMargins(marginStart * 2, 0, 0, 0);
                mTxtOriginalGuide.setLayoutParams(params1);
            }
        }
    }

    /**
     * Shows the guide only when the first mData item is a MusicCategory named "original", compared
     * ignoring case. Otherwise nothing happens and the flag stays true, so a later view creation
     * can try again.
     */
    private void isShowOriginalGuide() {
        if (!ConfigManager.getInstance().getBoolean("show_original_guide", true)) {
            return;
        }
        MusicCategory topBean = null;
        if (mData.size() > 0) {
            MusicBaseBean bean = mData.get(0);
            if (bean != null && bean instanceof MusicCategory) {
                topBean = (MusicCategory) bean;
                if (topBean == null || topBean.getName() == null || !topBean.getName().equalsIgnoreCase("original")) {
                    topBean = null;
                }
            }
        }
        final MusicCategory bean = topBean;
        if (bean == null) {
            return;
        }
        sureData(bean);

    }

    /**
     * Reaches the adapter and every BaseMusicFragment child, whether that child is hidden or not.
     */
    public void setPlayFlag(boolean playing) {
        if (mAdapter != null) {
            mAdapter.setPlayFlag(playing);
        }

        if (getChildFragmentManager().getFragments() == null) {
            return;
        }
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment == null || !(fragment instanceof BaseMusicFragment)) {
                continue;
            }
            ((BaseMusicFragment) fragment).setPlayFlag(playing);
        }
    }

    /**
     * Matches items by exact URL equality. Only the first matching MusicBean is updated, and the
     * scan then stops. The scan runs on the main thread, and isRunning is checked again there
     * because the activity may close before it runs. An empty path or a fragment that is not added
     * makes no changes at all.
     */
    public void updateDownState(final String downloadPath, final int state) {
        if (TextUtils.isEmpty(downloadPath) || !isAdded()) {
            return;
        }
        if (isDetached()) {
            return;
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mData.size(); i++) {
                    MusicBaseBean bean = mData.get(i);
                    if (!(bean instanceof MusicBean)) {
                        continue;
                    }
                    if (!downloadPath.equals(((MusicBean) bean).getUrl())) {
                        continue;
                    }
                    ((MusicBean) bean).setDownState(state);
                    if (mAdapter != null && isRunning()) {
                        mAdapter.notifyItemChanged(i);
                    }
                    return;
                }
            }
        });

        // Child fragments are updated at once, without waiting for the posted list scan.
        if (getChildFragmentManager().getFragments() == null) {
            return;
        }
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment == null || !(fragment instanceof BaseMusicFragment)) {
                continue;
            }
            ((BaseMusicFragment) fragment).updateDownState(downloadPath, state);
        }
    }


    @Override
    public void hideContentLayout() {
        hideListLayout();
    }

    @Override
    public void showLoadingLayout(boolean isCache) {
        // Only a true argument changes visibility; false leaves the loading view as it was.
        if (isCache) {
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
        // Texts are set only while resources can be reached; otherwise the view is shown with its
        // previous texts.
        if (!isDetached() && getActivity() != null && getResources() != null) {
            mNoNetViewPresenter.setTexts(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
        }
        mNoNetViewPresenter.show();
    }

    @Override
    public void hideNoDataLayout() {
        if (mNoNetViewPresenter != null) {
            mNoNetViewPresenter.hide();
        }
    }

    @Override
    public void showErrorLayout(int type, boolean visible) {
        if (visible) {
            if (mNoNetViewPresenter == null) {
                return;
            }
            switch (type) {
                case 2:
                case 3:
                    if (!isDetached() && getActivity() != null && getResources() != null) {
                        mNoNetViewPresenter.setTexts(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    }
                    break;
                default:
                    break;
            }
            mNoNetViewPresenter.show();
        }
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
        // The back button closes the whole picker through the host. The container case dismisses
        // the guide overlay.
        switch (v.getId()) {
            case (R.id.btn_back):
                hideHomeFragment();
                break;
            case (R.id.tv_local):

                if (onMusicHomeControl != null) {
                    resetViewState();
                    onMusicHomeControl.onLocalClick();
                }
                break;
            case (R.id.tv_original):
                toOriginal();
                break;
            case (R.id.search_rl):
                showSearchFragment();
                break;
            case R.id.original_guide_container:
                mContainerOriginalGuide.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void chooseMusic(MusicBean musicBean) {
        if (onMusicHomeControl != null) {
            onMusicHomeControl.chooseMusic(musicBean);

            if (onMusicHomeControl.isNeedUpdateSelectBean()) {
                mMusicSelectBean = MusicSelectBean.copy(musicBean);
                updateSelectMusic(mMusicSelectBean);
            }
            hideCurFragment();
        }
    }

    /**
     * Removes any old selection row, then inserts the new bean at the adapter's select index. This
     * requires that index to be no larger than mData.size(); for example, with index 9 and old
     * bean at 9, the old one is removed and the new one takes position 9.
     */
    public void updateSelectMusic(MusicSelectBean bean) {
        if (bean == null) {
            return;
        }

        refreshUsedMusicItem();

        mData.add(mAdapter.getSelectIndex(), bean);
        mAdapter.notifyItemInserted(mAdapter.getSelectIndex());
    }

    @Override
    public void changeMediaPlayerState() {
        if (onMusicHomeControl != null) {
            onMusicHomeControl.changeMediaPlayerState();
        }
    }

    @Override
    public void changeMusic(int position, MusicBean bean) {
        if (onMusicHomeControl != null) {
            onMusicHomeControl.changeMusic(position, bean);
        }
    }

    @Override
    public void downloadMusic(int position, MusicBean bean) {
        if (onMusicHomeControl != null) {
            onMusicHomeControl.downloadMusic(position, bean);
        }
    }

    @Override
    public void cancelMusic(MusicSelectBean bean) {
        refreshUsedMusicItem();
        if (onMusicHomeControl != null) {
            onMusicHomeControl.cancelMusic(bean);
        }
    }

    private void refreshUsedMusicItem() {
        // Removes an item only if the one at the select index really is a MusicSelectBean, and the
        // size check keeps the index in range. A full notify is used because the positions after
        // it shift.
        if (mData.size() > mAdapter.getSelectIndex() && mData.get(mAdapter.getSelectIndex()) instanceof MusicSelectBean) {
            mData.remove(mAdapter.getSelectIndex());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Four cases. An added child that is not current replaces the current one by hide and show.
     * The current child, if hidden, is shown again. The current child, if already visible, returns
     * early with no reset. A child that is not yet added goes in with its tag, by replace when
     * nothing is current and by hide plus add otherwise, so getFragment can find and reuse it
     * later. Every case except the early return makes it current and resets playback and
     * selection.
     */
    private void showFragment(BaseMusicFragment musicFragment, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (musicFragment.isAdded()) {
            if (musicFragment != mCurrentFragment) {
                transaction.hide(mCurrentFragment).show(musicFragment);
                transaction.commit();
            } else if (musicFragment.isHidden()) {
                transaction.show(musicFragment).commit();
            } else {
                return;
            }
        } else {
            if (mCurrentFragment == null) {
                transaction.replace(R.id.sub_category_layout, musicFragment, tag);
            } else {
                transaction.hide(mCurrentFragment).add(R.id.sub_category_layout, musicFragment, tag);
            }
            transaction.commit();
        }
        mCurrentFragment = musicFragment;
        resetViewState();
    }

    private void resetViewState() {
        // changeMediaPlayerState is called only while isPlaying reports true, so an idle player is
        // left alone.
        if (isPlaying()) {
            changeMediaPlayerState();
        }
        mAdapter.resetSelectedPosAndNotify();
    }

    public void resetSelectedPosAndNotify() {
        if (mAdapter != null) {
            mAdapter.resetSelectedPosAndNotify();
        }
    }

    public void hideFragment(BaseFragment musicFragment) {
        // Null, unadded or already hidden fragments are ignored, so calling this twice commits
        // only once.
        if (musicFragment == null || !musicFragment.isAdded() || musicFragment.isHidden()) {
            return;
        }
        getChildFragmentManager().beginTransaction().hide(musicFragment).commit();
    }

    public BaseFragment getFragment(String tag) {
        return (BaseFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    public void hideCurFragment() {
        hideFragment(mCurrentFragment);
    }

    @Override
    public boolean onBackPressed() {
        if (mCurrentFragment != null && !mCurrentFragment.isHidden()) {
            mCurrentFragment.onBackPressed();
            hideCurFragment();
            return true;
        } else {
            hideHomeFragment();
            return false;
        }
    }

    @Override
    public void stopMusic() {
        if (onMusicHomeControl != null) {
            onMusicHomeControl.stopMusic();
        }
    }

    public void hideHomeFragment() {
        // Does nothing while detached or when no host is set.
        if (getActivity() == null) {
            return;
        }
        if (onMusicHomeControl!=null){
            onMusicHomeControl.closeMusicLayout();
        }
    }

    public void showCategoryFragment(MusicCategory bean) {
        // One instance per category id through the tag "category_" plus the id. The control
        // listener is set only on a newly created instance, because a reused one already has it.
        MusicCategoryFragment categoryFragment = (MusicCategoryFragment) getFragment("category_" + bean.getId());
        if (categoryFragment == null) {
            categoryFragment = MusicCategoryFragment.getInstance(bean);
            categoryFragment.setOnMusicViewControl(this);
        }
        showFragment(categoryFragment, "category_" + bean.getId());

        if (onMusicHomeControl != null) {
            onMusicHomeControl.reportVideoBgm(6);
        }
    }

    private void showSearchFragment() {
        // A single instance is kept under the tag "search" and shown again on later taps.
        MusicSearchFragment searchFragment = (MusicSearchFragment) getFragment("search");
        if (searchFragment == null) {
            searchFragment = MusicSearchFragment.getInstance();
            searchFragment.setOnMusicViewControl(this);
        }
        showFragment(searchFragment, "search");
        if (onMusicHomeControl != null) {
            onMusicHomeControl.reportVideoBgm(7);
        }
    }

    private void toOriginal() {
        // Opens the fixed page in url with sharing hidden.
        ActivityAct.openPageHideShare(getActivity(), url, false);
    }


    @Override
    public boolean isPlaying() {
        // Reports not playing when no host is set.
        if (onMusicHomeControl != null) {
            return onMusicHomeControl.isPlaying();
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (onMusicHomeControl != null) {
                onMusicHomeControl.stopMusic();
            }
            mAdapter.resetSelectedPosAndNotify();
        }
    }

    public void setOnMusicHomeControl(OnMusicHomeControl onMusicHomeControl) {
        this.onMusicHomeControl = onMusicHomeControl;
    }

    /**
     * Implemented by the host. Its answer to isNeedUpdateSelectBean decides whether chooseMusic
     * rebuilds the selection row.
     */
    public interface OnMusicHomeControl extends MusicAdapter.IMusicControl {
        void closeMusicLayout();

        void chooseMusic(MusicBean musicBean);

        void onLocalClick();

        void downloadMusic(int position, MusicBean musicBean);

        void changeMediaPlayerState();

        void reportVideoBgm(int type);

        void changeMusic(int position, MusicBean musicBean);

        boolean isPlaying();

        void stopMusic();

        boolean isNeedUpdateSelectBean();
    }
}
