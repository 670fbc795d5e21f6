/*
 * Shows the device's local songs in a list and sends the user's taps back, into song search, or,
 * through onPrepare, back to the host activity with the chosen music. onCreateView builds the list
 * with pull-to-refresh off and binds it to a SongAdapter driven by a new BgmPresenter. It starts a
 * load only when the presenter's list is empty. The search tap branches on the host:
 * ShortVideoRecorderActivity gets a new search fragment added over this one, while
 * VideoEditActivity reuses its cached one. Both paths set the host's musicInfo.type to 3.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.view.adapter.SongAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralviria.recordlib.service.util.ClickBlocker;
import com.ralviria.recordlib.service.util.MediaEditHelper;

/**
 * SongLocalMusicFra用于展示本地音乐,继承SongLocalBaseFra
 */
public class SongLocalMusicFra extends SongLocalBaseFra implements View.OnClickListener {

    public static SongLocalMusicFra newInstance(final SongSelectFra.MusicInfo info) {
        // SongLocalMusicFra是一个新的fragment
        final SongLocalMusicFra fra = new SongLocalMusicFra();
        // 新建bundle存放SongSelectFra.MusicInfo类型的音乐信息
        final Bundle bundle = new Bundle();
        // Uses the same "param_music_info" key that SongSearchFra.newInstance uses, so both
        // fragments receive the music info the same way.
        bundle.putParcelable("param_music_info", info);
        // setArguments把Bundle与SongLocalMusicFra fragment绑在一起,fragment初始化的时候bundle是可达的
        fra.setArguments(bundle);
        return fra;
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // "fra_short_vid_bgn_local.xml" 被加载
        rootView = inflater.inflate(R.layout.fra_short_vid_bgn_local, null);
        // 在布局中找到@+id/local_music_list->PullToRefreshListView控件
        listView = (PullToRefreshListView) rootView.findViewById(R.id.local_music_list);
        // 禁用上拉/下拉刷新
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // 在布局中找到@+id/local_music_list_back返回列表的箭头控件并设置Listener
        rootView.findViewById(R.id.local_music_list_back).setOnClickListener(this);
        // @+id/img_back返回上一页控件
        rootView.findViewById(R.id.img_back).setOnClickListener(this);
        // 在本地列表下"点击查找歌曲"控件
        rootView.findViewById(R.id.local_music_search_container).setOnClickListener(this);
        // presenter是一个成员变量 BgmPresenter类型
        presenter = new BgmPresenter(getActivity(), new MediaEditHelper(getContext()));
        // 将presenter.bgmList赋给bgmList成员变量
        bgmList = presenter.bgmList;
        // The index is reset to -1 before musicInfo is passed to the adapter, so the adapter is
        // created with that value.
        musicInfo.index = -1;
        // SongAdapter是一个ListView.Adapter
        // act是从SongLocalBaseFra拿来的,表示被加载的活动
        adapter = new SongAdapter(act, presenter, soundEditListener, musicInfo);
        // The item listener is attached after construction and before setAdapter, so it is in
        // place before the list can show rows.
        adapter.itemListener = itemClickListener;
        // 将adapter放入PulltoRefreshListView.setAdapter
        listView.setAdapter(adapter);
        // bgmList为空时加载本地音乐
        if (bgmList.size() == 0) {
            //首先显示loading动画
            showLoading();
            //本地歌曲，isSearch为false
            loadLocalMusic(false, null);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Clicks the blocker rejects are dropped before any branch runs, and the adapter is not
        // reset for them.
        if (ClickBlocker.shouldBlock()) {
            return;
        }
        switch (v.getId()) {
            // This case has no break, so it falls through: the back arrow and the back image both
            // end in the host's onBackPressed.
            case R.id.local_music_list_back://返回列表
            case R.id.img_back://返回上一页
                act.onBackPressed();
                break;
            case R.id.local_music_search_container://点击查找音乐
                if(act instanceof ShortVideoRecorderActivity){
                    ShortVideoRecorderActivity atvt = (ShortVideoRecorderActivity)act;
                    // The type must be set before newInstance, because newInstance puts musicInfo
                    // into the search fragment's arguments.
                    atvt.musicInfo.type = 3;
                    //显示歌曲搜索
                    atvt.searchFra = SongSearchFra.newInstance(atvt.musicInfo);
                    FragmentManager fm = atvt.getSupportFragmentManager();
                    // Each search tap on the recorder host creates and adds a new SongSearchFra
                    // into layout_root and overwrites searchFra. It then hides the host's
                    // localMusicFra in a separate transaction.
                    fm.beginTransaction().add(R.id.layout_root, atvt.searchFra).commit();
                    fm.beginTransaction().hide(atvt.localMusicFra).commit();
                }else if(act instanceof VideoEditActivity){
                    //模式video edit
                    VideoEditActivity venatvt = (VideoEditActivity)act;
                    // The edit host creates its search fragment only once and keeps it in
                    // songSearchFragment.
                    if(venatvt.songSearchFragment == null){
                        venatvt.musicInfo.type = 3;
                        venatvt.songSearchFragment = SongSearchFra.newInstance(venatvt.musicInfo);
                    }
                    // Type is set again here because the cached-fragment path skips the assignment
                    // inside the if.
                    venatvt.musicInfo.type = 3;
                    venatvt.currentFragment = venatvt.songSearchFragment;
                    venatvt.showFragment();
                }
                // Runs after either host branch, and also when act is neither type.
                adapter.reset();
                break;
            default:
                return;
        }
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        // act is checked only here; the posted runnable reads act again later on the main thread.
        if (act != null) {
            // 在主线程执行
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (act instanceof VideoEditActivity) {
                        VideoEditActivity atvt = (VideoEditActivity)act;
                        // 把adapter停了
                        adapter.stopPlayback();
                        // On the edit host, playback stops before the song-select UI is shown and
                        // the volumes are restored.
                        atvt.showSongSelect(true);
                        restoreVolumes();
                    } else if (act instanceof ShortVideoRecorderActivity) {
                        ShortVideoRecorderActivity atvt = (ShortVideoRecorderActivity)act;
                        adapter.stopPlayback();
                        // On the recorder host, this fragment's musicInfo is handed to applyMusic
                        // after playback stops.
                        atvt.applyMusic(musicInfo);
                    }
                }
            });
        }
    }

}
