/*
 * Binds the list of dance music tracks. Each row shows name, author, level, duration, use count
 * and cover, plus play, use and tag buttons. The owning activity and presenter set the public
 * state fields (playingIndex, playing, loading, targetPosition) and this adapter's own paused and
 * showPauseIcon flags. Together those fields decide which row shows the spinner, pause view, hint
 * or reload text. All three buttons share one onClick, which finds the row from the position
 * stored in the view's tag. Locked songs open a share dialog, and the ShareCallBackEvent that
 * follows triggers an unlock request whose success unlocks the row in place.
 */
package com.cmcm.bodydance.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.msg.DanceMusicUnlockResultMsg;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.bodydance.presernter.MusicPlayPresenter;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.view.ui.TailorBar;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.view.AsImageView;
import com.torrovex.cmvideo.chat.event.ShareCallBackEvent;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 选择音乐页面的列表adapter
 */
public class DanceMusicAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * May be null; the play and use branches in onClick do nothing without it.
     */
    public MusicPlayPresenter presenter;

    /**
     * Assigned from outside. getItemCount tolerates null, but onBindViewHolder and onClick index
     * into it directly.
     */
    public List<DanceMusicBean> musicList;

    /**
     * 正在播放的音乐位置
     */
    public int playingIndex;

    /**
     * 目标位置
     */
    public int targetPosition;

    /**
     * While true, the row at targetPosition shows the reload text, and locked rows lose their
     * Unlock styling.
     */
    public boolean loading;

    /**
     * Together with playingIndex and paused, this chooses between the spinning playing icon and
     * the pause view for the current row.
     */
    public boolean playing;

    /**
     * 是否被暂停了
     */
    private boolean paused;

    /**
     * Copied into the share dialog whenever a locked song's use button is tapped.
     */
    public String shareUrl;
    public String shareText;

    /**
     * When set, the playing row shows the hint view and hides both playback indicators.
     */
    private boolean showPauseIcon;

    private DanceMusicActivity activity;

    /**
     * If it is null, tapping a locked song does nothing.
     */
    private ShareDialogFragment shareDialog;

    /**
     * 最近一次点击的位置
     */
    private int clickedPosition;

    /**
     * The song whose share dialog was opened last; the next ShareCallBackEvent consumes it and
     * clears it.
     */
    private DanceMusicBean unlockBean;

    public DanceMusicAdapter(DanceMusicActivity activity, MusicPlayPresenter presenter, ShareDialogFragment shareDialog) {
        this.activity = activity;
        this.presenter = presenter;
        this.shareDialog = shareDialog;
        // Registration on the default EventBus is what lets onEventMainThread receive share
        // results.
        EventBus.getDefault().register(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dance_music_item, parent, false);
        return new DanceMusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        DanceMusicViewHolder vHolder = (DanceMusicViewHolder) holder;

        final DanceMusicBean bean = musicList.get(position);

        if (TextUtils.isEmpty(bean.getName())) {
            vHolder.nameText.setText(activity.getResources().getString(R.string.short_video_unknown_music));
        } else {
            vHolder.nameText.setText(bean.getName());
        }

        // The level match ignores case. Any other value, null included, hides the level icon.
        if ("a".equalsIgnoreCase(bean.getLevel())) {
            vHolder.levelIcon.setVisibility(View.VISIBLE);
            vHolder.levelIcon.setImageResource(R.drawable.music_a);
        } else if ("b".equalsIgnoreCase(bean.getLevel())) {
            vHolder.levelIcon.setVisibility(View.VISIBLE);
            vHolder.levelIcon.setImageResource(R.drawable.music_b);
        } else if ("c".equalsIgnoreCase(bean.getLevel())) {
            vHolder.levelIcon.setVisibility(View.VISIBLE);
            vHolder.levelIcon.setImageResource(R.drawable.music_c);
        } else if ("s".equalsIgnoreCase(bean.getLevel())) {
            vHolder.levelIcon.setVisibility(View.VISIBLE);
            vHolder.levelIcon.setImageResource(R.drawable.music_s);
        } else {
            vHolder.levelIcon.setVisibility(View.GONE);
        }

        vHolder.nameText.setSingleLine();

        // The marquee scrolls only while the view is selected; a limit of -1 repeats it forever.
        // Other rows are cut with an ellipsis.
        if (playingIndex == position) {
            vHolder.nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            vHolder.nameText.setMarqueeRepeatLimit(-1);
            vHolder.nameText.setSelected(true);
        } else {
            vHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (TextUtils.isEmpty(bean.getAuthor())) {
            vHolder.authorText.setText(activity.getResources().getString(R.string.short_video_unknown_author));
        } else {
            vHolder.authorText.setText(bean.getAuthor());
        }

        if (position == playingIndex && playing && !paused) {
            vHolder.playingIcon.setVisibility(View.VISIBLE);
            // The rotation is created once per holder and restarted on later binds. A full turn
            // takes 2000 ms around the view's centre.
            if (vHolder.loadingRotate.getAnimation() == null) {
                RotateAnimation playAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
                playAnim.setInterpolator(new LinearInterpolator());
                playAnim.setDuration(2000);
                playAnim.setFillAfter(true);
                playAnim.setRepeatCount(RotateAnimation.INFINITE);
                playAnim.setRepeatMode(RotateAnimation.RESTART);
                vHolder.loadingRotate.setAnimation(playAnim);
            }
            vHolder.loadingRotate.getAnimation().start();
        } else {
            vHolder.playingIcon.setVisibility(View.GONE);
            if (vHolder.loadingRotate.getAnimation() != null)
                vHolder.loadingRotate.getAnimation().cancel();
        }

        if (position == playingIndex && !paused && !playing) {
            vHolder.pauseView.setVisibility(View.VISIBLE);
        } else {
            vHolder.pauseView.setVisibility(View.GONE);
        }

        // The hint overrides both playback indicators on the playing row.
        if (position == playingIndex && showPauseIcon) {
            vHolder.hintView.setVisibility(View.VISIBLE);
            vHolder.pauseView.setVisibility(View.GONE);
            vHolder.playingIcon.setVisibility(View.GONE);
        } else {
            vHolder.hintView.setVisibility(View.GONE);
        }
        // There are three button states. The loading target shows reload. A locked song shows
        // Unlock, with a lock icon and a smaller right padding. Everything else shows the check
        // text. While loading, locked rows other than the target fall into the third branch.
        if (loading && position == targetPosition) {
            vHolder.useButton.setBackgroundResource(R.drawable.danceprops_buy_radio);
            vHolder.useButton.setPadding(DimenUtils.dp2px(22), DimenUtils.dp2px(8), DimenUtils.dp2px(22), DimenUtils.dp2px(8));
            vHolder.lockIcon.setVisibility(View.INVISIBLE);
            vHolder.useButton.setText(activity.getString(R.string.dance_music_reload));
        } else if (!loading && bean.getLock() == 1) {
            vHolder.useButton.setBackgroundResource(R.drawable.dance_music_btn_bg);
            vHolder.useButton.setPadding(DimenUtils.dp2px(22), DimenUtils.dp2px(8), DimenUtils.dp2px(7), DimenUtils.dp2px(8));
            vHolder.lockIcon.setVisibility(View.VISIBLE);
            vHolder.useButton.setText("Unlock");
        } else {
            vHolder.useButton.setBackgroundResource(R.drawable.danceprops_buy_radio);
            vHolder.lockIcon.setVisibility(View.INVISIBLE);
            vHolder.useButton.setPadding(DimenUtils.dp2px(22), DimenUtils.dp2px(8), DimenUtils.dp2px(22), DimenUtils.dp2px(8));
            vHolder.useButton.setText(activity.getString(R.string.dance_music_check));
        }
        // getLength is multiplied by 1000 before formatting, so it is treated as seconds.
        vHolder.durationText.setText(TailorBar.formatTime(bean.getLength() * 1000l));
        vHolder.coverImage.setImageURI(Uri.parse(bean.getImage()));

        activity.getResources().getDrawable(R.drawable.live_shootvideo_recording_music_cover_default_192);
        activity.getResources().getDrawable(R.drawable.live_shootvideo_recording_music_cover_default_192);
        activity.getResources().getDrawable(R.drawable.live_shootvideo_recording_music_cover_default_192);

        vHolder.useCountText.setText(formatUseCount(String.valueOf(bean.getVideoNum())));

        vHolder.useButton.setVisibility(View.VISIBLE);
        // Each button stores its row position here, and onClick reads it back to find the song.
        vHolder.useButton.setTag(position);
        vHolder.tagButton.setTag(position);
        vHolder.playButton.setTag(position);
    }

    @SuppressLint("StringFormatMatches")
    private String formatUseCount(String videoNumInString) {
        DecimalFormat df = new DecimalFormat("###,###");
        String videoCountInString = "";
        try {
            videoCountInString = String.format(activity.getString(R.string.dancemusic_vedio), df.format(Double.parseDouble(videoNumInString)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoCountInString;
    }

    @Override
    public int getItemCount() {
        return musicList == null ? 0 : musicList.size();
    }

    @Override
    public void onClick(View v) {
        // The tag was set in onBindViewHolder. Positions at or past the list size are ignored,
        // since the list may have shrunk after binding.
        clickedPosition = (Integer) v.getTag();
        if (clickedPosition >= musicList.size()) {
            return;
        }

        DanceMusicBean bean = musicList.get(clickedPosition);

        switch (v.getId()) {
            case R.id.music_play:
                new StringBuilder("music ").append(clickedPosition);
                if (presenter != null) {
                    // There are three cases: pause when this row is audibly playing, resume when
                    // both adapter and presenter are paused on this row, and otherwise start the
                    // tapped song from scratch. autoPlay follows whether sound is playing
                    // afterwards.
                    if (!paused && presenter.videoHolder.isPlaying() && clickedPosition == playingIndex) {
                        presenter.pausePlayback();
                        presenter.autoPlay = false;
                        paused = true;
                    } else if (paused && presenter.paused && clickedPosition == playingIndex) {
                        presenter.resumePlayback();
                        presenter.autoPlay = true;
                        paused = false;
                    } else {
                        presenter.playMusic(bean);
                        presenter.autoPlay = true;
                        paused = false;
                    }
                    // The bean records its list position before the presenter is updated. Both the
                    // old and the new playing rows are then redrawn, and the same row twice when
                    // they match.
                    bean.setPosition(clickedPosition);
                    presenter.updateMusicState(false, bean);
                    int oldIndex = playingIndex;
                    playingIndex = clickedPosition;
                    notifyItemChanged(oldIndex);
                    notifyItemChanged(playingIndex);
                }
                break;
            case R.id.music_user_button:
                new StringBuilder("user ").append(clickedPosition);
                // A locked song opens the share dialog instead of being used. The unlock request
                // is sent from onEventMainThread for the song whose share dialog was opened last.
                if (bean.getLock() == 1) {
                    VideoDataInfo videoDataInfo = new VideoDataInfo();
                    videoDataInfo.shareUrl = shareUrl;
                    videoDataInfo.hasTwoText = true;
                    // The share preview image is the current account's head image URL.
                    videoDataInfo.captureUrl = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                    videoDataInfo.mDanceMusicName = bean.getName();
                    // This returns before unlockBean is set, so a missing dialog leaves no pending
                    // unlock.
                    if (shareDialog == null) {
                        return;
                    }
                    shareDialog.shareType = 529;
                    shareDialog.shareFrom = 0;
                    shareDialog.videoInfo = videoDataInfo;
                    shareDialog.shareText = shareText;
                    unlockBean = bean;
                    shareDialog.show(activity.getSupportFragmentManager(), "ShareDialog");
                } else if (presenter != null) {
                    presenter.updateMusicState(false, bean);
                    targetPosition = clickedPosition;
                    presenter.selectMusic(bean);
                    reportBgmTrack(bean.getIndex(), 2);
                }

                break;
            case R.id.music_tag:
                // The tag page title is the song name with spaces removed and a leading #, so
                // "Dance Now" becomes "#DanceNow". Other whitespace is kept.
                Intent intent = new Intent(activity, VideoTagActivity.class);
                String t = "#" + bean.getName().replaceAll(" ", "");
                intent.putExtra(VideoTagActivity.EXTRA_TAG_TITLE, t);
                intent.putExtra(VideoTagActivity.EXTRA_FROM, 1);
                activity.startActivity(intent);
                paused = false;
                reportBgmTrack(bean.getIndex(), 5);
                break;
            default:
                break;
        }
    }

    /**
     * Only the playing row is redrawn, because only that row reads showPauseIcon.
     */
    public final void setShowPauseIcon(boolean enable) {
        showPauseIcon = enable;
        notifyItemChanged(playingIndex);
    }

    /**
     * isnew is reported as 2 when the config flag is true and 1 otherwise.
     */
    private static void reportBgmTrack(String bgm, int type) {
        new BaseTracerImpl("shorts_bodydance_bgm").put("bgm", bgm).put("action", type)
                .put("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1).report();
    }


    public void onEventMainThread(ShareCallBackEvent event) {

        // The pending song is taken and cleared before the state check. Each opened dialog
        // therefore leads to at most one unlock request, and an event with no pending song does
        // nothing.
        final DanceMusicBean target = unlockBean;
        unlockBean = null;
        if (event.state == 0 && target != null) {
            DanceMusicUnlockResultMsg msg = new DanceMusicUnlockResultMsg(target.getIndex(), new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object result) {
                    // When errorCode is 1 and the result is 1, the song is unlocked locally. When
                    // errorCode is 1 with any other result, nothing changes. Any other errorCode
                    // shows the network error toast.
                    if (errorCode == 1) {
                        if ((int) result == 1) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (musicList != null && musicList.size() != 0) {
                                        // The song is found by identity in the current list
                                        // instead of by its old position, so a changed list still
                                        // updates the right row. A song no longer in the list is
                                        // skipped.
                                        int pos = musicList.indexOf(target);
                                        if (pos >= 0) {
                                            musicList.get(pos).setLock(0);
                                            notifyItemChanged(pos);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.net_err), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            // Queues the unlock request; the callback above handles the reply.
            HttpManager.getInstance().add(msg);
        }

    }


    /**
     * Looks up each view once per holder. Only the play, use and tag views send clicks to the
     * adapter's shared onClick.
     */
    final class DanceMusicViewHolder extends RecyclerView.ViewHolder {
        public View playButton;
        public View pauseView;
        public View playingIcon;
        public View hintView;
        public TextView nameText;
        public TextView authorText;
        public TextView durationText;
        public TextView useButton;
        public TextView tagButton;
        public TextView useCountText;
        public ImageView levelIcon;
        public AsImageView coverImage;
        public ImageView loadingRotate;
        public ImageView lockIcon;

        public DanceMusicViewHolder(View itemView) {
            super(itemView);

            playButton = itemView.findViewById(R.id.music_play);
            pauseView = itemView.findViewById(R.id.music_pause);
            playingIcon = itemView.findViewById(R.id.music_playing_icon);
            hintView = itemView.findViewById(R.id.music_user_hint);
            nameText = (TextView) itemView.findViewById(R.id.name);
            authorText = (TextView) itemView.findViewById(R.id.author);
            durationText = (TextView) itemView.findViewById(R.id.duration);
            useButton = (TextView) itemView.findViewById(R.id.music_user_button);
            tagButton = (TextView) itemView.findViewById(R.id.music_tag);
            useCountText = (TextView) itemView.findViewById(R.id.use_number);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            coverImage = (AsImageView) itemView.findViewById(R.id.music_icon);
            loadingRotate = (ImageView) itemView.findViewById(R.id.music_loading_rotate);
            lockIcon = (ImageView) itemView.findViewById(R.id.lock_icon);

            playButton.setOnClickListener(DanceMusicAdapter.this);
            useButton.setOnClickListener(DanceMusicAdapter.this);
            tagButton.setOnClickListener(DanceMusicAdapter.this);
        }
    }

}
