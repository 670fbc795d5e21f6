/*
 * Drives a RecyclerView list that mixes four row kinds (music tracks, the currently selected
 * track, music categories and blank spacers), choosing the layout from each bean's getType(). The
 * category block is folded in place inside the shared mData list: on a count pass, categories
 * after the seventh are moved into mCategoryData and replaced by one "more" row, and expanding
 * puts them back and adds a closing "up" row after them. The fold runs lazily from getItemCount,
 * guarded by collapseFrag, expansionFrag, the running count and the state string, so these fields
 * must change together. One click handler serves every row; it reads the row position from each
 * view's tag and branches on the view id to select, download, play, choose or cancel music, open
 * categories or launch short videos. Selection and playback state live in mCurSelect and isPlaying
 * and decide which icons, buttons and cover thumbnails a track row shows.
 */
package com.meicam.nvcheez.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.discovery.message.bean.DiscoveryCategory;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.view.ui.TailorBar;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.AsImageView;
import com.meicam.nvcheez.music.CaptureNetMusicAdapter;
import com.meicam.nvcheez.music.bean.MusicBaseBean;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.music.bean.MusicCategory;
import com.meicam.nvcheez.music.bean.MusicSelectBean;
import com.meicam.nvcheez.music.fragment.MusicCategoryFragment;
import com.meicam.nvcheez.music.fragment.MusicHomeFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import util.CircleBitmapDisplayer;

/**
 * Every clickable child view in every holder registers this adapter as its listener, and onClick
 * tells them apart by view id.
 */
