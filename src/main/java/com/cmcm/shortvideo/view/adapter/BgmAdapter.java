/*
 * Binds the presenter's background-music list to RecyclerView rows. Each row shows the name, the
 * feature text and a download badge chosen by downloadState. Tapping an entry that is not
 * downloaded asks the presenter to download it. The callbacks update downloadState, post icon and
 * animation changes to the main thread, and, once the file is present, turn the row into a
 * selector that reports onBgmChanged. The adapter and presenter share the same BgmBO objects, so a
 * state change made here is what the next bind reads.
 */
package com.cmcm.shortvideo.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;

import java.util.List;

public class BgmAdapter
        extends RecyclerView.Adapter {
    Context context;
    BgmPresenter presenter;
    BgmPresenter.OnSoundEditListener soundEditListener;
    private List<BgmBO> bgmList;

    public BgmAdapter(Context context, BgmPresenter presenter, BgmPresenter.OnSoundEditListener changeSoundListener) {
        this.context = context;
        this.presenter = presenter;
        this.soundEditListener = changeSoundListener;
        // Keeps the list object the presenter holds at this moment; if the presenter later assigns
        // a new list, this adapter still shows the old one.
        this.bgmList = this.presenter.bgmList;
    }

    @Override
    public int getItemCount() {
        return this.bgmList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_* attributes on the item's root are not applied.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_bgm, null);

        ViewHolder holder = new ViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final BgmBO bgm = this.bgmList.get(position);
        viewHolder.nameText.setText(bgm.name);
        viewHolder.featureText.setText(bgm.feature);
        // States 0 (not downloaded) and 3 (failed) both offer a download. State 1 makes the row
        // selectable, and state 2 shows the downloading icon with a click that does nothing.
        switch (bgm.downloadState) {
            case 0:
            case 3:
                // One animation object per bind is shared by all the callbacks, so each of them
                // can cancel the rotation that onStart started.
                final Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.rotate);
                viewHolder.downloadLayout.setVisibility(View.VISIBLE);
                viewHolder.downloadIcon.setImageResource(R.drawable.live_shootvideo_edit_down_arrow_ico);
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so repeated taps do not start a second download.
                        // onFailed restores it directly, and the success paths restore it by
                        // installing a new click listener.
                        viewHolder.container.setClickable(false);
                        BgmAdapter.this.presenter.download(bgm, new BgmPresenter.OnBgmDownloadListener() {
                            @Override
                            public void onStart() {
                                // The state changes immediately, but view changes are posted,
                                // because the callbacks are not assumed to run on the main thread.
                                bgm.downloadState = 2;
                                if (BgmAdapter.this.soundEditListener != null) {
                                    BgmAdapter.this.soundEditListener.onEditStart();
                                }
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.downloadIcon.setImageResource(R.drawable.live_shootvideo_edit_downloading_ico);
                                        viewHolder.downloadIcon.startAnimation(animation);
                                    }
                                });
                            }

                            @Override
                            public void onFinish() {
                                bgm.downloadState = 1;
                                if (BgmAdapter.this.soundEditListener != null) {
                                    BgmAdapter.this.soundEditListener.onEditFinish();
                                }
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        animation.cancel();
                                        viewHolder.downloadIcon.clearAnimation();
                                        // The holder may have been recycled for another row while
                                        // the download ran. In that case, notifyItemChanged
                                        // rebinds the original position from downloadState 1
                                        // instead of changing this holder.
                                        if (viewHolder.getAdapterPosition() != position) {
                                            BgmAdapter.this.notifyItemChanged(position);
                                            return;
                                        }
                                        viewHolder.downloadLayout.setVisibility(View.GONE);
                                        viewHolder.container.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                BgmAdapter.this.soundEditListener.onBgmChanged(bgm);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onAlreadyDownloaded() {
                                // Does the same as onFinish, except that onEditFinish is not
                                // reported.
                                bgm.downloadState = 1;
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        animation.cancel();
                                        viewHolder.downloadIcon.clearAnimation();
                                        if (viewHolder.getAdapterPosition() != position) {
                                            BgmAdapter.this.notifyItemChanged(position);
                                            return;
                                        }
                                        viewHolder.downloadLayout.setVisibility(View.GONE);
                                        viewHolder.container.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                BgmAdapter.this.soundEditListener.onBgmChanged(bgm);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailed(final String message) {
                                // State 3 makes the next bind offer the download again, and
                                // notifyItemChanged triggers that rebind with a fresh click
                                // handler.
                                bgm.downloadState = 3;
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        animation.cancel();
                                        viewHolder.downloadIcon.clearAnimation();
                                        viewHolder.downloadIcon.setImageResource(R.drawable.live_shootvideo_edit_down_arrow_ico);
                                        viewHolder.container.setClickable(true);

                                        BgmAdapter.this.notifyItemChanged(position);
                                        // The failure message is shown as a toast only while
                                        // CommonConflict.hasConflictA is set.
                                        if (CommonConflict.hasConflictA) {
                                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

                return;
            case 1:
                viewHolder.downloadLayout.setVisibility(View.GONE);
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BgmAdapter.this.soundEditListener.onBgmChanged(bgm);
                    }
                });
                return;
            case 2:
                // A row rebound mid-download shows the downloading icon without the rotation, and
                // its empty listener stops a second download from starting.
                viewHolder.downloadLayout.setVisibility(View.VISIBLE);
                viewHolder.downloadIcon.setImageResource(R.drawable.live_shootvideo_edit_downloading_ico);
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                return;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so these ids cannot tell rows apart.
        return 0L;
    }

    /**
     * Looks up the row's views once from item_bgm, so binding does not repeat findViewById.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {
        public TextView featureText;
        public ImageView downloadIcon;
        public ViewGroup container;
        public ViewGroup downloadLayout;
        public TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.container = ((ViewGroup) itemView.findViewById(R.id.layout_container));
            this.downloadLayout = ((ViewGroup) itemView.findViewById(R.id.layout_download));
            this.nameText = ((TextView) itemView.findViewById(R.id.txt_name));
            this.featureText = ((TextView) itemView.findViewById(R.id.txt_feature));
            this.downloadIcon = ((ImageView) itemView.findViewById(R.id.img_download));
        }
    }
}
