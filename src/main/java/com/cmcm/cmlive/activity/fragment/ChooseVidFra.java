/*
 * Lists videos in a paged pull-to-refresh grid and prepares the one the user picks for cutting.
 * ShortCutVideoManager loads each page into two lists, the fragment's videoList and the adapter's
 * videos. These must stay in the same order because a click position indexes videoList. A click
 * checks the duration, has the manager's screenshot generator produce thumbnails across the video,
 * fits them to the expected count and posts them to the host ShortVideoCutActivity's recordHandler
 * as message 2, together with the path, size and duration. Destroying the fragment cancels the
 * manager's work.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.ShortVideoCutActivity;
import com.cmcm.cmlive.activity.adapter.CutVideoAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortCutGenerateCallback;
import com.cmcm.shortvideo.ShortCutVideoManager;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明:
 * 选择视频界面
 */
public class ChooseVidFra extends BaseFra implements PullToRefreshBase.OnRefreshListener2 {
    private final static String TAG = ChooseVidFra.class.getCanonicalName();
    private View rootView = null;
    private PullToRefreshGridView gridView;
    /**
     * Holds the same items as the adapter's list, filled by the same loads, and is read by the
     * click handler by position.
     */
    List<ViewNewSelectBean> videoList = new ArrayList<>();
    /**
     * One-based page number: pull-down resets it to 1, pull-up increments it before loading, and a
     * failed load steps it back.
     */
    private int currentPage = 1;
    CutVideoAdapter cutVideoAdapter;
    ShortCutVideoManager videoManager;
    /**
     * Duration in milliseconds of the last clicked video, set before the length checks.
     */
    long time;
    /**
     * Taken from the host activity the first time a screenshot result arrives, then reused.
     */
    Handler handler = null;

