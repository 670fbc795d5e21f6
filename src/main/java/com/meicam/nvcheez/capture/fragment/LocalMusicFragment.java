/*
 * Shows a paged list of music fetched from the network and passes clicks on its close button and
 * local-select layout to the host through CallBack. Pages load when the list is pulled to its
 * bottom: getNetMusic asks MusicListGetter for page m_musicPageCount, turns each result into a
 * MusicInfo appended to m_musicArray, and posts messages to LocalMusicHandler, which does the view
 * work such as hiding the spinner, refreshing the adapter, showing the footer or showing a toast.
 * The flags m_requistMusic and m_hasNextMusicPage gate requests so that only one is in flight and
 * none is sent after the last page. onCreateView must run before setSelectedPos or setPlayFlag,
 * because those use the adapter it creates.
 */
package com.meicam.nvcheez.capture.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.ToastUtils;
import com.meicam.nvcheez.http.HttpAssetsRequest;
import com.meicam.nvcheez.music.CaptureNetMusicAdapter;
import com.meicam.nvcheez.music.MusicInfo;
import com.meicam.nvcheez.music.MusicListGetter;
import com.meicam.nvcheez.music.bean.MusicBean;
import com.meicam.nvcheez.music.bean.MusicSelectBean;
import com.meicam.nvcheez.utils.PathUtil;
import com.meicam.nvcheez.utils.Util;
import com.meicam.nvcheez.utils.pageView.PullListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocalMusicFragment extends BaseFra implements CaptureNetMusicAdapter.OnChooseMusicListener{
	private static final String TAG = "NvCheez_capture";

	private LinearLayout m_netMusicLayout;
	private Button m_buttonCloseMusic;
	private RelativeLayout m_localMusicSelectLayout;
	private PullListView m_musicListView;
	private ProgressBar m_waitProgressBar;
	private CaptureNetMusicAdapter m_musicAdapter;

	/**
	 * A single list that grows page by page; the adapter is given this same instance on every
	 * refresh.
	 */
	private ArrayList<MusicInfo> m_musicArray;
	/**
	 * Tag sent with every request; the listener ignores responses whose requestId differs.
	 */
	private final int REQUEST_ID_MUSIC_CAPTURE = 1;
	private static final int MESSAGE_UPDATELISTVIEW = 5;
	private static final int MESSAGE_STOPWAIT = 12;
	private static final int MESSAGE_NETDISABLED = 21;
	private static final int MESSAGE_NOMOREDATA = 14;
	private static final int MESSAGE_SHOWPROTOCOLFOOTER = 17;
	private LocalMusicHandler mLocalMusicHandler;
	/**
	 * Zero-based index of the next page to request. It only advances after a successful response,
	 * so a page that failed is asked for again on the next pull.
	 */
	private int m_musicPageCount = 0;
	private boolean m_hasNextMusicPage = true;
	/**
	 * True while a request is in flight; getNetMusic sets it and each of the three listener
	 * callbacks clears it.
	 */
	private boolean m_requistMusic = false;

	private CallBack mCallback;

	public LocalMusicFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = LayoutInflater.from(act).inflate(R.layout.fragment_capture_local_music,container, false);
		// init must come before initView: initMusicList gives the adapter m_musicArray, and the
		// listeners post to the handler, and init creates both.
		init();
		initView(view);
		return view;
	}

	public static LocalMusicFragment newInstance() {
		return new LocalMusicFragment();
	}

	private void init(){
		m_musicArray = new ArrayList<>();
		mLocalMusicHandler = new LocalMusicHandler(this);
	}

	private void initView(View view){
		m_netMusicLayout = view.findViewById(R.id.netMusicLayout);
		m_buttonCloseMusic = view.findViewById(R.id.closeMusicButton);
		m_localMusicSelectLayout = view.findViewById(R.id.localMusicSelectLayout);
		m_musicListView = view.findViewById(R.id.musicListView);
		m_waitProgressBar = view.findViewById(R.id.waitProgressBar);

		initMusicList();
		setListener();
	}

	private void initMusicList (){
		if (m_musicAdapter == null) {
			m_musicAdapter = new CaptureNetMusicAdapter(act);
			m_musicListView.setAdapter(m_musicAdapter);
		}
		m_musicAdapter.setChooseMusicListener(this);
		m_musicAdapter.setData(m_musicArray);
	}

	private void setListener(){
		m_buttonCloseMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are dropped while no CallBack has been set.
				if(mCallback != null){
					mCallback.clickButtonCloseMusic();
				}
			}
		});
		m_localMusicSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCallback != null){
					mCallback.clickButtonLocalMusicSelectLayout();
				}
			}
		});
		m_musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_musicAdapter.setSelectedPos(position);
			}
		});
		m_musicListView.setOnPullToRefreshListener(new PullListView.OnPullToRefreshListener() {
			@Override
			public void onTop() {

			}

			@Override
			public void onBottom() {
				// While the list is still empty, the first page shows the progress bar instead.
				// The pull refresh state is only turned on once items exist, and MESSAGE_STOPWAIT
				// turns it off again.
				if (m_hasNextMusicPage) {
					getNetMusic();
					if (m_musicArray.size() > 0 && m_hasNextMusicPage)
						m_musicListView.onRefresh(true);
				} else {
					// After the last page, each further pull only shows the no-more-data toast.
					mLocalMusicHandler.sendEmptyMessage(MESSAGE_NOMOREDATA);
				}
			}
		});
	}

	public void setSelectedPos(int pos){
		m_musicAdapter.setSelectedPos(pos);
	}

	public void setPlayFlag(boolean flag){
		m_musicAdapter.setPlayFlag(flag);
	}

	private void getNetMusic() {
		// Returns at once if a request is already pending or the last page was reached, so
		// repeated bottom pulls never send overlapping requests.
		if (m_requistMusic || !m_hasNextMusicPage)
			return;
		m_requistMusic = true;
		if (m_musicArray.size() == 0)
			m_waitProgressBar.setVisibility(View.VISIBLE);

		ArrayList<HttpAssetsRequest.MusicAssetsInfoDesc.DataInfo.DataInfoDescList> andOnlineArray = new ArrayList<HttpAssetsRequest.MusicAssetsInfoDesc.DataInfo.DataInfoDescList>();

		MusicListGetter listGetter = new MusicListGetter(act);
		listGetter.setRequestListener(new MusicListGetter.onRequestListener() {
			@Override
			public void getNetMusicList(int requestId, ArrayList<HttpAssetsRequest.MusicAssetsInfoDesc.DataInfo.DataInfoDescList> musicResultArray, boolean hasNextPage) {
				if (requestId != REQUEST_ID_MUSIC_CAPTURE) {
					return;
				}

				String musicImagePath;
				String musicTitle;
				String musicSinger;
				long musicDuration;
				String musicAssetsId;
				String musicImageUrl;
				String musicFileUrl;
				String musicFilePath;
				// All view changes go through the handler, which was created on the thread that
				// ran onCreateView, so this callback never touches views directly.
				mLocalMusicHandler.sendEmptyMessage(MESSAGE_STOPWAIT);
				for (HttpAssetsRequest.MusicAssetsInfoDesc.DataInfo.DataInfoDescList musicInfoDesc : musicResultArray) {
					musicTitle = musicInfoDesc.getName();
					musicSinger = musicInfoDesc.getAuthor();
					musicImageUrl = musicInfoDesc.getImage();
					musicFileUrl = musicInfoDesc.getUrl();
					// For example, a length of 30 gives 30000.
					musicDuration = Long.valueOf(musicInfoDesc.getLength()) * 1000;		// ms
					musicAssetsId = musicInfoDesc.getMusic_id();
					// 0: image, 1: audio
					musicImagePath = PathUtil.getDownloadFullName(0, musicAssetsId);
					musicFilePath = PathUtil.getDownloadFullName(1, musicAssetsId);

					MusicInfo music = new MusicInfo();
					music.setImagePath(musicImagePath);
					music.setTitle(musicTitle);
					music.setArtist(musicSinger);
					music.setDuration(musicDuration);
					music.setTrimOut(musicDuration);
					music.setFileUrl(musicFileUrl);
					music.setFilePath(musicFilePath);
					music.setMusicId(musicAssetsId);
					music.setImgUrl(musicImageUrl);

					// Results with no local file path are left out of the list.
					if (musicFilePath == null || musicFilePath.isEmpty())
						continue;
					// File exists
					if (Util.fileExist(musicFilePath)) {
						music.setFileUrl(musicFilePath);
						music.setDownloadType(2);
					}
					m_musicArray.add(music);
				}
				// With hasNextPage false, m_hasNextMusicPage blocks further requests, and later
				// pulls go to the no-more-data branch in onBottom.
				mLocalMusicHandler.sendEmptyMessage(MESSAGE_UPDATELISTVIEW);
				m_musicPageCount += 1;
				m_hasNextMusicPage = hasNextPage;
				if (!hasNextPage)
					mLocalMusicHandler.sendEmptyMessage(MESSAGE_SHOWPROTOCOLFOOTER);
				m_requistMusic = false;
			}

			@Override
			public void getNetMusicFailed(int requestId) {
				if (requestId != REQUEST_ID_MUSIC_CAPTURE)
					return;
				m_requistMusic = false;
				mLocalMusicHandler.sendEmptyMessage(MESSAGE_STOPWAIT);
			}

			@Override
			public void netUnvailable() {
				// This callback carries no request id, so it is handled for every request;
				// clearing the in-flight flag lets a later pull try again.
				m_requistMusic = false;
				mLocalMusicHandler.sendEmptyMessage(MESSAGE_STOPWAIT);
				mLocalMusicHandler.sendEmptyMessage(MESSAGE_NETDISABLED);
			}
		});

		listGetter.requestNetMusicList(REQUEST_ID_MUSIC_CAPTURE, m_musicPageCount);
	}

	private void refreshMusicAdapter() {
		m_musicAdapter.setData(m_musicArray);
	}

	public void setCallBack(CallBack callBack) {
		mCallback = callBack;
	}

	/**
	 * Runs the view updates posted by the request callbacks. The fragment is held weakly so
	 * pending messages do not keep it alive, and messages that arrive after it is gone or detached
	 * are dropped.
	 */
	public	static	class	LocalMusicHandler extends Handler {
		WeakReference<LocalMusicFragment> mWeakReference;

		public LocalMusicHandler(LocalMusicFragment fragment) {
			mWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			LocalMusicFragment fragment = mWeakReference.get();
			if (fragment == null || fragment.isDetached()) {
				return;
			}
			switch (msg.what) {
				case MESSAGE_UPDATELISTVIEW:
					fragment.refreshMusicAdapter();
					break;
				case MESSAGE_STOPWAIT:
					// INVISIBLE keeps the progress bar's layout space.
					fragment.m_waitProgressBar.setVisibility(View.INVISIBLE);
					fragment.m_musicListView.onRefresh(false);
					break;
				case MESSAGE_SHOWPROTOCOLFOOTER:
					fragment.m_musicListView.showProtocol();
					break;
				case MESSAGE_NETDISABLED:
					ToastUtils.showToast(fragment.getString(R.string.no_net_error));
					break;
				case MESSAGE_NOMOREDATA:
					ToastUtils.showToast(fragment.getString(R.string.no_more_data));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void cancelMusic(MusicSelectBean musicSelectBean) {

	}

	@Override
	public void chooseMusic(MusicBean chooseMusic) {

	}

	@Override
	public void changeMusic(int index, MusicBean musicBean) {

	}

	@Override
	public void downloadMusic(int index, MusicBean musicBean) {

	}

	@Override
	public void changeMediaPlayerState() {

	}

	public interface CallBack{
		void clickButtonCloseMusic();
		void clickButtonLocalMusicSelectLayout();
	}

}
