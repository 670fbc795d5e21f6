/*
 * Lists local audio from the MediaStore as background-music choices, shows a trim bar for the song
 * being previewed, and turns the chosen trim into a clip applied to the host activity. When the
 * adapter reports an item ready, a TailorBar is inflated into that row and a Timer drives its task
 * every 500 ms; the bar's seek bar becomes the shared trim-start control. On a bgm change, the
 * clip length is the rest of the song after the trim start, capped at 17 s, and the presenter
 * builds a WAV file for it on its own executor. On success, the music info is updated and applied
 * through either VideoEditActivity or ShortVideoRecorderActivity. When the host is
 * VideoEditActivity, onCreate saves and lowers the editor volumes and restoreVolumes writes the
 * saved values back.
 */
package com.cmcm.cmlive.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.shortvideo.view.adapter.SongAdapter;
import com.cmcm.shortvideo.view.ui.TailorBar;
import com.cmcm.shortvideo.view.ui.TailorBar$1;
import com.cmcm.shortvideo.view.ui.TailorBar$2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;
import java.util.Timer;

/**
 * 本地歌曲
 */
public class SongLocalBaseFra extends EditBaseFra {
    /**
     * None of the view, list, adapter, list view or presenter fields is assigned in this class, so
     * a subclass has to set them; onResume and onPause, for example, call the adapter directly.
     */
    protected View rootView;
    protected List<BgmBO> bgmList;
    protected SongSelectFra.MusicInfo musicInfo;
    /**
     * One Timer at a time: it is replaced whenever a new row becomes ready and cancelled when a
     * row stops or the fragment is destroyed.
     */
    protected Timer timer;
    protected SongAdapter adapter;
    protected PullToRefreshListView listView;
    protected BgmPresenter presenter;
    /**
     * The trim bar of the most recently readied row; soundEditListener reads its progress as the
     * clip start.
     */
    protected SeekBar seekBar;
    protected SongAdapter.OnItemClickListener itemClickListener = new SongAdapter.OnItemClickListener() {
        @Override
        public void onItemReady(final SongAdapter.ViewHolder holder, final SongAdapter.PlayerWrapper wrapper) {
            // For music types other than 1, the MP4 processor is sought over the range 0 to
            // 0x7fffffff, and preview volume is full when the music was picked during recording
            // and half otherwise.
            if (musicInfo.type != 1) {
                if (getMp4Processor() != null) {
                    getMp4Processor().seek(0, 0x7fffffff, true);
                }
                if (adapter.getPlayer() != null) {
                    if (musicInfo.selectInRecord) {
                        adapter.getPlayer().setVolume(1.0f, 1.0f);
                    } else {
                        adapter.getPlayer().setVolume(0.5f, 0.5f);
                    }
                }
            }
            final TailorBar bar = (TailorBar) LayoutInflater.from(getContext()).inflate(R.layout.fra_short_vid_bgm_tailor_bar, null);
            bar.tailorBar.setOnTouchListener(new TailorBar$1(bar, wrapper));
            // The song's duration is the maximum of both bars and the end-time label, so trim
            // progress is in the same units as the player.
            int duration = wrapper.player.getDuration();
            bar.endTimeView.setText(TailorBar.formatTime(duration));
            bar.musicProgressBar.setMax(duration);
            bar.tailorBar.setMax(duration);
            bar.timerTask = new TailorBar$2(bar, wrapper, duration);
            seekBar = bar.getTailor();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the trim handle moves the preview to the new start, seeks the MP4
                    // processor over the same full range again and reports action 4.
                    wrapper.player.seekTo(seekBar.getProgress());
                    if (getMp4Processor() != null) {
                        getMp4Processor().seek(0, 0x7fffffff, true);
                    }
                    trackAction(4);
                }
            });
            // A cancelled Timer cannot be scheduled again, so a new one runs the bar's task from
            // now on, every 500 ms.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(bar.getTimerTask(), 0, 500);
            holder.tailor.addView(bar);
            holder.tailor.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemStarted(SongAdapter.ViewHolder holder) {
            if (holder != null) {
                holder.tailor.removeAllViews();
                holder.tailor.setVisibility(View.GONE);
            }
            // Clears this row's trim bar, then calls the subclass hook.
            onItemDismissed();
        }

        @Override
        public void onItemStopped(SongAdapter.ViewHolder holder) {
            if (holder != null) {
                holder.tailor.setVisibility(View.GONE);
                holder.tailor.removeAllViews();
            }
            // The timer is cancelled but the field is kept; the next ready row replaces it.
            if (timer != null) {
                timer.cancel();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bun = getArguments();
        if (bun != null) {
            musicInfo = bun.getParcelable("param_music_info");
        }
        this.dirty = true;
        // In VideoEditActivity, picking during recording saves the original volume and mutes it,
        // while picking music saves both volumes, mutes the bgm and halves the original. This
        // reads musicInfo without a null check, so the argument must be present for that host.
        if (act instanceof VideoEditActivity) {
            if (musicInfo.selectInRecord) {
                originalVolume = getMediaEditHelper().getOriginalVolume();
                getMediaEditHelper().setOriginalVolume(0.0f);
            } else if (musicInfo.selectMusic) {
                bgmVolume = getMediaEditHelper().getBgmVolume();
                originalVolume = getMediaEditHelper().getOriginalVolume();
                getMediaEditHelper().setBgmVolume(0.0F);
                getMediaEditHelper().setOriginalVolume(0.5F);
            }
        }
    }


    /**
     * Default values that restoreVolumes writes back when onCreate did not capture the editor's
     * volumes.
     */
    private float bgmVolume = 0.5F;
    private float originalVolume = 1.F;

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pausePlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.timer != null) {
            this.timer.cancel();
            timer = null;
        }
    }

    /**
     * With load true, the list is cleared and the caller's selection is used. With load false, the
     * list is not cleared and the caller's selection is replaced by an ".mp3" path filter. Rows
     * are sorted by TITLE_KEY.
     */
    protected final void loadLocalMusic(boolean load, String where) {
        String[] projection = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
        if (load) {
            this.bgmList.clear();
        } else {
            where = "(" + MediaStore.Audio.Media.DATA + " like'%.mp3' " + ")";
        }
        Cursor cursor = act.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null, MediaStore.Audio.Media.TITLE_KEY);
        if ((cursor != null) && (cursor.moveToFirst())) {
            int title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int filePath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int arist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            do {
                BgmBO bgm = new BgmBO();
                // Each local file is marked with download state 1 and sort order -2; fileUrl and
                // filePath both take the DATA path.
                bgm.downloadState = 1;
                bgm.name = cursor.getString(title);
                bgm.fileUrl = cursor.getString(filePath);
                bgm.filePath = cursor.getString(filePath);
                bgm.artist = cursor.getString(arist);
                bgm.album = "";
                bgm.sortOrder = -2;

                // The DURATION column is formatted with the same helper the trim bar uses for its
                // end time.
                bgm.duration = TailorBar.formatTime(cursor.getLong(duration));

                this.bgmList.add(bgm);
            } while (cursor.moveToNext());
            cursor.close();
            adapter.notifyDataSetChanged();
            hideLoading();
            // The empty-state view is toggled only in the ".mp3" listing mode and only after at
            // least one row was read. A null or empty cursor only hides the loading indicator.
            if (!load) {
                if (bgmList.isEmpty()) {
                    rootView.findViewById(R.id.local_music_no_music).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.local_music_no_music).setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            hideLoading();
        }
    }

    /**
     * Writes back the volumes that onCreate saved, taking the same record-versus-music branch, and
     * does nothing for other hosts.
     */
    protected final void restoreVolumes() {
        if (act instanceof VideoEditActivity) {
            if (musicInfo.selectInRecord) {
                getMediaEditHelper().setOriginalVolume(originalVolume);
            } else if (musicInfo.selectMusic) {
                getMediaEditHelper().setBgmVolume(bgmVolume);
                getMediaEditHelper().setOriginalVolume(originalVolume);
            }
        }
    }

    /**
     * Reports a local-bgm event, with source 1 from the recorder and 2 from any other host.
     */
    public final void trackAction(int action) {
        new BaseTracerImpl("shorts_video_localbgm")
                .put("action", action)
                .put("source", act instanceof ShortVideoRecorderActivity ? 1 : 2)
                .report();
    }

    protected BgmPresenter.OnSoundEditListener soundEditListener = new BgmPresenter.OnSoundEditListener() {
        @Override
        public void onBgmChanged(final BgmBO bgm) {
            if (adapter != null && adapter.getPlayer() != null) {
                // Until some row has shown a trim bar there is no start position, so the change is
                // ignored.
                if (seekBar == null) {
                    return;
                }
                // Example: a 60000 ms song trimmed at 10000 gives 50000, which is capped to 17000;
                // trimmed at 50000 it gives 10000, which is kept.
                int duration = adapter.getPlayer().getDuration() - seekBar.getProgress();
                // clip length is limited to 17 seconds
                final int clipDuration = duration > 17 * 1000 ? 17 * 1000 : duration;
                // WAV generation runs on the presenter's executor, and its callbacks run off the
                // main thread, which is why UI work below is posted. Start and length are both
                // multiplied by 1000 before being passed.
                presenter.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        presenter.generateWavFile(bgm, new BgmPresenter.OnSelectBgmListener() {
                            @Override
                            public void onBgmReady() {
                                // Success is judged by bgm.coverUrl existing as a non-empty file.
                                File file = new File(bgm.coverUrl);
                                if (file.exists() && file.length() > 0) {
                                    trackAction(3);
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            adapter.releasePlayer();
                                        }
                                    });
                                    // The music info is tagged "local" and its display name is
                                    // built from title and artist.
                                    musicInfo.setInfo(bgm.thumbnailUrl, "local", bgm.album, SongSelectFra.MusicInfo.getMarqueeName(bgm.name, bgm.artist), bgm.sortOrder, true);
                                    // applyBgm runs on the worker thread. The posted block then
                                    // refreshes the song-select fragment, applies the music at 1.0
                                    // volume when picked during recording or 0.5 otherwise, and
                                    // hides the selector.
                                    if (act != null && act instanceof VideoEditActivity) {
                                        final VideoEditActivity act = (VideoEditActivity) SongLocalBaseFra.this.act;
                                        act.applyBgm(bgm);
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                SongSelectFra fra = act.songSelectFragment;
                                                fra.setMusicInfo(musicInfo);
                                                fra.initViews();
                                                act.applyMusic(musicInfo,musicInfo.selectInRecord?1.0f:0.5f);
                                                act.showSongSelect(false);
                                            }
                                        });
                                    } else if (act != null && act instanceof ShortVideoRecorderActivity) {
                                        // The recorder's current fragment gets the bgm right away,
                                        // and hideTopFragment is also called from this thread;
                                        // only the music apply and song-select refresh are posted.
                                        final ShortVideoRecorderActivity act = (ShortVideoRecorderActivity) SongLocalBaseFra.this.act;
                                        act.currentFragment.applyBgm(true, bgm);
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                act.applyMusic(musicInfo);
                                                act.songSelectFra.setMusicInfo(musicInfo);
                                                act.songSelectFra.initViews();
                                            }
                                        });
                                        act.hideTopFragment(false);
                                    }
                                } else {
                                    // A missing or empty output file is handled like onBgmError:
                                    // toast, loading hidden, action 5 reported.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(act, act.getResources().getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                                            hideLoading();
                                            trackAction(5);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onBgmError() {
                                // The failure UI is posted twice, so it runs on a later
                                // main-thread pass than a single post would.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(act, act.getResources().getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                                                hideLoading();
                                                trackAction(5);
                                            }
                                        });
                                    }
                                });
                            }
                        }, seekBar.getProgress()*1000L, clipDuration*1000, true);
                    }
                });
                // The loading indicator is posted, while the subclass hook runs immediately on the
                // caller's thread.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });
                onEditStarted();
            }
        }

        @Override
        public void onEditStart() {

        }

        @Override
        public void onEditFinish() {

        }

        @Override
        public void onEditCancel() {

        }
    };

    /**
     * No-op hook, called after a row's trim bar is cleared when its item starts.
     */
    protected void onItemDismissed() {

    }

    /**
     * No-op hook, called once each time clip generation is queued.
     */
    protected void onEditStarted() {

    }
}
