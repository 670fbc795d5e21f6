/*
 * Shows a pageable list of background-music tracks, plays previews of them, and hands the chosen
 * track and a music/original-audio volume balance to the host activity, which is either a video
 * editor or a recorder. onCreate reads a parcelled MusicInfo whose type becomes entryType, and
 * entryType decides which header stub is inflated and whether the volume slider exists.
 * onViewCreated wires the adapter's preview callbacks, which swap in temporary volumes while a
 * preview plays and restore the saved ones when it stops. When a track is chosen, onBgmChanged
 * waits for the presenter to prepare it, fills the shared musicInfo from the adapter's playing row
 * and passes it to the host. The fields savedBgmVolume, savedOriginalVolume and adjustingVolume
 * are the state that the slider, the preview callbacks and applyVolumeToActivity all read and
 * write.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.shortvideo.view.adapter.SongAdapter;
import com.cmcm.shortvideo.view.ui.MusicEditBar;
import com.cmcm.shortvideo.view.ui.SoundSeekBar;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralviria.recordlib.service.util.ClickBlocker;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.io.File;

/**
 * 选择音乐界面
 */
public class SongSelectFra extends EditBaseFra implements View.OnClickListener, BgmPresenter.OnSoundEditListener {
    /**
     * Inflated layout; initViews looks every view up from it, so it must be set before initViews
     * runs.
     */
    private View rootView;

    /**
     * Set to pull from the end only, so the list can load more items but has no pull-down refresh.
     */
    PullToRefreshListView listView;
    SongAdapter songAdapter;
    /**
     * The cover, name and circle views are looked up only in the non-1 entry branch of initViews,
     * and updateMusicView is only called from that branch.
     */
    private AsyncCircleImageView coverView;
    private TextView nameView;
    private ImageView circleView;

    /**
     * Assigned only when entryType is not 1; the preview callbacks touch it only when entryType is
     * 2.
     */
    MusicEditBar musicEditBar;

    /**
     * Read from the arguments in onCreate; the adapter gets the same reference, onBgmChanged
     * overwrites it, and it is passed to the host activities.
     */
    MusicInfo musicInfo;
    private BgmPresenter bgmPresenter;

    /**
     * Last slider position as a fraction from 0 to 1, also set to 1.0 or to the edit helper's bgm
     * volume when the views are set up.
     */
    private float volumeProgress = 0.5f;  //当前音量进度

    /**
     * 是否需要初始化上次选择的音量
     */
    public boolean needsVolumeSync;

    /**
     * 选择音乐值的对象
     **/

    public static class MusicInfo implements Parcelable {
        /**
         * Index values; selectNoMusic writes INDEX_NO_USE_MUSIC (0), which is also the default of
         * index.
         */
        public static final int INDEX_DEFAULT = -1;
        public static final int INDEX_NO_USE_MUSIC = 0;
        public static final int INDEX_SELECT_LOCAL = -2;
        /**
         * 当前页面 选择的音乐
         **/
        public String musicId = "";
        /**
         * One of origin, local or online, optionally with a "use" prefix; getMusicTypeToInt maps
         * these to 1, 2 and 3.
         */
        public String musicType = "origin";//原创音
        public String isCreate = "";
        public String cover = "";
        /**
         * Held as "music-author". The initializer runs for both constructors, including the Parcel
         * one before it overwrites the value, so building any MusicInfo needs the application
         * instance and a current account.
         */
        private String name = getDefaultName();
        public int index = 0;
        /**
         * Entry type that the fragment copies into entryType; the code here writes 3 before
         * opening the local-music page, and copyWithoutType leaves it unchanged.
         */
        public int type = -1;
        /**
         * Travels through the Parcel, but copyAll and copyWithoutType do not copy it.
         */
        public String locPath;

        public boolean selectInRecord = false; //录制页面选中的状态
        public boolean selectMusic = false;    //当前判断选中了那首音乐

