/*
 * Shows poster templates in a RecyclerView, each row bound from a VideoPosterEditBean whose state
 * string decides which of the spinner, reload and download icons appear. Before real posters
 * arrive, showPlaceholders fills posters with ten references to one shared placeholder bean, so
 * updateState can change all ten rows by rewriting that bean's state. The selected poster, matched
 * by index against selectedId, gets a highlighted frame and may show a title-edit button that also
 * consults text stored in VideoPosterDataManager. Taps on cover, reload and title go to
 * itemClickCallback with the holder's adapter position at tap time.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.bean.VideoPosterEditBean;
import com.cmcm.cmlive.activity.VideoPosterDataManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class VideoPosterEditAdapter extends RecyclerView.Adapter {
    private Context context;
    private DisplayImageOptions imageOptions;
    /**
     * 加载中的占位海报列表
     */
    public List<VideoPosterEditBean> placeholders;
    /**
     * 显示的海报列表
     */
    public List<VideoPosterEditBean> posters;
    /**
     * 当前选中的海报
     */
    public String selectedId;
    /**
     * Index of the poster whose title is being edited; when it equals selectedId and any title
     * text exists, the selected row shows its title button.
     */
    public String editingIndex;
    /**
     * Receives cover, reload and title taps; while null, taps are ignored.
     */
    public OnItemClickCallback itemClickCallback;
    /**
     * The single bean behind every placeholder row; showPlaceholders and updateState change only
     * its state.
     */
    private VideoPosterEditBean placeholderBean;
    final class PosterHolder extends RecyclerView.ViewHolder {
        RelativeLayout coverLayout;
        ImageView coverImage;
        FrameLayout loadingFrame;
        ImageView reloadImage;
        ImageView loadImage;
        RelativeLayout titleLayout;

        PosterHolder(View itemView) {
            super(itemView);
            coverLayout = (RelativeLayout) itemView.findViewById(R.id.rl_cover);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            loadingFrame = (FrameLayout) itemView.findViewById(R.id.frame_loading);
            reloadImage = (ImageView) itemView.findViewById(R.id.iv_reload);
            loadImage = (ImageView) itemView.findViewById(R.id.iv_load);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_edit_title);
        }

        final void setLoadingVisibility(int visibility) {
            loadingFrame.setVisibility(visibility);
        }

        final void setReloadVisibility(int visibility) {
            reloadImage.setVisibility(visibility);
        }

        final void setLoadVisibility(int visibility) {
            loadImage.setVisibility(visibility);
        }

        final void setTitleVisibility(int visibility) {
            titleLayout.setVisibility(visibility);
        }
    }
    /**
     * onCoverClick passes the tapped row's cover layout along with its position and poster index.
     */
    public interface OnItemClickCallback {
        void onCoverClick(int position, String id, RelativeLayout layout);

        void onReloadClick(int position);

        void onEditTitleClick(String id);
    }
    public VideoPosterEditAdapter(Context context) {
        // Disk and memory caching, one default drawable for empty, failed and in-progress loads,
        // and corners rounded by 2 dp.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.showImageForEmptyUri(R.drawable.shape_poster_default);
        builder.showImageOnFail(R.drawable.shape_poster_default);
        builder.showImageOnLoading(R.drawable.shape_poster_default);
        builder.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(2.0F)));
        imageOptions = builder.build();
        this.context = context;
        placeholderBean = new VideoPosterEditBean();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_poster_edit, parent, false);
        return new PosterHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // A null or empty list, or a null entry, binds nothing for this row.
        if (posters == null || posters.size() == 0) {
            return;
        }
        if (posters.get(position) == null) {
            return;
        }
        final VideoPosterEditBean bean = posters.get(position);
        final PosterHolder posterHolder = (PosterHolder) holder;
        ImageLoader.getInstance().displayImage(bean.image, posterHolder.coverImage, imageOptions);
        // unzip_success and idle hide both spinner and reload; download_error and unzip_error show
        // reload; any other state, null included, shows the spinner.
        String state = bean.state;
        if ("unzip_success".equals(state) || "idle".equals(state)) {
            posterHolder.setLoadingVisibility(View.GONE);
            posterHolder.setReloadVisibility(View.GONE);
        } else if ("download_error".equals(state) || "unzip_error".equals(state)) {
            posterHolder.setReloadVisibility(View.VISIBLE);
            posterHolder.setLoadingVisibility(View.GONE);
        } else {
            posterHolder.setLoadingVisibility(View.VISIBLE);
            posterHolder.setReloadVisibility(View.GONE);
        }
        // The download icon appears only for idle posters; INVISIBLE keeps its space in the
        // layout.
        if ("idle".equals(state)) {
            posterHolder.setLoadVisibility(View.VISIBLE);
        } else {
            posterHolder.setLoadVisibility(View.INVISIBLE);
        }
        // Selection compares bean.index with selectedId, so an empty index is never selected. The
        // selected row hides the download icon even when idle.
        if (!TextUtils.isEmpty(bean.index) && bean.index.equals(selectedId)) {
            posterHolder.coverLayout.setBackgroundResource(R.drawable.shape_poster_item);
            posterHolder.setLoadVisibility(View.INVISIBLE);
            // The title button shows while this poster is being edited and it has a title or the
            // data manager holds top or bottom text, or when it is unzipped and has a title.
            if (!TextUtils.isEmpty(editingIndex) && editingIndex.equals(selectedId) && (bean
                    .hasTitle || VideoPosterDataManager.getInstance().topText != null || VideoPosterDataManager
                    .getInstance().bottomText != null)) {
                posterHolder.setTitleVisibility(View.VISIBLE);
            } else if ("unzip_success".equals(state) && bean.hasTitle) {
                posterHolder.setTitleVisibility(View.VISIBLE);
            } else {
                posterHolder.setTitleVisibility(View.GONE);
            }
        } else {
            posterHolder.coverLayout.setBackgroundResource(R.drawable.shape_poster_item_default);
            posterHolder.setTitleVisibility(View.GONE);
        }
        // Listeners are set again on every bind because holders are reused for other beans; each
        // one reads the position at tap time through getAdapterPosition.
        posterHolder.coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A poster with no url ignores cover taps.
                if (TextUtils.isEmpty(bean.url)) {
                    return;
                }
                if (itemClickCallback != null) {
                    itemClickCallback.onCoverClick(holder.getAdapterPosition(), bean.index, posterHolder.coverLayout);
                }
            }
        });
        posterHolder.reloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickCallback != null) {
                    itemClickCallback.onReloadClick(holder.getAdapterPosition());
                }
            }
        });
        posterHolder.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap-time position must still fall inside posters; the callback receives the
                // bean captured at bind time.
                if (itemClickCallback != null && posters != null && posters.size() > holder.getAdapterPosition()) {
                    itemClickCallback.onEditTitleClick(bean.index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null posters mean no rows.
        if (posters == null) {
            return 0;
        }
        return posters.size();
    }

    /**
     * The shared state is set first, so a placeholder list built on an earlier call picks it up as
     * well.
     */
    public final void showPlaceholders(String state) {
        placeholderBean.state = state;
        if (placeholders == null) {
            placeholders = new ArrayList<>();
            // Built once from the same bean ten times; later calls reuse this list.
            for (int i = 0; i < 10; i++) {
                placeholders.add(placeholderBean);
            }
        }
        if (posters == null) {
            posters = new ArrayList<>();
        } else {
            // Clears the existing list in place, then fills it with the ten placeholders.
            posters.clear();
        }
        posters.addAll(placeholders);
        notifyDataSetChanged();
    }


    /**
     * 更新状态
     */
    public final void updateState(String state) {
        // Does nothing until showPlaceholders has created the placeholder list.
        if (placeholders == null || placeholders.size() == 0) {
            return;
        }
        // Since every placeholder row points at this bean, one assignment plus a full refresh
        // updates them all.
        placeholderBean.state = state;
        notifyDataSetChanged();
    }
}
