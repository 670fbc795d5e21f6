/*
 * Shows a picture post's details: a header with the square image, the liker count and how long ago
 * the post was made, above a pull-to-refresh list of likers. The post arrives as a parcelable
 * extra. loadData asks InsImagePresenter for the likers after pageCursor, and the callback posts
 * the reply to the handler. The handler merges the page into the post's liker list, refreshes the
 * header and adapter, and advances the cursor to the last liker's time. EventBus follow messages
 * update the adapter's followed state.
 */
package com.cmcm.user.personal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.personal.bo.InsDetailsBo;
import com.cmcm.user.personal.presenter.InsImagePresenter;
import com.cmcm.view.LowMemImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class InsDetailsActivity extends BaseActivity {


    private LowMemImageView imageView;
    private TextView timeText;
    private TextView numberText;
    private PullToRefreshListView listView;
    private FollowAdapter adapter;
    private View headerView;

    private InsDetailsBo bo = new InsDetailsBo();
    private InsImagePresenter presenter = new InsImagePresenter();
    /**
     * Holds the time of the last liker loaded. A value of 0 means the next reply replaces the list
     * instead of appending to it.
     */
    Long pageCursor = 0L;
    private FrameLayout emptyView;

    /**
     * Built on the thread that creates the activity, so request results are handled there whatever
     * thread the callback runs on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideLoading();
                    listView.onRefreshComplete();
                    // Only errCode 1 with an InsDetailsBo result counts as success. Anything else
                    // hides the list and shows the empty view, even when earlier pages are already
                    // loaded.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof InsDetailsBo) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        InsDetailsBo insDetailsBo = (InsDetailsBo) msg.obj;
                        List<AccountActionUtil.AnchorFriend> list = bo.anchorFriends;
                        // A cursor of 0 marks a first page or a pull-down refresh, so existing
                        // likers are dropped before the new page is appended.
                        if (pageCursor == 0L) {
                            list.clear();
                        }
                        list.addAll(insDetailsBo.anchorFriends);
                        bo.anchorFriends = list;
                        bo.numberOfLiker = insDetailsBo.numberOfLiker;

                        imageView.loadImageWithCallback(bo.imgUrl, R.color.bg_ins_img, null);
                        //设置1:1的比例
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        int width = DimenUtils.getScreenWidth();
                        params.width = width;
                        params.height = width;
                        imageView.setLayoutParams(params);

                        numberText.setText(getString(R.string.num_of_liker, bo.numberOfLiker + ""));

                        long postTime = bo.postTime;
                        if (postTime != 0) {
                            // postTime is compared in seconds, so the current milliseconds are
                            // divided by 1000 first.
                            long now = System.currentTimeMillis() / 1000;
                            long t = now - postTime;
                            String timeStr;
                            // Chooses a label from the elapsed seconds t. Under 300 gives the
                            // just-now string. Under an hour gives whole minutes (t = 600 gives
                            // 10), under a day gives whole hours, and under a week gives whole
                            // days (t = 200000 gives 2). Fixed values 1 and 2 fill the weeks
                            // string below 14 and 30 days, and the months string below 60 and 365
                            // days. Older posts get whole years, so 800 days gives 2.
                            if (t < 5 * 60) {
                                timeStr = getString(R.string.just_now);
                            } else if (t < 60 * 60) {

                                timeStr = t / 60 + " " + getString(R.string.minutes_ago);
                            } else if (t < 24 * 60 * 60) {
                                timeStr = t / 60 / 60 + " " + getString(R.string.hours_ago);
                            } else if (t < 7 * 24 * 60 * 60) {
                                timeStr = t / 60 / 60 / 24 + " " + getString(R.string.recording_days_ago);
                            } else if (t < 2 * 7 * 24 * 60 * 60) {
                                timeStr = getString(R.string.several_weeks_ago, "1");
                            } else if (t < 30 * 24 * 60 * 60) {
                                timeStr = getString(R.string.several_weeks_ago, "2");
                            } else if (t < 2 * 30 * 24 * 60 * 60) {
                                timeStr = getString(R.string.several_months_ago, "1");
                            } else if (t < 365 * 24 * 60 * 60) {
                                timeStr = getString(R.string.several_months_ago, "2");
                            } else
                                timeStr = t / 365 / 24 / 60 / 60 + " " + getString(R.string.time_from_last_check);

                            timeText.setText(timeStr);
                        } else {
                            timeText.setText("");
                        }


                        // On a first page the adapter is emptied before the liker list held in bo
                        // is added to it.
                        if (adapter.getCount() > 0 && pageCursor == 0L) {
                            adapter.clear();
                        }
                        adapter.addFriends(bo.anchorFriends);
                        adapter.notifyDataSetChanged();
                        // The cursor moves only when the page had likers. After an empty page it
                        // stays put, and the next pull-up sends the same request.
                        if (insDetailsBo.anchorFriends.size() > 0) {
                            pageCursor = insDetailsBo.anchorFriends.get(insDetailsBo.anchorFriends.size() - 1).time;
                        }

                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceStatae) {
        super.onCreate(savedInstanceStatae);
        setContentView(R.layout.activity_ins_details);
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_profileins_con");
        tracer.report();
        // The post's id, image URL and post time used by the handler all come from this intent
        // extra.
        bo = getIntent().getParcelableExtra("insImg");
        TextView titleText = (TextView) findViewById(R.id.live_title_view);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.join_now);
        findViewById(R.id.live_location).setVisibility(View.GONE);

        headerView = LayoutInflater.from(this).inflate(R.layout.header_ins_details, null);
        timeText = (TextView) headerView.findViewById(R.id.header_ins_detail_time);
        numberText = (TextView) headerView.findViewById(R.id.header_ins_detail_num);
        imageView = (LowMemImageView) headerView.findViewById(R.id.header_ins_detail_img);

        listView = (PullToRefreshListView) findViewById(R.id.ins_details_listview);
        adapter = new FollowAdapter(this);
        listView.getRefreshableView().setAdapter(adapter);


        // Pull-down resets the cursor so the reply replaces the list; pull-up keeps it so the
        // reply is appended.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageCursor = 0L;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }

        });


        listView.getRefreshableView().addHeaderView(headerView);
        emptyView = (FrameLayout) findViewById(R.id.layout_no_record);
        showLoading();
        loadData();
        // Paired with unregister in onDestroy, so follow events stop reaching a destroyed
        // activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    final void loadData() {
        // Reads pageCursor at call time. The reply reaches the handler as message 1, with errCode
        // in arg1 and the result in obj.
        InsImagePresenter.requestLikeList(bo.id, this.pageCursor, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object result) {
                Message msg = handler.obtainMessage(1);
                msg.arg1 = errCode;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });
    }


    /**
     * EventBus calls this on the main thread for each follow-state message and passes its followed
     * value to the adapter.
     */
    public void onEventMainThread(FollowAdapter.FollowAdapterMsg msg) {
        if (adapter != null) {
            adapter.setSelectedFollowed(msg.followed);
        }
    }
}