        /**
         * Reads the fields in exactly the order writeToParcel writes them, locPath first and the
         * two flags as bytes last; a field added to one method must be added at the same position
         * in the other.
         */
        protected MusicInfo(Parcel in) {
            locPath = in.readString();
            musicId = in.readString();
            musicType = in.readString();
            isCreate = in.readString();
            cover = in.readString();
            name = in.readString();
            index = in.readInt();
            type = in.readInt();
            selectInRecord = in.readByte() != 0;
            selectMusic = in.readByte() != 0;
        }

        public MusicInfo() {
        }

        /**
         * Joins with "-", which getMusicName and getAuthorName split on at the first dash: "Song"
         * and "Band" give "Song-Band".
         */
        public static String getMarqueeName(CharSequence musicName, CharSequence authorName) {
            return musicName + "-" + authorName;
        }

        /**
         * Returns the text before the first "-", or "" when the name is empty or has no dash; for
         * "A-B-C" the music name is "A".
         */
        public String getMusicName() {
            String musicName = "";
            if (!TextUtils.isEmpty(name) && name.contains("-")) {
                musicName = name.substring(0, name.indexOf("-"));
            }
            return musicName;
        }

        /**
         * Returns the text after the first "-", so "A-B-C" gives author "B-C"; a name with no dash
         * gives "".
         */
        public String getAuthorName() {
            String musicName = "";
            if (!TextUtils.isEmpty(name) && name.contains("-")) {
                musicName = name.substring(name.indexOf("-") + 1, name.length());
            }
            return musicName;
        }   //获取作者

        public String getMusicId() {
            return musicId;
        }

        public void setMusicId(String musicId) {
            this.musicId = musicId;
        }   //音乐id

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }   //音乐图表

