/*
 * A bottom panel for picking background music for a video and setting how the video's own sound is
 * mixed with that music. One seek bar from 0 to 100 holds the music share, and the original sound
 * gets the rest. The gains go to the OnEditMusicListener and to the MusicPlayer. Picking a track
 * turns a MusicBean into a MusicInfo and downloads the file through DownloadManager if it is not
 * already on disk; download results pass through EditHandler before they reach the listener. The
 * player's play and stop callbacks mute or restore the video audio and reset the gain, depending
 * on three change flags, while TimelineData keeps the committed track and gain. setMusicPlayer and
 * setEditMusicListener must be called before closeLayout, chooseMusic or changeMusic, because
 * those use both without null checks.
 */
package com.meicam.nvcheez.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.download.DownloadInfo;
import com.meicam.nvcheez.download.DownloadManager;
import com.meicam.nvcheez.music.EditNetMusicAdapter;
import com.meicam.nvcheez.music.MusicInfo;
import com.meicam.nvcheez.music.MusicPlayer;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.utils.PathUtil;
import com.meicam.nvcheez.utils.ReportUtils;
import com.meicam.nvcheez.utils.TimelineData;
import com.meicam.nvcheez.utils.ToastUtil;
import com.meicam.nvcheez.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditMusicLayout extends RelativeLayout implements DownloadManager.OnDownloadListener, EditNetMusicAdapter.OnChooseMusicListener,MusicPlayer.OnPlayListener {

    private static final String TAG = "EditMusic";

    /**
     * Holds the layout through a WeakReference, so queued messages do not keep the view reachable.
     * A message is dropped if the layout is gone or its Activity is destroyed or finishing. The
     * cast means the view's context must be an Activity.
     */
    static class EditHandler extends Handler {
        WeakReference<EditMusicLayout> mWeakReference;

        public EditHandler(EditMusicLayout layout) {
            mWeakReference = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            EditMusicLayout layout = mWeakReference.get();
            if (layout != null) {

                if (((Activity) layout.getContext()).isDestroyed()) {
                    return;
                }

                if (((Activity) layout.getContext()).isFinishing()) {
                    return;
                }

                switch (msg.what) {
                    case MESSAGE_UPDATETIME:
                        break;

                    case MESSAGE_UPDATELISTVIEW:
                        break;

                    case MESSAGE_UPDATEMUSICIMAGE:
                        break;

                    // Both download messages carry the destination under "path" and the source
                    // under "url", as packed by downloaded and downloadFailed.
                    case MESSAGE_MUSICFILEDOWNLOADED: {
                        String path = msg.getData().getString("path");
                        layout.musicPathDownloaded(msg.getData().getString("url"), path);
                    }
                    break;

                    case MESSAGE_STOPWAIT:
                        break;

                    case MESSAGE_NOMOREDATA:
                        ToastUtil.showToast(layout.getContext(), layout.getContext().getString(R.string.no_more_data));
                        break;

                    case MESSAGE_MUSICFILEDOWNLOADFAILED: {
                        String path = msg.getData().getString("path");
                        layout.musicPathDownloadFailed(msg.getData().getString("url"), path);
                    }
                    break;

                    case MESSAGE_NETDISABLED:
                        ToastUtil.showToast(layout.getContext(),layout.getContext().getString(R.string.no_net_error));

                        break;

                    case MESSAGE_SHOWPROTOCOLFOOTER:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // music file downloaded
    private static final int MESSAGE_MUSICFILEDOWNLOADED = 3;
    // music file stop wait
    private static final int MESSAGE_STOPWAIT = 4;

    private static final int MESSAGE_UPDATETIME = 0;

    private static final int MESSAGE_UPDATELISTVIEW = 1;
    // update music image
    private static final int MESSAGE_UPDATEMUSICIMAGE = 2;
    private static final int MESSAGE_NOMOREDATA     = 14;
    private static final int MESSAGE_SHOWPROTOCOLFOOTER = 17;
    private static final int MESSAGE_MUSICFILEDOWNLOADFAILED = 19;
    private static final int MESSAGE_NETDISABLED = 21;

    private SeekBar m_soundSeekBar;
    private TextView m_acousticPercentTextView;
    private TextView m_musicPercentTextView;

    private RelativeLayout m_backLayout;


    /**
     * The track being previewed or picked. It starts as the committed TimelineData track, which
     * may be null.
     */
    private MusicInfo m_selectedMusic = null;


    /**
     * Music share from 0 to 1, equal to seek bar progress divided by 100. The original-sound share
     * is always one minus this.
     */
    private float m_musicSoundGain = 0f;
    private DownloadManager m_downloadManager;

    private MusicPlayer m_musicPlayer;
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the view. Download callbacks reach the listener through it on that thread.
     */
    private final EditHandler m_handler = new EditHandler(this);

    /**
     * Cleared by setMute when muting; resetVolume and setVolumnDefault then leave the bar and the
     * gains unchanged.
     */
    private boolean mSeekbarEnabled = true;
    /**
     * Records whether the player was playing when pause ran, so restart resumes only a track that
     * was actually playing.
     */
    private boolean m_playFlag = false;
    /**
     * Set only by a user drag. It stops onMusicPlay from forcing the 50/50 default over the user's
     * choice.
     */
    private boolean m_seekbarChanged = false;
    /**
     * Set when a new track is chosen and cleared once it starts playing. While set, onMusicPlay
     * replays the video and onMusicStop keeps the preview volume.
     */
    private boolean m_musicChanged = false;
    /**
     * True while a new track is being previewed. During that time seek-bar drags are not written
     * to TimelineData and are not committed until chooseMusic.
     */
    private boolean m_dataChanged = false;

    public void setMusicPlayer(MusicPlayer musicPlayer) {
        this.m_musicPlayer = musicPlayer;
    }

    /**
     * Runs before initUIView, so the first updateTextView already shows the stored gain.
     */
    private void initData() {
        m_selectedMusic = TimelineData.instance().getMusicInfo();
        m_musicSoundGain = TimelineData.instance().getMusicSoundGain();

        m_downloadManager = new DownloadManager(getContext());
        m_downloadManager.setDownloadListener(this);
    }

    /**
     * 设置静音
     * @param isMute
     *             true: 设置静音
     *             false: 取消静音
     * @param isVideoMusic
     *             true: 视频中有音乐
     *             false: 视频没有音乐
     */
    public void setMute(boolean isMute, boolean isVideoMusic){
        // Three outcomes. Muted: progress 100, gain 1, bar disabled. Unmuted with music: progress
        // 100, gain 1, bar enabled and mix colours. Unmuted without music: progress 0, gain 0, bar
        // disabled. None of them notifies the listener or the player.
        boolean isMixEnable = false;
        mSeekbarEnabled = !isMute;
        if(isMute){
            m_soundSeekBar.setProgress(100);
            m_musicSoundGain = 1;
            m_soundSeekBar.setEnabled(false);
        }else{
            if(isVideoMusic){
                m_soundSeekBar.setProgress(100);
                m_musicSoundGain = 1;
                m_soundSeekBar.setEnabled(true);
                isMixEnable = true;
            }else{
                m_soundSeekBar.setProgress(0);
                m_musicSoundGain = 0;
                m_soundSeekBar.setEnabled(false);
            }
        }

        resetUIColor(isMixEnable);
        updateTextView();
    }

    public void resetUIColor(boolean isMixEnable){
        Drawable seekBarDrawable;
        int color;
        if(isMixEnable){
            seekBarDrawable = ContextCompat.getDrawable(getContext(),R.drawable.nv_music_seekbar_enable);
            color = ContextCompat.getColor(getContext(),R.color.nv_white);
        }else{
            seekBarDrawable = ContextCompat.getDrawable(getContext(),R.drawable.nv_music_seekbar_disable);
            color = ContextCompat.getColor(getContext(),R.color.nv_colorGray);
        }

        m_acousticPercentTextView.setTextColor(color);
        m_musicPercentTextView.setTextColor(color);
        // A newly set progress drawable has no bounds until the next layout. Copying the old
        // bounds keeps the bar drawn at once.
        Rect rect = m_soundSeekBar.getProgressDrawable().getBounds();
        m_soundSeekBar.setProgressDrawable(seekBarDrawable);
        m_soundSeekBar.getProgressDrawable().setBounds(rect);
        // SRC mode replaces the thumb's pixels with the colour, so the thumb matches the label
        // colour.
        m_soundSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC);
    }

    public interface OnEditMusicListener {
        void changesound(float micphoneGain, float musicVideoGain);

        void quitEditMusic();

        void chooseMusic(MusicInfo musicInfo);

        void musicPathDownloaded(String url, String path);

        void musicPathDownloadFailed(String url, String path);

        void showLocalMusicLayout();

        void coverPathDownloaded(String path);

        void setEditAudioMute(boolean mute);

        void replayVideo();
    }

    private OnEditMusicListener mListener;

    public EditMusicLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Inflating must come first, because initUIView looks up the child views with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.nv_layout_edit_music, this);

        initData();
        initUIView();
        setControlListener();
    }

    private void initUIView() {
        m_backLayout = (RelativeLayout) findViewById(R.id.backLayout);
        m_acousticPercentTextView = (TextView) findViewById(R.id.acousticPercentTextView);
        m_musicPercentTextView = (TextView) findViewById(R.id.musicPercentTextView);
        m_soundSeekBar = (SeekBar) findViewById(R.id.soundSeekBar);
        m_soundSeekBar.setMax(100);
        updateTextView();
    }

    private void setControlListener() {
        m_soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The labels split 100 between the two sources. For example, progress 30 shows 70%
                // original sound and 30% music. Programmatic setProgress calls also land here, but
                // with fromUser false.
                m_acousticPercentTextView.setText(String.format("%d%%", (100 - progress)));
                m_musicPercentTextView.setText(String.format("%d%%", progress));
                if(fromUser){
                    m_seekbarChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Gain is applied only when the drag ends. Progress 30 gives music 0.3 and
                // microphone 0.7, and this is stored in TimelineData only when no new track is
                // being previewed.
                m_musicSoundGain = seekBar.getProgress() / 100f;
                if (!m_dataChanged)
                    TimelineData.instance().setMusicSoundGain(m_musicSoundGain);
                float micphoneGain = 1f - m_musicSoundGain;
                if (mListener != null)
                    mListener.changesound(micphoneGain, m_musicSoundGain);

                if(m_musicPlayer != null)
                    m_musicPlayer.setVolume(m_musicSoundGain, m_musicSoundGain);

                updateTextView();
            }
        });

        m_backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLayout();
            }
        });
    }

    /**
     * Restores the committed volume if a track is committed, stops and clears the player, then
     * resets all three flags. Clearing them means the next session starts from a clean state;
     * report type 3 marks the close.
     */
    public void closeLayout(){
        if (TimelineData.instance().getMusicInfo() != null) {
            resetVolume(true);
        }
        m_musicPlayer.stopPlay();
        m_musicPlayer.setSelectedMusic(null);
        mListener.quitEditMusic();
        m_seekbarChanged = false;
        m_musicChanged = false;
        m_dataChanged = false;
        reportVideoBgm(3);
    }

    /**
     * Reloads the committed gain, for example 0.35 gives progress 35. changeVideo decides whether
     * the listener's video mix is also updated; the music player volume is always reset.
     */
    public void resetVolume(boolean changeVideo){
        if(mSeekbarEnabled){
            m_musicSoundGain = TimelineData.instance().getMusicSoundGain();
            m_soundSeekBar.setProgress((int) (m_musicSoundGain * 100));

            float micphoneGain = 1f - m_musicSoundGain;
            if (mListener != null && changeVideo)
                mListener.changesound(micphoneGain, m_musicSoundGain);

            if(m_musicPlayer != null)
                m_musicPlayer.setVolume(m_musicSoundGain, m_musicSoundGain);

            updateTextView();
        }

    }

    /**
     * Resumes only if pause recorded that the player was playing.
     */
    public void restart(){
        if(m_playFlag) {
            m_musicPlayer.restart();
        }
    }

    public void pause(){
        if(m_musicPlayer == null){
            return;
        }

        if(m_musicPlayer.isPlaying()){
            m_playFlag = true;
            m_musicPlayer.pause();
        } else {
            m_playFlag = false;
        }
    }

    public void destroy(){
        m_musicPlayer.destroy();
    }

    public void setSelectedMusic(MusicInfo musicInfo) {
        m_selectedMusic = musicInfo;

        updateTextView();
    }

    private void updateTextView() {
        // The cast truncates, but both labels come from the same integer, so they always add up to
        // 100%.
        int value = (int) (m_musicSoundGain * 100);
        m_acousticPercentTextView.setText(String.format("%d%%", (100 - value)));
        m_musicPercentTextView.setText(String.format("%d%%", value));
    }

    private void musicPathDownloaded(String url, String path) {
        if (mListener != null) {
            mListener.musicPathDownloaded(url, path);
        }
    }

    private void musicPathDownloadFailed(String url, String path) {
        if (mListener != null) {
            mListener.musicPathDownloadFailed(url, path);
        }
    }

    public void setEditMusicListener(OnEditMusicListener listener) {
        mListener = listener;
    }


    /**
     * Type 1 is the music file and goes to the handler as a message. Type 0 is a cover image: its
     * message does nothing in the handler, and the posted runnable is what reports the cover path
     * to the listener. Other types are ignored.
     */
    @Override
    public void downloaded(int downloadType, String url, String destPath) {
        switch (downloadType) {
            case 1: {
                Message message = new Message();
                message.what = MESSAGE_MUSICFILEDOWNLOADED;
                Bundle bundle = new Bundle();
                bundle.putString("path", destPath);
                bundle.putString("url", url);
                message.setData(bundle);
                m_handler.sendMessage(message);
            }
            break;
            case 0: {
                Message message = new Message();
                message.what = MESSAGE_UPDATEMUSICIMAGE;
                Bundle bundle = new Bundle();
                bundle.putString("path", destPath);
                message.setData(bundle);
                m_handler.sendMessage(message);

                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            updateCoverImage();
                            mListener.coverPathDownloaded(destPath);
                        }
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    private void updateCoverImage() {
    }

    /**
     * Only music-file failures (type 1) are forwarded; failures for other resource types are
     * ignored.
     */
    @Override
    public void downloadFailed(int downloadType, String url, String destPath) {
        switch (downloadType) {
            case 1: {
                Message message = new Message();
                message.what = MESSAGE_MUSICFILEDOWNLOADFAILED;
                Bundle bundle = new Bundle();
                bundle.putString("path", destPath);
                bundle.putString("url", url);
                message.setData(bundle);
                m_handler.sendMessage(message);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void downloadPosition(int downloadtype, String url, String destPath, int percent) {

    }


    /**
     * With mixing on, both sources get 0.5. With it off, music gets 0 and the microphone 1, and
     * the bar is disabled. Nothing changes while muted.
     */
    public void setVolumnDefault(boolean isMixEnable){
        if(mSeekbarEnabled){
            if(isMixEnable) {
                m_soundSeekBar.setEnabled(true);
                m_musicSoundGain = 0.5f;
                m_soundSeekBar.setProgress(50);
                float micphoneGain = 1f - m_musicSoundGain;
                if (mListener != null)
                    mListener.changesound(micphoneGain, m_musicSoundGain);

                if(m_musicPlayer != null)
                    m_musicPlayer.setVolume(m_musicSoundGain, m_musicSoundGain);

                updateTextView();
            }else{
                m_soundSeekBar.setEnabled(false);
                m_musicSoundGain = 0.0f;
                m_soundSeekBar.setProgress(0);
                float micphoneGain = 1f - m_musicSoundGain;
                if (mListener != null)
                    mListener.changesound(micphoneGain, m_musicSoundGain);

                if(m_musicPlayer != null)
                    m_musicPlayer.setVolume(m_musicSoundGain, m_musicSoundGain);

                updateTextView();
            }
            resetUIColor(isMixEnable);
        }
    }

    @Override
    public void chooseMusic(MusicBean musicBean) {
        // Assumes changeMusic or downloadMusic has already set m_selectedMusic. The image URL and
        // the create flag are copied from the bean before the track is committed.
        m_selectedMusic.setImgUrl(musicBean.getImage());
        m_selectedMusic.setIsCreate(musicBean.getIs_create());
        TimelineData.instance().setMusicInfo(m_selectedMusic);
        TimelineData.instance().setMusicSoundGain(m_musicSoundGain);

        mListener.chooseMusic(m_selectedMusic);
        // TimelineData now holds the track, so closeLayout's resetVolume restores the gain just
        // stored. closeLayout reports type 3 before the type 2 report below.
        closeLayout();
        reportVideoBgm(2);
    }

    @Override
    public void changeMediaPlayerState() {
        m_musicPlayer.changeMediaPlayerState();
    }

    /**
     * Builds a MusicInfo with the music id and the cover and file paths from PathUtil (type 0 for
     * image, 1 for file). Duration and trim-out are set to the bean's length times 1000, so 30
     * becomes 30000.
     */
    private MusicInfo transformMusicInfo(MusicBean musicBean) {
        MusicInfo selectedMusic = new MusicInfo();
        selectedMusic.setMusicId(musicBean.getMusicId());

        String displayName = musicBean.getName();
        String artist = musicBean.getAuthor();
        String imgUrl = musicBean.getImage();
        String fileUrl = musicBean.getUrl();
        long duration = musicBean.getLength() * 1000;

        String musicId = musicBean.getMusicId();
        String imagePath = PathUtil.getDownloadFullName(0, musicId);
        String filePath = PathUtil.getDownloadFullName(1, musicId);

        selectedMusic.setImgUrl(imgUrl);
        selectedMusic.setImagePath(imagePath);
        selectedMusic.setTitle(displayName);
        selectedMusic.setArtist(artist);
        selectedMusic.setDuration(duration);
        selectedMusic.setTrimOut(duration);
        selectedMusic.setFileUrl(fileUrl);
        selectedMusic.setFilePath(filePath);
        selectedMusic.setMusicId(musicId);
        selectedMusic.setCategory(musicBean.getCategory());

        // already downloaded: mark as done
        if (!TextUtils.isEmpty(filePath) && Util.fileExist(filePath)) {
            selectedMusic.setFilePath(filePath);
            selectedMusic.setDownloadType(2);
            if (mListener != null) {
                mListener.musicPathDownloaded(fileUrl, filePath);
            }
        }
        return selectedMusic;
    }

    /**
     * Marks a new preview by setting the changed flags and stops the current track. It then either
     * downloads the file with autoplay on, or points the track's file URL at the local path so the
     * player reads the file on disk.
     */
    @Override
    public void changeMusic(int action, final MusicBean musicBean) {
        m_seekbarChanged = false;
        m_musicChanged = true;
        m_dataChanged = true;
        m_selectedMusic = transformMusicInfo(musicBean);
        int downloadType = m_selectedMusic.getDownloadType();
        m_musicPlayer.stopPlay();
        // Types 0 and 3 start a download, and the track is then set to 1 so it counts as in
        // progress.
        if (downloadType == 0 || downloadType == 3)
        {
            m_musicPlayer.setAutoPlay(true);
            m_musicPlayer.setSelectedMusic(m_selectedMusic);

            String filePath = m_selectedMusic.getFilePath();
            String fileUrl = m_selectedMusic.getFileUrl();
            DownloadInfo pair = new DownloadInfo();
            pair.setUrl(fileUrl);
            pair.setDestPath(filePath);
            pair.setResType(1);
            ArrayList<DownloadInfo> downloadList = new ArrayList<>();
            downloadList.add(pair);
            m_downloadManager.downloadFiles(downloadList);
            m_selectedMusic.setDownloadType(1);
        }
        else
        {
            String filePath = m_selectedMusic.getFilePath();
            m_musicPlayer.setAutoPlay(true);
            m_selectedMusic.setFileUrl(filePath);
            m_musicPlayer.setSelectedMusic(m_selectedMusic);
        }
        reportVideoBgm(1);
    }

    /**
     * Starts the same download as changeMusic, but does not stop the player, set the change flags,
     * turn on autoplay or send a report.
     */
    @Override
    public void downloadMusic(int position, MusicBean musicBean) {
        m_selectedMusic = transformMusicInfo(musicBean);
        m_musicPlayer.setSelectedMusic(m_selectedMusic);
        String filePath = m_selectedMusic.getFilePath();
        String fileUrl = m_selectedMusic.getFileUrl();
        DownloadInfo pair = new DownloadInfo();
        pair.setUrl(fileUrl);
        pair.setDestPath(filePath);
        pair.setResType(1);
        ArrayList<DownloadInfo> downloadList = new ArrayList<>();
        downloadList.add(pair);
        m_downloadManager.downloadFiles(downloadList);
        m_selectedMusic.setDownloadType(1);
    }

    /**
     * The first play of a preview defaults to 50/50 unless the user dragged the bar. It mutes the
     * video's own audio and replays the video after a track change.
     */
    @Override
    public void onMusicPlay() {
        if(!m_seekbarChanged){
            setVolumnDefault(true);
        }

        if(mListener != null){
            mListener.setEditAudioMute(true);
            if(m_musicChanged) {
                mListener.replayVideo();
            }
        }
        m_musicChanged = false;
    }

    /**
     * Unmutes the video audio. Outside a track change, it ends the preview and goes back to the
     * committed gain, or to 0 music when no track is committed.
     */
    @Override
    public void onMusicStop() {
        if(mListener != null){
            mListener.setEditAudioMute(false);
        }
        if(!m_musicChanged) {
            m_dataChanged = false;
            if(TimelineData.instance().getMusicInfo() == null){
                setVolumnDefault(false);
            } else {
                resetVolume(true);
            }
        }
    }

    @Override
    public void onGetCurrentPos(int duration) {

    }

    @Override
    public void netDisabled() {
    }


    private void reportVideoBgm(int type){
        reportVideoBgm(m_selectedMusic,type);
    }

    public void reportVideoBgm(MusicInfo musicInfo, int type){
        // The id is "" for no track and "local" for a track without a music id. Here type 1 means
        // change, 2 means choose and 3 means close.
        ReportUtils.reportVideoBgm((musicInfo==null ? "" : (TextUtils.isEmpty(musicInfo.getMusicId()) ? "local" : musicInfo.getMusicId())),
                type,
                1,
                0,
                2,
                getCategory(musicInfo,type),
                musicInfo == null ? "" : musicInfo.getName());
    }

    /**
     * The category is sent only for types 6, 1 and 2 when the track has one; otherwise it is "".
     */
    private String getCategory(MusicInfo musicInfo,int type){
        String category = "" ;
        if ((type == 6 ||type==1||type == 2)&&(musicInfo!=null)&&(musicInfo.getCategory()!=null)){
            category = musicInfo.getCategory();
        }
        return category;
    }
}
