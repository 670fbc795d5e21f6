/*
 * Shows watermark stickers from a StickerEntity list, choosing the download, spinner and reload
 * icons from each entity's numeric status. Tapping an image or reload icon selects that sticker:
 * it calls the controller callback with the row position, reports a tracer event and records
 * selectedIndex. The edit button on a selected status-2 sticker calls onStickerCleared instead.
 * All taps share one 500 ms debounce through lastClickTime; setStatus changes an entity without
 * redrawing, so a refresh such as WaterMarkNotifier must follow.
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

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bean.gson.StickerEntity;
import com.cmcm.cmlive.activity.WaterMarkController;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

public class WaterMarkAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Filled by callers; the adapter only reads it, apart from setStatus.
     */
    public ArrayList<StickerEntity> stickers;
    private DisplayImageOptions imageOptions;
    /**
     * Must be set before any tap, since the click handlers call it directly.
     */
    public WaterMarkController.WaterMarkAdapterCallBack callBack;
    /**
     * Index of the selected sticker, compared with StickerEntity.index and updated on each
     * accepted tap.
     */
    public String selectedIndex;
    /**
     * Time in ms of the last accepted tap, shared by every row's listeners.
     */
    long lastClickTime;

    public WaterMarkAdapter(Context context) {
        // Same image options as the poster list but with cover_default as the placeholder
        // drawable.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.showImageForEmptyUri(R.drawable.cover_default);
        builder.showImageOnFail(R.drawable.cover_default);
        builder.showImageOnLoading(R.drawable.cover_default);
        builder.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(2.0F)));
        imageOptions = builder.build();
        this.context = context;
        stickers = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public final void setStatus(int index, int status) {
        // Updates only the entity; the row changes on the next notifyDataSetChanged, for example
        // from WaterMarkNotifier.
        stickers.get(index).status = status;
    }

    public class WaterMarkHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private FrameLayout loadingView;
        private ImageView reloadView;
        private ImageView loadView;
        private RelativeLayout editItem;
        RelativeLayout layout;

        private WaterMarkHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.watermark_img);
            loadView = (ImageView) view.findViewById(R.id.watermark_load);
            layout = (RelativeLayout) view.findViewById(R.id.watermark_layout);
            loadingView = (FrameLayout) view.findViewById(R.id.watermark_loading);
            reloadView = (ImageView) view.findViewById(R.id.watermark_reload);
            editItem = (RelativeLayout) view.findViewById(R.id.watermark_edit_item);
        }

        final void setLoadingVisibility(int visibility) {
            loadingView.setVisibility(visibility);
        }

        final void setReloadVisibility(int visibility) {
            reloadView.setVisibility(visibility);
        }

        public final void setLoadVisibility(int visibility) {
            loadView.setVisibility(visibility);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.water_mark_item, null);
        return new WaterMarkHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        final WaterMarkHolder holder = (WaterMarkHolder) viewHolder;
        final StickerEntity entity = stickers.get(i);
        if (entity != null) {
            ImageLoader.getInstance().displayImage(entity.image, holder.image, imageOptions);
            // One listener serves both the sticker image and its reload icon.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 500 ms of the last accepted one are dropped: accepted at 1000, a
                    // tap at 1300 is ignored (1500 > 1300), one at 1600 goes through.
                    if ((lastClickTime + 500) > System.currentTimeMillis()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // Tapping the already selected sticker does nothing only at status 2; at other
                    // statuses it may be selected again.
                    if (entity.status == 2 && TextUtils.equals(selectedIndex, entity.index)) {
                        return;
                    }
                    // Passes the bound position i captured at bind time, not the holder's current
                    // adapter position.
                    callBack.onStickerSelected(i);
                    new BaseTracerImpl("shorts_video_share").put("coverid", stickers.get(i).index).put("issdk", 2).put("action", 1).report();
                    selectedIndex = entity.index;
                    // The highlighted frame is applied in onBindViewHolder, so it changes only
                    // when rows are rebound.
                    holder.layout.setPressed(true);
                }
            };
            holder.image.setOnClickListener(listener);
            holder.reloadView.setOnClickListener(listener);
        }
        // Status 4 and 8 show download and reload, 1 download only, 2 nothing, 15 the spinner; any
        // other value keeps the visibilities the recycled view already had.
        switch (entity.status) {
            case 4:
            case 8:
                holder.setLoadVisibility(View.VISIBLE);
                holder.setLoadingVisibility(View.GONE);
                holder.setReloadVisibility(View.VISIBLE);
                break;
            case 1:
                holder.setLoadVisibility(View.VISIBLE);
                holder.setLoadingVisibility(View.GONE);
                holder.setReloadVisibility(View.GONE);
                break;
            case 2:
                holder.setLoadVisibility(View.GONE);
                holder.setLoadingVisibility(View.GONE);
                holder.setReloadVisibility(View.GONE);
                break;
            case 15:
                holder.setLoadVisibility(View.GONE);
                holder.setLoadingVisibility(View.VISIBLE);
                holder.setReloadVisibility(View.GONE);
                break;
        }
        // The selected sticker gets the highlighted frame, and its edit button appears only at
        // status 2.
        if (!TextUtils.isEmpty(entity.index) && entity.index.equals(selectedIndex)) {
            holder.layout.setBackground(context.getResources().getDrawable(R.drawable.shape_poster_item));
            holder.editItem.setVisibility(entity.status == 2 ? View.VISIBLE : View.GONE);
        } else {
            holder.layout.setBackground(context.getResources().getDrawable(R.drawable.shape_poster_item_default));
            holder.editItem.setVisibility(View.GONE);
        }
        holder.editItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the debounce with the select taps, so a clear right after a select is
                // dropped.
                if ((lastClickTime + 500) > System.currentTimeMillis()) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                callBack.onStickerCleared();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 1 and all others 2; onCreateViewHolder ignores the type, so the
        // split only gives the first row its own recycling pool.
        if (position == 0) {
            return 1;
        }
        return 2;
    }

    /**
     * 判断水印是否解压完成
     */
    public static boolean isUnzipped(StickerEntity entity) {
        // True only when unZipPath is non-empty and names an existing directory; a plain file at
        // that path counts as not unzipped.
        if (!TextUtils.isEmpty(entity.unZipPath)) {
            File file = new File(entity.unZipPath);
            if (file.exists() && file.isDirectory()) {
                return true;
            }
        }
        return false;
    }


}
