/*
 * Feeds a RecyclerView grid for a discovery screen from two sources: up to five banner entries
 * shown as one header at adapter position 0, and a flat items list built from categories, where
 * each non-empty category adds a header object, its items and, in most cases, a Spacer.
 * getItemViewType, getItemCount, spanSizeLookup and every bind branch share one rule: when
 * bannerItems is non-empty, adapter position p maps to items index p - 1, otherwise to p. The view
 * type is chosen from an item's class, and onCreateViewHolder uses it to pick the holder. The bind
 * step fills that holder, wires click handlers that open other screens, and reports show or click
 * events through BaseTracerImpl. Callers load data with setBanners and setCategories, which notify
 * the adapter themselves.
 */
package com.cmcm.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.cmlive.activity.ActivityDetailActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.discovery.activity.GameListActivity;
import com.cmcm.discovery.activity.GameWebViewActivity;
import com.cmcm.discovery.bo.DiscoverGatherBO;
import com.cmcm.discovery.bo.DiscoverTagSortBo;
import com.cmcm.discovery.bo.DiscoveryActivityBO;
import com.cmcm.discovery.bo.DiscoveryBO;
import com.cmcm.discovery.bo.DiscoveryBattleBO;
import com.cmcm.discovery.bo.DiscoveryGameBO;
import com.cmcm.discovery.bo.DiscoveryH5ActivityBO;
import com.cmcm.discovery.bo.DiscoveryNewComerBO;
import com.cmcm.discovery.bo.DiscoveryPublishPlay;
import com.cmcm.discovery.bo.DiscoveryTitleBO;
import com.cmcm.discovery.bo.DiscoveryTop50BO;
import com.cmcm.discovery.message.bean.DiscoveryBannerResult;
import com.cmcm.discovery.message.bean.DiscoveryCategory;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.milliondance.activity.MillionDanceHallActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.discovery.BattleActivity;
import com.cmcm.user.discovery.DiscoveryDetailsActivity;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;
import com.cmcm.view.AsImageView;
import com.cmcm.view.FlowBannner.FlowBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the base ViewHolder type because each view type gets its own holder class, and every bind
 * branch checks the holder with instanceof before casting.
 */
