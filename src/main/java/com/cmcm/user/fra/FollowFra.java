/*
 * Fragment that lists a user's followers, followings or friends, 20 per request, with pull-down to
 * restart and pull-up to load the next page. The arguments set the list kind, the page kind and
 * the account whose uid is queried. loadPage sends the request and drops it while another is
 * pending. The callback forwards the result to a Handler as message 201, and that handler clears
 * or appends adapter rows, shows the empty tip and moves pageIndex back when a reply fails. The
 * fragment registers with EventBus in onCreateView and unregisters in onDestroyView. Follow-state
 * events are passed on to the adapter.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 我的关注和粉丝 页面
 */
public class FollowFra extends EditBaseFra implements PullToRefreshBase.OnRefreshListener2 {

    private String accountUid;
    private View rootView;
    private PullToRefreshListView pullListView;
    private ListView listView;
    private FollowAdapter adapter;
    private boolean loading = false;
    private int pageIndex;
    private View progressView;
    private boolean showTitle = false;

    private PageType pageType;
    private FollowType followType;
    private TextView noTipView;
    private AccountInfo accountInfo;

    public enum PageType {ME, OTHER, ME_TAG}

    public enum FollowType {FOLLOWING, FOLLOWERS, FRIENDS}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited dirty flag before the arguments are read.
        dirty = true;
        Bundle bundle = getArguments();
        pageType = (PageType) bundle.getSerializable("pageType");
        followType = (FollowType) bundle.getSerializable("followType");
        accountInfo = bundle.getParcelable("accountInfo");
        showTitle = bundle.getBoolean("showtitle");
        // Without an account the uid stays null, and null is passed on to getFriendShipList.
        if (accountInfo != null) {
            accountUid = accountInfo.uid;
        }
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        // When hosted by VideoEditActivity, showPublishWithAccount(null) is posted through the
        // shared main handler after 100 ms.
        if (null != act) {
            if (act instanceof VideoEditActivity) {
                runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        ((VideoEditActivity) act).showPublishWithAccount(null);
                    }
                }, 100L);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens on every view creation and is paired with unregister in
        // onDestroyView.
        EventBus.getDefault().register(this);
        // The hierarchy is built only once and cached in rootView, so a later onCreateView returns
        // the same views, adapter and loaded rows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_anchor_followers, container, false);
            pullListView = (PullToRefreshListView) rootView.findViewById(R.id.followers_list);
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
            pullListView.setOnRefreshListener(this);
            progressView = (rootView.findViewById(R.id.progress_wait));
            listView = pullListView.getRefreshableView();
            adapter = new FollowAdapter(act);
            adapter.setPageAndFollowType(pageType, followType);
            listView.setAdapter(adapter);
            noTipView = (TextView) rootView.findViewById(R.id.no_tip);
            final View rootView1 = rootView;
            // This title id comes from a different R class than the other views.
            View titleView = rootView1.findViewById(com.cm.crash.R.id.title);
            if (showTitle) {
                titleView.setVisibility(View.VISIBLE);
                // The record button posts the same delayed publish call as onPrepare, but only
                // when the current activity is a VideoEditActivity.
                rootView1.findViewById(R.id.live_record).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (getActivity() instanceof VideoEditActivity) {
                            runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    ((VideoEditActivity) act).showPublishWithAccount(null);
                                }
                            }, 100L);
                        }
                    }
                });
                ((TextView) rootView1.findViewById(R.id.title_share)).setVisibility(View.GONE);
                TextView tv = ((TextView) rootView1.findViewById(R.id.fragment_my_anchor_title));
                tv.setVisibility(View.VISIBLE);
                // FRIENDS sets no heading text here, so the layout's own text stays.
                if (followType == FollowType.FOLLOWERS) {
                    tv.setText(R.string.my_followers);
                } else if (followType == FollowType.FOLLOWING) {
                    tv.setText(R.string.my_following);
                }
                ((TextView) rootView1.findViewById(R.id.title_tag)).setVisibility(View.GONE);
            } else
                titleView.setVisibility(View.GONE);
            // The spinner stays up until the first result message hides it.
            progressView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
        // pageIndex 0 means nothing has been loaded yet, so the first resume loads page 1. Later
        // resumes reload page 1 only while no later page has been appended.
        if (pageIndex <= 1) {
            pageIndex = 1;
            loadPage(pageIndex);
        }
    }

    private void loadPage(final int page) {
        // The flag is cleared in the network callback, before the handler processes the message.
        if (loading) return;
        loading = true;

        int followTypeInt;
        // The request code is 1 for followers, 2 for following and 3 for friends. The default
        // value 0 is reached only by an enum value not listed here.
        switch (followType) {
            case FOLLOWERS:
                followTypeInt = 1;
                break;
            case FOLLOWING:
                followTypeInt = 2;
                break;
            case FRIENDS:
                followTypeInt = 3;
                break;
            default:
                followTypeInt = 0;
        }
        AccountActionUtil.getFriendShipList(followTypeInt, accountUid, page, 20, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object obj) {
                loading = false;
                // The handler is created without a looper argument, so it runs on the thread that
                // built the fragment. msg.arg1 carries the error code and msg.obj carries the
                // list.
                Message msg = handler.obtainMessage(201);
                msg.arg1 = errCode;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down always restarts at page 1. When a request is already pending, loadPage drops
        // this one.
        pageIndex = 1;
        loadPage(pageIndex);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The flag is checked before the increment, so a dropped pull-up does not advance the page
        // index.
        if (loading) return;
        pageIndex++;
        loadPage(pageIndex);
    }

    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201: {
                    // The spinner and the pull indicator are reset for every result, success or
                    // failure.
                    progressView.setVisibility(View.GONE);
                    pullListView.onRefreshComplete();
                    // An error code of 1 means success and obj holds the friend list.
                    if (msg.arg1 == 1) {
                        List<AccountActionUtil.AnchorFriend> accountInfoList = (List<AccountActionUtil.AnchorFriend>) msg.obj;
                        if (accountInfoList.size() == 0 && pageIndex > 1) {
                            // An empty page after the first undoes the pull-up increment, so the next pull-up asks
                            // for the same page again. For example, page 3 becomes 4, and an empty
                            // reply sets it back to 3. The list and the empty tip are left as they
                            // were.
                            pageIndex--;
                            return;
                        }
                        if (accountInfoList != null) {
                            // Page 1 replaces the rows, and later pages append to them.
                            if (pageIndex == 1) {
                                adapter.clear();
                            }

                            // After the clear, this is zero only when page 1 came back empty. For
                            // example, page 1 with 0 rows shows the tip, and page 2 with 5 rows
                            // hides it.
                            if (adapter.getCount() + accountInfoList.size() == 0) {
                                noTipView.setVisibility(View.VISIBLE);
                                // ME uses the "my" texts. OTHER and ME_TAG both use the "other"
                                // texts.
                                if (pageType == PageType.ME) {
                                    if (followType == FollowType.FOLLOWERS) {
                                        noTipView.setText(R.string.followers_no_tip_my);
                                    }
                                    if (followType == FollowType.FOLLOWING) {
                                        noTipView.setText(R.string.following_no_tip_my);
                                    }
                                    if (followType == FollowType.FRIENDS) {
                                        noTipView.setText(R.string.friends_no_tip_my);
                                    }
                                } else {
                                    if (followType == FollowType.FOLLOWERS) {
                                        noTipView.setText(R.string.followers_no_tip_other);
                                    }
                                    if (followType == FollowType.FOLLOWING) {
                                        noTipView.setText(R.string.following_no_tip_other);
                                    }
                                    if (followType == FollowType.FRIENDS) {
                                        noTipView.setText(R.string.friends_no_tip_other);
                                    }
                                }
                            } else {
                                noTipView.setVisibility(View.INVISIBLE);
                            }
                            adapter.addFriends(accountInfoList);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (pageIndex != 0) {
                        // A failed page is undone so that it is retried. For example, a pull-up
                        // from 2 to 3 that fails goes back to 2. A failed first page drops the
                        // index from 1 to 0, and the next onResume loads page 1 again.
                        pageIndex--;
                    }
                    break;
                }

            }
        }
    };
    public interface FollowCallBack{};

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread because of the onEventMainThread name. The null
     * check covers events that arrive before the view and adapter are built.
     */
    public void onEventMainThread(FollowAdapter.FollowAdapterMsg msg) {
        if (adapter != null) {
            adapter.setSelectedFollowed(msg.followed);
        }
    }

}
