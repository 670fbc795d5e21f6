/*
 * Edits the sound of a clip. The screen has a sound effect timeline with its own seek bar, sliders
 * for background music and original track volume, and a horizontal list of music tracks loaded
 * page by page. When editing starts, onEditStart2 snapshots the volumes and sound effect sections
 * held by the shared MediaEditHelper, and onConfirmed writes that snapshot back. Choosing a track
 * arrives through onBgmChanged: it pauses playback, lets the presenter prepare the track, adds a
 * section at the timeline's current percentage and seeks to that section. During playback,
 * onProgress moves the seek bar unless the user is dragging it, and dragging seeks the processor.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.shortvideo.view.adapter.BgmAdapter;
import com.cmcm.shortvideo.view.ui.SoundEffectBar;
import com.cmcm.shortvideo.view.ui.SoundSeekBar;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.model.base.SoundEffectSec;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.util.ArrayList;

public class SoundEditFra extends EditBaseFra
        implements View.OnClickListener, BgmPresenter.OnSoundEditListener {
    static final String TAG = SoundEditFra.class.getCanonicalName();
    SoundEffectBar soundEffectBar;
    SoundSeekBar soundEffectSeekBar;
    SoundSeekBar soundTrackSeekBar;
    /**
     * Taken from the base class in onCreate so that onCreateView can read sections and volumes
     * from it when it sets up the bars.
     */
    MediaEditHelper mediaEditHelper;
    /**
     * True between touch start and touch stop on the timeline seek bar. It lets progress changes
     * seek, and it stops onProgress from moving the bar under the user's finger.
     */
    boolean dragging;
    /**
     * Set when a music list request starts and cleared on the main thread when any result arrives.
     * It keeps the scroll listener from issuing overlapping requests.
     */
    boolean loadingBgm;
    private View rootView;
    private RecyclerView bgmList;
    private BgmAdapter bgmAdapter;
    private ViewGroup boardLayout;
    private ImageView backButton;
    private ImageView finishButton;
    private ImageView revokeButton;
    private ImageView playButton;
    private BgmPresenter bgmPresenter;
    /**
     * Set by enableFinish. onPrepare asks for confirmation before leaving only when this is true.
     */
    private boolean edited;
    /**
     * Snapshot taken by onEditStart2, together with bgmVolume and backupSoundEffectSecs, and
     * written back by onConfirmed.
     */
    private float originalVolume;
    private float bgmVolume;
    private ArrayList<SoundEffectSec> backupSoundEffectSecs = new ArrayList<>();
    /**
     * Seek bar progress at the last handled change. Changes within 30 steps of it are ignored.
     */
    int lastProgress;

    public static SoundEditFra newInstance() {
        SoundEditFra fragment = new SoundEditFra();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dirty = true;
        // Fetched here because onCreateView reads the sound effect sections and both volumes from
        // it.
        this.mediaEditHelper = getMediaEditHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fra_sound_edit, null);
        rootView.setOnClickListener(this);
        boardLayout = (ViewGroup) rootView.findViewById(R.id.layout_board);
        boardLayout.setOnClickListener(this);
        backButton = (ImageView) rootView.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        finishButton = (ImageView) rootView.findViewById(R.id.img_finish);
        finishButton.setOnClickListener(this);
        revokeButton = (ImageView) rootView.findViewById(R.id.img_revoke);
        revokeButton.setOnClickListener(this);
        playButton = (ImageView) rootView.findViewById(R.id.img_play);
        soundEffectBar = (SoundEffectBar) rootView.findViewById(R.id.bar_sound_effect);
        soundEffectBar.addSoundEffects(this.mediaEditHelper.getSoundEffectSecs());
        soundEffectBar.setSeekBarType(1);

        // The bar's duration is set only when both the processor and its parser exist.
        Mp4InputProcessor processor = getMp4Processor();
        if (processor != null) {
            MediaInfoParser parser = processor.getMediaInfoParser();
            if (parser != null) {
                long durationMs = parser.getDurations();
                soundEffectBar.setDurationMs(durationMs);
            }
        }

        // Starting a drag pauses running playback and shows the play button. Stopping the drag
        // pauses again and clears dragging, so playback stays at the dropped position.
        soundEffectBar.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Mp4InputProcessor processor = getMp4Processor();
                if (processor != null) {
                    processor.pause();
                }
                dragging = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                Mp4InputProcessor processor = getMp4Processor();
                if (processor != null && processor.isPlaying()) {
                    processor.pause();
                    setActivityState(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only seek once the thumb has moved far enough from the last handled position
                if (Math.abs(lastProgress - progress) > 30) {
                    SeekBar progressBar = soundEffectBar.getSeekBar();
                    // The bar position as a fraction of its max scales the clip duration: progress
                    // 250 of max 1000 on a 40000 ms clip seeks to 10000 ms.
                    float percentage = (float) progressBar.getProgress() / (float) progressBar
                            .getMax();
                    Mp4InputProcessor processor = getMp4Processor();
                    long timeStamp = 0;
                    if (processor != null) {
                        MediaInfoParser parser = processor.getMediaInfoParser();
                        if (parser != null) {
                            timeStamp = (long) (parser.getDurations() * percentage);
                        }
                    }
                    // If the processor or its parser was missing, timeStamp stays 0. The processor
                    // is looked up again, and the seek is skipped when it is null.
                    if (dragging) {
                        processor = getMp4Processor();
                        if (processor != null) {
                            processor.dragSeek(timeStamp, Integer.MAX_VALUE, true);
                        }
                    }
                    lastProgress = progress;
                }
            }
        });

        soundEffectSeekBar = (SoundSeekBar) rootView.findViewById(R.id.prg_sound_effect);
        // The effect volume slider is enabled only when at least one sound effect section exists.
        // Revoke and onBgmChanged update this later.
        soundEffectSeekBar.setEnabled(
                this.mediaEditHelper.getSoundEffectSecs().size() != 0);
        soundEffectSeekBar.setSoundTxt(R.string.sound_effect);
        // Stored volumes are fractions. Multiplying by the slider max maps them to progress, so
        // 0.5 at max 100 becomes 50.
        soundEffectSeekBar
                .setProgress((int) (this.mediaEditHelper.getBgmVolume() * soundEffectSeekBar
                        .getMax()));
        soundEffectSeekBar.setOnSeekBarChangeListener(new SoundSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressSelected(int progress) {
                enableFinish();
                mediaEditHelper.setBgmVolume((float) progress / (float) soundEffectSeekBar
                        .getMax());
            }
        });

        soundTrackSeekBar = (SoundSeekBar) rootView.findViewById(R.id.prg_sound_track);
        soundTrackSeekBar.setEnabled(true);
        soundTrackSeekBar.setSoundTxt(R.string.sound_track);
        soundTrackSeekBar.setProgress((int) (this.mediaEditHelper.getOriginalVolume() *
                soundTrackSeekBar.getMax()));
        soundTrackSeekBar.setOnSeekBarChangeListener(new SoundSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressSelected(int progress) {
                enableFinish();
                mediaEditHelper.setOriginalVolume((float) progress / (float) soundTrackSeekBar
                        .getMax());
            }
        });

        bgmList = (RecyclerView) rootView.findViewById(R.id.list_bgm);
        // A LinearLayoutManager is needed for the scroll listener's paging check, which ignores
        // any other layout manager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(act);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bgmList.setLayoutManager(linearLayoutManager);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter receives the presenter and this fragment, which implements
        // BgmPresenter.OnSoundEditListener.
        bgmPresenter = getBgmPresenter();
        bgmAdapter = new BgmAdapter(act, bgmPresenter, this);
        bgmList.setAdapter(bgmAdapter);
        bgmList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) manager;
                    int lastVisibleItemPosition = linearManager.findLastVisibleItemPosition();
                    // Load the next page once the last item becomes visible
                    if (lastVisibleItemPosition == manager.getItemCount() - 1
                            && BgmBO.instanceCount != 0 && !loadingBgm) {
                        loadBgmList();
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        // The first page is requested only when the presenter holds no tracks yet. Later pages
        // come from the scroll listener.
        if (bgmPresenter.bgmList.size() == 0) {
            loadBgmList();
        }
        soundEffectBar.setScreenShots(mediaEditHelper.getSoundScreenShotList(), null);
        // Snapshots the sound state before any change is made on this screen.
        onEditStart2();

        // Each time the view is created, playback and the timeline go back to position 0.
        Mp4InputProcessor processor = getMp4Processor();
        if (processor != null) {
            processor.seek(0L, Integer.MAX_VALUE, true);
            SeekBar progressBar = soundEffectBar.getSeekBar();
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the clip is playing when the fragment starts, playback is paused and the play button
        // is shown.
        Mp4InputProcessor processor = getMp4Processor();
        if (processor != null && processor.isPlaying()) {
            processor.pause();
            setActivityState(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        setActivityState(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onEditStart2() {
        super.onEditStart2();
        this.originalVolume = mediaEditHelper.getOriginalVolume();
        this.bgmVolume = mediaEditHelper.getBgmVolume();
        ArrayList<SoundEffectSec> sections = mediaEditHelper.getSoundEffectSecs();
        backupSoundEffectSecs.clear();
        for (int i = 0; i < sections.size(); i++) {
            SoundEffectSec section = sections.get(i);
            SoundEffectSec backup;
            backup = section.copy();
            backupSoundEffectSecs.add(backup);
        }
    }

    @Override
    protected final void onConfirmed() {
        mediaEditHelper.setOriginalVolume(originalVolume);
        mediaEditHelper.setBgmVolume(bgmVolume);
        while (mediaEditHelper.removeLastSoundEffectSec()) {
        }
        for (int i = 0; i < backupSoundEffectSecs.size(); i++) {
            mediaEditHelper.addSoundEffectSec(backupSoundEffectSecs.get(i));
        }
    }

    /**
     * Called after volume changes, revoke and a successful track add. It marks the session as
     * edited and switches the finish button to its enabled icon.
     */
    final void enableFinish() {
        edited = true;
        finishButton.setEnabled(true);
        finishButton.setImageResource(R.drawable.live_shootvideo_edit_ok_ico);
    }

    /**
     * The result is posted to the main thread. Code 1 refreshes the list and code 2 shows a
     * network toast. loadingBgm is reset even when the activity is no longer alive, so it can't
     * stay set.
     */
    final void loadBgmList() {
        loadingBgm = true;
        bgmPresenter.requestBgmList(1,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(final int resultCode, Object obj) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityAlive()) {
                                    if (resultCode == 1) {
                                        bgmAdapter.notifyDataSetChanged();
                                    } else if (resultCode == 2) {
                                        Toast.makeText(act, getString(
                                                R.string.network_unstable),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                loadingBgm = false;
                            }
                        });

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_container: {
                hasEdits();
            }
            break;

            case R.id.img_back:
                onPrepare();
                break;

            case R.id.layout_board:
                break;
            case R.id.img_finish: {
                finishEditing();
            }
            break;
            // Undo removes the last effect view from the timeline and the last section held by the
            // presenter's helper. It then enables the effect volume slider only if sections
            // remain. With nothing to remove, it still marks the screen edited.
            case R.id.img_revoke:
                enableFinish();
                if (soundEffectBar.effectViews.size() != 0) {
                    soundEffectBar.removeView(soundEffectBar.effectViews
                            .remove(soundEffectBar.effectViews.size() - 1));
                }
                if (bgmPresenter.mediaEditHelper != null) {
                    bgmPresenter.mediaEditHelper.removeLastSoundEffectSec();
                }
                soundEffectSeekBar.setEnabled(mediaEditHelper.getSoundEffectSecs().size() !=
                        0);
                break;
        }
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        if (edited) {
            showConfirmDialog(R.string.give_up_sound_effect,
                    R.string.give_up, R.string.keep);
        } else {
            refreshEditActivity();
        }
    }

    @Override
    protected final boolean hasEdits() {
        boolean has = super.hasEdits();
        setActivityState(has);
        return has;
    }

    @Override
    protected final void setActivityState(boolean isRecording) {
        super.setActivityState(isRecording);
        playButton.setVisibility(isRecording ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onBgmChanged(final BgmBO bgm) {
        // At 10 or more sections a toast is shown and nothing is added. With 9 present one more is
        // allowed, so this path reaches at most 10.
        if (mediaEditHelper.getSoundEffectSecs().size() >= 10) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive()) {
                        Toast.makeText(act, R.string.no_effect_add, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }
        // Like every view change in this method, the loading indicator is shown through the main
        // thread handler.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });

        // Playback is paused before the presenter prepares the chosen track.
        final Mp4InputProcessor processor = getMp4Processor();
        if (processor != null) {
            processor.pause();
        }
        bgmPresenter.selectBgm(bgm,
                new BgmPresenter.OnSelectBgmListener() {
                    @Override
                    public void onBgmReady() {
                        // The section starts at the timeline's current percentage. A null result
                        // adds no effect, and playback then simply resumes.
                        final SoundEffectSec sec = bgmPresenter.addBgmSection(bgm, soundEffectBar.getPercentage());
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Mp4InputProcessor processor = getMp4Processor();
                                if (processor != null) {
                                    MediaInfoParser parser = processor.getMediaInfoParser();
                                    if (parser != null) {
                                        long durationMs = parser.getDurations();
                                        soundEffectBar.setDurationMs(durationMs);
                                    }
                                }

                                if (sec != null) {
                                    soundEffectSeekBar.setEnabled(true);
                                    soundEffectBar.addEffect(sec, true);
                                    enableFinish();
                                }
                                hideLoading();
                                // With a new section, playback seeks to its start; without one, it
                                // resumes. In both cases the play button is hidden.
                                if (processor != null) {
                                    if (sec != null) {
                                        processor.seek(sec.startTsMs, Integer.MAX_VALUE, true);
                                    } else {
                                        processor.goOnPlay(true);
                                    }
                                    setActivityState(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBgmError() {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                Mp4InputProcessor processor = getMp4Processor();
                                if (processor != null) {
                                    processor.goOnPlay(true);
                                    setActivityState(false);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public final void onEditStart() {

    }

    @Override
    public final void onEditFinish() {
        if (isActivityAlive() && isVisible()) {
            int count = 0;
            for (BgmBO bo : bgmPresenter.bgmList) {
                if (bgmPresenter.isBgmDownloaded(bo)) {
                    count++;
                }
            }
            if (count == 1) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        act.showToast(R.string.bgm_downloaded);
                    }
                });
            }
        }
    }

    @Override
    public final void onEditCancel() {

    }

    @Override
    public void onProgress(long current, long max) {
        super.onProgress(current, max);
        String s = String.format("onProgress: \uff05d", current);

        Mp4InputProcessor processor = getMp4Processor();
        if (processor != null && soundEffectBar != null) {
            if (!dragging && processor.isPlaying()) {
                SeekBar seekBar = soundEffectBar.getSeekBar();
                int progress = (int) (current * seekBar.getMax() / max);
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * Redraws the timeline thumbnails from the helper. The work is posted to the main thread
     * before it touches the bar.
     */
    public final void refreshScreenShots() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                soundEffectBar.setScreenShots(mediaEditHelper.getSoundScreenShotList(), null);
            }
        });
    }
}