public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<MusicBaseBean> mData;
    private Context mContext;
    private BaseFragment mFragment;
    private boolean isPlaying;
    /**
     * Adapter position of the selected track row; -1 means none is selected.
     */
    private int mCurSelect = -1;
    private CaptureNetMusicAdapter.OnChooseMusicListener mListener;
    private IMusicControl musicControl;
    private boolean mHideCancel;
    /**
     * Up to this many categories are shown unfolded; beyond it the list shows seven categories
     * plus one "more" row at index 7.
     */
    private int defalutCategoryCount = 8;
    /**
     * Categories cut out of mData while the block is collapsed, kept in their original order so
     * expansion can reinsert them.
     */
    private List<MusicBaseBean> mCategoryData = new ArrayList<>();
    /**
     * While true, the next getItemCount rescans mData and folds the category block; collapse()
     * sets it back to true to ask for a rebuild.
     */
    private boolean collapseFrag = true;
    private boolean expansionFrag = true;
    private final String STATE_COLLAPSE = "Collapse";
    private final String STATE_EXPANSION = "Expansion";
    private final String STATE_DEFAULT = "Default";
    /**
     * States are compared with ==, which works only because state is only ever assigned one of
     * these three constants.
     */
    private String state = STATE_EXPANSION;

    public void setHideCancel(boolean hideCancel) {
        mHideCancel = hideCancel;
    }

    public void setMusicControl(IMusicControl musicControl) {
        this.musicControl = musicControl;
    }

    /**
     * Receives the cancel tap from a selected-music row; with no implementation set, the tap does
     * nothing.
     */
    public interface IMusicControl {
        void cancelMusic(MusicSelectBean musicSelectBean);
    }

    public MusicAdapter(BaseFragment fragment, List<MusicBaseBean> datas, CaptureNetMusicAdapter.OnChooseMusicListener listener) {
        this.mData = datas;
        this.mContext = fragment.getContext();
        this.mFragment = fragment;
        mListener = listener;

    }
    /**
     * Type codes match getItemViewType: 1 track, 2 category, 3 blank, 4 selected music; any other
     * code returns no holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.music_list_item, parent, false);
                return new MusicViewHolder(view);
            case 4:
                view = LayoutInflater.from(mContext).inflate(R.layout.music_select_item, parent, false);
                return new MusicSelectViewHolder(view);
            case 2:
                view = LayoutInflater.from(mContext).inflate(R.layout.music_category_item, parent, false);
                return new CategoryViewHolder(view);
            case 3:
                view = LayoutInflater.from(mContext).inflate(R.layout.music_blank_item, parent, false);
                return new BlankViewHolder(view);
        }
        return null;
    }

    /**
     * Track rows get 1dp rounded corners and selected-music rows a circular crop; both option sets
     * are built once per adapter in the initializer blocks and cache in memory and on disk.
     */
    DisplayImageOptions options;
    DisplayImageOptions optionsCircle;
    {
        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.showImageForEmptyUri(R.drawable.music_list_icon);
        displayBuilder.showImageOnFail(R.drawable.music_list_icon);
        displayBuilder.showImageOnLoading(R.drawable.music_list_icon);
        displayBuilder.cacheInMemory(true);
        displayBuilder.cacheOnDisk(true);
        displayBuilder = displayBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        displayBuilder.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(1.0F))); //设置图片是否为圆角
        options = displayBuilder.build();
    }

    {
        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.showImageForEmptyUri(R.drawable.music_list_select_icon);
        displayBuilder.showImageOnFail(R.drawable.music_list_select_icon);
        displayBuilder.showImageOnLoading(R.drawable.music_list_select_icon);
        displayBuilder.cacheInMemory(true);
        displayBuilder.cacheOnDisk(true);
        displayBuilder = displayBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        displayBuilder.displayer(new CircleBitmapDisplayer()); //设置图片是否为圆角
        optionsCircle = displayBuilder.build();
    }

    /**
     * Each holder kind casts mData at the same position to its bean class, so a bean's getType()
     * must agree with its class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MusicViewHolder) {
            final MusicViewHolder viewHolder = (MusicViewHolder) holder;
            MusicBean bean = (MusicBean) mData.get(position);
            if (bean.isCreateOriginal()) {
                viewHolder.mOriginal.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mOriginal.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(bean.getName())) {
                viewHolder.mName.setText(mContext.getResources().getString(R.string.short_video_unknown_music));
            } else {
                viewHolder.mName.setText(bean.getName());
            }
            viewHolder.mName.setSingleLine();
            // Only the selected row scrolls its name endlessly; setSelected(true) is what lets the
            // marquee run, while other rows are cut off with an ellipsis.
            if (mCurSelect == position) {
                viewHolder.mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                viewHolder.mName.setMarqueeRepeatLimit(-1);
                viewHolder.mName.setSelected(true);
            } else {
                viewHolder.mName.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (TextUtils.isEmpty(bean.getAuthor())) {
                viewHolder.mAuthor.setText(mContext.getResources().getString(R.string.short_video_unknown_author));
            } else {
                viewHolder.mAuthor.setText(bean.getAuthor());
            }
            boolean alphaeShow = false;
            // Download state drives the selected row: 0 and 2 hide loading and retry, 2 while
            // playing shows pause and the use button, 1 shows loading, 3 shows retry, and any
            // other value hides them all.
            if (position == mCurSelect) {
                if (bean.getDownState() == 2 || bean.getDownState() == 0) {
                    viewHolder.mRetryIcon.setVisibility(View.GONE);
                    viewHolder.mLoadingIcon.setVisibility(View.GONE);
                    if (isPlaying && bean.getDownState() == 2) {
                        viewHolder.mPauseIcon.setVisibility(View.VISIBLE);
                        viewHolder.mBtnUse.setVisibility(View.VISIBLE);
                        // Records that the use button became visible; the cover thumbnails below
                        // appear only in that case.
                        alphaeShow = true;
                    } else {
                        viewHolder.mPauseIcon.setVisibility(View.GONE);
                        viewHolder.mBtnUse.setVisibility(View.GONE);
                    }

                } else if (bean.getDownState() == 1) {
                    viewHolder.mLoadingIcon.setVisibility(View.VISIBLE);
                    viewHolder.mBtnUse.setVisibility(View.GONE);
                    viewHolder.mPauseIcon.setVisibility(View.GONE);
                    viewHolder.mRetryIcon.setVisibility(View.GONE);
                } else if (bean.getDownState() == 3) {
                    viewHolder.mLoadingIcon.setVisibility(View.GONE);
                    viewHolder.mBtnUse.setVisibility(View.GONE);
                    viewHolder.mPauseIcon.setVisibility(View.GONE);
                    viewHolder.mRetryIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mLoadingIcon.setVisibility(View.GONE);
                    viewHolder.mBtnUse.setVisibility(View.GONE);
                    viewHolder.mPauseIcon.setVisibility(View.GONE);
                    viewHolder.mRetryIcon.setVisibility(View.GONE);
                }
            } else {
                // Rows that are not selected drop every control and stop any fade still running on
                // the use button, since holders are recycled between positions.
                viewHolder.mLoadingIcon.setVisibility(View.GONE);
                viewHolder.mBtnUse.clearAnimation();
                viewHolder.mBtnUse.setVisibility(View.GONE);
                viewHolder.mRetryIcon.setVisibility(View.GONE);
                viewHolder.mPauseIcon.setVisibility(View.GONE);
            }
            // Length is in seconds and is converted to milliseconds for the formatter, so a length
            // of 95 is passed as 95000.
            viewHolder.mDuration.setText(TailorBar.formatTime(bean.getLength() * 1000L));
            ImageLoader.getInstance().displayImage(bean.getImage(), viewHolder.mMusicIcon, options);
            // Tags carry the bound position so onClick can find the bean; they are set again on
            // every bind because holders move between positions.
            viewHolder.mBtnUse.setTag(position);
            viewHolder.mMusicRoot.setTag(position);
            viewHolder.mImage1.setTag(position);
            viewHolder.mImage2.setTag(position);
            viewHolder.mImage3.setTag(position);
            viewHolder.mBtnMore.setTag(position);
            // Thumbnails appear only for the selected, playing, downloaded row whose bean has more
            // than one feed; they fade in over 500 ms alongside the use button.
            if (bean.getList() != null && bean.getList().size() > 1
                    && mCurSelect == position && isPlaying
                    && alphaeShow) {
                viewHolder.mCoverLayout.setVisibility(View.VISIBLE);
                viewHolder.mBtnUse.startAnimation(alphaShow());
                switch (bean.getList().size()) {
                    case 1:
                        viewHolder.mImage1.setVisibility(View.VISIBLE);
                        viewHolder.mImage2.setVisibility(View.GONE);
                        viewHolder.mImage3.setVisibility(View.GONE);
                        viewHolder.mImage1.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(0))));
                        resetImage(viewHolder.mImage1);
                        viewHolder.mImage1.startAnimation(alphaShow());
                        break;
                    case 2:
                        viewHolder.mImage1.setVisibility(View.VISIBLE);
                        viewHolder.mImage2.setVisibility(View.VISIBLE);
                        viewHolder.mImage3.setVisibility(View.GONE);
                        viewHolder.mImage1.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(0))));
                        viewHolder.mImage2.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(1))));
                        resetImage(viewHolder.mImage1);resetImage(viewHolder.mImage2);
                        viewHolder.mImage1.startAnimation(alphaShow());
                        viewHolder.mImage2.startAnimation(alphaShow());
                        break;
                    // Three or more feeds show only the first three.
                    default:
                        viewHolder.mImage1.setVisibility(View.VISIBLE);
                        viewHolder.mImage2.setVisibility(View.VISIBLE);
                        viewHolder.mImage3.setVisibility(View.VISIBLE);
                        viewHolder.mImage1.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(0))));
                        viewHolder.mImage2.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(1))));
                        viewHolder.mImage3.setImageURI(Uri.parse(DiscoveryCategory.getCoverUrl(bean.getList().get(2))));
                        resetImage(viewHolder.mImage1);
                        resetImage(viewHolder.mImage2);
                        resetImage(viewHolder.mImage3);
                        viewHolder.mImage1.startAnimation(alphaShow());
                        viewHolder.mImage2.startAnimation(alphaShow());
                        viewHolder.mImage3.startAnimation(alphaShow());
                        break;
                }
            } else {
                viewHolder.mCoverLayout.setVisibility(View.GONE);
            }
        } else if (holder instanceof MusicSelectViewHolder) {
            MusicSelectViewHolder selectViewHolder = (MusicSelectViewHolder)holder;
            MusicSelectBean bean = (MusicSelectBean) mData.get(position);
            if (TextUtils.isEmpty(bean.getName())) {
                selectViewHolder.mName.setText(mContext.getResources().getString(R.string.short_video_unknown_music));
            } else {
                selectViewHolder.mName.setText(bean.getName());
            }
            selectViewHolder.mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            selectViewHolder.mName.setMarqueeRepeatLimit(-1);
            selectViewHolder.mName.setSelected(true);
            // data type 1 is loaded from a local file path
            if (bean.getDataType() == 1) {
                ImageLoader.getInstance().displayImage("file://" + bean.getLocPath(), selectViewHolder.mMusicIcon, optionsCircle);
            } else {
                ImageLoader.getInstance().displayImage(bean.getImage(), selectViewHolder.mMusicIcon, optionsCircle);
            }
            selectViewHolder.mBtnCancel.setTag(position);
            // mHideCancel hides the cancel control on every selected-music row at once.
            if (!mHideCancel) {
                selectViewHolder.mBtnCancel.setVisibility(View.VISIBLE);
            } else {
                selectViewHolder.mBtnCancel.setVisibility(View.GONE);
            }
        } else if (holder instanceof CategoryViewHolder) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            // In the collapsed state index 7 is the "more" row; with 12 categories it reads 12 - 8
            // + 1 = 5, the number of categories folded away. Positions assume the category block
            // starts at index 0 of mData.
            if (state == STATE_COLLAPSE
                    && position == defalutCategoryCount - 1) {
                categoryViewHolder.name.setText(getMoreString(count - defalutCategoryCount + 1));
                categoryViewHolder.image.setImageResource(R.drawable.music_more_icn);
            } else if (state == STATE_EXPANSION
                    && position == count) {
                categoryViewHolder.name.setText(mContext.getString(R.string.music_up));
                categoryViewHolder.image.setImageResource(R.drawable.music_packup_icn);
            } else {
                categoryViewHolder.name.setText(((MusicCategory)mData.get(position)).getName());
                categoryViewHolder.image.loadImage(((MusicCategory)mData.get(position)).getImage(), R.drawable.category_default_img);
            }
            categoryViewHolder.rootView.setTag(position);
        }
    }

    /**
     * Fills the count into the localized "more" format string.
     */
    private String getMoreString(int count) {
        return String.format(mContext.getString(R.string.music_more), count);
    }

    /**
     * Each call returns a fresh animation, so every view animates on its own; setFillAfter keeps
     * it fully opaque once the fade ends.
     */
    private AlphaAnimation alphaShow() {
        AlphaAnimation alphaAnimation= new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return alphaAnimation;
    }

    private void resetImage(final AsImageView asImageView) {
    }

    /**
     * The bean's own type code chooses the layout in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getType();
    }

    /**
     * Calling this can change mData, because calculateItemCount may fold the category block first;
     * the RecyclerView calls it after notifyDataSetChanged, and that is how collapse() gets its
     * rebuild.
     */
    @Override
    public int getItemCount() {
        return mData == null ? 0 : calculateItemCount();
    }

    private int calculateItemCount() {
        resetCollapseData();
        return mData.size();
    }
    
    /**
     * Runs only from the collapsed state; setting expansionFrag lets resetExpansionData go ahead.
     */
    private void expansion() {
        if (state == MusicAdapter.this.STATE_COLLAPSE) {
            expansionFrag = true;
            resetExpansionData();
        }
    }

    /**
     * Removes the "up" row at index count, clears the count and the saved categories, and sets
     * collapseFrag, so the next getItemCount rescans and folds the now-complete block again. The
     * state stays expanded until that rescan sets it to collapsed.
     */
    private void collapse() {
        if (state == MusicAdapter.this.STATE_EXPANSION) {
            mData.remove(count);
            count = 0;
            collapseFrag = true;
            mCategoryData.clear();
            notifyDataSetChanged();
        }
    }
    
    /**
     * With 12 categories, this removes the "more" row at index 7, reinserts the five saved
     * categories there, and adds an empty MusicCategory at index 12 to serve as the "up" row. The
     * state changes only if both the removal and the insertion report success, but the list is
     * refreshed either way.
     */
    private void resetExpansionData() {
        if (!expansionFrag) {
            return;
        }
        if (mData.remove(defalutCategoryCount -1) != null
                && mData.addAll(defalutCategoryCount -1, mCategoryData)) {
            mData.add(count, new MusicCategory());
            expansionFrag = false;
            state = STATE_EXPANSION;
        }
        notifyDataSetChanged();
    }

    /**
     * Number of categories found by the last scan; it is not cleared inside resetCollapseData, so
     * only collapse() resets it before a rescan.
     */
    private int count = 0;
    /**
     * Counts categories in mData and saves each one after the seventh. With 12 categories at
     * indices 0 to 11, the five at 7 to 11 are saved and count ends at 12.
     */
    private void resetCollapseData() {
        if (!collapseFrag) {
            return;
        }
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof MusicCategory) {
                if (count >= defalutCategoryCount - 1) {
                    mCategoryData.add(mData.get(i));
                }
                count++;
            }
        }
        // One to eight categories fit without folding: the state becomes default and both flags
        // clear, so no more or up rows ever appear.
        if (count > 0 && count <= defalutCategoryCount) {
            state = STATE_DEFAULT;
            collapseFrag = false;
            expansionFrag = false;
            return;
        } else if (mData.removeAll(mCategoryData)) {
            mData.add(defalutCategoryCount - 1 , new MusicCategory());
            collapseFrag = false;
            state = STATE_COLLAPSE;
        }
    }

    /**
     * Returns one more than the number of rows in the category block, or 0 when there are no
     * categories. Expanded with 12 categories: 12 + 2 = 14, because the block is 13 rows.
     * Collapsed: 8 + 1 = 9. Default with 5 categories: 6.
     */
    public int getSelectIndex() {
        if (count == 0) {
            return 0;
        }
        if (state == STATE_EXPANSION) {
            return count + 2;
        } else {
            return (state == STATE_COLLAPSE ? defalutCategoryCount : count) + 1;
        }
    }

    @Override
    public void onClick(View v) {
        // Positions come from the tags set in onBindViewHolder; a tag past the end of the list is
        // ignored.
        int pos = (int) v.getTag();
        if (pos >= mData.size()) return;
        MusicBaseBean bean = mData.get(pos);
        if (bean == null)
            return;
        switch (v.getId()) {
            // The "more" and "up" rows toggle the fold; any other category opens its category
            // page, but only when the hosting fragment is the home fragment.
            case R.id.root_category:
                if (state == STATE_COLLAPSE
                        && pos == defalutCategoryCount - 1) {
                    expansion();
                } else if ((state == STATE_EXPANSION)
                        && pos == count) {
                    collapse();
                } else {
                    if (mFragment instanceof MusicHomeFragment)
                        ((MusicHomeFragment) mFragment).showCategoryFragment((MusicCategory) bean);
                }
                break;
            // Hands the track to the listener, then clears the selection so the row shows no
            // controls when it is bound again.
            case R.id.chooseButton:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                if (mListener != null) {
                    mListener.chooseMusic((MusicBean)bean);
                    resetSelectedPosAndNotify();
                }
                break;
            case R.id.tv_cancel:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                // The selected-music row's bean is handed to the cancel callback.
                if (musicControl != null) {
                    musicControl.cancelMusic((MusicSelectBean) bean);
                }
                break;
            case R.id.music_root:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                // Tapping the row that is already selected retries or starts a download for state
                // 3 or 0, marking it loading (1), or toggles playback once downloaded (state 2);
                // the row is then rebound to match.
                if (mCurSelect == pos) {
                    if (((MusicBean)bean).getDownState() == 3 || ((MusicBean)bean).getDownState() == 0) {
                        mListener.downloadMusic(pos, (MusicBean)bean);
                        ((MusicBean)bean).setDownState(1);
                    } else
                    if (((MusicBean)bean).getDownState() == 2) {
                        mListener.changeMediaPlayerState();
                    }
                    notifyItemChanged(pos);
                    return;
                }

                // The old selection is kept so both the old and the new row can be rebound after
                // the switch.
                int tempSelected = mCurSelect;
                setSelectedPos(pos);

                // A new selection that is not yet downloaded, or whose download failed, is shown
                // as loading right away.
                if (((MusicBean)bean).getDownState() == 3 || ((MusicBean)bean).getDownState() == 0) {
                    ((MusicBean)bean).setDownState(1);
                }
                //设置bean.Category在mFragment赋值
                if (mFragment instanceof MusicHomeFragment) {
                    ((MusicBean)bean).setCategory("hot");
                } else if (mFragment instanceof MusicCategoryFragment) {
                    MusicCategory category = ((MusicCategoryFragment) mFragment).getMusicCategory();
                    if (category != null)
                        ((MusicBean)bean).setCategory(category.getId());
                }
                // The category set just above travels with the bean to the listener.
                mListener.changeMusic(pos, (MusicBean)bean);
                notifyItemChanged(pos);
                notifyItemChanged(tempSelected);
                // The row's feeds are cached under the music's key, which the video player
                // launched from a thumbnail uses.
                updateMusicCache((MusicBean)bean);
                break;
            case R.id.feed_img1:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                // Each thumbnail opens the feed at its index (0, 1 or 2) with source 57, the same
                // number used as the key prefix in getBgmMusicType.
                CMVideoPlayerFragment.startShortVideoFrom(mContext, new Intent(),
                        ((MusicBean)bean).getList().get(0).toVideoDataInfo(), new VideoListDownloadWrapper(), v.getDrawingCache(),
                        57, HomePageDataMgr.getShortVideoDataKey(getBgmMusicType(((MusicBean)bean).getMusicId())),
                        ((MusicBean)bean).getMusicId());
                break;
            case R.id.feed_img2:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                CMVideoPlayerFragment.startShortVideoFrom(mContext, new Intent(),
                        ((MusicBean)bean).getList().get(1).toVideoDataInfo(), new VideoListDownloadWrapper(), v.getDrawingCache(),
                        57, HomePageDataMgr.getShortVideoDataKey(getBgmMusicType(((MusicBean)bean).getMusicId())),
                        ((MusicBean)bean).getMusicId());
                break;
            case R.id.feed_img3:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                CMVideoPlayerFragment.startShortVideoFrom(mContext, new Intent(),
                        ((MusicBean)bean).getList().get(2).toVideoDataInfo(), new VideoListDownloadWrapper(), v.getDrawingCache(),
                        57, HomePageDataMgr.getShortVideoDataKey(getBgmMusicType(((MusicBean)bean).getMusicId())),
                        ((MusicBean)bean).getMusicId());
                break;
            case R.id.btn_more:
                if (!(bean instanceof MusicBean)) {
                    return;
                }
                // Opens the page that gathers content for this music, with source 1.
                GatherMusicActivity.launchFromSource(mContext, ((MusicBean)bean).getMusicId(), 1);
                break;
        }
    }

    /**
     * notifyItemChanged only schedules a rebind, so by the time the old row is bound again
     * mCurSelect is already -1 and it is drawn unselected.
     */
    public void resetSelectedPosAndNotify() {
        notifyItemChanged(mCurSelect);
        setSelectedPos(-1);
    }

    public void setSelectedPos(int playPos) {
        mCurSelect = playPos;
    }

    /**
     * Rebinds every row only when the flag really changes, because the controls of the selected
     * row depend on it.
     */
    public void setPlayFlag(boolean play) {
        if (isPlaying != play) {
            isPlaying = play;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the cached feed list for this music with the bean's feeds and resets the page index
     * to 1; a null or empty list leaves the cache untouched.
     */
    public void updateMusicCache(MusicBean bean) {
        if (bean.getList() != null && bean.getList().size() > 0) {
            HomePageDataMgr.getInstance().removeConfig(getBgmMusicType(bean.getMusicId()));
            for (FeedBO feed : bean.getList()) {
                HomePageDataMgr.getInstance().addFeedIfAbsent(getBgmMusicType(bean.getMusicId()), feed);
            }
            HomePageDataMgr.getInstance().setPageIndex(getBgmMusicType(bean.getMusicId()), 1);
        }
    }

    /**
     * Cache key for one music's feeds; music id "abc" gives "57_abc".
     */
    public String getBgmMusicType(String musicId) {
        return "57_" + musicId;
    }

    /**
     * Looks up every child view once and registers the adapter on the root, use button, three
     * thumbnails and more button.
     */
    class MusicViewHolder extends RecyclerView.ViewHolder {
        public View mMusicRoot;
        public ImageView mMusicIcon;
        public TextView mName;
        public TextView mAuthor;
        public TextView mDuration;
        public TextView mOriginal;
        public View mBtnUse;
        public View mPauseIcon;
        public View mLoadingIcon;
        public View mRetryIcon;
        public View mCoverLayout;
        public AsImageView mImage1;
        public AsImageView mImage2;
        public AsImageView mImage3;
        public View mBtnMore;

        public MusicViewHolder(View itemView) {
            super(itemView);
            mMusicRoot = itemView.findViewById(R.id.music_root);
            mMusicRoot.setOnClickListener(MusicAdapter.this);
            mMusicIcon = (ImageView)itemView.findViewById(R.id.music_icon);
            mPauseIcon = itemView.findViewById(R.id.music_pause);
            mLoadingIcon = itemView.findViewById(R.id.music_loading);
            mRetryIcon = itemView.findViewById(R.id.music_retry);
            mName = (TextView)itemView.findViewById(R.id.name);
            mAuthor = (TextView)itemView.findViewById(R.id.author);
            mDuration = (TextView)itemView.findViewById(R.id.duration);
            mBtnUse = itemView.findViewById(R.id.chooseButton);
            mBtnUse.setOnClickListener(MusicAdapter.this);
            mCoverLayout = itemView.findViewById(R.id.ll_cover);
            mImage1 = (AsImageView)itemView.findViewById(R.id.feed_img1);
            mImage2 = (AsImageView)itemView.findViewById(R.id.feed_img2);
            mImage3 = (AsImageView)itemView.findViewById(R.id.feed_img3);
            mImage1.setOnClickListener(MusicAdapter.this);
            mImage2.setOnClickListener(MusicAdapter.this);
            mImage3.setOnClickListener(MusicAdapter.this);
            mBtnMore = itemView.findViewById(R.id.btn_more);
            mBtnMore.setOnClickListener(MusicAdapter.this);
            mOriginal = (TextView) itemView.findViewById(R.id.music_original_badge);
            setParams();
        }

        /**
         * Sets the badge to 50dp by 16dp with 2dp bottom padding; the cast requires its parent in
         * the layout to be a FrameLayout.
         */
        private void setParams() {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mOriginal.getLayoutParams();
            layoutParams.width = DimenUtils.dpToPx(50.0F);
            layoutParams.height = DimenUtils.dpToPx(16.0F);
            mOriginal.setPadding(0, 0, 0, DimenUtils.dpToPx(2.0F));
            mOriginal.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only the cancel control is clickable; its tag is set when the row is bound.
     */
    class MusicSelectViewHolder extends RecyclerView.ViewHolder {
        public ImageView mMusicIcon;
        public TextView mName;
        public View mBtnCancel;

        public MusicSelectViewHolder(View itemView) {
            super(itemView);
            mMusicIcon = (ImageView)itemView.findViewById(R.id.music_icon);
            mName = (TextView)itemView.findViewById(R.id.name);
            mBtnCancel = itemView.findViewById(R.id.tv_cancel);
            mBtnCancel.setOnClickListener(MusicAdapter.this);
        }
    }

    /**
     * The whole row is the click target, and the "more" and "up" rows use this holder too.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public RoundImageView image;
        public View rootView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.tv_name);
            image = (RoundImageView)itemView.findViewById(R.id.iv_icon);
            rootView = itemView.findViewById(R.id.root_category);
            rootView.setOnClickListener(MusicAdapter.this);
        }
    }

    /**
     * Spacer rows have no data to bind; onBindViewHolder leaves them unchanged.
     */
    class BlankViewHolder extends RecyclerView.ViewHolder {
        public BlankViewHolder(View itemView) {
            super(itemView);
        }
    }

}
