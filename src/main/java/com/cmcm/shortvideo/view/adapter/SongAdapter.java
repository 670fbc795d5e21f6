/*
 * Supplies a list widget with background-music rows taken from the presenter's list, and previews
 * at most one track at a time through a single PlayerWrapper. getView builds three kinds of row: a
 * "no music" row first on page type 1, a licence row last when BgmBO.instanceCount is 0, and a
 * song row everywhere else. Tapping a song row's music area releases any previous player, creates
 * a new KewlPlayerVideoHolder and shows a spinner until its first prepare. On that prepare
 * playback starts, unless paused or stopped, and itemListener is told. The use button either
 * downloads the track through the presenter or reports it straight to the sound edit listener,
 * depending on downloadState. pausePlayback, resumePlayback, stopPlayback and reset act on the
 * shared fields playerWrapper, currentHolder, playingPosition, currentView, paused, ready and
 * playbackStopped.
 */
package com.cmcm.shortvideo.view.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.PressAlphaImageView;
import com.cmcm.view.RoundRectImageView;
import com.ralviria.recordlib.service.util.ClickBlocker;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * playingPosition and currentView point at the row whose player is loading or playing, so getView
 * can return that same view object while the list scrolls and keep its spinner and button state.
 */
public class SongAdapter extends BaseAdapter {

    Context context;
    BgmPresenter presenter;
    BgmPresenter.OnSoundEditListener soundEditListener;
    /**
     * Refers to the same list object that presenter.bgmList held at construction, so addBgm also
     * changes the presenter's list.
     */
    public List<BgmBO> bgmList;
    SongSelectFra.MusicInfo musicInfo;

    /**
     * Static, so every adapter instance and every preview player it creates share one
     * configuration object.
     */
    static IKewlPlayerConfiguration configuration = new KewlPlayerConfiguration();
    PlayerWrapper playerWrapper;
    /**
     * Set by stopPlayback and cleared only by reset; onPlayerPrepared checks it to release a
     * player that finishes preparing after a stop.
     */
    boolean playbackStopped;
    /**
     * When true at first prepare, the player is not started; resumePlayback clears it after
     * deciding whether to restart.
     */
    boolean paused;
    /**
     * False from the moment a player is created until its first prepare; while false, further taps
     * on the same row (currentHolder) are ignored.
     */
    boolean ready = true;
    /**
     * Holder of the row that last began loading, or that was tapped while offline; null when
     * nothing is current.
     */
    public ViewHolder currentHolder;

    /**
     * List index of the current row, -1 when none; addBgm shifts it by one when a row is inserted
     * in front.
     */
    public int playingPosition = -1;

    /**
     * Holds a BgmBO.sortOrder value, not a list position; -1 until syncSelection finds a match.
     */
    private int selectedIndex = -1;

    /**
     * Copied from musicInfo.type: 1 adds the no-music row and reads the recorder activity, 2 reads
     * the edit activity, 3 hides the licence row and shows duration text unformatted.
     */
    private int pageType;

    View currentView;

    public OnItemClickListener itemListener;

    public interface OnItemClickListener {

        /**
         * Called from the first prepare callback only when playback goes ahead.
         */
        void onItemReady(ViewHolder holder, PlayerWrapper wrapper);

        /**
         * Called when the row that is currently playing is tapped again and its player is
         * released.
         */
        void onItemStopped(ViewHolder holder);

        /**
         * Called before the new player is created, with currentHolder as it was before the tapped
         * row becomes current, so it may be null.
         */
        void onItemStarted(ViewHolder holder);
    }

