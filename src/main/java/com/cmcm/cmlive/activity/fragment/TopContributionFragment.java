/*
 * Shows a paged, pull-to-refresh ranking of a user's top contributors, with the highest one in a
 * list header and the rest as rows below it. newInstance stores the arguments in a Bundle, and
 * onViewCreated reads them back, builds the header and adapter, then calls refresh to load page
 * one. requestPage sends a request whose URL depends on type and forwards the callback result to
 * uiHandler as message 201. The handler merges the data into TopFansAdapter, rolls pageIndex back
 * on empty or failed pages, and redraws the header when the top fan changes. The loading flag
 * allows only one request in flight; setContentVisible shows or hides the view and updates the
 * hosting player activity's current fragment.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrovex.cmvideo.chat.request.result.IconListResult;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopContributionFragment extends BaseFragment {
    /**
     * Set in onAttach and used as the context for the header, the adapter and profile launches,
     * and for the player activity check in setContentVisible.
     */
    Activity activity;
    /**
     * Replaced with a new instance each time onViewCreated runs, so any earlier fan list is
     * dropped.
     */
    TopFansAdapter adapter;
    /**
     * Kept across view creations so a second onViewCreated can remove the old header before adding
     * a new one.
     */
    private View headerView;
    RoundImageView firstAvatar;
    private TextView firstName;
    private TextView firstContribution;
    private LowMemImageView firstLevelImage;
    private ImageView firstDiamond;
    private View progressView;
    private TextView emptyTip;
    private TextView titleText;

    /**
     * The fields set here are overwritten in onViewCreated from the arguments, so the Bundle is
     * what carries the values if the system recreates the fragment. Its keys must match those read
     * back in onViewCreated.
     */
    public static TopContributionFragment newInstance(String userId, String userName, String url,
                                                      int type, boolean isOnline, boolean isVideoChating) {
        TopContributionFragment fragment = new TopContributionFragment();
        fragment.userId = userId;
        fragment.username = userName;
        fragment.url = url;
        fragment.type = type;
        fragment.isOnline = isOnline;
        fragment.isVcall = isVideoChating;

        Bundle args = new Bundle();
        args.putString("fragment_userid", userId);
        args.putString("fragment_username", userName);
        args.putString("fragment_url", url);
        args.putInt("fragment_type", type);
        args.putBoolean("fragment_online", isOnline);
        args.putBoolean("fragment_vcall", isVideoChating);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cached so that onCreateView returns the same inflated tree if it is called again.
     */
    private View rootView;
    private PullToRefreshListView fansList;
    private boolean contentVisible = false;

    String userId;
    boolean isOnline;
    boolean isVcall;
    /**
     * Selects the ranking URL in getRankUrl; the value 4 also swaps the diamond icon for a star in
     * both the header and the rows.
     */
    private int type = 0;
    private String url;
    private String username;

    /**
     * True from requestPage until the network callback arrives; requestPage returns at once while
     * it is set.
     */
    private boolean loading = false;
    /**
     * True means the next result replaces the adapter data and starts from page one; false means
     * it is appended.
     */
    boolean isFirstPage = true;

    /**
     * One-based page number: it is raised before each load-more request and lowered again if that
     * page brings nothing.
     */
    private int pageIndex = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only once. The empty click listener makes the root clickable, so taps on blank
        // areas are consumed here rather than reaching views behind it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.act_top_contribution, container, false);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Assumes the fragment was created through newInstance; without arguments this call
        // returns null and the reads below fail.
        Bundle argument = getArguments();
        userId = argument.getString("fragment_userid");
        username = argument.getString("fragment_username");
        url = argument.getString("fragment_url");
        type = argument.getInt("fragment_type");
        isOnline = argument.getBoolean("fragment_online");
        isVcall = argument.getBoolean("fragment_vcall");

        // The title row is filled in and then hidden further down, so the title text is set but
        // not shown.
        View titleLayout = rootView.findViewById(com.cm.crash.R.id.title);
        titleLayout.setBackgroundResource(R.color.transparent);
        View backLayout = rootView.findViewById(R.id.back_layout);
        // Back hides the content through setContentVisible(false), which also asks the player
        // activity's fragment to remove this one.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContentVisible(false);
            }
        });
        TextView shareView = (TextView) rootView.findViewById(R.id.title_send);
        shareView.setVisibility(View.GONE);
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        titleText.setText(getString(R.string.top_contribution_title, username));
        titleText.setVisibility(View.VISIBLE);
        TextView searchView = (TextView) rootView.findViewById(R.id.title_search);
        searchView.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);

        progressView = rootView.findViewById(R.id.progress_wait);
        emptyTip = (TextView) rootView.findViewById(R.id.no_tip);

        fansList = (PullToRefreshListView) rootView.findViewById(R.id.top_fan_list);
        // BOTH lets pull-down refresh from page one and pull-up load the next page.
        fansList.setMode(PullToRefreshBase.Mode.BOTH);
        // Prevents a second copy of the header when the view is set up again.
        if (headerView != null) {
            fansList.getRefreshableView().removeHeaderView(headerView);
        }
        headerView = LayoutInflater.from(activity).inflate(R.layout.top_fan_no_01, null);
        firstAvatar = (RoundImageView) headerView.findViewById(R.id.top_fan_01);
        firstName = (TextView) headerView.findViewById(R.id.top_fan_no1_name);
        firstContribution = (TextView) headerView.findViewById(R.id.top_fan_no1_contri_num);
        firstLevelImage = (LowMemImageView) headerView.findViewById(R.id.top_fan_no1_level_image);
        firstDiamond = (ImageView) headerView.findViewById(R.id.top_fan_no1_diamond);
        // The header is added before the adapter is set, which older ListView versions require.
        fansList.getRefreshableView().addHeaderView(headerView);
        adapter = new TopFansAdapter(activity, type);
        fansList.setAdapter(adapter);
        fansList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing isFirstPage makes requestPage increment pageIndex and makes the result
                // append to the existing list.
                isFirstPage = false;
                requestPage();
            }
        });

        fansList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored when the viewer is this profile's owner and online, and also
                // during a video chat.
                if (!TextUtils.equals(AccountManager.getInstance().getUid(), userId) || !isOnline) {
                    if (isVcall) {
                        return;
                    }
                    // List positions include the refresh header and the top fan header
                    int p = position - 2;
                    // getItem adds one again, so p maps straight to the fans index. The first row
                    // is position 2, giving p 0 and fans[1]. A tap on the top-fan header is
                    // position 1, giving p −1 and fans[0].
                    IconListResult.Data data = (IconListResult.Data) adapter.getItem(p);
                    if (data != null) {
                        // A tap on the viewer's own entry opens their own profile with launch; any
                        // other uid opens through start and is logged with order position − 1, for
                        // example 1 for the first row.
                        if (TextUtils.equals(data.uid, AccountManager.getInstance().getUid())) {
                            AnchorAct.launch((Context) getActivity(), AccountManager.getInstance().getUid(), -1);
                        } else {
                            AnchorAct.start(activity, data.uid, null, 5);
                            new BaseTracerImpl("shorts_topfans_click").putInt("order", position - 1).report();
                        }
                    }
                }
            }
        });

        // The view is shown first and the first page is then loaded, with the spinner visible
        // until the result arrives.
        setContentVisible(true);
        refresh();
    }

    /**
     * rootView is null before onCreateView, so calls made earlier only update the activity and the
     * flag.
     */
    public final void setContentVisible(boolean visible) {

        if (rootView != null) {
            rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // The instanceof test also covers a null activity. The current fragment gets the inverse
        // of visible for both chat pause and scroll enabled.
        if (activity != null && activity instanceof CMVideoPlayerActivity) {
            ((CMVideoPlayerActivity) activity).mCurrentFragment.setChatPaused(!visible);
            ((CMVideoPlayerActivity)activity).mCurrentFragment.setScrollEnabled(!visible);

            // Only hiding asks the player fragment to remove the top-contribution view; showing
            // does not add it.
            if (!visible) {
                ((CMVideoPlayerActivity)activity).mCurrentFragment.removeTopContribution();
            }
        }

        contentVisible = visible;
    }

    /**
     * Resets paging so requestPage loads page one and the result replaces the list.
     */
    final void refresh() {
        isFirstPage = true;
        requestPage();
    }

    /**
     * For example, after page 1 a pull-up sets pageIndex to 2. If page 2 comes back empty, the
     * handler lowers it back to 1, so the next pull-up asks for page 2 again.
     */
    final void requestPage() {
        if (loading) {
            return;
        }

        if (isFirstPage) {
            pageIndex = 1;
        } else {
            pageIndex++;
        }
        loading = true;
        new StringBuilder("pageIndex = ").append(pageIndex);
        String url = getRankUrl(type);
        // The result is passed through uiHandler so the views are only touched on the handler's
        // thread. That is the thread that constructed the fragment, because the Handler is created
        // in a field initializer.
        AccountActionUtil.getTopContributeList(userId, pageIndex, url, new AsyncActionCallback() {
            @Override
            public void onResult(int left, Object right) {
                // loading is cleared here, before the message is handled, so a new request can
                // start while this result is still queued.
                loading = false;
                Message message = uiHandler.obtainMessage();
                // 201 is the only code uiHandler handles; arg1 carries the status and obj carries
                // the result.
                message.what = 201;
                message.arg1 = left;
                message.obj = right;
                uiHandler.sendMessage(message);
            }
        });
    }

    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201:
                    // The refresh indicator and the spinner are stopped on both success and
                    // failure.
                    fansList.onRefreshComplete();
                    progressView.setVisibility(View.GONE);
                    // arg1 equal to 1 is treated as success; any other value goes to the failure
                    // branch.
                    if (msg.arg1 == 1) {
                        IconListResult result = (IconListResult)msg.obj;
                        // A null or empty page undoes the pageIndex increment. The no-data tip
                        // appears only when the adapter's top entry has an empty uid, which is
                        // taken to mean nothing has loaded. isAdded guards getString, which needs
                        // an attached fragment.
                        if(!(result != null && result.data != null && result.data.size() > 0)) {
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            if (TextUtils.isEmpty(adapter.getTop().uid) && getActivity() != null && isAdded()) {
                                emptyTip.setVisibility(View.VISIBLE);
                                emptyTip.setText(getString(R.string.top_fan_no_data));
                            }
                        } else {
                            fansList.setVisibility(View.VISIBLE);
                            emptyTip.setVisibility(View.GONE);
                            // Data is appended except on the first page; setData also re-sorts, so
                            // the top fan can change after any page.
                            adapter.setData(result.data, !isFirstPage);
                            IconListResult.Data topFan = adapter.getTop();

                            // The header is redrawn on the first result, on any refresh, or when
                            // sorting has put a different uid first, for example when a later page
                            // holds a bigger contributor.
                            if (TopContributionFragment.this.topFan == null
                                    || !TextUtils.equals(topFan.uid, TopContributionFragment.this.topFan.uid)
                                    || isFirstPage) {
                                // The new top fan is stored before the liveness check, so a
                                // skipped redraw is not retried for the same uid until a refresh.
                                TopContributionFragment.this.topFan = topFan;
                                if (topFan == null || !isActivityAlive()) {
                                    return;
                                }
                                headerView.setVisibility(View.VISIBLE);
                                firstName.setText(topFan.nickname);
                                firstContribution.setText(topFan.contribute + "");
                                int level = Integer.parseInt(topFan.level);
                                getActivity().getResources();
                                FollowAdapter.setLevelBadge(firstLevelImage, level);
                                // Uses the same icon rule as the rows: a star for type 4,
                                // otherwise a diamond.
                                if (type == 4) {
                                    firstDiamond.setImageResource(R.drawable.task_star_icon);
                                } else {
                                    firstDiamond.setImageResource(R.drawable.k_diamond);
                                }
                                String url = topFan.face;
                                // The measured height is used as the decode size; it is 0 if the
                                // header has not been laid out yet.
                                int size = firstAvatar.getMeasuredHeight();
                                // The load callback may run off the main thread, so the bitmap is
                                // posted to the main thread before it is set.
                                Commons.loadScaledBitmap(url, new ImageSize(size, size), true, new Commons.preloadImageCallback() {
                                    @Override
                                    public void onLoaded(String s, View view, final Bitmap bitmap) {

                                        if (bitmap != null) {
                                            MainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (bitmap != null) {
                                                        firstAvatar.setImageBitmap(bitmap);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailed(String s, View view, FailReason failReason) {
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                });
                            }
                        }
                    } else {
                        // On failure the increment is undone and the failure tip appears only if
                        // nothing has loaded yet.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        if (TextUtils.isEmpty(adapter.getTop().uid) && getActivity() != null && isAdded()) {
                            emptyTip.setVisibility(View.VISIBLE);
                            emptyTip.setText(getString(R.string.top_fan_loading_fail));
                        }
                    }
                    break;
            }
        }
    };
    /**
     * The fan last drawn in the header; it is compared by uid to decide whether the header needs
     * redrawing.
     */
    private IconListResult.Data topFan;

    /**
     * Holds all fans sorted by contribution, highest first. Index 0 belongs to the fragment's
     * header and the rows show index 1 onward, so every row method shifts its position by one.
     */
    public static class TopFansAdapter extends BaseAdapter implements View.OnClickListener {

        List<IconListResult.Data> fans = new ArrayList<>();
        private int type;

        /**
         * Never returns null; when the list is empty it returns a blank Data, which the fragment
         * checks through its uid.
         */
        public IconListResult.Data getTop() {
            if (fans.size() > 0) {
                return fans.get(0);
            }
            return new IconListResult.Data();
        }

        private TopFansAdapter(Context context, int type) {
            this.context = context;
            this.type = type;
        }
        private Context context;

        // The first fan is shown in the list header, not as a row
        @Override
        public int getCount() {
            // For example, 10 fans give 9 rows, because the first fan is in the header.
            if (fans != null) {
                return fans.size() - 1;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Shifts by one so row 0 returns fans[1], the second-ranked fan.
            position++;
            return fans.get(position);
        }

        @Override
        public long getItemId(int position) {
            position++;
            // The id comes from the uid hash after the same one-step shift.
            return fans.get(position).uid.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // After the shift, position is the fans index. Indexes 1 and 2, ranks two and three,
            // get medal images; any other index shows position + 1 as text, for example "4" for
            // index 3.
            position++;
            IconListResult.Data data = fans.get(position);
            ViewHolder holder = null;
            // Reuses the recycled row and its ViewHolder tag so the lookups run only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.top_fans_item, null);
                holder = new ViewHolder();
                holder.root = convertView.findViewById(R.id.top_fan_item_root);
                holder.numImage = (ImageView) convertView.findViewById(R.id.top_fan_item_num_img);
                holder.diamond = (ImageView) convertView.findViewById(R.id.top_fan_diamond);
                holder.numText = (TextView) convertView.findViewById(R.id.top_fan_item_num_text);
                holder.avatar = (RoundImageView) convertView.findViewById(R.id.top_fan_item_image);
                holder.levelImage = (LowMemImageView) convertView.findViewById(R.id.top_fan_item_level_image);
                holder.name = (TextView) convertView.findViewById(R.id.top_fan_item_name);
                holder.contribution = (TextView) convertView.findViewById(R.id.top_fan_item_no1_contri_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (data != null) {
                if (position == 1 || position == 2) {
                    holder.numImage.setVisibility(View.VISIBLE);
                    holder.numText.setVisibility(View.GONE);
                    holder.numImage.setImageResource(position == 1 ? R.drawable.top_fan_no2_40 : R.drawable.top_fan_no3_40);
                } else {
                    holder.numImage.setVisibility(View.GONE);
                    holder.numText.setVisibility(View.VISIBLE);
                    holder.numText.setText((position + 1) + "");
                }
                int level = Integer.parseInt(data.level);
                context.getResources();
                FollowAdapter.setLevelBadge(holder.levelImage, level);
                holder.name.setText(data.nickname);
                // default_icon is the placeholder shown while the avatar loads.
                holder.avatar.loadImage(data.face, R.drawable.default_icon);
                holder.avatar.setVirefiedType(data.verify_type);
                holder.contribution.setText(data.contribute + "");
                if (type == 4) {
                    holder.diamond.setImageResource(R.drawable.task_star_icon);
                } else {
                    holder.diamond.setImageResource(R.drawable.k_diamond);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            }
        }

        static final class ViewHolder {
            public View root;
            public ImageView numImage;
            public ImageView diamond;
            public TextView numText;
            public RoundImageView avatar;
            public LowMemImageView levelImage;
            public TextView name;
            public TextView contribution;
        }

        /**
         * A null or empty list returns without change even on a refresh, so the old rows stay.
         */
        void setData(List<IconListResult.Data> data, boolean append) {
            if (data == null || data.size() == 0) {
                return;
            }
            // Append skips any entry whose uid is already present. Entries are added as they are
            // checked, so a repeat within one page is also skipped: fans A,B plus page B,C,C adds
            // only C.
            if (append) {
                IconListResult.Data f;
                for (IconListResult.Data d : data) {
                    f = null;
                    if (d != null) {
                        for (IconListResult.Data icondata : fans) {
                            if (TextUtils.equals(d.uid, icondata.uid)) {
                                f = icondata;
                                break;
                            }
                        }
                    }

                    if (f == null) {
                        fans.add(d);
                    }
                }
            } else {
                // Refresh replaces the whole list with the new page.
                fans.clear();
                fans.addAll(data);
            }

            // Sorts by contribute, highest first, for example 80 before 50. Collections.sort is
            // stable, so equal contributions keep their arrival order.
            Collections.sort(fans, new Comparator<IconListResult.Data>() {
                @Override
                public int compare(IconListResult.Data lhs, IconListResult.Data rhs) {
                    return rhs.contribute - lhs.contribute;
                }
            });
            // Redraws the rows; the header is updated separately by the fragment's handler.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Types 1 to 4 each map to their own URL; any other value, including the default 0, uses the
     * type 1 URL.
     */
    private static String getRankUrl(int type) {
        if (type == 1) {
            return ServerAddressUtils.RANK_URL_TYPE_1;
        } else if (type == 2) {
            return ServerAddressUtils.RANK_URL_TYPE_2;
        } else if (type == 3) {
            return ServerAddressUtils.RANK_URL_TYPE_3;
        } else if (type == 4) {
            return ServerAddressUtils.RANK_URL_TYPE_4;
        }
        return ServerAddressUtils.RANK_URL_TYPE_1;
    }
}
