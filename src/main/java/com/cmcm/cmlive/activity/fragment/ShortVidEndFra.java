/*
 * Shows the recorded short video on a looping player and offers retry, save and publish buttons,
 * turning each into a message for the host recorder activity's handler. The video info and a
 * layout type come from the fragment arguments in onCreate; the player is built in onViewCreated,
 * started in onStart, paused in onStop and released in onDestroy. Before publishing, a cover image
 * is taken from the video's first frame on a background thread if the cover file is missing or
 * empty. Player prepare and error callbacks are both reported to the same handler, so the host
 * learns when playback is settled either way.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.ShortVidInfo;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.BackgroundThread;
import com.cmcm.view.PressAlphaImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制结束页
 */
public class ShortVidEndFra extends BaseFra implements View.OnClickListener, IKewlPlayerCallback, IKewlPlayerLoadingCallback {
    private View rootView = null;
    private FrameLayout playerContainer = null;
    private PressAlphaImageView retryView = null;
    private PressAlphaImageView downloadView = null;
    EditText titleEdit = null;

    /**
     * Static, so every instance of this fragment builds its player from the same configuration
     * object.
     */
    private static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();
    /**
     * Created in onViewCreated; onStart and onStop assume it is already set, while the delayed
     * runnable and onDestroy check it for null.
     */
    private KewlPlayerVideoHolder playerHolder = null;
    /**
     * Cached by getHandler; it stays null until the host is a ShortVideoRecorderActivity.
     */
    private Handler handler = null;
    private PressAlphaImageView publishView = null;

    /**
     * Read from the "param_vid_info" argument; newInstance does not put that key, so it stays null
     * unless the caller adds it to the arguments.
     */
    VidInfo vidInfo = null;
    /**
     * Puts only the layout type into the arguments; a type of 2 later hides the title field.
     */
    public static ShortVidEndFra newInstance(int type) {
        ShortVidEndFra frg = new ShortVidEndFra();
        Bundle bun = new Bundle();
        bun.putInt("param_type", type);
        frg.setArguments(bun);
        return frg;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    private int type;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bun = getArguments();
        if (bun != null) {
            vidInfo = bun.getParcelable("param_vid_info");
            type = bun.getInt("param_type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view gets no layout params from a container.
        rootView = inflater.inflate(R.layout.fra_shor_vid_end, null);
        playerContainer = (FrameLayout) rootView.findViewById(R.id.layout_player_container);

        retryView = (PressAlphaImageView) rootView.findViewById(R.id.view_retry);
        retryView.setOnClickListener(this);
        downloadView = (PressAlphaImageView) rootView.findViewById(R.id.view_download);
        downloadView.setOnClickListener(this);
        publishView = (PressAlphaImageView) rootView.findViewById(R.id.view_publish);
        publishView.setOnClickListener(this);
        titleEdit = (EditText)rootView.findViewById(R.id.edit_title);
        if(type==2){
            titleEdit.setVisibility(View.GONE);
        }

        // Half a second after the view is built, if the fragment is still attached, the player
        // goes through a pause and start. The null check covers the case where onViewCreated has
        // not yet created the player.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    if (playerHolder != null) {
                        playerHolder.pause();
                        playerHolder.start();
                    }
                }
            }
        }, 500L);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The player gets a source only when the local path is non-empty; otherwise it is attached
        // to the container with no video URI.
        playerHolder = new KewlPlayerVideoHolder(act, playerConfig);
        if(vidInfo!=null && !TextUtils.isEmpty(vidInfo.vidLocPath)){
           playerHolder.setVideoURI(Uri.parse(vidInfo.vidLocPath));
        }
        playerHolder.setParentView(playerContainer);
        playerHolder.setLoadingCallback(this);
        playerHolder.setCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerHolder.start();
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
        playerHolder.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerHolder != null) {
            playerHolder.release(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_download:
                // Only shows a toast, and only when the host is the recorder activity; nothing is
                // written to storage here.
                if (act != null && act instanceof ShortVideoRecorderActivity) {
                    act.showToast(R.string.vid_saved);
                }
                break;
            case R.id.view_publish:
                // The trimmed title is stored only when the info is a ShortVidInfo; other VidInfo
                // types publish without a title.
                if(vidInfo instanceof ShortVidInfo){
                    ((ShortVidInfo) vidInfo).title = titleEdit.getText().toString().trim();
                }

                // If the cover file is missing or has zero length, the first frame is extracted
                // first, so the publish message is sent only after the cover write has been tried.
                File file = new File(vidInfo.coverLocPath);
                if (!file.exists() || file.length() == 0) {
                    BackgroundThread.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaMetadataRetriever retriever = null;
                            try {
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(vidInfo.vidLocPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (retriever != null) {
                                // Asks for the frame at time 0 and falls back to the no-argument
                                // call when that gives null.
                                Bitmap thumb = retriever.getFrameAtTime(0);
                                if (thumb == null) {
                                    thumb = retriever.getFrameAtTime();
                                }
                                // thumb to file
                                if (thumb != null) {
                                    FileOutputStream sFOut = null;
                                    try {
                                        // Overwrites the cover path with a JPEG at quality 100; a
                                        // failure to open the file is only logged.
                                        sFOut = new FileOutputStream(vidInfo.coverLocPath);
                                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, sFOut);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (sFOut != null) {
                                            try {
                                                sFOut.flush();
                                                sFOut.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // release
                                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
                            }
                            // Sent whether or not the thumbnail was written, so publishing goes
                            // ahead even when extraction fails.
                            Handler hangler = getHandler();
                            if (hangler != null) {
                                // 4: publish request carrying the video info
                                Message.obtain(hangler, 4,
                                        vidInfo).sendToTarget();
                            }
                        }
                    });
                } else {
                    Handler hangler = getHandler();
                    if (hangler != null) {
                        // 4: publish request carrying the video info
                        Message.obtain(hangler, 4,
                                vidInfo).sendToTarget();
                    }
                }
                break;
            case R.id.view_retry:
                Handler handler = getHandler();
                if (handler != null) {
                    // 7: retry request
                    handler.sendEmptyMessage(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the host's handler on the first call that finds a recorder activity and caches it;
     * returns null while the host is any other activity or not attached.
     */
    public final Handler getHandler() {
        if (handler == null && act != null) {
            if (act instanceof ShortVideoRecorderActivity) {
                handler = ((ShortVideoRecorderActivity) act).handler;
            }
        }
        return handler;
    }


    @Override
    public void onPlayerLoadingShouldShow(boolean isShow) {

    }

    @Override
    public void onPlayerPrepared() {
        // Sent 200 ms after preparation, whereas an error sends the same message at once.
        Handler handler = getHandler();
        if (handler != null) {
            // 6: player has prepared or failed
            handler.sendEmptyMessageDelayed(6, 200L);
        }
    }

    @Override
    public void onPlayerPlayingTick(long position, long total) {
    }

    @Override
    public void onPlayerError(int code, int extra) {
        Handler handler = getHandler();
        if (handler != null) {
            // 6: player has prepared or failed
            handler.sendEmptyMessage(6);
        }
    }

    @Override
    public void onPlayerEnd() {
        // Starting again when playback ends makes the video loop.
        playerHolder.start();
    }

    @Override
    public void onPlayerInfo(int info, int extra) {

    }
}
