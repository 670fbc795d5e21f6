/*
 * Shows one ranking list, chosen by a ranking type and a date range set through setTypeAndDate
 * before the view is built, as a pull-to-refresh list with the first-ranked user in a separate
 * header. onCreateView picks the endpoint for that type and date and requests it with
 * AccountActionUtil.getHotList. The callback posts the parsed HotListResult to uiHandler, which
 * fills the header from the first entry and hands the rest to RankingListDataAdapter. Follow state
 * is kept in step from two sides: a tap on the header's follow image, and FollowAdapter.ItemValue
 * events from EventBus, which is registered in onCreate and unregistered in onDestroy.
 */
package com.cmcm.user.fra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.adapter.SplashGotoAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.RankingListAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.HotListResult;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.adapter.RankingListDataAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.BO.SplashGotoBO;
import com.cmcm.user.view.RoundImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: RankingListFra
 * @ModuleName:排行榜
 */
public class RankingListFra extends BaseFra implements View.OnClickListener {

    private PullToRefreshListView listView;
    private RankingListDataAdapter adapter;
    private LayoutInflater inflater;
    private View rootView;
    private View progressView;
    private TextView noTipView;

    /**
     * Views of the header that shows the first-ranked entry; they are looked up once in
     * onCreateView and filled by uiHandler.
     */
    View topView;
    RoundImageView no1Icon;
    ImageView no1Verified;
    ImageView no1LevelImg;
    TextView no1Name;
    TextView no1TypeText;
    TextView no1Num;
    ImageView no1TypeImg;
    ImageView no1FollowImg;
    public int tabIndex = 0;

    /**
     * After a load, topHot holds the first entry and hotList holds the remaining entries, so
     * hotList index k is rank k + 2.
     */
    HotListResult.HotList topHot = new HotListResult.HotList();
    List<HotListResult.HotList> hotList = new ArrayList<>();

    /**
     * Both stay null until setTypeAndDate is called, and onCreateView reads them, so that call
     * must come first.
     */
    RankingListHomeFra.RankingListType listType;
    public RankingListDate listDate;

    public interface RankingListFraCallBack {

    }

