/*
 * Hosts ChooseVidFra and links the video picker to CutActivity. The fragment broadcasts
 * "NvCheez.videoSel" with a path, and BroadReceiver starts CutActivity with REQUEST_CUT.
 * onActivityResult then sends the cut path on to either a library receiver or an edit-clip
 * receiver, chosen by the "prevPage" extra, and finishes. The caller's extras are kept in fields
 * so they can be forwarded. A gathered music track, if given, is turned into a MusicInfo and
 * stored in the TimelineData singleton before the user picks a video.
 */
package com.meicam.nvcheez.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.meicam.nvcheez.edit.CutActivity;
import com.meicam.nvcheez.music.MusicInfo;
import com.meicam.nvcheez.utils.TimelineData;
import com.meicam.nvcheez.utils.permission.PermissionsActivity;
import com.meicam.nvcheez.utils.permission.PermissionsChecker;

public class NvMediaPicker extends AppCompatActivity{

    private ChooseVidFra chooseVidFra;
    private IntentFilter intentFilter;
    private BroadReceiver broadReceiver;
    private String prevActivityName;

    /**
     * Default used when no extras arrive. Otherwise it is replaced by the "maxTime" extra, which
     * itself falls back to MAXTIME.
     */
    private long maxTime = 17000000L;
    private static final long MAXTIME = 17000000L;
    private static final long MINTIME = 4000000L;
    private String source;
    private boolean mIsLocalVideo;
    private AddActRes mAddActRes;
    private String mShortVideoTag;
    private String mBattleTitle;
    private int mType = 1;

    private PermissionsChecker mPermissionsChecker;
    private static final int REQUEST_RESULT_PERMISSION = 0;
    private static final int REQUEST_CUT = 1001;
    /**
     * Checked on every onResume.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };
    private GatherMusicBean gatherMusicBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionsChecker = new PermissionsChecker(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("NvCheez.videoSel");
        broadReceiver = new BroadReceiver();
        // Registered here and unregistered in onDestroy, so selections are only acted on while
        // this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadReceiver, intentFilter);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Fields are read only when extras exist. Without them, prevActivityName stays null,
            // so neither the library nor the editClip branch is taken later. With extras but no
            // "param_type", getInt returns 0 and overrides the default of 1.
            if (bundle != null) {
                prevActivityName = intent.getStringExtra("prevPage");
                source = intent.getStringExtra("source");
                maxTime = bundle.getLong("maxTime", MAXTIME);
                mType = bundle.getInt("param_type");
                mShortVideoTag = bundle.getString("shortVideoTag");
                mBattleTitle = bundle.getString("battleTitle");
                gatherMusicBean = (GatherMusicBean) bundle.getSerializable("gather_music");
                // Converts the track only when it has a URL. Its duration is read from the local
                // file and used both as the duration and as the trim-out, so the whole track is
                // selected.
                if (null != gatherMusicBean && !TextUtils.isEmpty(gatherMusicBean.url)){
                    long duration = MediaInfoParser.getAudioDuration(gatherMusicBean.localPath);
                    gatherMusicBean.duration = duration;
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.setImagePath(gatherMusicBean.image);
                    musicInfo.setTitle(gatherMusicBean.getName());
                    musicInfo.setArtist(gatherMusicBean.getAuthor()  );
                    musicInfo.setDuration(duration);
                    musicInfo.setTrimOut(duration);
                    musicInfo.setFilePath(gatherMusicBean.localPath);
                    musicInfo.setFileUrl(gatherMusicBean.localPath);
                    musicInfo.setMusicType(gatherMusicBean.type);
                    musicInfo.setMusicId(gatherMusicBean.id);
                    musicInfo.setDownloadType(2);
                    musicInfo.setImgUrl(gatherMusicBean. getCoverUrl());
                    BgmBO bgmbo = gatherMusicBean.toBgmBO();
                    musicInfo.setInfo(bgmbo.thumbnailUrl,
                            gatherMusicBean. getUseType(),
                            bgmbo.album,
                            bgmbo.name,
                            bgmbo.sortOrder,true);
                    TimelineData.instance().setMusicInfo(musicInfo);
                }
                mIsLocalVideo = bundle.getBoolean("param_local_video");
                mAddActRes = (AddActRes) bundle.getParcelable("activity_bean");
            }
        }

        setContentView(R.layout.nv_activity_media_picker);
        // Found only after setContentView has inflated the layout that declares it.
        chooseVidFra =  (ChooseVidFra) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The library path gets MINTIME / 1000 = 4000 as the fragment's minimum duration. Every
        // other caller gets 300.
        if("library".equals(prevActivityName)) { //从素材库进入的，有最短限制
            chooseVidFra.setMinTime(MINTIME / 1000);
        }
        else
            chooseVidFra.setMinTime(300);


    }
    @Override
    public void onResume() {
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        }
        super.onResume();
    }
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadReceiver);
        super.onDestroy();
    }

    private void  startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_RESULT_PERMISSION,
                PERMISSIONS);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CUT with RESULT_OK and extras is handled. The activity finishes whenever a
        // bundle arrives, even when prevActivityName matches neither branch and no broadcast is
        // sent.
        switch (requestCode) {
            case REQUEST_CUT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String path = bundle.getString("path");
                        if ("library".equals(prevActivityName)) {
                            // The library receiver gets every extra received at launch, plus the
                            // cut path and param_from.
                            final Intent intent = new Intent("Cheez.VideoShortActivity");
                            intent.putExtra("path", path);
                            intent.putExtra("param_type", mType);
                            intent.putExtra("param_local_video", mIsLocalVideo);
                            intent.putExtra("shortVideoTag", mShortVideoTag);
                            intent.putExtra("battleTitle", mBattleTitle );
                            intent.putExtra("gather_music",gatherMusicBean);
                            intent.putExtra("activity_bean", mAddActRes);
                            intent.putExtra("maxTime", maxTime);
                            intent.putExtra("param_from", "from_main");
                            LocalBroadcastManager.getInstance(NvMediaPicker.this)
                                    .sendBroadcast(intent);
                        }
                        else if("editClip".equals(prevActivityName)) //从编辑页进入
                        {
                            // The edit-clip receiver needs only the new path and maxTime.
                            final Intent intent = new Intent("Cheez.editClipActivity");
                            intent.putExtra("path", path);
                            intent.putExtra("maxTime", maxTime);
                            LocalBroadcastManager.getInstance(NvMediaPicker.this)
                                    .sendBroadcast(intent);
                        }
                        finish();
                    }
                }
                break;
        }
    }
    /**
     * Turns a selection broadcast into a CutActivity launch. Library callers also pass the full
     * MINTIME and needCompileHeight. The result comes back to onActivityResult under REQUEST_CUT.
     */
    public class  BroadReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                String path = bundle.getString("path");
                TextUtils.isEmpty(path);

                Intent intentRes = new Intent(NvMediaPicker.this, CutActivity.class);
                Bundle data = new Bundle();
                data.putString("path", path);
                data.putLong("maxTime", maxTime);
                data.putString("from",prevActivityName);
                if("library".equals(prevActivityName)) { //从素材库进入的，有最短限制
                    data.putLong("minTime", MINTIME);
                    data.putBoolean("needCompileHeight", true);
                }
                intentRes.putExtras(data);
                startActivityForResult(intentRes, REQUEST_CUT);

            }
        }
    }
}
