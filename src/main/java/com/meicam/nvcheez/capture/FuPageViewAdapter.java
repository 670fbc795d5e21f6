/*
 * Adapts a list of face stickers to GridViewPager, drawing each cell from its downloadType and
 * bitmap and turning taps into selection or download requests. Index 0 of m_stickerArray is always
 * a placeholder item with downloadType -1 inserted by the constructor and setData. The image and
 * download methods therefore add one to the caller's position, and onItemClickListener subtracts
 * one before notifying the listener. The host drives download state through startDownload,
 * setDownloadPosition, downloaded and downloadFailed, and all but setDownloadPosition rewrite the
 * stored item and ask the pager to rebind that cell. m_selectedPos holds the highlighted grid
 * index and starts on the placeholder.
 */
package com.meicam.nvcheez.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cmcm.shorts.R;
import com.cmcm.util.ToastUtils;
import com.meicam.nvcheez.gridviewpager.GridViewPager;
import com.meicam.nvcheez.utils.Util;

import java.util.ArrayList;

public class FuPageViewAdapter implements GridViewPager.AdapterCallBack {
    private final static String TAG = "FuPageViewAdapter";

    private Context m_context;
    private ArrayList<FaceStickerItem> m_stickerArray = new ArrayList<>();
    /**
     * Grid index including the placeholder; 0 means the no-effect cell starts highlighted.
     */
    private int m_selectedPos = 0;
    private OnItemDownloadingListener m_onItemDownloadingListener;
    private GridViewPager m_viewPager;
    /**
     * Grid index of the cell that plays the guide animation when bound; -1 means none.
     */
    private int mNewUserFaceGuide = -1;

    public interface OnItemDownloadingListener {
        void onItemSelected(int position);
    }

