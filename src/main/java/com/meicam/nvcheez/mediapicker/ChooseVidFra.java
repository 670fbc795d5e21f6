/*
 * Shows a pull-to-refresh grid of videos that ShortCutVideoManager loads page by page, and
 * announces the path of a tapped thumbnail by local broadcast. Loading starts in onViewCreated at
 * page 1. Pulling down reloads page 1, and pulling up asks for the next page. The manager's
 * callbacks post messages to a Handler, which either merges the results into both the fragment's
 * list and the adapter, or steps the page back and shows a toast. A wait layout is shown while a
 * load is pending and hidden when a result message is handled.
 */
package com.meicam.nvcheez.mediapicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cmcm.shorts.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.meicam.nvcheez.utils.ToastUtil;
import com.meicam.nvcheez.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ChooseVidFra extends Fragment implements PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = ChooseVidFra.class.getCanonicalName();

    private Context mContext;
    private View mRootView = null;
    private PullToRefreshGridView video_list;
    CutVideoAdapter adapter;
    private List<ViewNewSelectBean> videoDataList = new ArrayList<ViewNewSelectBean>();
    private int page = 1;
    private ShortCutVideoManager cutVideoManager;
    private long videoDuration;
    private Handler mRecordHandler = null;
    private String filePath;
    private LinearLayout m_waitLayout;

    /**
     * Message codes sent by the getList callbacks and read by handler.
     */
    private static final int UPDATE_GRIDVIEW_DATA = 1;
    private static final int UPDATE_GRIDVIEW_DATA_FAILED = 2;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. This is why getList posts messages here instead of touching views in its
     * callbacks.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_GRIDVIEW_DATA:
                    updateGridViewData(msg.obj);
                    break;
                case UPDATE_GRIDVIEW_DATA_FAILED:
                    // Failure rolls back the pull-up increment, so the next pull-up asks for the
                    // same page again. For example, if page 3 fails, page drops to 2 and the next
                    // pull-up requests 3 again. Page 1 is never lowered.
                    if (page > 1)
                        page--;
                    video_list.onRefreshComplete();
                    if (getContext() != null)
                        ToastUtil.showToast(getContext(), getContext().getString(R.string.cut_video_no_video));
                    break;

                // Unknown codes return before setWaitFlag, so the wait layout keeps its current
                // state.
                default:
                    return;

            }
            setWaitFlag(false);
        }
    };

    public static ChooseVidFra newInstance() {
        ChooseVidFra fragment = new ChooseVidFra();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Also looks up m_waitLayout. It must run before any setWaitFlag call, which holds because
     * onCreateView runs it before onViewCreated calls initData.
     */
    private void initTile() {
        View view_back = mRootView.findViewById(R.id.textviewBack);
        ImageButton imgback = (ImageButton) mRootView.findViewById(R.id.imgback);
        m_waitLayout = (LinearLayout)mRootView.findViewById(R.id.waitLayout);
        view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseVidFra.this.getActivity().finish();
            }
        });

        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseVidFra.this.getActivity().finish();
            }
        });
    }

    public Handler getHandler() {
        return mRecordHandler;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.nv_mediapicker_frag, null);
        initView();
        initTile();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so video_list and m_waitLayout already exist when initData uses
        // them.
        initData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    private void initView() {
        video_list = (PullToRefreshGridView) mRootView.findViewById(R.id.grid_view);
        // BOTH turns on both callbacks: pull-down (reload page 1) and pull-up (next page).
        video_list.setMode(PullToRefreshBase.Mode.BOTH);
        video_list.setOnRefreshListener(this);
        adapter = new CutVideoAdapter(mContext);
        // Taps on a thumbnail image arrive here by position. The path is broadcast locally under
        // "NvCheez.videoSel", and the host activity listens for it.
        adapter.setOnItemClickedListener(new CutVideoAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                ViewNewSelectBean selectBean = (ViewNewSelectBean)adapter.getItem(position);
                filePath = selectBean.getPath();

                Intent broData = new Intent("NvCheez.videoSel");
                broData.putExtra("path", filePath);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broData);

            }
        });
        video_list.setAdapter(adapter);
        // Recomputes the square cell size on every layout pass. setItemHeight ignores an unchanged
        // value, so repeated passes do not rebind. Example: 1080 px wide, 4 columns, 2 dp = 6 px
        // at density 3, gives (1080 - 3*6) / 4 = 265.
        video_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (adapter != null) {
                    int space = Util.dip2px(getContext(), 2.0F);
                    int width = (video_list.getWidth() - (adapter.getNumColumns() - 1)*space )/ adapter.getNumColumns();

                    adapter.setItemHeight(width);
                }
            }
        });
    }

    /**
     * Creates the manager that getList and setMinTime depend on, then shows the wait layout and
     * requests page 1.
     */
    private void initData() {
        cutVideoManager = new ShortCutVideoManager();
        video_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Indexes videoDataList, which updateGridViewData fills with the same items in the
                // same order as the adapter.
                ViewNewSelectBean selectBean = videoDataList.get(position);
                videoDuration = selectBean.getDuration();
                // Durations below the manager's minTime or above 600000 (10 minutes, counted in
                // milliseconds) are ignored without feedback.
                if (videoDuration < cutVideoManager.minTime) {
                    return;
                }
                else if (videoDuration > 600000 ) { //10分钟
                    return;
                }
                ChooseVidFra.this.setWaitFlag(true);
            }
        });
        ChooseVidFra.this.setWaitFlag(true);
        page = 1;
        getList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initData ran. Both the list and file tasks are
        // stopped before the manager is dropped.
        if (cutVideoManager != null) {
            cutVideoManager.stopGetList();
            cutVideoManager.stopMakeFile();
            cutVideoManager = null;
        }
    }

    /**
     * Requests the current value of page, so callers set page first. Each outcome is turned into a
     * Message rather than handled inline.
     */
    private void getList() {
        cutVideoManager.getSDCardVideoList(getActivity(), page,
                new ShortCutVideoManager.ShortCutactionCall() {

                    @Override
                    public void SuccessAction(Object inEffect) {
                        Message msg = new Message();
                        msg.what = UPDATE_GRIDVIEW_DATA;
                        msg.obj = inEffect;
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void FaildAction() {
                        Message msg = new Message();
                        msg.what = UPDATE_GRIDVIEW_DATA_FAILED;
                        handler.sendMessage(msg);
                    }
                });
    }

    private void updateGridViewData(Object inEffect) {
        // Page 1 is a fresh load: both lists are cleared, so a pull-down replaces the grid while
        // later pages append to it.
        if (page == 1) {
            videoDataList.clear();
            adapter.clear();
        }
        // Assumes the manager delivers an ArrayList. Any other type throws ClassCastException
        // here.
        ArrayList<ViewNewSelectBean> list = (ArrayList<ViewNewSelectBean>) inEffect;
        add(list);
        adapter.add(list);
        adapter.notifyDataSetChanged();
        video_list.onRefreshComplete();
    }

    /**
     * Ignores a null list and skips items already present, as judged by equals.
     */
    public void add(List<ViewNewSelectBean> list) {
        if (list != null) {
            for (ViewNewSelectBean selectVideoInfo : list) {
                if (!videoDataList.contains(selectVideoInfo)) {
                    videoDataList.add(selectVideoInfo);
                }
            }
        }
    }

    private void setWaitFlag(boolean isShow) {
        // INVISIBLE keeps the layout's space, so the grid does not shift when it toggles.
        int v = (isShow)? View.VISIBLE : View.INVISIBLE;
        m_waitLayout.setVisibility(v);
    }

    /**
     * Needs initData to have run first; before that, cutVideoManager is null.
     */
    public void setMinTime(long minTime){
        cutVideoManager.setMinTime(minTime);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

        page = 1;
        getList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        // Undone by the failure branch of handler if this page fails to load.
        page++;
        getList();
    }
}
