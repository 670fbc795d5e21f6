/*
 * Shows the accounts the user follows in a pull-to-refresh list, with a switch on each row that
 * turns push notifications for that account on or off. loadFollowers fetches rows 10 per page on a
 * worker callback and passes them through handler message 201 to the main thread, which adds them
 * to the adapter. 1100 ms after the view is built, FollowingCallback separately collects every
 * followed uid into allowUidList for the adapter's "disable all" mode. Uids with push turned off
 * are kept in the adapter's blacklist and stored as a comma-joined string in per-account
 * SharedPreferences. NotificationManagerAct and EventBus PushInfo events can also change that
 * blacklist.
 */
package com.cmcm.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.SharePreferenceUtil;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.NetworkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 通知管理
 */
public class NotificationFollowFra extends BaseFra implements PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView followList;
    private ListView listView;
    private View progressView;
    private TextView noTipView;
    NotificationAdapter adapter;
    /**
     * 1-based page for loadFollowers: pull-down resets it to 1 and pull-up increments it.
     */
    private int pageIndex;
    /**
     * Passed to the adapter only in onCreateView, so it must be set before the view is first
     * built.
     */
    FollowPushCallBack pushCallBack;
    static String TAG = "jsmith";
    private View rootView;
    String uid;
    /**
     * Created in onCreate and filled page by page by FollowingCallback.
     */
    List<String> allowUidList;
    /**
     * Called once by FollowingCallback when the uid collection reaches an empty page.
     */
    QueryAllFollowCB queryCallBack;
    /**
     * Given to NotificationManagerAct in onCreateView so the activity can reset or disable push
     * for all rows.
     */
    NotificationManagerAct.AllPushCallBack allPushCallBack = new NotificationManagerAct.AllPushCallBack() {
        @Override
        public final void onReset() {
            if (NotificationFollowFra.this.adapter != null) {
                NotificationAdapter adapter = NotificationFollowFra.this.adapter;
                Boolean bool = Boolean.TRUE;
                adapter.blacklist.clear();
                // The list was just cleared, so sb stays empty and the stored blacklist becomes
                // the empty string, which turns every switch on.
                StringBuilder sb = new StringBuilder();
                if (adapter.blacklist != null) {
                    synchronized (adapter.blacklist) {
                        Iterator<String> it = adapter.blacklist.iterator();
                        while (it.hasNext()) {
                            sb.append(it.next() + ",");
                        }
                    }
                }
                String unused = NotificationFollowFra.TAG;
                StringBuilder unused2 = new StringBuilder("重置禁止推送用户 ").append(sb.toString());
                SharedPreferences.Editor edit = adapter.prefs.edit();
                edit.putString("notifi_blacklist", sb.toString());
                SharePreferenceUtil.apply(edit);
                if (bool.booleanValue()) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void onFollowAll() {
            if (NotificationFollowFra.this.adapter != null) {
                NotificationAdapter adapter = NotificationFollowFra.this.adapter;
                Boolean bool = Boolean.TRUE;
                // Refills the blacklist from the loaded rows before mode 3 replaces it.
                adapter.blacklist.clear();
                StringBuilder sb = new StringBuilder();
                if (adapter.friends != null && adapter.friends.size() > 0) {
                    for (AccountActionUtil.AnchorFriend anchorFriend : adapter.friends) {
                        sb.append(anchorFriend.ainfo.uid + ",");
                        adapter.blacklist.add(anchorFriend.ainfo.uid);
                    }
                }
                // Mode 3 replaces both the stored and the in-memory blacklist with allowUids plus
                // "-1", so every collected following uid is disabled, including uids not yet
                // loaded as rows.
                adapter.updateBlacklist(3, "");
                if (bool.booleanValue()) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Page counter for the FollowingCallback chain; it is pre-incremented, so the first request is
     * page 1.
     */
    int followCount = 0;


    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 201) {
                progressView.setVisibility(View.GONE);
                // Ends the pull animation whatever the result code.
                followList.onRefreshComplete();
                // arg1 holds the result code; only 1 adds rows.
                if (message.arg1 == 1) {
                    List list = (List) message.obj;
                    if (list != null) {
                        // Page 1 is a fresh load or a pull-down, so old rows are removed before
                        // the new ones are added.
                        if (pageIndex == 1) {
                            NotificationAdapter adapter = NotificationFollowFra.this.adapter;
                            if (adapter.friends != null) {
                                adapter.friends.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        boolean empty = true;
                        // For example, an empty page 1 after the clear gives 0 + 0 and shows the
                        // tip, while an empty page 3 over 20 rows gives 20 and hides it.
                        if ((list.size() + adapter.getCount()) != 0) {
                            empty = false;
                        }
                        if (empty) {
                            noTipView.setVisibility(View.VISIBLE);
                            noTipView.setText(R.string.following_no_tip_my);
                        } else {
                            noTipView.setVisibility(View.INVISIBLE);
                        }
                        NotificationAdapter adapter2 = adapter;
                        if (list != null) {
                            adapter2.friends.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Read once here; the adapter reads the account uid again when it opens its preferences.
        uid = AccountManager.getInstance().getUid();
        allowUidList = new ArrayList();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is built only once per fragment instance. Later calls return the cached view
        // and re-register the adapter, because onDestroyView unregisters it.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fra_notification_followers, viewGroup, false);
            followList = (PullToRefreshListView) rootView.findViewById(R.id.followers_list);
            // BOTH enables pull-down refresh and pull-up paging, which arrive in
            // onPullDownToRefresh and onPullUpToRefresh.
            followList.setMode(PullToRefreshBase.Mode.BOTH);
            followList.setOnRefreshListener(this);
            followList.requestDisallowInterceptTouchEvent(true);
            // The adapter constructor loads the stored blacklist and registers itself with
            // EventBus.
            this.adapter = new NotificationAdapter(act);
            NotificationAdapter adapter = this.adapter;
            if (pushCallBack != null) {
                adapter.pushCallBack = pushCallBack;
            }
            this.listView = followList.getRefreshableView();
            this.listView.setAdapter(this.adapter);
            this.progressView = rootView.findViewById(R.id.progress_wait);
            this.noTipView = (TextView) rootView.findViewById(R.id.no_tip);
            // Only a NotificationManagerAct host gets the reset and disable-all callback.
            if (!(act == null || !(act instanceof NotificationManagerAct))) {
                ((NotificationManagerAct) act).allPushCallBack = this.allPushCallBack;
            }
            this.progressView.setVisibility(View.VISIBLE);
            pageIndex = 1;
            loadFollowers(pageIndex);
            // Starts the FollowingCallback chain on the background thread after 1100 ms;
            // ++followCount makes the first request page 1.
            BackgroundThread.getHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            AccountActionUtil
                                    .getFriendShipList(2, NotificationFollowFra.this.uid, ++NotificationFollowFra.this.followCount, 20, new FollowingCallback(NotificationFollowFra.this));
                        }
                    }
                    , 1100);
        } else if (this.adapter != null) {
            EventBus.getDefault().register(this.adapter);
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
    }

    /**
     * The callback may run off the main thread, so the result is sent as message 201 with arg1 set
     * to the result code and obj to the list. The handler then changes the views on the main
     * thread.
     */
    private void loadFollowers(int page) {
        AccountActionUtil.getFriendShipList(2, uid, page, 10, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object obj) {
                Message obtainMessage = handler.obtainMessage(201);
                obtainMessage.arg1 = resultCode;
                obtainMessage.obj = obj;
                handler.sendMessage(obtainMessage);
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        // Resetting to 1 makes the handler clear the old rows before adding the fresh page.
        pageIndex = 1;
        loadFollowers(pageIndex);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        // Pre-increment: after page 1, the first pull-up asks for page 2.
        loadFollowers(++pageIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.adapter != null) {
            NotificationAdapter adapter = this.adapter;
            // Matches the register call in the adapter constructor or in onCreateView for a
            // re-created view.
            EventBus.getDefault().unregister(adapter);
        }
    }

    /**
     * Receives allowUids.size() after a switch toggle or a PushInfo event.
     */
    public interface FollowPushCallBack {
        void onCountChanged(int count);
    }

    /**
     * EventBus event for the adapter: enabled true adds uid to the blacklist (push off), and false
     * removes it.
     */
    public static class PushInfo {
        public boolean enabled;
        String uid;
    }

    /**
     * hasFollowing is true when at least one followed uid was collected.
     */
    public interface QueryAllFollowCB {
        void onQueryResult(boolean hasFollowing);
    }

    /**
     * Each row's switch shows on when the row's uid is not in blacklist. Every blacklist change is
     * also written to the "notifi_blacklist" preference, so the list survives restarts.
     */
    public static class NotificationAdapter extends BaseAdapter implements View.OnClickListener {
        private FollowPushCallBack pushCallBack;
        private Context context;
        List<AccountActionUtil.AnchorFriend> friends = new ArrayList();
        /**
         * Starts empty; FollowingCallback later points it at the fragment's allowUidList.
         */
        List<String> allowUids;
        SharedPreferences prefs;
        /**
         * Uids with push turned off; also holds "-1" after mode 3.
         */
        ArrayList<String> blacklist;


        public static class ViewHolder {
            RoundImageView avatar;
            View dividerView;
            View followLayout;
            TextView followersView;
            View infoView;
            TextView nameView;
            TextView praiseView;
            View rootView;
            ImageView switchView;
        }

        @Override
        public Object getItem(int i) {
            return this.friends.get(i);
        }

        public NotificationAdapter(Context context) {
            this.context = context;
            // The current account uid is part of the file name, so each account keeps its own
            // blacklist.
            this.prefs = context.getSharedPreferences("notifi_mamager_sp_name" + AccountManager.getInstance().getUid(), Context.MODE_PRIVATE);
            String[] split = this.prefs.getString("notifi_blacklist", "").split(",");
            blacklist = new ArrayList<>();
            blacklist.clear();
            this.allowUids = new ArrayList();
            // Splitting an empty string gives a single empty entry, which this check skips; a
            // stored "a,b," splits to a and b because split drops trailing empty strings.
            if (split != null && split.length > 0 && !TextUtils.isEmpty(split[0])) {
                for (String add : split) {
                    this.blacklist.add(add);
                }
            }
            EventBus.getDefault().register(this);
            // Only shows a toast; the adapter is still built without a network.
            if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance().getApplicationContext())) {
                Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.operate_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getCount() {
            if (this.friends != null) {
                return this.friends.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int i) {
            // The row id is the hash of the uid string.
            return (long) this.friends.get(i).ainfo.uid.hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            AccountActionUtil.AnchorFriend anchorFriend = this.friends.get(i);
            // Inflates and finds the views once per recycled row; recycled rows reuse the holder
            // stored in the tag.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.notification_follow_item, null);
                viewHolder = new ViewHolder();
                viewHolder.rootView = view.findViewById(R.id.list_item_root);
                viewHolder.rootView.setOnClickListener(this);
                viewHolder.avatar = (RoundImageView) view.findViewById(R.id.user_image);
                viewHolder.infoView = view.findViewById(R.id.user_info);
                viewHolder.nameView = (TextView) view.findViewById(R.id.user_name);
                viewHolder.followersView = (TextView) view.findViewById(R.id.user_followers);
                viewHolder.praiseView = (TextView) view.findViewById(R.id.user_praise);
                viewHolder.followLayout = view.findViewById(R.id.notifi_follow_ll);
                viewHolder.switchView = (ImageView) view.findViewById(R.id.notifi_switch);
                viewHolder.switchView.setOnClickListener(this);
                viewHolder.dividerView = view.findViewById(R.id.item_divider);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if (!(viewHolder == null || anchorFriend == null)) {
                viewHolder.avatar.setVirefiedType(anchorFriend.ainfo.is_verified);
                viewHolder.avatar.loadImage(anchorFriend.ainfo.headImgUrl, R.drawable.default_icon);
                // The uid tags are what onClick reads to decide which account a tap belongs to.
                viewHolder.avatar.setTag(anchorFriend.ainfo.uid);
                viewHolder.rootView.setTag(anchorFriend.ainfo.uid);
                viewHolder.switchView.setTag(anchorFriend.ainfo.uid);
                viewHolder.nameView.setText(anchorFriend.ainfo.nickName);
                viewHolder.praiseView.setText(anchorFriend.ainfo.praises);
                viewHolder.followersView.setText("" + anchorFriend.ainfo.follower);
                boolean blacklisted = false;
                if (blacklist != null) {
                    synchronized (blacklist) {
                        blacklisted = blacklist.contains(anchorFriend.ainfo.uid);
                    }
                }
                // Push is on (check_on) exactly when the uid is absent from blacklist.
                setSwitchImage(viewHolder.switchView, !blacklisted);
                // Hides the divider under the last row only.
                if (i == this.friends.size() - 1) {
                    viewHolder.dividerView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.dividerView.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.notifi_switch) {
                if (view instanceof ImageView) {
                    ImageView image = (ImageView) view;
                    String uid = (String) image.getTag();
                    // wasBlacklisted is true when the uid is currently blacklisted, and the click
                    // toggles that state. The new image is wasBlacklisted: on after removal, off
                    // after adding.
                    boolean wasBlacklisted = false;
                    if (blacklist != null) {
                        synchronized (blacklist) {
                            wasBlacklisted = blacklist.contains(uid);
                        }
                    }
                    setSwitchImage(image, wasBlacklisted);
                    // kid is 1 when the tap removes the uid from the blacklist and 2 when it adds
                    // it.
                    new BaseTracerImpl("shorts_40028").put("kid", wasBlacklisted ? 1 : 2).put("source", 3).report();
                    if (!TextUtils.isEmpty(uid)) {
                        if (wasBlacklisted) {
                            // wasBlacklisted means the uid is in the list, so the list is
                            // non-empty here.
                            if (blacklist != null && blacklist.size() > 0) {
                                synchronized (blacklist) {
                                    blacklist.remove(uid);
                                }
                                // Mode 2 rewrites the stored list without the entries equal
                                // to uid.
                                updateBlacklist(2, uid);
                            }
                        } else {
                            if (blacklist == null) {
                                blacklist = new ArrayList<>();
                            }
                            synchronized (blacklist) {
                                blacklist.add(uid);
                            }
                            // Mode 1 with an empty uid merges the whole in-memory blacklist,
                            // including the uid just added, into the stored set.
                            updateBlacklist(1, "");
                        }
                    }
                    // Both branches report allowUids.size(), which a toggle does not change.
                    if (wasBlacklisted && this.pushCallBack != null) {
                        this.pushCallBack.onCountChanged(this.allowUids.size());
                    } else if (!wasBlacklisted && this.pushCallBack != null) {
                        this.pushCallBack.onCountChanged(this.allowUids.size());
                    }
                }
            } else if (id == R.id.list_item_root && view != null) {
                Object tag = view.getTag();
                if (tag != null) {
                    // Tapping your own row opens your own profile through launch; any other uid
                    // opens through start.
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), tag.toString())) {
                        AnchorAct.launch(this.context, AccountManager.getInstance().getUid(), -1);
                    } else {
                        AnchorAct.start(this.context, tag.toString(), null, 0);
                    }
                }
            }
        }

        private static void setSwitchImage(ImageView imageView, boolean on) {
            imageView.setImageResource(on ? R.drawable.check_on : R.drawable.check_off);
        }

        /**
         * Rewrites the stored blacklist: 1 adds {@code uid} (or the whole in-memory blacklist when empty),
         * 2 removes {@code uid}, 3 blacklists every allowed uid.
         */
        final void updateBlacklist(int mode, @Nullable String uid) {
            // Always starts from the stored string, not the in-memory list.
            String[] split = this.prefs.getString("notifi_blacklist", "").split(",");
            ArrayList arrayList = new ArrayList();
            arrayList.clear();
            if (split != null && split.length > 0 && !TextUtils.isEmpty(split[0])) {
                for (String add : split) {
                    arrayList.add(add);
                }
            }
            StringBuilder sb = new StringBuilder();
            // The set drops duplicates, so the mode 1 output has no repeats, but its order follows
            // the HashSet, not the stored order.
            HashSet hashSet = new HashSet(arrayList);
            if (1 == mode) {
                // Modes 1 and 2 call isEmpty, so they need a non-null uid. For example, stored
                // "a,b," with uid "c" writes a, b and c, each followed by a comma.
                if (!uid.isEmpty()) {
                    hashSet.add(uid);
                } else {
                    hashSet.addAll(this.blacklist);
                }
                if (hashSet.size() > 0) {
                    Iterator it = hashSet.iterator();
                    while (it.hasNext()) {
                        sb.append(((String) it.next()) + ",");
                    }
                }
            } else if (2 == mode) {
                // Keeps the stored order and drops uid and "-1". Stored "-1,a,b," with uid "a"
                // writes "b,". An empty uid leaves sb empty and clears the stored list.
                if (!uid.isEmpty()) {
                    for (Object entry : arrayList) {
                        if (!uid.equals(entry) && !"-1".equals(entry)) {
                            sb.append(entry + ",");
                        }
                    }
                }
            } else if (3 == mode && this.allowUids != null) {
                // Mode 3 discards the stored entries and keeps only allowUids plus "-1".
                hashSet.clear();
                hashSet.addAll(this.allowUids);
                hashSet.add("-1");
                if (hashSet.size() > 0) {
                    synchronized (hashSet) {
                        Iterator it2 = hashSet.iterator();
                        while (it2.hasNext()) {
                            sb.append(((String) it2.next()) + ",");
                        }
                    }
                }
                // Mode 3 also overwrites the in-memory list so the switches match the stored
                // value.
                this.blacklist.clear();
                this.blacklist.addAll(hashSet);
            }
            String unused = NotificationFollowFra.TAG;
            StringBuilder unused2 = new StringBuilder("重置禁止推送用户2 ").append(sb.toString());
            // sb is written even when empty, so an unknown mode clears the stored blacklist.
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString("notifi_blacklist", sb.toString());
            SharePreferenceUtil.apply(edit);
        }

        /**
         * EventBus calls this on the main thread because of the onEventMainThread name. It reloads
         * the blacklist from preferences into a new list, replacing the one onClick uses, and then
         * applies the event.
         */
        public void onEventMainThread(PushInfo pushInfo) {
            String[] split = this.prefs.getString("notifi_blacklist", "").split(",");
            blacklist = new ArrayList<>();
            blacklist.clear();
            if (split != null && split.length > 0 && !TextUtils.isEmpty(split[0])) {
                for (String add : split) {
                    blacklist.add(add);
                }
            }
            if (pushInfo.enabled) {
                blacklist.add(pushInfo.uid);
                // Mode 1 with an empty uid merges the reloaded list plus the new uid into storage.
                updateBlacklist(1, "");
                if (this.pushCallBack != null) {
                    this.pushCallBack.onCountChanged(this.allowUids.size());
                }
            } else {
                blacklist.remove(pushInfo.uid);
                // The uid was already removed from memory; mode 2 removes it from storage too.
                updateBlacklist(2, pushInfo.uid);
                if (this.pushCallBack != null) {
                    this.pushCallBack.onCountChanged(this.allowUids.size());
                }
            }
            // Redraws every switch from the updated blacklist.
            notifyDataSetChanged();
        }
    }

    public interface RefreshTouchCallBack {
    }
}
