/*
 * Shows the saved drafts on a full-screen page that is opened for a result. It fills a
 * DraftListAdapter from DraftManager's draft query and keeps it in step with NotifyDraftListEvent
 * messages from the EventBus. initData asks DraftManager for the list, and the answer comes back
 * through requestResult, which switches to the UI thread before handing the list to the adapter.
 * Each event either schedules a delayed full reload through mHandler or removes or updates one row
 * by id. Closing the page, clearing all drafts, or deleting the last draft sets a result carrying
 * isClearDraft and isChangeFirst before the activity finishes.
 */
package com.meicam.nvcheez.draft.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.view.ui.OnLoadMoreListener;
import com.cmcm.shorts.R;
import com.cmcm.util.LoaderMoreHelper;
import com.ixvatra.security.util.MyAlertDialog;
import com.meicam.nvcheez.draft.DraftManager;
import com.meicam.nvcheez.draft.adapter.DraftListAdapter;
import com.meicam.nvcheez.draft.listener.NotifyDraftListEvent;
import com.meicam.nvcheez.draft.model.DraftListModel;

import de.greenrobot.event.EventBus;

public class DraftListActivity extends BaseActivity implements View.OnClickListener, DraftManager.DraftRequestCallback, DraftListAdapter.Callback {

    /**
     * Passed to startActivityForResult and also used as the result code in setRequest, so the
     * caller matches on this value for both.
     */
    public final static int requestCode = 101;//打开该vc的请求码
    /**
     * Message code for the delayed reload posted by onEventMainThread.
     */
    public final static int WHAT_RELOAD = 1;

    private TextView tv_empty;
    private DraftListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Set by the adapter when the first row is deleted while other drafts remain, and returned to
     * the caller as isChangeFirst.
     */
    private boolean isChangeFirst = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_RELOAD:
                    initData();
                    break;
            }
        }
    };

    // 启动该vc的入口
    public static void launchActivityForResult(Activity context) {
        Intent intent = new Intent(context, DraftListActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // initView must come first because it creates mAdapter, which the scroll listeners and
        // requestResult both use, before initData starts the query.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        tv_empty = findViewById(R.id.tv_empty);
        mRecyclerView = findViewById(R.id.draft_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new DraftListAdapter(this);
        mAdapter.setCallback(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initListener() {
        // Registering here lets onEventMainThread receive NotifyDraftListEvent; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
        findViewById(R.id.ib_close).setOnClickListener(this);
        tv_empty.setOnClickListener(this);
        // This listener only shows the no-more-data toast; the paging itself is done by the plain
        // scroll listener below through showMore.
        mRecyclerView.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!mAdapter.hasMore()) {
                    showToast(getString(R.string.no_more_data));
                }
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // showMore shows up to one more page of the list that is already loaded, so no new
                // request is made, and it returns at once when every draft is already shown.
                if (LoaderMoreHelper.isNearBottom(mRecyclerView) && mAdapter != null) {
                    mAdapter.showMore();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checking again once scrolling stops catches the case where the last onScrolled
                // call ended just short of the bottom.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (LoaderMoreHelper.isNearBottom(mRecyclerView) && mAdapter != null) {
                        mAdapter.showMore();
                    }
                }
            }
        });
    }

    private void initData() {
        // The result arrives through requestResult, which switches to the UI thread before it
        // touches the adapter.
        DraftManager.requestAvailableDraftListData(this);
    }

    @Override
    public void requestResult(final DraftListModel draftList) {(this).runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (draftList == null || !draftList.hasDraft()) {
                mAdapter.setListData(null);

            } else {
                mAdapter.setListData(draftList.getList());
                new StringBuilder("  draftList: ").append(draftList.toString());
            }
        }
    });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_close:
                //退出当前界面
                setRequest(false);
                finish();
                break;
            case R.id.tv_empty:
                //清空全部草稿
                clearAllData();
                break;
        }
    }

    private void clearAllData() {
        // On yes, the rows are cleared, a result with isClearDraft=true is set, and the page
        // finishes; only then does DraftManager remove the stored drafts. On cancel, the dialog
        // just closes.
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.draft_empty));
        builder.setPositiveButton(getString(R.string.draft_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAdapter.clear();
                setRequest(true);
                finish();
                DraftManager.clearDraft();
            }
        });

        builder.setNegativeButton(getString(R.string.draft_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        MyAlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    public void clickOnCover(String path) {
        // The adapter calls this only after checking that the draft's video file exists.
        MediaPlayerActivity.launchActivity(this, path);
    }

    @Override
    public void removeDraft(DraftListModel.DraftListBean bean) {
        // The adapter removes the row itself before calling back, so delay is false and the list
        // is not changed a second time.
        removeDraft(bean.getId(),false);
    }

    private void removeDraft(String id,boolean delay) {
        // Only the event path passes delay true: it removes the row by id, and once getItemCount
        // reaches 0 it finishes with isClearDraft=true.
        if(delay && mAdapter!=null){
            mAdapter.removeItem(id);
            if(mAdapter.getItemCount()==0){
                setRequest(true);
                finish();
            }
        }

    }

    public void onEventMainThread(NotifyDraftListEvent event){
        new StringBuilder("notifyDraftList   event.arg1: ").append(event.status).append("  id:").append(event.id)
                .append("  text: ").append(event.editText).append("   activity: ")
                .append(event.addActRes==null?"":event.addActRes.title);
        // An event with no draft id is ignored, even when it asks for a reload.
        if( TextUtils.isEmpty(event.id)){
            return;
        }
        if(event.reload){
            // Several reload events within 500 ms lead to a single initData call, because each
            // event removes the pending message before posting a new one. mHandler is null after
            // onDestroy.
            if(mHandler != null) {
                mHandler.removeMessages(WHAT_RELOAD);
                mHandler.sendEmptyMessageDelayed(WHAT_RELOAD, 500);
            }
            return;
        }
        // Status 2 or 4098 removes the draft from the list; any other status marks the row with
        // compile status 3 and refreshes its title and activity.
        switch (event.status){
            case 2:
            case 4098:
                removeDraft( event.id,true);
                break;
            default:
                updateDraftItem(event.id,3,event.editText,event.addActRes);
                break;
        }
    }

    private void updateDraftItem(String id, int compileStatus, String editTitle, AddActRes addActRes) {
        if(mAdapter!=null){
            mAdapter.updateItemStatus(id,compileStatus,editTitle,addActRes);
        }
    }

    public void setRequest(boolean request) {
        Intent intent = new Intent();
        intent.putExtra("isClearDraft", request);
        intent.putExtra("isChangeFirst", isChangeFirst);
        // requestCode is passed as the result code, not RESULT_OK.
        setResult(requestCode, intent);
    }

    public void setChangeFirst(boolean changeFirst) {
        isChangeFirst = changeFirst;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdapter!=null){
            // Turns row taps back on; the adapter turns them off when it starts a jump to another
            // screen.
            mAdapter.setClickAble(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending reload so that initData cannot run after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        EventBus.getDefault().unregister(this);
    }
}