    /**
     * Created on the thread that builds the fragment, so the network callback's results are
     * applied to views on that thread; 101 is the code that both the fetch callback and this
     * switch use.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Skips every view update when act is null or act.isFinish2() returns true,
                    // leaving the spinner as it was.
                    if (act == null || act.isFinish2()) {
                        break;
                    }
                    progressView.setVisibility(View.GONE);
                    // arg2 carries the fetch result code; only a result of 1 with a parsed
                    // HotListResult fills the list, and any other case falls through to clearList
                    // below.
                    if (msg.arg2 == 1 && msg.obj != null && msg.obj instanceof HotListResult) {
                        HotListResult hotListResult = (HotListResult) msg.obj;
                        hotList = hotListResult.getAllHot();
                        if (hotList.size() > 0) {
                            topHot = hotList.get(0);
                            RankingListFra fragment = RankingListFra.this;
                            // Fills the header from the first entry; the badge and follow image
                            // share the adapter's helpers so header and rows look alike.
                            if (fragment.topHot != null) {
                                fragment.topView.setVisibility(View.VISIBLE);
                                fragment.no1Icon.loadImage(fragment.topHot.face, R.drawable.default_icon);
                                ImageView verifiedImg = fragment.no1Verified;
                                String isVerified = fragment.topHot.is_verified;
                                if (isVerified != null && !TextUtils.isEmpty(isVerified)) {
                                    if ("3".equals(isVerified)) {
                                        //Verified
                                        verifiedImg.setVisibility(View.VISIBLE);
                                        verifiedImg.setImageResource(R.drawable.leaderboard_top1_verify);
                                    } else if ("6".equals(isVerified)) {
                                        //Star
                                        verifiedImg.setVisibility(View.VISIBLE);
                                        verifiedImg.setImageResource(R.drawable.leaderboard_top1_star);
                                    } else if ("8".equals(isVerified)) {
                                        //Rich
                                        verifiedImg.setVisibility(View.VISIBLE);
                                        verifiedImg.setImageResource(R.mipmap.rich_common);
                                    } else if ("9".equals(isVerified)) {
                                        //Big Rich
                                        verifiedImg.setVisibility(View.VISIBLE);
                                        verifiedImg.setImageResource(R.mipmap.big_rich);
                                    } else if ("10".equals(isVerified)) {
                                        //Diamond
                                        verifiedImg.setVisibility(View.VISIBLE);
                                        verifiedImg.setImageResource(R.mipmap.diamond);
                                    } else {
                                        verifiedImg.setVisibility(View.GONE);
                                    }
                                } else {
                                    verifiedImg.setVisibility(View.GONE);
                                }
                                fragment.no1Name.setText(fragment.topHot.uname);
                                fragment.no1LevelImg.setVisibility(View.VISIBLE);
                                // level must be a decimal integer string, since Integer.parseInt
                                // throws NumberFormatException otherwise.
                                fragment.no1LevelImg.setImageBitmap(Commons.createLevelBadge(Integer.parseInt(fragment.topHot.level)));
                                RankingListDataAdapter.bindRankingTypeViews(fragment.no1TypeText, fragment.no1TypeImg,
                                        fragment.no1Num, fragment.topHot, fragment.listType, fragment.listDate);
                                setFollowImage(fragment.no1FollowImg, fragment.topHot.relation, fragment.topHot.uid);
                                // The fragment itself handles the click, and the tag carries the
                                // entry so onClick can read its uid and relation.
                                fragment.no1FollowImg.setOnClickListener(fragment);
                                fragment.no1FollowImg.setTag(fragment.topHot);
                            }
                            // Drops the first entry, which the header already shows, so rows start
                            // at rank 2; with 5 entries returned, 1 goes to the header and 4 to
                            // the adapter.
                            hotList.remove(0);
                            RankingListDataAdapter rankingListDataAdapter = adapter;
                            List<HotListResult.HotList> list = hotList;
                            // The adapter's list is cleared before adding, so a repeated load
                            // replaces rows instead of appending to them.
                            rankingListDataAdapter.hotList.clear();
                            if (list != null && list.size() > 0) {
                                rankingListDataAdapter.hotList.addAll(list);
                            }
                            rankingListDataAdapter.notifyDataSetChanged();
                            break;
                        } else {
                            // An empty result shows the no-result text and leaves the adapter's
                            // rows as they were.
                            noTipView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    // Reached when the fetch failed or returned no HotListResult; the adapter is
                    // emptied.
                    adapter.clearList();
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering here pairs with the unregister in onDestroy; onEventMainThread receives the
        // events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // The root view is kept across calls, so recreating the view returns the same tree without
        // a second request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_ranking_list, container, false);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.ranking_list_data);
            //Set up top bar
            topView = this.inflater.inflate(R.layout.ranking_list_top, null);
            no1Icon = (RoundImageView) topView.findViewById(R.id.ranking_no1_icon);
            no1Verified = (ImageView) topView.findViewById(R.id.ranking_no1_verified);
            no1Name = (TextView) topView.findViewById(R.id.ranking_no1_name);
            no1TypeText = (TextView) topView.findViewById(R.id.ranking__no1_typetext);
            no1Num = (TextView) topView.findViewById(R.id.ranking_no1_num);
            no1TypeImg = (ImageView) topView.findViewById(R.id.ranking_no1_type_img);
            no1LevelImg = (ImageView) topView.findViewById(R.id.ranking_no1_level_img);
            no1FollowImg = (ImageView) topView.findViewById(R.id.ranking_no1_follow_img);

            // Pull gestures are turned off; the list loads once.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            // The header is added before setAdapter, which older ListView versions require.
            listView.getRefreshableView().addHeaderView(topView);
            adapter = new RankingListDataAdapter(getActivity());
            // The adapter gets the same type and date so rows show the same kind of value as the
            // header.
            adapter.rankingType = listType;
            adapter.rankingDate = listDate;
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The code treats position 1 as the header; lower positions do nothing.
                    if (i == 1) {
                        openProfile(topHot);
                        RankingListAct.traceTabClick(listType, listDate, 1, topHot.uid, i);
                    }
                    // Rows map to hotList at i - 2; tapping position 3 opens hotList.get(1), the
                    // third-ranked user, and an index past the list's end is caught below.
                    if (i > 1) {
                        try {
                            if (hotList.get(i - 2) != null) {
                                openProfile(hotList.get(i - 2));
                                RankingListAct.traceTabClick(listType, listDate, 1, hotList.get(i - 2).uid, i);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            progressView = rootView.findViewById(R.id.progress_wait);
            // The spinner stays visible until uiHandler handles a result; with no type or date no
            // request is sent, so it stays shown.
            progressView.setVisibility(View.VISIBLE);
            noTipView = (TextView) rootView.findViewById(R.id.no_tip);
            noTipView.setText(getString(R.string.ranking_list_no_result));
            noTipView.setVisibility(View.GONE);

            boolean hasError = listType == null || listDate == null;

            if (!hasError) {
                // Nine type and date pairs map to endpoints, e.g. DIAMOND with WEEK picks
                // rankingDiamondWeek; any other pair leaves the URL empty.
                String url = "";
                RankingListHomeFra.RankingListType type = listType;
                RankingListDate date = listDate;
                if (type == RankingListHomeFra.RankingListType.DIAMOND) {
                    if (date == RankingListDate.DAY) {
                        url = ServerAddressUtils.rankingDiamondDay;
                    } else if (date == RankingListDate.WEEK) {
                        url = ServerAddressUtils.rankingDiamondWeek;
                    } else if (date == RankingListDate.TOTAL) {
                        url = ServerAddressUtils.rankingDiamondTotal;
                    }
                }
                if (type == RankingListHomeFra.RankingListType.FANS) {
                    if (date == RankingListDate.DAY) {
                        url = ServerAddressUtils.rankingFansDay;
                    } else if (date == RankingListDate.WEEK) {
                        url = ServerAddressUtils.rankingFansWeek;
                    } else if (date == RankingListDate.TOTAL) {
                        url = ServerAddressUtils.rankingFansTotal;
                    }
                }
                if (type == RankingListHomeFra.RankingListType.COINS) {
                    if (date == RankingListDate.DAY) {
                        url = ServerAddressUtils.rankingCoinsDay;
                    } else if (date == RankingListDate.WEEK) {
                        url = ServerAddressUtils.rankingCoinsWeek;
                    } else if (date == RankingListDate.TOTAL) {
                        url = ServerAddressUtils.rankingCoinsTotal;
                    }
                }
                // The callback may run off the main thread, so it only parses and posts a message.
                AccountActionUtil.getHotList(url, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object obj) {
                        // A result of 1 means the payload is a string to parse; any other result
                        // sends a bare message whose arg2 is 0, which uiHandler treats as a
                        // failure.
                        if (result == 1) {
                            HotListResult hotListResult = HotListResult.parse((String) obj);
                            final Message msg = uiHandler.obtainMessage(101);
                            msg.arg2 = result;
                            msg.obj = hotListResult;
                            uiHandler.sendMessage(msg);
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(101));
                        }
                    }
                });
            }

        }
        return rootView;
    }

    /**
     * Shared with other screens as a static helper; it draws the follow control from a relation
     * string.
     */
    public static void setFollowImage(ImageView v, String relation, String uid) {
        // The signed-in user never sees a follow control on their own entry.
        if (uid != null && uid.equals(AccountManager.getInstance().getUid())) {
            v.setVisibility(View.GONE);
            return;
        }

        // "0" shows the follow button and "1" shows the following icon; an empty or other value
        // leaves the view's image and visibility unchanged.
        if (!TextUtils.isEmpty(relation)) {
            if ("0".equals(relation)) {
                v.setVisibility(View.VISIBLE);
                v.setImageResource(R.drawable.leaderboard_follow_button);
            } else if ("1".equals(relation)) {
                v.setVisibility(View.VISIBLE);
                v.setImageResource(R.drawable.leaderboard_discover_following_top_ico);
            }
        }
    }

