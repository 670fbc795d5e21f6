/*
 * Builds the same sticker cell as StickersItemView, but its children come from the
 * sticker_item_view layout resource and FrameLayout places them, so no measure or layout code is
 * needed. The constructor looks up the five children by id and applies the idle state. setupView
 * and setStatus follow the same rules as in StickersItemView, except that the not-downloaded state
 * shows the ic_sticker_download_new badge.
 */
package com.cmcm.sticker.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.shorts.R;

/**
 * Cover custom widget for sticker data item
 */
public class StickersItemView2 extends FrameLayout {
    private Context context = null;

    private View selectedBorder = null;               // Selected status background image view
    private View background = null;                 // Normal status background image view
    private ImageView iconView = null;               // Item icon image view
    private ImageView statusIcon = null;            // Status icon image view
    private StickersDownloadProgressBar progressBar = null;     // Sticker download progress progress bar

    private StickersItem item = null;               // Sticker data item
    private byte status = StickersStatus.IDLE;

    public StickersItemView2(@NonNull Context context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated views to this frame so the lookups below find them; each id must
        // exist in that layout, since setStatus touches these views right after.
        inflater.inflate(R.layout.sticker_item_view, this);

        selectedBorder = findViewById(R.id.sticker_bolder);
        background = findViewById(R.id.sticker_background);
        iconView = (ImageView) findViewById(R.id.sticker_img);
        statusIcon = (ImageView) findViewById(R.id.sticker_status_icon);
        progressBar = (StickersDownloadProgressBar) findViewById(R.id.sticker_progress);

        setStatus(StickersStatus.IDLE);
    }

    public void setupView(StickersItem stickersItem){
        if(null == stickersItem){
            return;
        }

        item = stickersItem;

        // Resource icons take precedence and skip the cached cover, as for the clear item built by
        // StickersItem.fromBeans.
        if (stickersItem.iconRes != 0) {
            iconView.setImageResource(stickersItem.iconRes);
            return;
        }
        iconView.setImageBitmap(item.loadBitmap());
    }

    public StickersItem getData(){
        return item;
    }

    public byte getStatus(){
        return status;
    }

    /**
     * Any value is stored; codes outside the five below leave the views unchanged.
     */
    public void setStatus(byte status_){
        status = status_;

        switch (status) {
            case StickersStatus.IDLE:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                selectedBorder.setVisibility(INVISIBLE);

                background.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            case StickersStatus.DOWNLOAD:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                selectedBorder.setVisibility(INVISIBLE);

                statusIcon.setImageResource(R.mipmap.ic_sticker_download_new);

                background.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            case StickersStatus.FAILED:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                selectedBorder.setVisibility(INVISIBLE);

                statusIcon.setImageResource(R.mipmap.ic_sticker_download_failed);

                background.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            // Download in progress: the progress bar replaces the badge, and background and icon
            // drop to 40 percent alpha.
            case StickersStatus.DOWNLOADING:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                selectedBorder.setVisibility(INVISIBLE);

                background.setAlpha(0.4f);
                iconView.setAlpha(0.4f);
                break;

            case StickersStatus.SELECTED:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                selectedBorder.setVisibility(VISIBLE);

                background.setAlpha(1f);
                iconView.setAlpha(1f);
                break;
        }
    }

    public void setDownloadProgress(float percent){
        progressBar.setProgress(percent);
    }

    /**
     * A separate copy of the status codes with the same values as StickersItemView.StickersStatus,
     * so a byte from either class means the same state.
     */
    public class StickersStatus{
        public static final byte SELECTED      = 0x5;          // Selected status
        public static final byte FAILED        = 0x3;          // Failed status
        public static final byte DOWNLOADING   = 0x4;          // Downloading status
        public static final byte DOWNLOAD      = 0x2;          // Non downloaded status
        public static final byte IDLE          = 0x1;          // The default status
    }
}