    class ViewHolder extends GridViewPager.ViewHolder {
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private ImageView mDownloadImageView;
        private ImageView mRedownloadImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView      = itemView.findViewById(R.id.item_icon);
            mProgressBar    = itemView.findViewById(R.id.progressBar);
            mDownloadImageView   = itemView.findViewById(R.id.downloadImageView);
            mRedownloadImageView = itemView.findViewById(R.id.redownloadImageView);
        }
    }

    /**
     * Hands the pager a one-item list right away, so the placeholder shows before setData arrives.
     */
    public FuPageViewAdapter(Context context, GridViewPager gridViewPager) {
        this.m_context = context;
        this.m_viewPager = gridViewPager;
        FaceStickerItem item = new FaceStickerItem();
        // 特殊处理第一个为无效果的item
        item.downloadType = -1;
        m_stickerArray.add(item);
        m_viewPager.setData(m_stickerArray, this, false);
    }

    /**
     * Rebuilds the list with the placeholder first. For example, three stickers become four cells,
     * with sticker k at index k+1. isReset is passed through to the pager unchanged.
     */
    public void setData(ArrayList<FaceStickerItem> stickerArray, boolean isReset) {
        m_stickerArray.clear();
        FaceStickerItem item = new FaceStickerItem();
        // 特殊处理第一个为无效果的item
        item.downloadType = -1;
        m_stickerArray.add(item);
        m_stickerArray.addAll(stickerArray);
        m_viewPager.setData(m_stickerArray, this, isReset);
    }

    public void setImage(int position, Bitmap bitmap) {
        m_stickerArray.get(position+1).bitmap = bitmap;
        m_viewPager.notifyItemChanged(position+1);
    }

    /**
     * Updates the progress bar in place instead of rebinding; if the cell is not currently on
     * screen the pager returns no holder and the value is dropped.
     */
    public void setDownloadPosition(int position, int progress) {
        ViewHolder holder = (ViewHolder)m_viewPager.getItemViewHolder(position+1);
        if (holder == null) {
            return;
        }
        holder.mProgressBar.setProgress(progress);
    }

    public void downloaded(int position) {
        m_stickerArray.get(position+1).downloadType = 2;
        m_viewPager.notifyItemChanged(position+1);
    }

    public void downloadFailed(int position) {
        m_stickerArray.get(position+1).downloadType = 3;
        m_viewPager.notifyItemChanged(position+1);
    }

    public void startDownload(int position) {
        m_stickerArray.get(position+1).downloadType = 1;
        m_viewPager.notifyItemChanged(position+1);
    }

    @Override
    public GridViewPager.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nv_fu_recycler_view_item,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewPager.ViewHolder holder, int position) {
        final ViewHolder viewHolder = ((ViewHolder)holder);

        // Highlight and the 2 dp padding are applied before the bounds check, so even an
        // out-of-range position gets them.
        if (m_selectedPos == position) {
            holder.itemView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.nv_fu_selected_shape));
        } else {
            holder.itemView.setBackground(null);
        }

        final int padding = Util.dip2px(m_context, 2);
        holder.itemView.setPadding(padding, padding, padding, padding);
        if (position < 0 || position >= m_stickerArray.size()) {
            return;
        }

        // 根据downloadType 设置下载图标和进度条可见性
        int downloadType = m_stickerArray.get(position).downloadType;
        // Reset here because holders are recycled: a cell left at 0.5 by state 1 would otherwise
        // stay dimmed after its state changes.
        viewHolder.mImageView.setAlpha(1f);
        // State 0 shows the download icon, 1 the progress bar over a dimmed image, 2 no overlay,
        // and -1 the fixed no-effect image. Any other value, such as the 3 written by
        // downloadFailed, shows the redownload icon.
        if (downloadType == 0) {
            viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.mDownloadImageView.setVisibility(View.VISIBLE);
            viewHolder.mRedownloadImageView.setVisibility(View.INVISIBLE);
        } else if (downloadType == 2) {
            viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.mDownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mRedownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mImageView.setAlpha(1f);
        } else if (downloadType == 1) {
            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
            viewHolder.mDownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mRedownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mImageView.setAlpha(0.5f);
        } else if (downloadType == -1) {
            viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.mDownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mRedownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mImageView.setBackground(ContextCompat.getDrawable(m_context, R.mipmap.nv_live_ar_none));
        } else {
            viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.mDownloadImageView.setVisibility(View.INVISIBLE);
            viewHolder.mRedownloadImageView.setVisibility(View.VISIBLE);
            viewHolder.mImageView.setAlpha(1f);
        }

        // Every non-placeholder cell uses its stored bitmap, or the default drawable until
        // setImage supplies one.
        if (downloadType != -1) {
            Bitmap bitmap = m_stickerArray.get(position).bitmap;
            if(null != bitmap) {
                viewHolder.mImageView.setBackground(new BitmapDrawable(null, bitmap));
            } else {
                viewHolder.mImageView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.nv_facesticker_default));
            }
        }

        // After 500 ms the cell scales from 1.0 to 1.2 about its pivot for 500 ms, with a repeat
        // count of 2, so it plays three times. The end handler clears mNewUserFaceGuide so a later
        // rebind of the same cell does not replay it, then shows a hint toast.
        if (mNewUserFaceGuide == position) {
            viewHolder.itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, viewHolder.itemView.getPivotX(), viewHolder.itemView.getPivotY());
                    scaleAnimation.setDuration(500);
                    scaleAnimation.setRepeatCount(2);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mNewUserFaceGuide = -1;
                            ToastUtils.showToast(m_context.getString(R.string.choose_sticker));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    viewHolder.itemView.startAnimation(scaleAnimation);
                }
            }, 500);
        }
    }

    /**
     * Notifies both the previous and the new index, so the old highlight is cleared and the new
     * one drawn; a repeat selection is ignored.
     */
    private void selectItem(int position) {
        if (m_selectedPos == position) {
            return;
        }

        int pos = m_selectedPos;
        m_selectedPos = position;

        // 刷新选中项与非选中项
        m_viewPager.notifyItemChanged(pos);
        m_viewPager.notifyItemChanged(m_selectedPos);
    }

    @Override
    public void onItemClickListener(View view, int position) {
        FaceStickerItem item = m_stickerArray.get(position);
        if (item == null)
            return;
        // States 0 and 3 only ask the host to download, passing the caller's index (grid index
        // minus one) and leaving the highlight where it is. Cells in state 1 fall through both
        // branches, so taps on them are ignored.
        if (item.downloadType == 0 || item.downloadType == 3) {
            if (m_onItemDownloadingListener == null) {
                return;
            }
            this.m_onItemDownloadingListener.onItemSelected(position - 1);
            return;
        }

        // Ready cells move the highlight before the listener is told. Example: tapping grid index
        // 3 in state 2 selects 3 and reports 2, while tapping the placeholder selects 0 and
        // reports -1.
        if (item.downloadType == -1 || item.downloadType == 2) {
            if (m_selectedPos == position)
                return;

            // 选中当前
            selectItem(position);
            if (item.downloadType == 2 && m_onItemDownloadingListener != null) {
                this.m_onItemDownloadingListener.onItemSelected(position - 1);
                return;
            }

            if (m_onItemDownloadingListener != null) {
                this.m_onItemDownloadingListener.onItemSelected(-1);
            }
        }
    }

    @Override
    public void onItemLongClickListener(View view, int position) {

    }

    /**
     * Takes a grid index that counts the placeholder, with no offset applied, and only takes
     * effect when that cell is next bound.
     */
    public void setFaceGuidePosition(int position) {
        mNewUserFaceGuide = position;
    }

    public void setOnItemSelectedListener(OnItemDownloadingListener listener) {
        this.m_onItemDownloadingListener = listener;
    }


}