    /**
     * Must be called before onCreateView, which reads both values to choose the endpoint and to
     * set up the adapter.
     */
    public final void setTypeAndDate(RankingListHomeFra.RankingListType type, RankingListDate date) {
        this.listType = type;
        this.listDate = date;
    }

    /**
     * Opens the page of the given entry after a short delay: the own profile for the current user,
     * otherwise the anchor page.
     */
    private void openProfile(final HotListResult.HotList item) {
        // An entry with a null uid opens nothing.
        if (item.uid != null) {
            // Runs 200 ms later on the main thread, so by then the fragment may have been
            // detached; the null check below covers that.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), item.uid)) {
                        SplashGotoBO gotoBO = new SplashGotoBO(2, "");
                        GotoUtil.getInstance();
                        GotoUtil.openPage(getActivity(), new SplashGotoAdapter(gotoBO), null);
                        return;
                    }
                    AnchorAct.start(activity, item.uid, null, 0);
                }
            }, 200L);
        }
    }

    /**
     * Each value bundles a position, a label string, a view id and a second numeric key.
     */
    public enum RankingListDate {
        //排行榜按时间切换
        DAY(0, R.string.randing_list_day_tv_str, R.id.randing_list_day_tv, 1),
        WEEK(1, R.string.randing_list_week_tv_str, R.id.randing_list_week_tv, 2),
        TOTAL(2, R.string.randing_list_total_tv_str, R.id.randing_list_total_tv, 3);

        /**
         * mType runs 0 to 2 while mKid runs 1 to 3 for the same three values.
         */
        private int mType;
        public int mTextResId;
        public int mId;
        public int mKid;

        RankingListDate(int type, int textResId, int id, int kid) {
            mType = type;
            mTextResId = textResId;
            mId = id;
            mKid = kid;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ranking_no1_follow_img:
                Object tag = view.getTag();
                // The tag set by uiHandler decides which entry the tap affects; a missing tag does
                // nothing.
                if (tag != null && tag instanceof HotListResult.HotList) {
                    final HotListResult.HotList dataMode = (HotListResult.HotList) tag;
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), dataMode.uid)) {
                        return;
                    }
                    // Redraws at once with RankingListDataAdapter.reverseRelation's result, before
                    // the server answers; dataMode.relation itself is left unchanged.
                    setFollowImage((ImageView) view, RankingListDataAdapter.reverseRelation(dataMode.relation), dataMode.uid);
                    // Requests a follow unless the relation is "1"; e.g. relation "0" gives follow
                    // = true.
                    FollowCommonManager.follow(dataMode.uid, !("1".equals(dataMode.relation)), new FollowCommonManager.FollowCommonCallBack() {
                        @Override
                        public void onFailure() {
                            // On failure the image is redrawn from the still-unchanged
                            // dataMode.relation, posted to uiHandler so it runs on the UI thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setFollowImage(no1FollowImg, dataMode.relation, dataMode.uid);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object obj, boolean follow) {
                        }
                    });
                    RankingListAct.traceTabClick(listType, listDate, 2, dataMode.uid, 1);
                }
                break;
        }
    }

    /**
     * EventBus delivers FollowAdapter.ItemValue here on the main thread, keeping the header and
     * rows in step with follow changes made elsewhere.
     */
    public void onEventMainThread(FollowAdapter.ItemValue value) {
        if (value != null) {
            // While the adapter's own click is in progress the event is ignored.
            if (RankingListDataAdapter.isClicking) {
                return;
            }

            if (value != null) {
                boolean notRefresh = true;
                // A match on the header's uid updates topHot and its image only, so the adapter is
                // not refreshed.
                if (TextUtils.equals(topHot.uid, value.uid)) {
                    topHot.relation = value.followed ? "1" : "0";
                    notRefresh = false;
                    no1FollowImg.setVisibility(View.VISIBLE);
                    setFollowImage(no1FollowImg, topHot.relation, topHot.uid);
                } else {
                    // Each row with the same uid gets "1" or "0" from value.followed; rows already
                    // holding that value are not rewritten.
                    for (int i = 0; i < hotList.size(); i++) {
                        HotListResult.HotList hotBO = hotList.get(i);
                        if (value.uid.equals(hotBO.uid)) {
                            if ((value.followed && !TextUtils.equals(hotBO.relation, "1")) || (!value.followed && !TextUtils.equals(hotBO.relation, "0"))) {
                                hotList.get(i).relation = value.followed ? "1" : "0";
                            }
                        }
                    }
                }
                // The adapter is notified only when the header did not match, so rows redraw with
                // the new relations.
                if (notRefresh) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