        public String getName() {
            return name;
        } //音乐名称

        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        } //默认的index

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isSelectInRecord() {
            return selectInRecord;
        }

        public void setSelectInRecord(boolean selectInRecord) {
            this.selectInRecord = selectInRecord;
        }

        public boolean isSelectMusic() {
            return selectMusic;
        }

        public void setSelectMusic(boolean selectMusic) {
            this.selectMusic = selectMusic;
        }

        public String getMusicType() {
            return musicType;
        }

        public void setMusicType(String musicType) {
            this.musicType = musicType;
        }

        public String getIsCreate() {
            return isCreate;
        }

        public void setIsCreate(String isCreate) {
            this.isCreate = isCreate;
        }

        /**
         * Each type with or without the "use" prefix maps to the same code: "origin"/"useorigin"
         * give 1, "local"/"uselocal" 2, "online"/"useonline" 3. An empty or unknown type gives 0,
         * so "useonline" becomes 3 and "radio" becomes 0.
         */
        public int getMusicTypeToInt() {
            int type = 0;
            if (!TextUtils.isEmpty(musicType)) {
                switch (musicType) {
                    case "origin":
                    case "useorigin":
                        type = 1;
                        break;
                    case "local":
                    case "uselocal":
                        type = 2;
                        break;
                    case "online":
                    case "useonline":
                        type = 3;
                        break;
                }
            }
            return type;
        }

        /**
         * Copies every field except isCreate and locPath.
         */
        public void copyAll(MusicInfo info) {
            setMusicId(info.getMusicId());
            setMusicType(info.getMusicType());
            setCover(info.getCover());
            setName(info.getName());
            setIndex(info.getIndex());
            setType(info.getType());
            setSelectInRecord(info.isSelectInRecord());
            setSelectMusic(info.isSelectMusic());
        }

        /**
         * Same as copyAll but keeps this object's own type.
         */
        public void copyWithoutType(MusicInfo info) {
            setMusicId(info.getMusicId());
            setMusicType(info.getMusicType());
            setCover(info.getCover());
            setName(info.getName());
            setIndex(info.getIndex());
            setSelectInRecord(info.isSelectInRecord());
            setSelectMusic(info.isSelectMusic());
        }

        /**
         * Leaves type, selectInRecord, isCreate and locPath as they were.
         */
        public void setInfo(String id, String type, String cover, String name, int index, boolean selectMusic) {
            this.musicId = id;
            this.musicType = type;
            this.cover = cover;
            this.name = name;
            this.index = index;
            this.selectMusic = selectMusic;
        }

        //选择不使用音乐
        public void selectNoMusic() {
            this.musicId = "";
            this.musicType = "origin";
            this.cover = "";
            this.name = getDefaultName();
            this.index = INDEX_NO_USE_MUSIC;
            this.selectInRecord = false;
            this.selectMusic = false;
        }

        /**
         * Builds "original sound text-nickname" from the string resource and the current account,
         * so it depends on the account being present.
         */
        public static String getDefaultName() {
            return getMarqueeName(BloodEyeApplication.getInstance().getResources().getString(R.string.original_sound),
                    AccountManager.getInstance().getCurrentAccount().nickName);
        }

        public String getLocPath() {
            return locPath;
        }

        public void setLocPath(String locPath) {
            this.locPath = locPath;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor's read order; the booleans go out as 1
         * or 0 bytes.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(locPath);
            dest.writeString(musicId);
            dest.writeString(musicType);
            dest.writeString(isCreate);
            dest.writeString(cover);
            dest.writeString(name);
            dest.writeInt(index);
            dest.writeInt(type);
            dest.writeByte((byte) (selectInRecord ? 1 : 0));
            dest.writeByte((byte) (selectMusic ? 1 : 0));
        }

        /**
         * Lets the Parcel machinery rebuild a MusicInfo from the Bundle that newInstance fills.
         */
        public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
            @Override
            public MusicInfo createFromParcel(Parcel in) {
                return new MusicInfo(in);
            }

            @Override
            public MusicInfo[] newArray(int size) {
                return new MusicInfo[size];
            }
        };

    }

    /**
     * 音乐上次选择的值
     **/
    float savedBgmVolume = 0.5f; //初始化的和保存上次选中的
    /**
     * Values to restore when a preview stops or the result is applied. The slider keeps them
     * summing to 1.0: a bgm fraction of 0.3 saves an original volume of 0.7.
     */
    float savedOriginalVolume = 1.0f;   //原视频音量

    /**
     * 是否是调整音量
     **/
    boolean adjustingVolume = false;

    /**
     * Set true before a list request and cleared in its posted callback; while true, pull-up shows
     * the no-data toast instead of starting a second request.
     */
    boolean loading; //判断是否在加载中

    /**
     * 进入页面的类型
     **/
    int entryType = -1;

    /**
     * Writes only into the arguments bundle; the musicInfo field is read from it in onCreate, so
     * the field does not change when this is called after creation.
     */
    public final void setMusicInfo(MusicInfo musicInfo) {
        if (getArguments() != null) {
            getArguments().putParcelable("param_music_info", musicInfo);
        }
    }

    /**
     * Puts the MusicInfo into the arguments under the same key that onCreate and setMusicInfo use.
     */
    public static SongSelectFra newInstance(MusicInfo musicInfo) {

        SongSelectFra fragment = new SongSelectFra();
        Bundle args = new Bundle();
        args.putParcelable("param_music_info", musicInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Assumes the bundle holds a MusicInfo under this key; its type becomes entryType,
            // which later decides the layout and the volume handling.
            musicInfo = ((MusicInfo) getArguments().getParcelable("param_music_info"));
            entryType = musicInfo.type;
        }
        dirty = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with no parent; the stub chosen below adds either a back header (entry 1) or
        // the volume slider (any other entry).
        rootView = inflater.inflate(R.layout.fra_short_vid_bgm, null);
        if (entryType == 1) {
            ((ViewStub) rootView.findViewById(R.id.bgm_back)).inflate();
        } else {
            ((ViewStub) rootView.findViewById(R.id.bgm_seekbar)).inflate();
        }
        // Must run after the stub is inflated, because initViews looks up views that exist only
        // inside the inflated stub.
        initViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuses the base class presenter when there is one, so a list it already loaded is kept;
        // otherwise a new presenter is built with a fresh MediaEditHelper.
        bgmPresenter = getBgmPresenter();
        if (bgmPresenter == null) {
            bgmPresenter = new BgmPresenter(getActivity(), new MediaEditHelper(BloodEyeApplication.getInstance()));
        }
        songAdapter = new SongAdapter(act, bgmPresenter, this, musicInfo);
        songAdapter.itemListener = new SongAdapter.OnItemClickListener() {
            @Override
            public void onItemStarted(SongAdapter.ViewHolder holder) {

            }

            @Override
            public void onItemReady(SongAdapter.ViewHolder holder, SongAdapter.PlayerWrapper wrapper) {
                if (entryType != 1) {
                    if (getMp4Processor() != null) {
                        getMp4Processor().seek(0, Integer.MAX_VALUE, true);
                    }
                    if (songAdapter.getPlayer() != null) {
                        if (musicInfo.selectInRecord) {
                            songAdapter.getPlayer().setVolume(1.0f, 1.0f);
                        } else {
                            songAdapter.getPlayer().setVolume(0.5f, 0.5f);
                        }
                    }
                }

                //录制页的需要调整音量
                if (entryType == 2) {
                    int max;
                    max = musicEditBar.getMax();
                    if (musicInfo.selectInRecord) {
                        getMediaEditHelper().setOriginalVolume(0.0f);
                        musicEditBar.setEnabled(false);
                    } else {
                        musicEditBar.setEnabled(true);
                        musicEditBar.setData(max / 2);
                        // adjustingVolume stays true until the preview stops, so a second ready
                        // callback does not overwrite the saved values with the muted 0 bgm.
                        if (musicInfo.selectMusic && !adjustingVolume) {    //当前选择的音乐非原声
                            savedBgmVolume = getMediaEditHelper().getBgmVolume();
                            savedOriginalVolume = getMediaEditHelper().getOriginalVolume();
                            getMediaEditHelper().setBgmVolume(0);
                        }
                        getMediaEditHelper().setOriginalVolume(0.5f);
                        adjustingVolume = true;
                    }
                }

            }

            @Override
            public void onItemStopped(SongAdapter.ViewHolder currentHolder) {
                if (entryType == 2) {
                    int max;
                    if (musicInfo.selectInRecord) {
                        getMediaEditHelper().setOriginalVolume(1.0f);
                        musicEditBar.setEnabled(false);
                    } else {
                        max = musicEditBar.getMax();
                        if (musicInfo.selectMusic) {    //当前选择的音乐非原声
                            // Puts the slider back to the saved fraction, for example max 100 and
                            // savedBgmVolume 0.3 give 30.
                            musicEditBar.setData((int) (max * savedBgmVolume));
                            getMediaEditHelper().setBgmVolume(savedBgmVolume);
                            getMediaEditHelper().setOriginalVolume(savedOriginalVolume);
                            musicEditBar.setEnabled(true);
                        } else {
                            musicEditBar.setData(0);
                            musicEditBar.setEnabled(false);
                        }
                    }
                    // Cleared so the next preview saves the volumes again.
                    adjustingVolume = false;
                }
            }
        };

        listView.setAdapter(songAdapter);
        //只可以上拉加载
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When there are no BgmBO instances or a request is still running, it only ends
                // the refresh and shows a toast, posted to the main thread.
                if (BgmBO.instanceCount == 0 || loading) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                            Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                loadMusicList(false);
            }
        });
        //        准备数据,进行刷新动画
        if (bgmPresenter.bgmList.size() == 0) {
            showLoading();
            loadMusicList(true);
        }


        // Starts each view with no preview adjustment pending, so the first preview saves the
        // volumes.
        adjustingVolume = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preview playback follows the fragment lifecycle: it resumes here and pauses in onPause.
        songAdapter.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        songAdapter.pausePlayback();
    }

    final void initViews() {

        listView = ((PullToRefreshListView) rootView.findViewById(R.id.list_bgm));
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Registered for both entries; the other click targets depend on which stub was inflated.
        rootView.findViewById(R.id.bgm_local_music).setOnClickListener(this);
        if (entryType == 1) {
            rootView.findViewById(R.id.back_layout).setOnClickListener(this);
            rootView.findViewById(R.id.img_back).setOnClickListener(this);
        } else {
            // Tapping the blank area goes back, just like the back buttons of the entry-1 header.
            rootView.findViewById(R.id.blank_space).setOnClickListener(this);
            musicEditBar = (MusicEditBar) rootView.findViewById(R.id.music_record_seekbar);
            musicEditBar.setOnSeekBarChangeListener(new SoundSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressSelected(int progress) {
                    // Turns the slider position into a fraction, for example 30 of 100 gives 0.3.
                    // That sets bgm to 0.3 and original to 0.7 and saves both. While a preview
                    // plays, the bgm volume is left alone and the preview player gets the fraction
                    // instead.
                    float currentProgress = (float) progress / musicEditBar.getMax();
                    if (musicInfo.selectMusic && !adjustingVolume) {
                        getMediaEditHelper().setBgmVolume(currentProgress);
                        savedBgmVolume = currentProgress;
                        savedOriginalVolume = 1.0f - currentProgress;
                    }
                    getMediaEditHelper().setOriginalVolume(1.0f - currentProgress);
                    if (adjustingVolume && songAdapter.getPlayer() != null) {
                        songAdapter.getPlayer().setVolume(currentProgress, currentProgress);
                    }
                    volumeProgress = currentProgress;
                }
            });
            int max = musicEditBar.getMax();

            // A volume sync that was requested is applied once and then cleared.
            if (needsVolumeSync) {
                applyVolumeToActivity();
                needsVolumeSync = false;
            }
            // Three starting states: the record-page selection fills and locks the slider; a
            // selected track shows its bgm volume; nothing selected empties and locks the slider
            // with the original at 1.0.
            if (musicInfo.selectInRecord) {
                musicEditBar.setData(max);
                musicEditBar.setEnabled(false);
                volumeProgress = 1.0f;
                savedBgmVolume = volumeProgress;
            } else if (musicInfo.selectMusic) {
                volumeProgress = getMediaEditHelper().getBgmVolume();
                savedBgmVolume = volumeProgress; //选中的初始
                savedOriginalVolume = getMediaEditHelper().getOriginalVolume();
                // For example, a bgm volume of 0.4 with max 100 puts the slider at 40.
                int originProgress = (int) (volumeProgress * musicEditBar.getMax());
                musicEditBar.setData(originProgress);
                musicEditBar.setEnabled(true);
            } else {
                musicEditBar.setData(0);
                musicEditBar.setEnabled(false);
                musicEditBar.requestLayout();
                savedOriginalVolume = 1.0f;
            }
            coverView = ((AsyncCircleImageView) rootView.findViewById(R.id.music_record_iv));
            nameView = (TextView) rootView.findViewById(R.id.music_record_tv);
            circleView = (ImageView) rootView.findViewById(R.id.music_circle);
            updateMusicView();
        }
    }

    private void updateMusicView() {
        // A selected track gets the recording cover placeholder and the visible circle; otherwise
        // the plain default icon is used and the circle is hidden.
        if (musicInfo.selectInRecord || musicInfo.selectMusic) {
            coverView.loadImage(musicInfo.getCover(), R.drawable.live_shootvideo_recording_music_cover_default);
            circleView.setVisibility(View.VISIBLE);
        } else {
            coverView.loadImage(musicInfo.getCover(), R.drawable.shorts_recording_music_default_ico);
            circleView.setVisibility(View.GONE);
        }
        nameView.setText(musicInfo.getName());

        // Spins the cover around its centre once every 2 seconds, linearly and without end; each
        // call starts a new animation on the view.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lirInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(lirInterpolator);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        coverView.startAnimation(rotateAnimation);
    }


    /**
     * 加载音乐列表
     */
    private void loadMusicList(final boolean addDefaultItem) {
        // Set before the request so a pull-up during the request is refused.
        loading = true;
        bgmPresenter.requestBgmList(0, new AsyncActionCallback() {
            @Override
            public void onResult(final int response, Object result) {
                // The result is handled on the main thread. Views are touched only while the
                // activity is alive, but loading is cleared either way.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            hideLoading();
                            listView.onRefreshComplete();
                            // On the back-header entry, a blank BgmBO is added as the
                            // original-sound item when the list is empty, or when the first
                            // entry's duration is not empty, so a first entry with an empty
                            // duration does not get a second blank item.
                            if (addDefaultItem && entryType == 1) {//默认原声第1位
                                if (songAdapter.bgmList.isEmpty()) {

                                    songAdapter.addBgm(new BgmBO());
                                } else {
                                    if (!TextUtils.isEmpty(songAdapter.bgmList.get(0).duration))
                                        songAdapter.addBgm(new BgmBO());
                                }
                            }
                            // With no BgmBO instances, a blank entry goes straight into the
                            // adapter list.
                            if (BgmBO.instanceCount == 0) {
                                songAdapter.bgmList.add(new BgmBO());
                            }
                            songAdapter.notifyDataSetChanged();
                            // Response 1 syncs the selection and warns when the list holds only
                            // one row; response 2 always warns; any other response shows nothing.
                            if (response == 1) {
                                songAdapter.syncSelection();
                                if (songAdapter.getCount() == 1) {
                                    Toast.makeText(act, getString(R.string.data_load_error), Toast.LENGTH_SHORT).show();
                                }
                            } else if (response == 2) {
                                Toast.makeText(act, getString(R.string.data_load_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        loading = false;
                    }
                });
            }
        });
    }

    @Override
    public final void onEditStart() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
    }

    @Override
    public final void onEditCancel() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    hideLoading();
                    Toast.makeText(act, getString(R.string.data_load_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public final void onPrepare() {
        super.onPrepare();
        if (act == null) return;
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act instanceof VideoEditActivity) {
                    VideoEditActivity activity = ((VideoEditActivity) act);
                    applyVolumeToActivity();
                    songAdapter.stopPlayback();
                    activity.closeFragment();
                } else if (act instanceof ShortVideoRecorderActivity) {
                    ShortVideoRecorderActivity activity = (ShortVideoRecorderActivity) act;
                    songAdapter.stopPlayback();
                    activity.applyMusic(musicInfo);
                }
                // The loading flag belongs to the list request; this hides the indicator only
                // while such a request is running.
                if (loading) hideLoading();
            }
        });
    }

    @Override
    public final void onEditFinish() {
    } //目前不需要。

    @Override
    public void onClick(View v) {
        // Clicks that ClickBlocker rejects are ignored.
        if (ClickBlocker.shouldBlock()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_no_music:  //无音乐
                // On the recorder host this clears the background music on its current fragment
                // and then goes back.
                if (act instanceof ShortVideoRecorderActivity) {
                    ShortVideoRecorderActivity recorderActivity = (ShortVideoRecorderActivity) act;
                    recorderActivity.currentFragment.applyBgm(false, null);
                    act.onBackPressed();
                }
                break;
            case R.id.back_layout:
            case R.id.blank_space:
            case R.id.img_back:
                act.onBackPressed();
                // Tracks action 3 after going back.
                songAdapter.trackBgmAction(3, "0");
                break;
            case R.id.bgm_local_music:  //本地音乐
                // The recorder host sets type 3, builds a new local-music fragment every time,
                // adds it to layout_root and hides this fragment, using two separate transactions.
                if (act instanceof ShortVideoRecorderActivity) {
                    ShortVideoRecorderActivity recorderActivity = (ShortVideoRecorderActivity) act;
                    recorderActivity.musicInfo.type = 3;
                    recorderActivity.localMusicFra = SongLocalMusicFra.newInstance(recorderActivity.musicInfo);
                    FragmentManager fm = recorderActivity.getSupportFragmentManager();
                    fm.beginTransaction().add(R.id.layout_root, recorderActivity.localMusicFra).commit();
                    fm.beginTransaction().hide(recorderActivity.songSelectFra).commit();
                } else if (act instanceof VideoEditActivity) {
                    VideoEditActivity videoEditActivity = (VideoEditActivity) act;
                    // The editor host builds the local-music fragment only once and reuses it, but
                    // sets type 3 again on every click.
                    if (videoEditActivity.localMusicFragment == null) {
                        videoEditActivity.musicInfo.type = 3;
                        videoEditActivity.localMusicFragment = SongLocalMusicFra.newInstance(videoEditActivity.musicInfo);
                    }
                    videoEditActivity.musicInfo.type = 3;
                    videoEditActivity.currentFragment = videoEditActivity.localMusicFragment;
                    videoEditActivity.showFragment();
                }
                // Resets the adapter, tracks action 4 and reports source 1 for the recorder or 2
                // for any other host.
                songAdapter.reset();
                songAdapter.trackBgmAction(4, "0");
                new BaseTracerImpl("shorts_video_localbgm")
                        .set("action", 1)
                        .set("source", act instanceof ShortVideoRecorderActivity ? 1 : 2)
                        .report();


                break;
            default:
                break;
        }

    }

    /**
     * 应用音乐到视频编辑的工具
     */
    private void applyVolumeToActivity() {
        // Acts only for the editor host. With nothing selected, the original goes back to 1.0 and
        // the host shows its default; otherwise the host gets musicInfo with the saved bgm volume,
        // and the saved original volume is set.
        if (act instanceof VideoEditActivity) {
            VideoEditActivity activity = ((VideoEditActivity) act);

            if (!musicInfo.selectInRecord && !musicInfo.selectMusic) {  //丢弃结果，直接恢复
                getMediaEditHelper().setOriginalVolume(1.0f);
                activity.showDefaultMusic();
            } else {
                activity.applyMusic(musicInfo, savedBgmVolume);  //选择了音乐在里面，就会有恢复一上次选择音乐值
                getMediaEditHelper().setOriginalVolume(savedOriginalVolume);
            }
        }
    }


    @Override
    public final void onBgmChanged(final BgmBO bo) {
        // The presenter prepares the chosen track first; its callbacks post all UI work, so they
        // may run off the main thread.
        bgmPresenter.selectBgm(bo, new BgmPresenter.OnSelectBgmListener() {

            @Override
            public void onBgmReady() {
                File file = new File(bo.coverUrl);
                // Goes ahead only if the file at bo.coverUrl exists and is not empty; otherwise it
                // shows the failure toast.
                if (file.exists() && file.length() > 0) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() { //音乐选择结束，进行相关操作.
                            hideLoading();
                            songAdapter.releasePlayer();
                        }
                    });
                    // musicInfo is filled from the adapter's playing row: the id comes from
                    // thumbnailUrl, the cover from album and the index from sortOrder. With no
                    // playing row (position below 0) these become "" and 0. The name comes from
                    // the current holder's name and author text.
                    SongAdapter adapter = songAdapter;
                    String playingId = adapter.playingPosition >= 0
                            ? adapter.bgmList.get(adapter.playingPosition).thumbnailUrl : "";
                    String playingCover = adapter.playingPosition >= 0
                            ? adapter.bgmList.get(adapter.playingPosition).album : "";
                    String holderName = adapter.currentHolder != null
                            ? MusicInfo.getMarqueeName(adapter.currentHolder.name.getText(), adapter.currentHolder.author.getText())
                            : "";
                    musicInfo.setInfo(playingId,
                            "online",
                            playingCover,
                            holderName,
                            adapter.playingPosition >= 0 ? adapter.bgmList.get(adapter.playingPosition).sortOrder : 0,
                            true);
                    // The editor host gets the track now; the volume and closing are posted, so
                    // they run after the posted player release above.
                    if (act != null && act instanceof VideoEditActivity) {
                        final VideoEditActivity activity = ((VideoEditActivity) act);
                        activity.applyBgm(bo);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                float volume =
                                        (float) musicEditBar.getSeekBar().getProgress() / musicEditBar.getMax();
                                activity.applyMusic(musicInfo, volume);
                                activity.closeFragment();
                            }
                        });
                    } else if (act != null && act instanceof ShortVideoRecorderActivity) {
                        // For the recorder, applyBgm and hideTopFragment run right away, while
                        // applyMusic is posted and runs after them.
                        final ShortVideoRecorderActivity activity = ((ShortVideoRecorderActivity) act);

                        activity.currentFragment.applyBgm(true, bo);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.applyMusic(musicInfo);
                            }
                        });
                        activity.hideTopFragment(false);
                    }
                } else {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        }
                    });
                }
            }

            @Override
            public void onBgmError() {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, act.getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }
                });
            }
        });
    }
}