public class DiscoveryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int smallSpacing = DimenUtils.dpToPx(2f);
    private static final int mediumSpacing = DimenUtils.dpToPx(7f);
    private static final int mediumSpacingAlt = DimenUtils.dpToPx(7f);
    /**
     * A 2dp gap, used as the right padding of even-numbered battle cards and as the side padding
     * of the middle feed item in each group of three.
     */
    private static final int tinySpacing = DimenUtils.dpToPx(2f);

    /**
     * Mixes category headers (DiscoveryTitleBO or SectionMarker), data objects and Spacer markers
     * in display order. It does not hold the banner, so an items index is always the adapter
     * position minus one when banners exist.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Handed to the banner view on each header bind, and only when it is non-null.
     */
    public FlowBanner.PageScrollListener pageScrollListener;
    /**
     * Holds at most five entries, because setBanners truncates longer lists. Whether it is empty
     * decides whether adapter position 0 is the header.
     */
    List<DiscoveryBannerResult.DiscoveryBannerBean> bannerItems = new ArrayList<>();
    Activity activity;
    private LayoutInflater inflater;
    /**
     * Overlay colour set behind a battle card whenever it shows at least one image.
     */
    private int overlayColorRes = R.color.black_transsparent_40;
    /**
     * Fallback colours for battle cards with neither cover nor description, chosen by items index
     * modulo 6.
     */
    private int[] battleColorRes = {R.color.search_battle_color1, R.color.search_battle_color2, R.color.search_battle_color3,
            R.color.search_battle_color4, R.color.search_battle_color5, R.color.search_battle_color6};
    /**
     * Starts at -1 so that the first pre-increment in the title bind yields index 0.
     */
    private int titleBgIndex = -1;
    /**
     * Title top-line drawables. They rotate in bind order, not by section, so the drawable a given
     * title receives depends on how many titles were bound before it.
     */
    private int[] titleBgDrawables = {R.drawable.find_1, R.drawable.find_2, R.drawable.find_3,
            R.drawable.find_4, R.drawable.find_5, R.drawable.find_6};

    public DiscoveryListAdapter(Activity activity) {
        super();
        this.activity = activity;
        // The inflater is created once from the activity and reused by every onCreateViewHolder
        // call.
        inflater = LayoutInflater.from(activity);
    }

    public final void setBanners(List<DiscoveryBannerResult.DiscoveryBannerBean> banners) {
        // Decides between a full refresh and a refresh of only the header. A full refresh is
        // needed only when the header row appears or disappears, because that shifts every other
        // adapter position by one.
        boolean update = true;
        // Replacing one non-empty banner list with another keeps the header in place, so only
        // position 0 needs rebinding.
        if(banners != null && banners.size() > 0 && (bannerItems.size() > 0))
            update = false;
        else if(bannerItems.size() == 0 && (banners == null || banners.size() == 0))
            update = false;

        // The old entries are always dropped first. Passing null or an empty list therefore
        // removes the header.
        if(bannerItems.size() > 0){
            bannerItems.clear();
        }

        // Lists of one to five entries are copied whole. Longer lists keep only their first five:
        // for example, eight banners become entries 0 to 4.
        if(banners != null && banners.size() > 0 && banners.size() <= 5)
            bannerItems.addAll(banners);
        else if(banners != null && banners.size() > 0)
            for(int i = 0; i < 5; i++){
                bannerItems.add(banners.get(i));
            }
        // Going from no banners to some, or from some to none, refreshes everything. A non-empty
        // to non-empty swap only calls notifyItemChanged(0). An empty to empty call notifies
        // nothing.
        if(update)
            notifyDataSetChanged();
        else if(bannerItems.size() > 0)
            notifyItemChanged(0);
    }

    /**
     * Passing resetList as false appends the new categories after the current items instead of
     * replacing them.
     */
    public final void setCategories(List<DiscoveryCategory> categories, boolean resetList) {
        if (resetList) {
            items.clear();
        }
        if (categories != null && categories.size() > 0) {
            // Counts only non-empty categories, so an empty category does not shift the type
            // numbers of later items.
            int curType = 0;
            for (int category_i = 0; category_i < categories.size(); category_i++) {
                DiscoveryCategory category = categories.get(category_i);
                // Categories with no items add nothing at all, not even a header or a spacer.
                if (category.items.size() > 0) {
                    // Category type 7 gets a SectionMarker, shown as a title-line row, instead of
                    // a titled header, and no trailing Spacer.
                    if (category.type == 7) {
                        items.add(new SectionMarker());
                    } else {
                        DiscoveryTitleBO titleBO = new DiscoveryTitleBO();
                        titleBO.title = category.name;
                        // The category's bannerUrl is stored as the header's subtitle and shown as
                        // right-hand text.
                        titleBO.subtitle = category.bannerUrl;
                        items.add(titleBO);
                    }
                    for (int itemIndex = 0; itemIndex < category.items.size(); itemIndex++) {
                        DiscoveryBO item = category.items.get(itemIndex);
                        // Tags each item with its place inside its category. Since curType * 3 is
                        // a multiple of 3, type % 3 equals itemIndex % 3. For example, item 4 of
                        // the second non-empty category gets 4 + 1 * 3 = 7, and 7 % 3 = 1, so the
                        // feed bind treats it as a middle item.
                        item.type = itemIndex + curType * 3;
                        items.add(item);
                    }
                    curType++;
                    if (category.type != 7) {
                        items.add(new Spacer());
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type numbers come from getItemViewType. Types 2, 3, 4, 7, 8 and 9 have no case
        // here and all use the feed layout through the default branch.
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(inflater.inflate(R.layout.item_discovery_header, parent, false));

            case 1:
                return new TitleViewHolder(inflater.inflate(R.layout.item_discovery_title, parent, false));

            case 5:
                // The battle holder needs the activity to load its flipper animations when it is
                // built.
                BattleViewHolder battleViewHolder = new BattleViewHolder(activity, inflater.inflate(R.layout.item_search_battle, parent, false));
                // Flipping is started and stopped per bind instead, because only cards with two
                // images should animate.
                battleViewHolder.flipper.setAutoStart(false);
                // Each flip happens 2500 ms after the previous one.
                battleViewHolder.flipper.setFlipInterval(2500);
                battleViewHolder.flipper.setInAnimation(battleViewHolder.inAnimation);
                battleViewHolder.flipper.setOutAnimation(battleViewHolder.outAnimation);
                return battleViewHolder;
            case 11:
                return new TagSortViewHolder(inflater.inflate(R.layout.item_discovery_tag_sort, parent, false));
            case 12:
                return new TitleLineViewHolder(inflater.inflate(R.layout.item_discovery_title_line, parent, false));

            case 6:
                return new BottomViewHolder(inflater.inflate(R.layout.item_discovery_bottom, parent, false));

            case 10:
                return new GameViewHolder(inflater.inflate(R.layout.item_discovery_game, parent, false));

            default:
                // The view type is passed into the holder and stored there.
                return new FeedViewHolder(viewType, inflater.inflate(R.layout.item_discovery_feed, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding does nothing for a missing holder or holder view.
        if (holder == null || holder.itemView == null) {
            return;
        }

        // 全局添加banner-header
        if (holder instanceof HeaderViewHolder && position == 0) {
            // Every header bind sets the banner's covers and click listener again, so a
            // notifyItemChanged(0) from setBanners is enough to show new banners.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.banner.setCoverUrls(bannerItems);
            headerHolder.banner.setPageClickListener(new FlowBanner.PagerListener() {
                @Override
                public void onPageClick(int index) {
                    // Guards against a stale page index when the banner list has shrunk since the
                    // banner was laid out.
                    if (bannerItems.size() == 0 || index >= bannerItems.size()) {
                        return;
                    }

                    // subType is a string code that picks the target screen. content is that
                    // screen's parameter, such as an id, and most targets are skipped when it is
                    // empty.
                    String jumpType = bannerItems.get(index).subType;
                    String jumpParam = bannerItems.get(index).content;
                    if (!TextUtils.isEmpty(jumpType)) {
                        switch (jumpType) {
                            case "0":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    VideoFunctionActivity.start(activity, jumpParam);
                                }
                                break;
                            case "1":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    VideoTagActivity.launch(activity, jumpParam);
                                }
                                break;
                            case "2":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    GatherMusicActivity.launchWithBean(activity, null, jumpParam);
                                }
                                break;
                            case "3":
                                // A false result only breaks out of the switch, so the click event
                                // below is still reported for users who are not logged in.
                                if (!ensureLoggedIn()) {
                                    break;
                                }
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    // Opening your own uid goes through AnchorAct.launch, while
                                    // any other uid uses AnchorAct.start with source 24.
                                    if (AccountManager.getInstance().getUid().equals(jumpParam)) {
                                        AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                                    } else {
                                        AnchorAct.start(activity, jumpParam, null, 24);
                                    }
                                }
                                break;
                            case "4":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    // The parameter is used as both vid and videoId of a short
                                    // video, and the video is opened with source 61 and the
                                    // matching data key "61".
                                    final Intent intent = new Intent(activity, CMVideoPlayerActivity.class);
                                    VideoDataInfo videoDataInfo = new VideoDataInfo();
                                    videoDataInfo.vid = jumpParam;
                                    videoDataInfo.isShortVideo = true;
                                    videoDataInfo.videoId = jumpParam;
                                    CMVideoPlayerFragment.startShortVideo(activity, intent, videoDataInfo,
                                            new VideoListDownloadWrapper(), null, 61, HomePageDataMgr.getShortVideoDataKey("61"));
                                }
                                break;

                            case "5":
                                if (!ensureLoggedIn()) {
                                    break;
                                }
                                DanceMusicActivity.launch(activity);
                                break;
                            case "6":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    ActivityDetailActivity.start(activity, jumpParam);
                                }
                                break;
                            case "7":
                                if (!ensureLoggedIn()) {
                                    break;
                                }
                                MillionDanceHallActivity.start(activity, 2);
                                break;
                            case "8":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    BattleDetailActivity.launch(activity, jumpParam);
                                }
                                break;
                            case "9":
                                if (!TextUtils.isEmpty(jumpParam)) {
                                    ActivityAct.openPage(activity, jumpParam, false);
                                }
                                break;
                            case "10":
                                // 问答活动入口
                                PersonlTriviaActivity.launch(activity, 5);
                                break;
                            case "13":
                                // Unlike cases 3, 5 and 7, this case checks login through
                                // AccountManager.requireLogin with code 20 instead of
                                // ensureLoggedIn.
                                if (!AccountManager.getInstance().requireLogin(activity, 20)) {
                                    break;
                                }
                                DayTaskActivity.Companion companion = DayTaskActivity.Companion;
                                companion.start(activity, companion.getSOURCE_CHAT());
                                break;
                        }
                    }

                    // A click reports action 2 and a page show reports action 1. Both send the
                    // banner's subType as bannerid, and that subType may be null.
                    new BaseTracerImpl("shorts_banner_action")
                            .put("bannerid", bannerItems.get(index).subType)
                            .put("action", 2)
                            .report();
                }

                public void onPageShow(int index) {
                    if (bannerItems.size() == 0 || index >= bannerItems.size()) {
                        return;
                    }

                    new BaseTracerImpl("shorts_banner_action")
                            .put("bannerid", bannerItems.get(index).subType)
                            .put("action", 1)
                            .report();
                }
            });

            // Vertical scrolling on the banner is only configured when a listener has been
            // supplied before binding.
            if (pageScrollListener != null)
                headerHolder.banner.setVerticalScrollEnable(pageScrollListener);
        }

        if (holder instanceof TitleViewHolder) {
            // Converts the adapter position to an items index. For example, with banners present,
            // position 3 reads items[2].
            final int index = bannerItems.size() > 0 ? position - 1 : position;
            final DiscoveryTitleBO bo = (DiscoveryTitleBO) items.get(index);
            final TitleViewHolder viewHolder = (TitleViewHolder) holder;
            // Pre-increments the shared counter and wraps it to 0 once it reaches the array
            // length, so successive title binds cycle through drawables 0 to 5.
            viewHolder.topLine.setBackgroundResource(titleBgDrawables[(++titleBgIndex) >= titleBgDrawables.length ? titleBgIndex = 0 : titleBgIndex]);
            viewHolder.leftText.setText(bo.title);
            viewHolder.rightText.setText(bo.subtitle);
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseTracer baseTracer = null;
                    // The section kind is decided by the view type of the row right after the
                    // title, which is the section's first item.
                    int viewType = getItemViewType(position + 1);
                    // Recomputed at click time from the captured position, so trueIndex + 1 is the
                    // items index of that first item.
                    int trueIndex = bannerItems.size() > 0 ? position - 1 : position;
                    switch (viewType) {
                        case 2:
                            // Types 2 and 3 open the same details screen with the title text and
                            // different source codes, 49 and 50.
                            DiscoveryDetailsActivity.start(activity, bo.title, 49);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 1)
                                    .put("activityid", "0");
                            break;
                        case 3:
                            DiscoveryDetailsActivity.start(activity, bo.title, 50);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 2)
                                    .put("activityid", "0");
                            break;
                        case 5:
                            BattleActivity.start(activity, bo.title);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 3)
                                    .put("activityid", "0");
                            break;
                        case 7:
                            // For this section the H5 item's title field is what is passed to
                            // ActivityAct.openPage as the page.
                            DiscoveryH5ActivityBO h5ActivityBo = (DiscoveryH5ActivityBO) items.get(trueIndex + 1);
                            // No tracer is set in this case, so opening an H5 section reports
                            // nothing.
                            ActivityAct.openPage(activity, h5ActivityBo.title, false);
                            break;

                        case 4:
                            // Sections of types 4, 8 and 9 take their id from the first item, and
                            // the same id is reported as activityid.
                            DiscoveryActivityBO activityBO = (DiscoveryActivityBO) items.get(trueIndex + 1);
                            VideoFunctionActivity.startFromPage(activity, activityBO.id);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 4)
                                    .put("activityid", activityBO.id);
                            break;

                        case 8:
                            DiscoverGatherBO gatherGameBO = (DiscoverGatherBO) items.get(trueIndex + 1);
                            GatherMusicActivity.launchWithBean(activity, null, gatherGameBO.id);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 5)
                                    .put("activityid", gatherGameBO.id);
                            break;
                        case 9:
                            DiscoveryPublishPlay playGameBO = (DiscoveryPublishPlay) items.get(trueIndex + 1);
                            ActivityDetailActivity.start(activity, playGameBO.id);
                            baseTracer = new BaseTracerImpl("shorts_discover_enter")
                                    .put("types", 6)
                                    .put("activityid", playGameBO.id);
                            break;


                        case 10:
                            // Opening the game list also reports nothing. Other view types, such
                            // as tag sort or section marker, do nothing when clicked.
                            GameListActivity.start(activity);
                            break;
                    }
                    // Only cases that created a tracer send an event.
                    if (baseTracer != null)
                        baseTracer.report();
                }
            });

        } else if (holder instanceof BottomViewHolder) {
            //最底部的button

        } else if (holder instanceof BattleViewHolder) {
            //Search Battle
            final int index = bannerItems.size() > 0 ? position - 1 : position;
            final DiscoveryBattleBO bo = (DiscoveryBattleBO) items.get(index);
            BattleViewHolder viewHolder = (BattleViewHolder) holder;

            viewHolder.titleText.setText(bo.battleName);
            // Fills the battle_join format string with bo.battleId in compact count form.
            viewHolder.numberText.setText(String.format(activity.getResources().getString(R.string.battle_join), UserUtils.formatCountCompact(bo.battleId)));
            // Stops any flipping left over from a previous bind of this recycled holder, before
            // the mode for this battle is chosen.
            viewHolder.flipper.stopFlipping();
            ViewGroup.LayoutParams layoutParams = viewHolder.flipper.getLayoutParams();
            // The flipper is sized from the screen: a quarter of its height and half of its width.
            layoutParams.height = (int) (DimenUtils.getScreenHeight() * 0.25);
            layoutParams.width = DimenUtils.getScreenWidth() / 2;
            viewHolder.flipper.setLayoutParams(layoutParams);
            // Chooses one of three layouts. With no cover and no description, both images are
            // hidden and the background is a fixed colour, for example items index 8 gives 8 % 6 =
            // 2, the third colour. With only a cover, one image shows on the overlay. With a
            // description, the cover and the description URL both show and the flipper animates.
            if (TextUtils.isEmpty(bo.coverUrl) && TextUtils.isEmpty(bo.description)) {
                viewHolder.leftImage.setVisibility(View.GONE);
                viewHolder.rightImage.setVisibility(View.GONE);
                viewHolder.background.setBackgroundResource(battleColorRes[index % 6]);
            } else if (TextUtils.isEmpty(bo.description)) {
                viewHolder.leftImage.setVisibility(View.VISIBLE);
                viewHolder.rightImage.setVisibility(View.GONE);
                viewHolder.background.setBackgroundResource(overlayColorRes);
                viewHolder.leftImage.setImageURI(Uri.parse(bo.coverUrl));
            } else {
                viewHolder.leftImage.setVisibility(View.VISIBLE);
                viewHolder.rightImage.setVisibility(View.VISIBLE);
                viewHolder.background.setBackgroundResource(overlayColorRes);
                viewHolder.leftImage.setImageURI(Uri.parse(bo.coverUrl));
                viewHolder.rightImage.setImageURI(Uri.parse(bo.description));
                viewHolder.flipper.startFlipping();
            }

            ViewGroup.LayoutParams params1 = viewHolder.leftImage.getLayoutParams();

            // Cards with an even battleCount get a 2dp right gap, and cards with an odd count get
            // none.
            if (bo.battleCount % 2 == 0)
                viewHolder.rootLayout.setPadding(0, 0, tinySpacing, 0);
            else
                viewHolder.rootLayout.setPadding(0, 0, 0, 0);
            viewHolder.flipper.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click reports action 2 and a bind reports action 1 below, so the
                            // view event is sent again every time the card is rebound.
                            new BaseTracerImpl("shorts_battle_view")
                                    .put("battleid", bo.id)
                                    .put("action", 2)
                                    .put("source", 2)
                                    .put("types", 1).report();
                            BattleDetailActivity.launch(activity, bo.id);
                        }
                    }

            );
            new BaseTracerImpl("shorts_battle_view")
                    .put("battleid", bo.id)
                    .put("action", 1)
                    .put("source", 2)
                    .put("types", 1).report();
        } else if (holder instanceof FeedViewHolder) {
            //Discovery Activity
            final int index = (bannerItems.size() > 0) ? position - 1 : position;
            DiscoveryBO bo = (DiscoveryBO) items.get(index);
            FeedViewHolder viewHolder = (FeedViewHolder) holder;
            // A feed item only shows its cover image. No click listener is set in this branch.
            viewHolder.image.setImageURI(Uri.parse(bo.coverUrl));
            ViewGroup.LayoutParams params2 = viewHolder.image.getLayoutParams();
            // Uses the item's index within its category: remainders 0 and 2 have no padding, and
            // remainder 1 gets 2dp on both sides. For example, types 3, 4 and 5 map to none,
            // padded and none.
            switch (bo.type % 3) {
                case 0:
                    viewHolder.frame.setPadding(0, 0, 0, 0);
                    break;
                default:
                    viewHolder.frame.setPadding(tinySpacing, 0, tinySpacing, 0);
                    break;
                case 2:
                    viewHolder.frame.setPadding(0, 0, 0, 0);
                    break;
            }


        } else if (holder instanceof GameViewHolder) {
            //Discovery Game
            final int index = bannerItems.size() > 0 ? position - 1 : position;
            GameViewHolder viewHolder = (GameViewHolder) holder;
            final DiscoveryGameBO bo = (DiscoveryGameBO) items.get(index);
            // sortOrder, not the list index, decides the padding and background used below.
            int order = bo.sortOrder;
            int padding = DimenUtils.dpToPx(6f);
            int padding1 = DimenUtils.dpToPx(3f);
            viewHolder.nameText.setText(bo.gameName);
            viewHolder.icon.loadImage(bo.iconUrl, R.drawable.category_default_img);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameWebViewActivity.start(activity, bo.gameUrl,bo.gameId);
                    new BaseTracerImpl("shorts_game_show")
                            .put("action", "2")
                            .put("gameid", bo.gameId)
                            .put("source", "1").report();

                }
            });

            // Four cases for the four possible remainders: outer 6dp gaps on the first and last
            // and 3dp inner gaps on the middle two. For example, sortOrder 6 gives 6 % 4 = 2, so
            // the padding is left 3dp and right 6dp with the third background. A negative
            // sortOrder gives a negative remainder, which matches no case and keeps the holder's
            // previous padding and background.
            switch (order % 4) {
                case 0:
                    viewHolder.itemView.setPadding(padding, 0, 0, 0);
                    viewHolder.container.setBackgroundResource(R.drawable.discover_game_entrance_bg1);
                    break;
                case 1:
                    viewHolder.itemView.setPadding(padding, 0, padding1, 0);
                    viewHolder.container.setBackgroundResource(R.drawable.discover_game_entrance_bg2);
                    break;
                case 2:
                    viewHolder.itemView.setPadding(padding1, 0, padding, 0);
                    viewHolder.container.setBackgroundResource(R.drawable.discover_game_entrance_bg3);
                    break;
                case 3:
                    viewHolder.itemView.setPadding(0, 0, padding, 0);
                    viewHolder.container.setBackgroundResource(R.drawable.discover_game_entrance_bg4);
                    break;
            }
            // The show event is reported on every bind of the game row.
            new BaseTracerImpl("shorts_game_show")
                    .put("action", "1")
                    .put("gameid", bo.gameId)
                    .put("source", "1").report();
        } else if (holder instanceof TagSortViewHolder) {
            final int index = bannerItems.size() > 0 ? position - 1 : position;
            TagSortViewHolder viewHolder = (TagSortViewHolder) holder;
            final DiscoverTagSortBo bo = (DiscoverTagSortBo) items.get(index);
            // The tag's tagId field is what is passed to loadImage as the icon source, with a
            // default drawable.
            viewHolder.icon.loadImage(bo.tagId, R.drawable.category_default_img);
            viewHolder.nameText.setText(bo.tagName);
            new StringBuilder("name：").append(bo.tagName).append("    mImageIcon：").append(bo.tagId);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, VideoTagActivity.class);
                    // tagSort is passed as both the tag and the tag title extra, and tagName as
                    // the custom title.
                    intent.putExtra("custom_tag", bo.tagSort);
                    intent.putExtra(VideoTagActivity.EXTRA_TAG_TITLE, bo.tagSort);
                    intent.putExtra("custom_tag_title", bo.tagName);

                    activity.startActivity(intent);
                    // The tag enter event is only reported when tagSort is non-empty, although the
                    // screen opens either way.
                    if (!TextUtils.isEmpty(bo.tagSort)) {
                        new BaseTracerImpl("shorts_cate_enter").put("kid", bo.tagSort).put("action", "1").report();
                    }
                }
            });

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the banner header only while banners exist. Otherwise it maps straight to
        // items[0].
        if (position == 0 && bannerItems.size() > 0) {
            return 0;
        } else {
            // Each later row takes its type from the class of the shifted items entry.
            int newposition = bannerItems.size() > 0 ? position - 1 : position;
            if (items.get(newposition) instanceof DiscoveryTitleBO) {
                return 1;

            } else if (items.get(newposition) instanceof DiscoveryTop50BO) {
                return 2;

            } else if (items.get(newposition) instanceof DiscoveryNewComerBO) {
                return 3;

            } else if (items.get(newposition) instanceof DiscoveryActivityBO) {
                return 4;

            } else if (items.get(newposition) instanceof DiscoveryBattleBO) {
                return 5;
            } else if (items.get(newposition) instanceof DiscoveryH5ActivityBO) {
                return 7;

            } else if (items.get(newposition) instanceof DiscoverGatherBO) {
                return 8;

            } else if (items.get(newposition) instanceof DiscoveryPublishPlay) {
                return 9;

            } else if (items.get(newposition) instanceof DiscoveryGameBO) {
                return 10;

            } else if (items.get(newposition) instanceof DiscoverTagSortBo) {
                return 11;

            } else if (items.get(newposition) instanceof SectionMarker) {
                return 12;
            }else {
                // Spacer, and any class not matched above, falls through to 6, the bottom row
                // type.
                return 6;
            }
        }

    }

    @Override
    public int getItemCount() {
        // Adds one row for the banner header when there are banners. For example, 10 items and 3
        // banners give 11 rows.
        return (items.size() + (bannerItems.size() > 0 ? 1 : 0));
    }

    /**
     * Row widths out of 60. Full-width rows take 60, battles take 30 (two per row), games 15
     * (four), tags 12 (five), and every other item 20 (three).
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // The banner header spans the full 60.
            if (bannerItems.size() > 0 && position == 0) {
                return 60;
            } else if (items.size() > 0
                    && ((items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof DiscoveryTitleBO
                    || items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof Spacer || items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof SectionMarker))) {
                //主标题和最空的一行占60
                return 60;

            } else if (items.size() > 0 && (items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof DiscoveryBattleBO)) {
                //Battle占30
                return 30;

            } else if (items.size() > 0 && (items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof DiscoveryGameBO)) {
                //Game占15
                return 15;

            } else if (items.size() > 0 && (items.get(bannerItems.size() > 0 ? position - 1 : position) instanceof DiscoverTagSortBo)) {
                //标签类型占12
                return 12;
            } else if (items.size() > 0) {
                // Feed items and bottom rows fall here and take 20.
                return 20;
            } else {
                // Returned only when items is empty and the position is not the banner header.
                return 0;
            }
        }
    };

    public final boolean hasBanners() {
        // Also guards against a null list, although the field is created non-null.
        return bannerItems != null && !bannerItems.isEmpty();
    }

    /**
     * Holds the banner view that the header bind fills with covers and listeners.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
            banner = (FlowBanner) itemView.findViewById(R.id.flowBanner);
        }

        public FlowBanner banner;
    }

    /**
     * Holds the title texts, the clickable container and the top line whose background rotates.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView leftText;
        public TextView rightText;
        public View container;
        public View topLine;

        public TitleViewHolder(View itemView) {
            super(itemView);
            leftText = (TextView) itemView.findViewById(R.id.discovery_title_left);
            rightText = (TextView) itemView.findViewById(R.id.discovery_title_right);
            container = itemView.findViewById(R.id.discovery_title_container);
            topLine = itemView.findViewById(R.id.discover_title_top);

        }
    }

    /**
     * Also holds the flipper's in and out animations, loaded once per holder and attached in
     * onCreateViewHolder.
     */
    public static class BattleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView numberText;
        public AsImageView leftImage;
        public AsImageView rightImage;
        public ViewFlipper flipper;
        public LinearLayout rootLayout;
        public View background;
        public Animation inAnimation;
        public Animation outAnimation;

        public BattleViewHolder(Context context, View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.search_battle_number);
            titleText = (TextView) itemView.findViewById(R.id.search_battle_txt);
            leftImage = (AsImageView) itemView.findViewById(R.id.search_battle_img1);
            rightImage = (AsImageView) itemView.findViewById(R.id.search_battle_img2);
            flipper = (ViewFlipper) itemView.findViewById(R.id.search_battle_flipper);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.ll_battle_root);
            background = itemView.findViewById(R.id.search_battle_bg);

            inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        }
    }

    /**
     * Used for every view type that has no holder of its own.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        public AsImageView image;
        public FrameLayout frame;
        private int viewType;

        public FeedViewHolder(int viewType, View itemView) {
            super(itemView);
            this.viewType = viewType;
            image = (AsImageView) itemView.findViewById(R.id.discovery_feed_img1);
            frame = (FrameLayout) itemView.findViewById(R.id.discovery_feed_fl);
        }
    }

    /**
     * The fields are package-private and read only by this adapter's bind code.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        RoundImageView icon;
        TextView nameText;
        RelativeLayout container;

        public GameViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.rl_layout);
            icon = itemView.findViewById(R.id.image_icon);
            nameText = itemView.findViewById(R.id.game_name);
        }
    }

    /**
     * Has no fields because the section-marker row needs no binding.
     */
    public static class TitleLineViewHolder extends RecyclerView.ViewHolder {

        public TitleLineViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holds the tag icon and the tag name text.
     */
    public static class TagSortViewHolder extends RecyclerView.ViewHolder {
        RoundImageView icon;
        TextView nameText;

        public TagSortViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.image_icon);
            nameText = itemView.findViewById(R.id.tag_name);
        }
    }

    /**
     * Has no fields, and its bind branch leaves the row as inflated.
     */
    public static class BottomViewHolder extends RecyclerView.ViewHolder {
        public BottomViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A marker object put after each titled category. Only its class matters: it maps to the
     * bottom row type and spans a full row.
     */
    private static final class Spacer {
        private Spacer() {
        }
    }

    /**
     * A marker object put in place of a title for category type 7. It maps to view type 12 and
     * spans a full row.
     */
    private static final class SectionMarker {
        private SectionMarker() {
        }
    }

    // 未登录时打开登录页并返回 false
    final boolean ensureLoggedIn() {
        // Callers treat false as a reason to skip opening their target.
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(activity, 0, 1);
            return false;
        }
        return true;
    }


}