    /**
     * Forwards span clicks to a listener; updateDrawState is left empty, so the spanned text keeps
     * its normal paint instead of ClickableSpan's default underline and link colour.
     */
    static final class ListenerSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        public ListenerSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            //No-op
        }
    }

    /**
     * Ties one player to its row; the released flag lets the prepare callback free a player that
     * was given up before it finished preparing.
     */
    public static class PlayerWrapper {

        public KewlPlayerVideoHolder player;
        public boolean released;
        /**
         * Set only on the first successful prepare; pausePlayback reads it to tell a preparing
         * player from a started one.
         */
        public boolean playing;
        public IKewlPlayerCallback callback;
        ViewHolder holder;
        /**
         * Set from playingPosition after the player is created.
         */
        int position;

    }

    /**
     * Looks up each child view once per inflated song card; getView builds a new holder for every
     * new card.
     */
    public static class ViewHolder implements Serializable {

        public RoundRectImageView cover;
        public TextView name;
        public TextView author;
        public TextView duration;
        public TextView useButton;
        public PressAlphaImageView selectViwe;
        public FrameLayout musicPause;
        public FrameLayout musicLoading;
        public ImageView musicRotate;
        public FrameLayout musicRetry;
        public FrameLayout tailor;
        public View mUseButtonContainer;

        public ViewHolder(View itemView) {
            cover = (RoundRectImageView) itemView.findViewById(R.id.bgm_cover);
            name = (TextView) itemView.findViewById(R.id.name);
            author = (TextView) itemView.findViewById(R.id.artist);
            duration = (TextView) itemView.findViewById(R.id.duration);
            useButton = (TextView) itemView.findViewById(R.id.music_user_button);
            selectViwe = (PressAlphaImageView) itemView.findViewById(R.id.select_music);
            musicPause = (FrameLayout) itemView.findViewById(R.id.music_pause);
            musicLoading = (FrameLayout) itemView.findViewById(R.id.music_loading);
            musicRotate = (ImageView) itemView.findViewById(R.id.music_loading_rotate);
            musicRetry = (FrameLayout) itemView.findViewById(R.id.music_retry);
            tailor = (FrameLayout) itemView.findViewById(R.id.tailor_container);
            mUseButtonContainer = itemView.findViewById(R.id.music_user_button_container);
        }

    }

    /**
     * musicInfo must not be null. syncSelection runs before pageType is set, and it only uses
     * bgmList and musicInfo.
     */
    public SongAdapter(final Context context, BgmPresenter presenter, final BgmPresenter.OnSoundEditListener soundEditListener, SongSelectFra.MusicInfo musicInfo) {
        this.context = context;
        this.presenter = presenter;
        this.soundEditListener = soundEditListener;
        this.bgmList = presenter.bgmList;
        this.musicInfo = musicInfo;
        syncSelection();
        pageType = musicInfo.type;
    }

    /**
     * Scans the whole list for a sortOrder equal to musicInfo.index. For example, index 5 with a
     * row of sortOrder 5 gives selectedIndex 5. With no match, the field keeps its previous value,
     * which is -1 at first.
     */
    public final void syncSelection() {
        for (BgmBO bgmBO : this.bgmList) {
            if (bgmBO.sortOrder == this.musicInfo.index) {
                this.selectedIndex = bgmBO.sortOrder;
            }
        }
    }

    /**
     * Releases only while the player is actually playing; a paused or still-preparing player and
     * its wrapper are kept.
     */
    public final void releasePlayer() {
        if (playerWrapper != null && playerWrapper.player != null && playerWrapper.player.isPlaying()) {
            releaseWrapper(this.playerWrapper);
            playerWrapper = null;
        }
    }

    /**
     * Marks the wrapper released even when it has no player yet, so a prepare callback that
     * arrives later releases it. It always returns true.
     */
    private synchronized boolean releaseWrapper(PlayerWrapper wrapper) {
        if (wrapper.player != null) {
            wrapper.player.release((Runnable) null);
            wrapper.player = null;
            wrapper.playing = false;
        }
        wrapper.released = true;
        return true;
    }

    /**
     * Accepts null because currentHolder is null before any row is tapped. In both branches the
     * pause overlay and use button are hidden; offline, the retry overlay is hidden as well.
     */
    final void resetHolderState(final ViewHolder holder) {
        if (holder == null) {
            return;
        }
        if (NetworkUtil.isNetworkAvailable(this.context)) {
            holder.musicPause.setVisibility(View.GONE);
            holder.useButton.setVisibility(View.GONE);
            if (this.playingPosition != -1) {
                int index = this.bgmList.get(this.playingPosition).sortOrder;
                if (this.selectedIndex == index) {
                }
            }
        } else {
            holder.musicPause.setVisibility(View.GONE);
            holder.useButton.setVisibility(View.GONE);
            holder.musicRetry.setVisibility(View.GONE);
            holder.musicRetry.forceLayout();
        }
    }

    /**
     * Online, shows the pause overlay and use button in place of the select icon; offline, shows
     * only the retry overlay.
     */
    final void showReadyState(ViewHolder holder) {
        if (NetworkUtil.isNetworkAvailable(this.context)) {
            holder.musicPause.setVisibility(View.VISIBLE);
            holder.useButton.setVisibility(View.VISIBLE);
            hideSelectIcon(holder);
        } else {
            holder.musicRetry.setVisibility(View.VISIBLE);
        }
    }

    private static void hideSelectIcon(ViewHolder holder) {
        holder.selectViwe.setVisibility(View.GONE);
    }

    /**
     * If the player is missing or not yet started, only paused is set, so the first prepare will
     * not start it. Otherwise paused records whether the player was already stopped, so
     * resumePlayback restarts only a track that was playing when this ran.
     */
    public final void pausePlayback() {
        if (playerWrapper != null) {
            if (playerWrapper.player == null || !playerWrapper.playing) {
                paused = true;
                return;
            }
            paused = !playerWrapper.player.isPlaying();
            playerWrapper.player.pause();
        }
    }

    /**
     * A wrapper still waiting for its player is only flagged released; its prepare callback then
     * frees the player.
     */
    public final void stopPlayback() {
        if (playerWrapper != null) {
            if (playerWrapper.player != null) {
                releaseWrapper(playerWrapper);
                playerWrapper = null;
            } else {
                playerWrapper.released = true;
            }
        }
        playbackStopped = true;
    }

    /**
     * Restarts only when pausePlayback found the player running; paused is cleared in every case.
     */
    public final void resumePlayback() {
        if (playerWrapper != null) {
            if (playerWrapper.player != null && !paused) {
                playerWrapper.player.start();
            }
        }
        paused = false;
    }

    /**
     * stopPlayback sets playbackStopped, which is cleared at once so players created after the
     * reset are not released when they prepare.
     */
    public final void reset() {
        this.stopPlayback();
        this.playbackStopped = false;
        this.playingPosition = -1;
        this.currentHolder = null;
        this.notifyDataSetChanged();
        this.currentView = null;
    }

    @Override
    public int getCount() {
        return bgmList.size();
    }

    @Override
    public Object getItem(int position) {
        return bgmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches the three values returned by getItemViewType: 0 no music, 1 song, 2 licence.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Position 0 is checked first. With pageType 1, row 0 is type 0 even when it is also the last
     * row. With 10 rows and instanceCount 0, row 9 is type 2; all other rows are type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && pageType == 1) {
            return 0;
        } else if (position == bgmList.size() - 1 && BgmBO.instanceCount == 0) {
            return 2;
        }
        return 1;
    }

    /**
     * Casts context to the host activity, so pageType 2 needs a VideoEditActivity and pageType 1 a
     * ShortVideoRecorderActivity. Source is 1 when the activity's field is 1, otherwise 2, and -1
     * for other page types.
     */
    public final void trackBgmAction(int action, String bgm) {
        int source = -1;
        if (pageType == 2) {
            source = ((VideoEditActivity) context).editType == 1 ? 1 : 2;
        } else if (pageType == 1) {
            source = ((ShortVideoRecorderActivity) context).paramType == 1 ? 1 : 2;
        }
        new BaseTracerImpl("shorts_video_bgm").put("bgm", bgm).put("issdk", 2).put("source", source)
                .put("bsource", pageType).put("action", action).report();
    }

    /**
     * Apart from the cached playing view, a fresh card is inflated on every call and cardView
     * passed in is not reused.
     */
    @Override
    public View getView(final int position, View cardView, final ViewGroup parent) {
        // Returning the cached view keeps the loading animation and overlays of the playing row
        // when it scrolls back into sight.
        if (position == playingPosition && currentView != null) {
            return currentView;
        }
        switch (getItemViewType(position)) {
            case 0:
                cardView = LayoutInflater.from(context).inflate(R.layout.card_video_bgm_no_music, null);
                // The select mark is hidden when some song is already selected or
                // musicInfo.selectMusic is set.
                if (this.selectedIndex != -1 || this.musicInfo.selectMusic) {
                    View selectMusic = cardView.findViewById(R.id.select_music);
                    selectMusic.setVisibility(View.GONE);
                }
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickBlocker.shouldBlock()) {
                            return;
                        }

                        // Records the no-music choice in musicInfo before handing it to whichever
                        // host activity owns the list.
                        SongAdapter.this.musicInfo.selectNoMusic();
                        if (SongAdapter.this.context instanceof VideoEditActivity) {
                            final VideoEditActivity activity = (VideoEditActivity) SongAdapter.this.context;
                            // applyMusic with volume 0 runs later on the main thread, after the
                            // closeFragment call below has already run.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.applyMusic(musicInfo, 0.0F);
                                    activity.closeFragment();
                                }
                            });

                            activity.closeFragment();
                        } else {
                            if (SongAdapter.this.context instanceof ShortVideoRecorderActivity) {
                                ShortVideoRecorderActivity activity = (ShortVideoRecorderActivity) SongAdapter.this.context;
                                activity.currentFragment.applyBgm(false, null);
                                activity.onBackPressed();
                            }
                        }

                    }
                });
                break;
            case 2:
                cardView = LayoutInflater.from(context).inflate(R.layout.card_video_bgm_ccl, null);
                // On page type 3 the licence view is still returned, only hidden.
                if (pageType == 3) {
                    cardView.setVisibility(View.GONE);
                }
                cardView.findViewById(R.id.bgm_ccl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityAct.openPage(context, "http://creativecommons.org/licenses/by/3.0/", false);
                        // Marks paused when a player exists but is not running, so a later
                        // resumePlayback does not restart it.
                        if (playerWrapper != null && playerWrapper.player != null
                                && !playerWrapper.player.isPlaying()) {
                            paused = true;
                        }
                    }
                });
                break;
            case 1:
                cardView = LayoutInflater.from(context).inflate(R.layout.card_video_bgm, null);
                final ViewHolder holder = new ViewHolder(cardView);
                cardView.setTag(holder);
                final View itemCard = cardView;
                final BgmBO bgm = bgmList.get(position);
                if (TextUtils.isEmpty(bgm.name)) {
                    holder.name.setText(context.getResources().getString(R.string.short_video_unknown_music));
                } else {
                    holder.name.setText(bgm.name);
                }

                if (TextUtils.isEmpty(bgm.artist)) {
                    holder.author.setText(context.getResources().getString(R.string.short_video_unknown_author));
                } else {
                    holder.author.setText(bgm.artist);
                }

                if (pageType == 3) {
                    holder.duration.setText(bgm.duration);
                    holder.cover.setImageResource(R.drawable.live_shootvideo_recording_music_cover_default);
                    holder.cover.loadImage(bgm.album, R.drawable.live_shootvideo_recording_music_cover_default);
                } else {
                    holder.cover.loadImage(bgm.album, R.drawable.live_shootvideo_recording_music_cover_default);
                    // Duration is whole seconds as text. "125" gives 125/60 = 2, shown as "02",
                    // and 125%60 = 5, shown as ":05", so "02:05". "600" gives "10:00", and null or
                    // empty gives "00:00". parseInt throws on text that is not a number.
                    int bgmTime = 0;
                    if (bgm.duration != null && !bgm.duration.isEmpty()) {
                        bgmTime = Integer.parseInt(bgm.duration);
                    }
                    String minutes = (bgmTime / 60 < 10 ? "0" : "") + bgmTime / 60;
                    if (bgmTime % 60 < 10) {
                        holder.duration.setText(minutes + ":0" + bgmTime % 60);
                    } else {
                        holder.duration.setText(minutes + ":" + bgmTime % 60);
                    }
                }

                // A rebuilt card for the playing row shows the ready state; every other card is
                // reset.
                if (position == playingPosition) {
                    showReadyState(holder);
                } else {
                    resetHolderState(holder);
                }

                // Compares against sortOrder because selectedIndex stores a sortOrder, not a
                // position.
                if (this.selectedIndex != bgm.sortOrder) {
                    hideSelectIcon(holder);
                }

                // Shared by the music area and the tail of the artist text. It starts, stops or
                // switches the single preview player.
                final View.OnClickListener playListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickBlocker.shouldBlock()) {
                            return;
                        }
                        // Offline, the tapped row becomes current and shows retry, and any running
                        // player is paused; no player is created.
                        if (!NetworkUtil.isNetworkAvailable(SongAdapter.this.context)) {
                            Toast.makeText(context, R.string.no_net_error, Toast.LENGTH_SHORT).show();
                            resetHolderState(currentHolder);
                            showReadyState(holder);
                            playingPosition = position;
                            currentHolder = holder;
                            currentView = itemCard;
                            if (playerWrapper != null && playerWrapper.player != null && playerWrapper.player.isPlaying()) {
                                playerWrapper.player.pause();
                            }
                            return;
                        }


                        // Blocks repeated taps on a row whose player is still preparing; a tap on
                        // a different row still goes through.
                        if (!ready && holder == currentHolder) {
                            return;
                        }
                        holder.musicRetry.setVisibility(View.INVISIBLE);

                        if (currentHolder != null) {
                            currentHolder.musicRetry.setVisibility(View.INVISIBLE);
                        }

                        // Reports action 1 with "local" when musicInfo.index is -2, otherwise with
                        // the row's sortOrder.
                        trackBgmAction(1, musicInfo.index == -2 ? "local" : bgm.sortOrder + "");

                        // A tap on the row that is playing releases its player and clears the
                        // current position, which makes the row a play/stop toggle.
                        if (position == playingPosition && playerWrapper != null
                                && playerWrapper.player != null && playerWrapper.player.isPlaying()) {
                            releaseWrapper(playerWrapper);
                            resetHolderState(holder);
                            playingPosition = -1;
                            currentView = null;
                            if (itemListener != null) {
                                itemListener.onItemStopped(holder);
                            }
                            return;
                        } else {
                            // Any earlier wrapper is released first, so at most one player exists.
                            // A still-preparing one is flagged and freed by its own callback.
                            if (playerWrapper != null) {
                                releaseWrapper(playerWrapper);
                            }

                            final PlayerWrapper wrapper = new PlayerWrapper();
                            playerWrapper = wrapper;
                            playerWrapper.holder = holder;

                            // Clears the spinner and overlays on the previous row before the
                            // tapped row takes over.
                            if (currentHolder != null) {
                                resetHolderState(currentHolder);
                                currentHolder.musicLoading.setVisibility(View.INVISIBLE);
                                currentHolder.musicRotate.clearAnimation();
                            }

                            if (itemListener != null) {
                                itemListener.onItemStarted(currentHolder);
                            }

                            // A new wrapper never has a player yet, so this branch runs on every
                            // switch.
                            if (wrapper.player == null) {
                                ready = false;
                                wrapper.callback = new IKewlPlayerCallback() {

                                    // Only the first prepare event is acted on; later ones just
                                    // keep the flag false.
                                    private boolean firstPrepare = true;

                                    @Override
                                    public void onPlayerError(int what, int extra) {

                                    }

                                    @Override
                                    public void onPlayerPrepared() {
                                        // The wrapper was given up, by a switch or a stop, before
                                        // preparing finished, so the player is freed instead of
                                        // shown.
                                        if (wrapper.released) {
                                            releaseWrapper(wrapper);
                                        } else {

                                            if (firstPrepare) {

                                                ViewHolder wrapperHolder = wrapper.holder;
                                                wrapperHolder.musicLoading.setVisibility(View.INVISIBLE);
                                                wrapperHolder.musicRotate.clearAnimation();
                                                ready = true;

                                                // playbackStopped makes a player that prepares after
                                                // stopPlayback get released rather than started.
                                                if (wrapper.player == null || playbackStopped || wrapper.released) {
                                                    if (wrapper.player != null) {
                                                        releaseWrapper(wrapper);
                                                    }
                                                } else {
                                                    wrapper.playing = true;
                                                    // paused holds back the start when the host paused
                                                    // during loading; it is then cleared so
                                                    // resumePlayback will not restart.
                                                    if (!paused && !wrapper.player.isPlaying()) {
                                                        wrapper.player.start();
                                                    }
                                                    paused = false;
                                                    if (itemListener != null) {
                                                        itemListener.onItemReady(wrapperHolder, wrapper);
                                                    }
                                                    showReadyState(wrapperHolder);

                                                }
                                            }
                                            firstPrepare = false;
                                        }
                                    }

                                    @Override
                                    public void onPlayerPlayingTick(long current, long total) {

                                    }

                                    @Override
                                    public void onPlayerEnd() {

                                    }

                                    @Override
                                    public void onPlayerInfo(int what, int extra) {

                                    }
                                };

                                wrapper.player = new KewlPlayerVideoHolder(context, configuration, true);
                                wrapper.player.setCallback(wrapper.callback);
                                // A downloaded local file is preferred; the remote URL is used
                                // while filePath is empty.
                                wrapper.player.setVideoPath(TextUtils.isEmpty(bgm.filePath) ? bgm.fileUrl : bgm.filePath);
                                // Started at once; the spinner below stays until the first prepare
                                // callback hides it.
                                wrapper.player.start();

                                //Show loading.
                                holder.musicLoading.setVisibility(View.VISIBLE);

                                // Spinner turns a full circle about its centre every 2000 ms and
                                // repeats without end until clearAnimation.
                                RotateAnimation animation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                animation.setInterpolator(new LinearInterpolator());
                                animation.setDuration(2000);
                                animation.setFillAfter(true);
                                animation.setRepeatCount(Animation.INFINITE);
                                animation.setRepeatMode(Animation.RESTART);
                                holder.musicRotate.startAnimation(animation);

                                // Set only after the player exists, so the wrapper's callback and
                                // later taps see the new row as current.
                                currentHolder = holder;
                                playingPosition = position;
                                wrapper.position = playingPosition;
                                currentView = itemCard;
                            }
                        }
                    }
                };
                if(pageType != 3 && !TextUtils.isEmpty(bgm.artist)) {
                    // For page types other than 3 with a non-empty artist, this replaces the
                    // author text set above. bgm.artist.length() needs a non-null
                    // artist here.
                    SpannableString spannable = new SpannableString(bgm.artist);
                    // Example "Adele": characters 0 to 3 get an inert span and characters 4 onward
                    // get playListener, so only the tail of the name starts playback. The inert
                    // span applies to at most the first three characters.
                    spannable.setSpan(new ListenerSpan(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }), 0, bgm.artist.length() > 3 ? 3 : bgm.artist.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (bgm.artist.length() > 3) {
                        spannable.setSpan(new ListenerSpan(playListener), 4, bgm.artist.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.author.setText(spannable);
                    // Without LinkMovementMethod the TextView would not pass touches to the
                    // ClickableSpans.
                    holder.author.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // The whole music area plays or stops the preview, the same as the artist tail.
                View musicLayout = cardView.findViewById(R.id.music_container);
                musicLayout.setOnClickListener(playListener);

                // The listener is chosen when the card is built, so a downloadState change shows
                // up only after getView builds the card again. 0 and 3 download, 1 uses the track
                // directly, 2 ignores taps.
                switch (bgm.downloadState) {
                    case 0:
                    case 3: {
                        holder.mUseButtonContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (ClickBlocker.shouldBlock()) {
                                    return;
                                }

                                // Offline: playback is paused and the row switches to the retry
                                // overlay without contacting the presenter.
                                if (!NetworkUtil.isNetworkAvailable(SongAdapter.this.context)) {
                                    pausePlayback();
                                    holder.musicRetry.setVisibility(View.VISIBLE);
                                    holder.musicPause.setVisibility(View.GONE);
                                    holder.useButton.setVisibility(View.GONE);
                                    Toast.makeText(context, R.string.no_net_error, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                presenter.download(bgm, new BgmPresenter.OnBgmDownloadListener() {
                                    @Override
                                    public void onStart() {
                                        //下载开始
                                        bgm.downloadState = 2;
                                        if (soundEditListener != null) {
                                            soundEditListener.onEditStart();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        //下载成功
                                        bgm.downloadState = 1;
                                        if (soundEditListener != null) {
                                            soundEditListener.onBgmChanged(bgm);
                                        }
                                        // Reports action 2, the same key as the play report:
                                        // "local" or the sortOrder.
                                        trackBgmAction(2, musicInfo.index == -2 ? "local" : bgm.sortOrder + "");

                                        // A player that is not running is marked paused, so
                                        // resumePlayback leaves it stopped.
                                        if (playerWrapper != null) {
                                            if (playerWrapper.player != null && !playerWrapper.player.isPlaying()) {
                                                paused = true;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        // Only the view updates are posted to the UI thread; the
                                        // state changes below run on the thread that called
                                        // onFailed.
                                        MainThreadHandler.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pausePlayback();
                                                holder.musicRetry.setVisibility(View.VISIBLE);
                                                holder.musicPause.setVisibility(View.GONE);
                                                holder.useButton.setVisibility(View.GONE);
                                            }
                                        });
                                        //下载失败
                                        bgm.downloadState = 3;
                                        // Removes any partial file, and the cleared path makes the
                                        // next preview use fileUrl again.
                                        File file = new File(bgm.filePath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        bgm.filePath = "";
                                        if (soundEditListener != null) {
                                            soundEditListener.onEditCancel();
                                        }
                                    }

                                    @Override
                                    public void onAlreadyDownloaded() {
                                        //手动修改状态为已下载
                                        bgm.downloadState = 1;
                                    }
                                });
                            }
                        });
                        break;
                    }
                    case 1: {
                        holder.mUseButtonContainer.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View arg0) {
                                 // Same debounce as the other buttons; after that the already
                                 // downloaded track is passed straight to the listener and
                                 // reported.
                                 if (ClickBlocker.shouldBlock()) {
                                     return;
                                 }
                                 if (soundEditListener != null) {
                                     soundEditListener.onBgmChanged(bgm);
                                 }
                                 trackBgmAction(2, musicInfo.index == -2 ? "local" : bgm.sortOrder + "");

                             }
                        });
                        break;
                    }
                    case 2: {
                        // While a download is running, taps on the use button do nothing beyond
                        // the debounce check.
                        holder.mUseButtonContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (ClickBlocker.shouldBlock()) {
                                    return;
                                }
                            }
                        });
                        break;
                    }
                }
                break;

        }
        return cardView;
    }

    /**
     * Inserting at index 0 shifts every row down, so playingPosition follows its row. The list
     * widget learns of the new row only when notifyDataSetChanged is called.
     */
    public final void addBgm(BgmBO bgm) {
        bgmList.add(0, bgm);
        if (playingPosition != -1) {
            playingPosition++;
        }
    }

    /**
     * Returns null both when there is no wrapper and when the wrapper's player was released or not
     * yet created.
     */
    public final KewlPlayerVideoHolder getPlayer() {
        if (playerWrapper == null) {
            return null;
        }
        return playerWrapper.player;
    }

}