    public static ChooseVidFra newInstance() {
        ChooseVidFra fragment = new ChooseVidFra();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_choose_vid, null);
        gridView = (PullToRefreshGridView) rootView.findViewById(R.id.grid_view);
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(this);
        cutVideoAdapter = new CutVideoAdapter(getContext());
        gridView.setAdapter(cutVideoAdapter);

        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_video_upload");
                // The back button reports action 4 with zero duration before closing the host
                // activity.
                baseTracer.putInt("issdk", 2).putInt("duration", 0).putInt("action", 4).report();
                getActivity().finish();
            }
        });

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.choose_video_title));
        title.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.next).setVisibility(View.GONE);
        rootView.findViewById(R.id.next2).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoManager = new ShortCutVideoManager();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ViewNewSelectBean bean = videoList.get(position);
                time = bean.duration;
                // Videos shorter than the manager's minimum or longer than 600000 ms are rejected
                // with a toast, and no screenshots are generated.
                if (time < ShortCutVideoManager.minDurationMs) {
                    Toast.makeText(getContext(), R.string.cut_video_too_short, Toast.LENGTH_SHORT).show();
                    return;
                } else if (time > 600000) {
                    Toast.makeText(getContext(), R.string.cut_video_too_long, Toast.LENGTH_SHORT).show();
                    return;
                }

                showLoading();
                // one screenshot per three seconds, spread evenly when the duration is not a multiple
                int splits = (int) (time / 3000);
                long delta = 0;
                if (splits * 3000 < time) {
                    splits++;
                    delta = (time / splits) * 1000 * 1000;
                }
                // Copied to a final local so the callback below can compare the screenshot count
                // against it.
                final int finalSplits = splits;
                ShortCutVideoManager manager = videoManager;
                Context context = getContext();
                ShortCutVideoManager.ShortCutactionCall callback = new ShortCutVideoManager.ShortCutactionCall() {
                    @Override
                    public void onResult(Object result) {
                        hideLoading();
                        ArrayList<String> screenShots = (ArrayList<String>) result;
                        // The handler is only set when the host is a ShortVideoCutActivity, and
                        // the sendMessage call below depends on it.
                        if (handler == null && act != null && act instanceof ShortVideoCutActivity) {
                            handler = ((ShortVideoCutActivity) act).recordHandler;
                        }
                        Message message = new Message();
                        ShortVideoCutActivity.Info info = new ShortVideoCutActivity.Info();
                        // pad or trim the screenshots to the expected count
                        if (screenShots.size() > 0) {
                            // With 4 expected shots, a result of 2 gets its last path appended
                            // twice and a result of 6 loses its last 2; an empty result, or one
                            // whose last entry is null, passes on unchanged.
                            String end = screenShots.get(screenShots.size() - 1);
                            int s = screenShots.size();
                            if (s < finalSplits && end != null) {
                                for (int i = 0; i < finalSplits - s; ++i)
                                    screenShots.add(end);
                            } else if (s > finalSplits && end != null) {
                                for (int i = 0; i < s - finalSplits; ++i)
                                    if (screenShots.size() - 1 >= 0)
                                        screenShots.remove(screenShots.size() - 1);
                            }
                        }
                        // Info carries the chosen video to the cut activity: path, height, width,
                        // screenshot paths in sor, and duration in ms.
                        info.path = bean.path;
                        info.high = bean.height;
                        info.width = bean.width;
                        info.sor = screenShots;
                        info.time = bean.duration;
                        message.obj = info;
                        message.what = 2;
                        // Videos at or over recordLimitMs are reported as action 2 with the
                        // duration in whole seconds, e.g. 65400 ms gives 65.
                        if (bean.duration >= ShortCutVideoManager.recordLimitMs) {
                            new BaseTracerImpl("shorts_video_upload").putInt("issdk", 2).putLong("duration", bean.duration / 1000).putInt("action", 2).report();
                        }
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onError() {
                        hideLoading();
                        // The error toast is skipped when isFinish2 reports the host activity as
                        // finishing.
                        if (act != null && !act.isFinish2())
                            Toast.makeText(getContext(), R.string.cut_video_err, Toast.LENGTH_SHORT).show();
                    }
                };
                // Filled by the generator and also handed to ShortCutGenerateCallback, which wraps
                // the manager and the result callback above.
                ArrayList<String> shotPaths = new ArrayList<>();
                // The generator is created once per manager and cached on it, so later clicks
                // reuse it.
                if (manager.screenShotGenerator == null) {
                    MediaEditHelper helper = new MediaEditHelper(context);
                    manager.screenShotGenerator = new GenerateScreenShots(helper);
                }
                // delta is the only computed argument here; for a duration that is an exact
                // multiple of three seconds it is 0.
                manager.screenShotGenerator.generateScreenShotsPicture(context, -1.0F, 0, bean.path, 80, 80,
                        shotPaths, new ShortCutGenerateCallback(manager, callback, shotPaths), 12, delta);
            }
        });

        // The first page is requested as soon as the view exists, and the loading indicator stays
        // until the result or error callback hides it.
        showLoading();
        currentPage = 1;
        loadVideos();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    private void loadVideos() {
        videoManager.loadVideoList(getActivity(), currentPage, new ShortCutVideoManager.ShortCutactionCall() {
            @Override
            public void onResult(Object bean) {
                // Page 1 replaces both lists, so a pull-down reload starts fresh, while later
                // pages append.
                if (currentPage == 1) {
                    videoList.clear();
                    cutVideoAdapter.videos.clear();
                }
                // Both lists get the same items in the same order, so grid positions match
                // videoList indexes.
                addDataToSource(videoList, (List<ViewNewSelectBean>) bean);
                addDataToSource(cutVideoAdapter.videos, (List<ViewNewSelectBean>) bean);
                cutVideoAdapter.notifyDataSetChanged();
                gridView.onRefreshComplete();
                hideLoading();
            }

            @Override
            public void onError() {
                // Undoing the increment from onPullUpToRefresh makes the next pull-up ask for the
                // same page; page 1 is never decremented.
                if (currentPage > 1) {
                    currentPage--;
                }
                hideLoading();
                gridView.onRefreshComplete();
                Toast.makeText(getContext(), R.string.cut_video_no_video, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Appends each item of bean not already in ret, compared with equals and keeping order; a null
     * bean adds nothing.
     */
    private void addDataToSource(List<ViewNewSelectBean> ret, List<ViewNewSelectBean> bean) {
        if (bean != null) {
            for (ViewNewSelectBean item : bean) {
                if (!ret.contains(item)) {
                    ret.add(item);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoManager != null) {
            // Marks the manager cancelled and stops its work, then clears the field, so this block
            // runs at most once.
            videoManager.cancelled = true;
            videoManager.cancel();
            videoManager = null;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        currentPage = 1;
        loadVideos();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Incremented before the request; onError rolls it back if the page fails.
        currentPage++;
        loadVideos();
    }
}
