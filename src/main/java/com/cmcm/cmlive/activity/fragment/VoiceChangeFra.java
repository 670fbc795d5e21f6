/*
 * Changes the pitch of the edited video's audio. Both the seek bar and the preset list feed
 * onPitchChanged, which shows a loading state and sets up a SoundTouch instance. At zero semitones
 * it reopens the original audio; otherwise it starts a VoiceChangeTask thread that writes a
 * temporary file. onVoiceChangeFinished hides the loading state. The current pitch lives in
 * mediaEditHelper: onEditStart2 copies it into savedSemiTones, and onConfirmed applies that copy
 * again. The presenter is assigned in onViewCreated and is read by onPitchChanged, so pitch
 * changes depend on that step having run.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.VoicePresenter;
import com.cmcm.shortvideo.presenter.VoiceChangeTask;
import com.cmcm.shortvideo.view.adapter.VoiceAdapter;
import com.cmcm.shortvideo.view.ui.ChangeVoiceSeekBar;
import com.cmcm.soundtouch.SoundTouch;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.io.File;
import java.io.IOException;

public class VoiceChangeFra extends EditBaseFra implements View.OnClickListener, VoicePresenter.OnChangeVoiceListener {

    private MediaEditHelper mediaEditHelper;

    ChangeVoiceSeekBar voiceSeekBar;
    private RecyclerView voiceList;
    VoiceAdapter voiceAdapter;

    private LinearLayout boardLayout;
    private FrameLayout topLayout;
    private View rootView;

    private VoicePresenter presenter;

    /**
     * The pitch captured when editing starts, and the value onConfirmed passes back to
     * onPitchChanged.
     */
    private float savedSemiTones;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because onCreateView reads its semitones to set the seek bar's
        // starting position.
        mediaEditHelper = getMediaEditHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voice_change, container, false);
        boardLayout = (LinearLayout) rootView.findViewById(R.id.layout_board);

        boardLayout.setOnClickListener(this);

        topLayout = (FrameLayout) rootView.findViewById(R.id.layout_top);
        topLayout.setOnClickListener(this);

        voiceSeekBar = (ChangeVoiceSeekBar) rootView.findViewById(R.id.bar_change_voice);
        voiceSeekBar.setSemiTones(mediaEditHelper.getSemiTones());
        voiceSeekBar.setOnVoiceSeekBarListener(new ChangeVoiceSeekBar.OnVoiceSeekBarListener() {
            @Override
            public final void onSeekFinished() {
                onPitchChanged(voiceSeekBar.getSemiTones());
                // clear the selected preset in the list
                VoiceAdapter adapter = voiceAdapter;
                // When no preset is selected the list is left alone. Otherwise the selection flag
                // is cleared and notifyDataSetChanged redraws the list so the old highlight
                // disappears.
                if (adapter.selectedVoice != null) {
                    adapter.selectedVoice.selected = false;
                    adapter.selectedVoice = null;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        voiceList = (RecyclerView) rootView.findViewById(R.id.list_change_voice);
        LinearLayoutManager manager = new LinearLayoutManager(act);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        voiceList.setLayoutManager(manager);
        return rootView;
    }

    @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is taken from the host activity. When the host is not a VideoEditActivity
        // it is null, and VoiceAdapter receives that null.
        presenter = act != null && act instanceof VideoEditActivity ? ((VideoEditActivity) act).voicePresenter : null;
        voiceAdapter = new VoiceAdapter(act, presenter, mediaEditHelper, this);
        voiceList.setAdapter(voiceAdapter);
        // Runs after the adapter is attached and snapshots the pitch stored at this point.
        onEditStart2();
        if (isActivityAlive()) {
            AudioManager manager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A toast is shown only when the music stream volume is exactly zero.
            if (volume == 0) {
                act.showToast(R.string.increase_volume);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected final void onEditStart2() {
        super.onEditStart2();
        savedSemiTones = mediaEditHelper.getSemiTones();
    }

    @Override
    protected final void onConfirmed() {
        super.onConfirmed();
        onPitchChanged(savedSemiTones);
    }

    @Override
    public void onClick(View v) {
        // Having a listener makes the board clickable, and its empty case consumes the taps. A tap
        // on the top area calls refreshEditActivity.
        switch (v.getId()) {
            case R.id.layout_board:
                break;
            case R.id.layout_top:
                refreshEditActivity();
                break;
        }
    }


    @Override
    public final void onPitchChanged(final float semiTones) {
        // Posted so that showLoading runs on the main thread whatever thread calls this method.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                showLoading();
            }
        });
        VoicePresenter presenter = this.presenter;
        SoundTouch instance = SoundTouch.createInstance();
        instance.setPitch(semiTones);
        instance.setSpeech(true);
        // Every change starts from the original audio, so changes do not stack: applying +2 and
        // then +3 gives +3 relative to the original, not +5.
        String inputFilePath = presenter.editHelper.getOriginalAudioPath();
        if (semiTones == 0.0F) {
            // 音调初始值，不修改音调，只恢复原音频
            if (presenter.activity != null && presenter.activity instanceof VideoEditActivity && !presenter.activity.isFinishing()) {
                Mp4InputProcessor processor = ((VideoEditActivity) presenter.activity).mp4Processor;
                if (processor != null) {
                    // The processor is reopened only while the host is a VideoEditActivity that is
                    // not finishing and has a processor.
                    processor.openNewAudio(inputFilePath);
                }
            }
            // No worker thread starts in this branch, so the loading state is cleared right away.
            onVoiceChangeFinished();
        } else {
            String outputFilePath = presenter.editHelper.genAudioPath("bgm", presenter.editHelper.genFileName() + "_voice_tmp", true);
            File inputFile = new File(inputFilePath);
            File outputFile = new File(outputFilePath);
            // An old temporary file is deleted and an empty one created. If createNewFile throws,
            // the error is only printed and the task still starts.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("semiTones : ").append(semiTones).append("\n")
                    .append("inputFile path : ").append(inputFile.getAbsolutePath()).append("\n")
                    .append("inputFile exists : ").append(inputFile.exists()).append("\n")
                    .append("inputFile length : ").append(inputFile.length()).append("\n")
                    .append("outputFile path : ").append(outputFile.getAbsolutePath()).append("\n")
                    .append("outputFile exists : ").append(outputFile.exists()).append("\n")
                    .append("outputFile length : ").append(outputFile.length());
            // The task runs on a new thread, with this fragment passed as its listener.
            new Thread(new VoiceChangeTask(presenter, instance, inputFilePath, outputFilePath, this)).start();
        }

        // The seek bar and the stored pitch are updated right away, before the background job
        // finishes.
        voiceSeekBar.setSemiTones(semiTones);
        mediaEditHelper.setSemiTones(semiTones);
    }

    @Override
    public final void onVoiceChangeFinished() {
        // Posted so that hideLoading runs on the main thread even when completion is reported from
        // the worker thread.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                hideLoading();
            }
        });
    }
}
