/*
 * Lists tags page by page in a pull-to-refresh list and reports the tapped tag to a
 * TagFraCallBack. Pull-down resets pageIndex to 1 and pull-up advances it. requestTags then sends
 * a ShortTagListMessage through HttpManager, and its callback turns the reply into a Message for
 * handler. The handler merges the page into tagList and the adapter, and a failed or empty page
 * rolls pageIndex back. searching and keyword switch both pulls to a request carrying that
 * keyword.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.adapter.ShortPushTagAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortTagListMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ShortPublishTagFra extends BaseFra implements PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = ShortPublishTagFra.class.getCanonicalName();
    private View rootView = null;
    /**
     * 1-based page number, advanced before a pull-up request and rolled back by the handler if
     * that page fails.
     */
    int pageIndex = 1;
    private int pageSize = 20;
    ShortPushTagAdapter adapter = null;
    List<ShortTagListMessage.ShortTagInfo> tagList = new ArrayList<ShortTagListMessage.ShortTagInfo>();
    private PullToRefreshListView listView = null;
    private final int MSG_LOAD_SUCCESS = 1;
    private final int MSG_LOAD_FAILED = -1;
    private final int MSG_NO_DATA = -2;
    /**
     * All list and adapter updates happen here, driven by messages that requestTags' callback
     * sends.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NO_DATA:
                case MSG_LOAD_FAILED:
                    // Undoes the pull-up increment so the next pull-up retries the same page; page
                    // 1 never drops below 1.
                    if (pageIndex > 1) {
                        pageIndex -= 1;
                    }
                    // Inside VideoEditActivity a failure broadcasts "finish" and returns before
                    // ending the refresh animation or hiding loading.
                    if (act != null && act instanceof VideoEditActivity) {
                        Intent intent = new Intent("finish");
                        getContext().sendBroadcast(intent);
                        return;
                    }
                    listView.onRefreshComplete();
                    hideLoading();
                    break;
                case MSG_LOAD_SUCCESS: {
                    ShortTagListMessage.TagListResult result = (ShortTagListMessage.TagListResult) msg.obj;
                    List<ShortTagListMessage.ShortTagInfo> tags = result.tags;
                    // A first-page result replaces both lists, while later pages append to them.
                    if (pageIndex == 1) {
                        tagList.clear();
                        adapter.tags.clear();
                    }
                    // contains relies on equals, so a tag repeated across pages is kept once;
                    // tagList and adapter.tags are filtered separately.
                    if (tags != null) {
                        for (ShortTagListMessage.ShortTagInfo info : tags) {
                            if (!tagList.contains(info)) {
                                tagList.add(info);
                            }
                        }
                    }
                    if (tags != null) {
                        for (ShortTagListMessage.ShortTagInfo info : tags) {
                            if (!adapter.tags.contains(info)) {
                                adapter.tags.add(info);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    hideLoading();
                    // no more pages: only pull-down refresh remains
                    if (result.hasNext <= 0) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    // Broadcast after every successful page, not only the first.
                    Intent intent = new Intent("hasData");
                    getContext().sendBroadcast(intent);
                    // Jumps back to the top after a first-page load only.
                    if (pageIndex == 1 && adapter.getCount() > 0) {
                        listView.getRefreshableView().setSelection(0);
                        return;
                    }
                    break;
                }
                default:
                    return;
            }
        }
    };
    /**
     * Receives the tapped tag, or null when the panel is closed; while it is null, taps do
     * nothing.
     */
    TagFraCallBack callback;
    boolean searching;
    String keyword;
    /**
     * Holds only the latest request; each requestTags call replaces it.
     */
    private ShortTagListMessage tagListRequest;

    public static ShortPublishTagFra newInstance() {
        ShortPublishTagFra fragment = new ShortPublishTagFra();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_short_publish_tag, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        // Starts with both directions enabled; the handler narrows it to pull-down after a page
        // with hasNext <= 0.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(adapter != null && adapter.getCount() > 0 && callback != null){
                    // Subtracts one from the click position before reading the adapter item.
                    callback.onTagSelected((ShortTagListMessage.ShortTagInfo)adapter.getItem(position - 1));
                }
            }
        });
        rootView.findViewById(R.id.short_publish_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null){
                    callback.onTagSelected(null);
                }
            }
        });
        // Consumes every touch on the root view; a finger lift not taken by a child closes the
        // panel the same way the close button does.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if(callback != null){
                        callback.onTagSelected(null);
                    }
                }
                return true;
            }
        });
        adapter = new ShortPushTagAdapter(getContext());
        listView.setAdapter(adapter);
        pageIndex = 1;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued results and nulls the handler; the request callback checks for null, so
        // replies arriving later are discarded.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        hideLoading();
    }

    /**
     * Requests page pageIndex with pageSize 20, so callers must set pageIndex first. A reply
     * counts as success only with code 1, a TagListResult and a non-empty tag list; an empty list
     * becomes MSG_NO_DATA.
     */
    final void requestTags(String type, String word) {
        tagListRequest = new ShortTagListMessage(pageIndex, pageSize, type, word, new AsyncActionCallback() {
            @Override
            public final void onResult(int code, Object obj) {
                Message msg = new Message();
                if(code == 1 && obj != null && obj instanceof ShortTagListMessage.TagListResult){
                    ShortTagListMessage.TagListResult tagsList = (ShortTagListMessage.TagListResult) obj;
                    List<ShortTagListMessage.ShortTagInfo> tags = tagsList.tags;
                    if(tags != null && tags.size() > 0){
                        msg.what = MSG_LOAD_SUCCESS;
                        msg.obj = tagsList;
                    }else{
                        msg.what = MSG_NO_DATA;
                    }
                }else{
                    msg.what = MSG_LOAD_FAILED;
                }
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        });
        HttpManager.getInstance().add(tagListRequest);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        pageIndex = 1;
        // Type "1" with an empty word is the default request, and while searching it becomes type
        // "2" with the keyword.
        String type = "1";
        String word = "";
        if(searching){
            type = "2";
            word = keyword;
        }
        requestTags(type,word);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // From page 2, a pull-up asks for page 3; if that fails, the handler sets pageIndex back
        // to 2.
        pageIndex += 1;
        String type = "1";
        String word = "";
        if(searching){
            type = "2";
            word = keyword;
        }
        requestTags(type,word);
    }

    /**
     * Implemented by the host to receive the chosen tag, or null when the panel is closed without
     * a choice.
     */
    public interface TagFraCallBack{
        void onTagSelected(ShortTagListMessage.ShortTagInfo tag);
    }
}
