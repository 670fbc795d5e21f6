/*
 * A horizontal strip of video thumbnails with a SeekBar laid over it, plus coloured overlay views
 * that mark recorded sound-effect spans. setScreenShots spreads the given paths over
 * screenShotsNum slots and then calls layoutScreenShots, which sizes the list, the seek bar and
 * its thumb from the screen width and seekBarType. The slot list is shared with ScreenshotAdapter,
 * so changes to it show only after an adapter notify. addEffect either computes an overlay's
 * geometry from the thumb position and durationMs or reuses geometry already stored in the
 * SoundEffectSec. setReverse adds or toggles a tinted overlay.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.LowMemImageView;
import com.ralviria.recordlib.service.model.base.SoundEffectSec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SoundEffectBar extends FrameLayout {
    private static final String TAG = SoundEffectBar.class.getCanonicalName();

    private Context context;

    private RecyclerView screenShotList;
    public ScreenshotAdapter adapter;
    private SeekBar seekBar;
    private int seekBarType = 1;

    /**
     * Number of thumbnail slots; layoutScreenShots divides the width by the resulting item count,
     * so it must be positive once screenshots are set.
     */
    public int screenShotsNum = 10;
    /**
     * Total timeline length in ms, used by addEffect to scale an effect's duration to pixels.
     */
    private long durationMs = 10 * 1000;
    /**
     * Every overlay added by addEffect, in the order added.
     */
    public List<ImageView> effectViews = new ArrayList<>();

    /**
     * The same list instance is handed to the adapter in init, so edits here change what the
     * adapter binds.
     */
    private List<ScreenshotItem> screenShotPaths = new ArrayList<ScreenshotItem>();

    public static final class ScreenshotAdapter extends RecyclerView.Adapter {

        private List<ScreenshotItem> items = new ArrayList<ScreenshotItem>();
        private Context context;

        int itemWidth;
        int itemHeight;

        /**
         * Each holder fixes both image views to the adapter's itemWidth and itemHeight as they are
         * at creation time; holders keep that size afterwards.
         */
        final class ScreenshotViewHolder extends RecyclerView.ViewHolder {

            LowMemImageView screenshotView;
            LowMemImageView effectView;
            FrameLayout container;

            public ScreenshotViewHolder(View itemView) {
                super(itemView);
                container = (FrameLayout) itemView.findViewById(R.id.fl_container);
                screenshotView = (LowMemImageView) itemView.findViewById(R.id.img_screenshot);
                effectView = (LowMemImageView) itemView.findViewById(R.id.img_screenshot_effect);

                ViewGroup.LayoutParams vgParams = screenshotView.getLayoutParams();
                vgParams.width = itemWidth;
                vgParams.height = itemHeight;
                screenshotView.setLayoutParams(vgParams);

                vgParams = effectView.getLayoutParams();
                vgParams.width = itemWidth;
                vgParams.height = itemHeight;
                effectView.setLayoutParams(vgParams);
            }
        }

        public ScreenshotAdapter(Context context, List<ScreenshotItem> items) {
            this.context = context;
            this.items = items;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The item is inflated with a null parent, so its root's layout params are not
            // resolved against the RecyclerView. The child sizes are set directly in the holder
            // instead.
            return new ScreenshotViewHolder(inflater.inflate(R.layout.item_screenshot, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScreenshotViewHolder holder1 = (ScreenshotViewHolder) holder;
            String imgPath = items.get(position).path;
            File f = new File(imgPath);

            // A path naming an existing local file becomes a file URI; any other string is handed
            // to the image loader as is.
            if (f.exists()) {
                imgPath = Uri.fromFile(f).toString();
            }
            holder1.screenshotView.loadImageWithCallback(imgPath, R.drawable.default_bmp, null);

            List<Bitmap> bitmaps = items.get(position).bitmaps;

            // Recycled holders may still carry overlay views from an earlier position, so the
            // container is cleared before anything else. An item without bitmaps then shows no
            // overlays.
            holder1.container.removeAllViews();
            if (bitmaps == null || bitmaps.size() <= 0) {
                return;
            }

            // Each bitmap becomes its own view in the FrameLayout, so the bitmaps stack on top of
            // each other in list order.
            for (int i = 0; i < bitmaps.size(); ++i) {
                LowMemImageView imageView = new LowMemImageView(context);
                imageView.setLayoutParams(
                        new FrameLayout.LayoutParams(itemWidth,itemHeight));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(bitmaps.get(i));
                holder1.container.addView(imageView);
            }
        }
    }

    static final class ScreenshotItem {
        public String path;
        public List<Bitmap> bitmaps;
    }

    public SoundEffectBar(Context context) {
        super(context);
        init(context);
    }

    public SoundEffectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundEffectBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        LayoutInflater.from(this.context).inflate(R.layout.merge_sound_effect_bar, this);
        setMinimumHeight(DimenUtils.dpToPx(50));

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        screenShotList = (RecyclerView) findViewById(R.id.list_screenshots);
        LinearLayoutManager llm = new LinearLayoutManager(this.context);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        screenShotList.setLayoutManager(llm);

        adapter = new ScreenshotAdapter(this.context, screenShotPaths);
        screenShotList.setAdapter(adapter);
    }


    public void setScreenShotsNum(int screenShotsNum) {
        this.screenShotsNum = screenShotsNum;
    }

    public void setDurationMs(long durationMs) {
        // Zero is ignored because durationMs is the divisor in addEffect.
        if (durationMs != 0) {
            this.durationMs = durationMs;
        }
    }

    /**
     * 将录制时间段加入到效果条中
     */
    public final void addSoundEffects(List<SoundEffectSec> soundEffects) {
        // Passing false reuses the width, height, margin and colour already stored in each
        // section.
        for (SoundEffectSec sec : soundEffects) {
            addEffect(sec, false);
        }
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public RecyclerView getScreenShotList() {
        return screenShotList;
    }

    /**
     * A null or empty path list leaves the current slots untouched.
     */
    public final void setScreenShots(List<String> paths, SparseArray<List<Bitmap>> bitmaps) {
        if (paths == null) {
            return;
        } else {
            if (paths.size() == 0) {
                return;
            }
        }

        screenShotPaths.clear();
        // Slot i takes path index floor(i / step). For 10 slots and 4 paths, step is 2.5 and the
        // slots get indices 0,0,0,1,1,2,2,2,3,3. For 20 paths, step is 0.5 and every other path is
        // taken.
        float step = screenShotsNum * 1.0f / paths.size();
        String lastPath = null;
        for (int i = 0; i < screenShotsNum; ++i) {
            int index = (int) (i / step);
            // If rounding pushes the index to paths.size(), the previous slot's path is reused.
            if (index < paths.size()) {
                lastPath = paths.get(index);
            }
            ScreenshotItem item = new ScreenshotItem();
            item.path = lastPath;
            // Bitmaps are keyed by slot index, not path index; a missing key leaves the slot
            // without overlays.
            if (bitmaps != null) item.bitmaps = bitmaps.get(i);
            screenShotPaths.add(item);
        }

        layoutScreenShots();
    }

    /**
     * The slots' bitmaps are only replaced here; the list is not refreshed, so a later
     * notifyItemsChanged is needed to redraw them.
     */
    public void setEffectBitmap(SparseArray<List<Bitmap>> bitmaps) {
        if (bitmaps == null) {
            return;
        }

        for (int i = 0; i < screenShotPaths.size(); ++i) {
            screenShotPaths.get(i).bitmaps = bitmaps.get(i);
        }
    }

    public List<ScreenshotItem> getScreenShotPaths() {
        return screenShotPaths;
    }

    public void setSeekBarType(int type) {
        seekBarType = type;
    }

    /**
     * This relies on the view's layout params being MarginLayoutParams, and on seekBar and
     * screenShotList already being found in init.
     */
    private void layoutScreenShots() {
        if (screenShotPaths == null) {
            return;
        }

        int count = screenShotPaths.size();
        int screenWidth = BloodEyeApplication.screenWidth;
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (MarginLayoutParams) getLayoutParams();
        // For type 2, the 10dp side padding is set before the width calculation so that it is
        // subtracted below.
        if (seekBarType == 2) {
            setPadding(DimenUtils.dpToPx(10), 0, DimenUtils.dpToPx(10), 0);
        }
        screenWidth -= (marginLayoutParams.leftMargin
                + marginLayoutParams.rightMargin
                + getPaddingLeft()
                + getPaddingRight());

        int childWidth = 0;
        int childHeight = 0;
        ViewGroup.LayoutParams lp;
        if (seekBarType == 2) {
            // Type 2 splits the whole usable width between the items, and each item is 4:3 tall.
            // For example, 1000 px and 10 items give 100 × 133.
            childWidth = screenWidth / count;
            childHeight = childWidth * 4 / 3;

            FrameLayout.LayoutParams flp =
                    (FrameLayout.LayoutParams) screenShotList.getLayoutParams();
            flp.height = childHeight;
            screenShotList.setLayoutParams(flp);

            lp = seekBar.getLayoutParams();
            lp.height = childHeight;
            seekBar.setLayoutParams(lp);
        } else if (seekBarType == 1) {
            // Type 1 leaves a 13dp inset on each side for the list and divides the rest. If 26dp
            // is 78 px, a 1080 px width gives 1002 / 10 = 100 px per item. The seek bar itself
            // still spans the full screen width.
            childWidth = (screenWidth - DimenUtils.dpToPx(26)) / count;
            childHeight = childWidth * 4 / 3;

            FrameLayout.LayoutParams flp =
                    (FrameLayout.LayoutParams) screenShotList.getLayoutParams();
            flp.height = childHeight;
            flp.width = screenWidth - DimenUtils.dpToPx(26);
            flp.setMargins(DimenUtils.dpToPx(13), 0, 0, 0);

            screenShotList.setLayoutParams(flp);

            lp = seekBar.getLayoutParams();
            lp.height = childHeight;
            lp.width = BloodEyeApplication.screenWidth;
            seekBar.setLayoutParams(lp);
        }

        Resources resources = getResources();
        GradientDrawable d;
        // The type 2 thumb is a cover the size of one frame; the type 1 thumb is a 7dp-wide bar.
        // Any other type leaves childWidth at 0 and keeps the existing thumb.
        if (seekBarType == 2) {
            d = (GradientDrawable) resources.getDrawable(R.drawable.sound_thumb_cover);
            d.setSize(childWidth, childHeight);
            seekBar.setThumb(d);
        } else if (seekBarType == 1) {
            d = (GradientDrawable) resources.getDrawable(R.drawable.sound_thumb_normal);
            d.setSize(DimenUtils.dpToPx(7), childHeight);
            seekBar.setThumb(d);
        }

        // The size goes to the adapter before the full refresh, so holders created from now on
        // take the new dimensions.
        adapter.itemWidth = childWidth;
        adapter.itemHeight = childHeight;
        adapter.notifyDataSetChanged();
    }

    /**
     * Start and end are inclusive positions: 2..4 notifies 3 items from position 2. An inverted or
     * out-of-range pair falls back to a full refresh.
     */
    public final void notifyItemsChanged(int start, int end) {
        if (adapter != null) {
            if (start <= end && end < adapter.getItemCount()) {
                adapter.notifyItemRangeChanged(start, end - start + 1);
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    }

    ImageView reverseView;

    public void setReverse(boolean reverse) {
        int screenWidth = BloodEyeApplication.screenWidth;

        if (reverse) {
            // The overlay is created once, with the same 13dp inset and width as the type 1 list,
            // and is only shown or hidden after that.
            if (reverseView == null) {
                reverseView = new ImageView(context);
                FrameLayout.LayoutParams flp =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                flp.width = screenWidth - DimenUtils.dpToPx(26);
                flp.setMargins(DimenUtils.dpToPx(13), 0, 0, 0);
                flp.gravity = Gravity.CENTER_VERTICAL;
                reverseView.setLayoutParams(flp);
                reverseView.setBackgroundColor(Color.parseColor("#BB5242FF"));
                addView(reverseView);
                // Keeps the seek bar and its thumb drawn above the newly added overlay.
                seekBar.bringToFront();
            } else {
                reverseView.setVisibility(VISIBLE);
            }
        } else {
            if (reverseView != null) {
                if (reverseView.getVisibility() == VISIBLE) {
                    reverseView.setVisibility(GONE);
                }
            }
        }
    }

    public final void addEffect(SoundEffectSec sec, boolean random) {
        // With random set, the effect's geometry is derived and written back into sec, so it can
        // be replayed later with random false. Width scales duration to the padded bar width: 2000
        // ms of a 10000 ms timeline on a 1000 px bar gives 200 px.
        if (random) {
            int width = getWidth() - getPaddingStart() - getPaddingEnd();
            int ww = (int) (sec.duration * width / durationMs);
            int hh = screenShotList.getHeight();

            int left = seekBar.getThumb().getBounds().left;
            int right = seekBar.getThumb().getBounds().right;

            // This view's own padding is applied by the layout, so only the seek bar's inset counts.
            int startMargin = seekBar.getPaddingStart() - seekBar.getThumbOffset();
            // The overlay starts at the thumb's horizontal centre, shifted into this view's
            // coordinates.
            int marginLeft = startMargin + (left + right) / 2;
            int bgColor = getRandomColor();

            sec.width = ww;
            sec.height = hh;
            sec.leftMargin = marginLeft;
            sec.bgColor = bgColor;
        }

        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams flp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.width = sec.width;
        flp.height = sec.height;
        flp.leftMargin = sec.leftMargin;
        flp.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(flp);
        imageView.setBackgroundColor(sec.bgColor);
        addView(imageView);
        seekBar.bringToFront();

        effectViews.add(imageView);
    }

    public float getPercentage() {
        return seekBar.getProgress() * 1.0f / seekBar.getMax();
    }

    /**
     * Builds an #AARRGGBB string with a fixed alpha byte and three random channels. Each channel
     * is zero-padded to two hex digits, so 0x5 becomes "05". A parse failure falls back to a fixed
     * colour.
     */
    private int getRandomColor() {
        Random random = new Random();
        String red = Integer.toHexString(random.nextInt(256)).toUpperCase();
        red = red.length() == 1 ? "0" + red : red;
        String green = Integer.toHexString(random.nextInt(256)).toUpperCase();
        green = green.length() == 1 ? "0" + green : green;
        String blue = Integer.toHexString(random.nextInt(256)).toUpperCase();
        blue = blue.length() == 1 ? "0" + blue : blue;
        String color = "#7E" + red + green + blue;
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.parseColor("#7EFE3F8A");
    }
}
