/*
 * Builds and runs the signed-in user's own profile page: a header with name, short id, avatar,
 * currency, coins, level, top fans and guardian, above a card list whose data lives in
 * HomePageDataMgr under a key made from the account uid and this fragment's hashCode(). When list
 * scrolling stops, one shared KewlPlayerVideoHolder is moved into the first fully visible video
 * card and plays a muted, looping preview, and each preview of a type-4 card adds to
 * resourceExposureCounts, which onStop reports and clears. EventBus events for check-in, video
 * deletion, feed updates, Instagram binding and VIP coins lead to refreshPage, reloadPageCards or
 * a plain adapter redraw. The lifecycle keeps its registrations paired: EventBus from onCreate to
 * onDestroy, the monitor from onStart to onStop, and the download listener from onCreateView to
 * onDestroy, with the player released in onDestroy.
 */
package com.cmcm.user.personal.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.http.KNetUtils;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.cmlive.activity.dialog.GrowthExchangeDialog;
import com.cmcm.cmlive.activity.fragment.UserShareDialog;
import com.cmcm.cmlive.activity.fragment.UserShareFragment;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.contribution.TopFansUtils;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.view.dialog.DeleteDialog;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.PersonalShortVideoCard;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.quality.VideoQualityUrl;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.presenter.ShortVidReporter;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.EditAttribActivity;
import com.cmcm.user.account.InsBindEvent;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.account.social.view.ui.SnsSettingDialog;
import com.cmcm.user.checkin.presenter.CheckInPresenter;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.guardin.GuardinInfoMessage;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.lib_zxing.activity.QRCodeActivity;
import com.cmcm.user.personal.adapter.PersonalPageAdapter;
import com.cmcm.user.personal.event.AnchorActDelectVideoEvent;
import com.cmcm.user.personal.event.VipDailyCoinEvent;
import com.cmcm.user.personal.presenter.InsImagePresenter;
import com.cmcm.user.personal.request.GrowthExchangeMessage;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.MonitorManager;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.DetachedImageView;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.SynVideoLoadingLayout;
import com.cmcm.view.VisibilityFrameLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;

/**
 * MyAttributeFragment : 我的界面
 */

public class MyAttributeFragment extends BaseFra
        implements View.OnClickListener, GuardinManager.GuardinInterface, MonitorManager.IMonitor {

    /**
     * Concatenated once during class initialisation, so a later change to
     * ServerAddressUtils.webHost is not reflected here; opened by the ll_class_level click.
     */
    public static final String GROWTH_INTRO_URL =
            ServerAddressUtils.webHost + "/app/growth-intro/?";

    /**
     * Built at class load from webHost in the same way as GROWTH_INTRO_URL.
     */
    public static final String LIVE_DATA_URL =
            ServerAddressUtils.webHost + "/app/live-data/#!/week";

    /**
     * Mutable public static, set to 2 when CommonConflict.hasConflictA is true and to 9 otherwise.
     */
    public static int SPAN_COUNT = CommonConflict.hasConflictA ? 2 : 9;

    /**
     * One configuration shared by every instance and passed to each player created in
     * playVideoPreview.
     */
    private static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();

    /**
     * Returns follower growth since the baseline stored under "last_followers_tag" and also saves
     * that result under "new_follower_delta_count". The baseline is not advanced on a normal read,
     * so the delta grows until the baseline is rewritten. Example: baseline 120 and 135 followers
     * give 15 with the baseline kept at 120; 100 followers give 0 and move the baseline to 100.
     */
    public static int computeNewFollowerCount(AccountInfo accountInfo) {
        int tag = 0;
        if (accountInfo != null) {
            // A default of -1 marks a missing baseline; because the test is tracer > 0, a stored 0
            // is also treated as missing and gets overwritten.
            int tracer = ConfigManager.getInstance().getInt("last_followers_tag", -1);
            if (tracer > 0) {
                int value = accountInfo.follower - tracer;
                if (value >= 0) {
                    tag = value;
                } else {
                    // The count fell below the baseline, so the baseline drops to the current
                    // count and the result stays 0.
                    ConfigManager.getInstance().saveInt("last_followers_tag", accountInfo.follower);
                }
            } else {
                // First call, or no usable baseline: store the current count so later calls
                // measure growth from here, returning 0 this time.
                ConfigManager.getInstance().saveInt("last_followers_tag", accountInfo.follower);
            }
        }
        // Runs even for a null account, which stores and returns 0.
        ConfigManager.getInstance().saveInt("new_follower_delta_count", tag);
        return tag;
    }

    /**
     * Cached from getActivity() in onCreateView; click handlers and dialogs use it, mostly after
     * checking isFinishing or isDestroyed.
     */
    Activity activity;

    /**
     * Hosts headerView as a list header, pageAdapter's cards and footerLayout as the list footer.
     */
    PullToRefreshListView refreshListView;
    View headerView;
    View titleBgView;
    /**
     * Created in onCreateView with this fragment's hashCode(); the scroll listener and the delete
     * action read its userId and type to build the card data key.
     */
    PersonalPageAdapter pageAdapter;
    private InsImagePresenter insImagePresenter;
    private View footerView;

    /**
     * While true, reloadPageCards does nothing; checkBindStatus clears it for bind status 1 just
     * before reloading.
     */
    boolean isLoadingCards;
    private OnFragmentInteractionListener listener;
    private String argParam1;
    private String argParam2;
    /**
     * Carries message 102 from the examineVideo callback; syncAccountInfo, showAccountInfo and the
     * examineVideo callback skip their work while it is null.
     */
    private Handler handler;
    private TextView shortIdView;
    private View guardianLayout;
    private RoundImageView guardianIcon;
    private GuardinManager guardinManager;
    Dialog deleteDialog;
    private LowMemImageView avatarImage;
    private View topFansLayout;
    private RoundImageView topFanImage1;
    private RoundImageView topFanImage2;
    private RoundImageView topFanImage3;
    private TextView currencyNumView;
    private TextView levelNumView;
    private TextView coinsNumView;
    private TextView nameView;
    private ImageView genderImage;
    private ImageView verifiedImage;
    private ImageView editImage;
    private ImageView qrImage;
    private ImageView qrShareImage;
    private View freeIconView;
    private View connectInsView;
    private ImageView editPointView;
    private LinearLayout footerLayout;
    /**
     * Counts restarts of the chat-guide animation; refreshPage resets it to 0, and the guide hides
     * once an animation ends with the count above 4, so the animation plays six times in all.
     */
    int chatGuideAnimCount = 0;
    /**
     * Header view at R.id.profile_to_show that shows the chat guide; clicking it opens the anchor
     * page and hides the guide for good.
     */
    RelativeLayout chatGuideLayout;
    /**
     * Reloaded from SnsBindPresenter each time card action 18 fires; that action reads element 0,
     * so it needs at least one bound account.
     */
    ArrayList<SnsAccountBO> snsAccounts;
    /**
     * Reset to 1 by reloadPageCards.
     */
    private int pageIndex = 1;
    /**
     * Last Instagram bind result accepted by updateBindStatus, starting at 0 so the first result
     * of 1, 2 or 3 always counts as a change.
     */
    byte bindStatus = 0;
    /**
     * Time of the last accepted tap on the coins layout, used for a one-second debounce.
     */
    private long lastCoinsClickTime;
    private SynVideoLoadingLayout videoLoadingLayout;
    private FrameLayout userShareContainer;
    /**
     * Set to true once the growth exchange dialog has been shown, after which showAccountInfo
     * stops asking for it.
     */
    private boolean growthDialogShown;
    /**
     * Receives pageAdapter as a data-change listener under this page's key in onCreateView, and
     * has it removed under the same key in onDestroy.
     */
    private VideoListDownloadWrapper videoDownloadWrapper = new VideoListDownloadWrapper();
    /**
     * The single preview player, created lazily by playVideoPreview, moved from card to card and
     * released in onDestroy.
     */
    private KewlPlayerVideoHolder playerHolder = null;
    /**
     * Maps a video resourceId to how many times its preview started on a type-4 card; onStop turns
     * it into a report and clears it.
     */
    HashMap<String, Integer> resourceExposureCounts = new HashMap<>();
    /**
     * When it equals 1, refreshPage performs a click on the avatar, which opens the anchor page,
     * and resets it to 0.
     */
    public int pendingAvatarClick;
    /**
     * Built in onCreateView from the application context; CropHelper's cache directory is cleared
     * in onDetach.
     */
    private CropParams cropParams;
    /**
     * syncAccountInfo returns early while true; its fetch callback sets it back to false whatever
     * the result.
     */
    private boolean isFetchingUserInfo = false;

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host fails here
     * with a ClassCastException that names the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here and the matching unregister in onDestroy, so the
        // onEventMainThread methods only receive events between those two calls.
        EventBus.getDefault().register(this);
        // param1 and param2 are read only when arguments were supplied; otherwise both fields stay
        // null.
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // mRootView is the BaseFra field that this method returns at the end.
        mRootView = inflater.inflate(R.layout.fragment_my_attribute_new, container, false);

        cropParams = new CropParams(BloodEyeApplication.getInstance());


        insImagePresenter = new InsImagePresenter();
        activity = getActivity();
        // The header comes from its own layout and is inflated with no parent, so it only joins
        // the screen when it is added to the list as a header view.
        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_my_attribute_header_new, null);

        chatGuideLayout = (RelativeLayout) headerView.findViewById(R.id.profile_to_show);

        avatarImage = (LowMemImageView) headerView.findViewById(R.id.personal_avatar_cover_img);
        avatarImage.setOnClickListener(this);
        shortIdView = (TextView) headerView.findViewById(R.id.personal_shortid_tv);

        topFansLayout = headerView.findViewById(R.id.personal_top_fans_layout);
        topFansLayout.setOnClickListener(this);
        topFanImage1 = (RoundImageView) headerView.findViewById(R.id.personal_top_fan_img_01);
        topFanImage1.setOnClickListener(this);
        topFanImage2 = (RoundImageView) headerView.findViewById(R.id.personal_top_fan_img_02);
        topFanImage2.setOnClickListener(this);
        topFanImage3 = (RoundImageView) headerView.findViewById(R.id.personal_top_fan_img_03);
        topFanImage3.setOnClickListener(this);

        guardianLayout = headerView.findViewById(R.id.guardian_layout);
        guardianLayout.setOnClickListener(this);
        guardianIcon = (RoundImageView) headerView.findViewById(R.id.guardian_iv);
        guardianIcon.setOnClickListener(this);

        View viewExchangeWithdraw = headerView.findViewById(R.id.personal_withdrawal_layout);
        viewExchangeWithdraw.setOnClickListener(this);
        currencyNumView = (TextView) headerView.findViewById(R.id.personal_currency_num_tv);

        View rechargeLayout = headerView.findViewById(R.id.personal_coins_layout);
        rechargeLayout.setOnClickListener(this);
        coinsNumView = (TextView) headerView.findViewById(R.id.personal_coins_num_tv);

        View levelLayout = headerView.findViewById(R.id.personal_level_layout);
        levelLayout.setOnClickListener(this);
        levelNumView = (TextView) headerView.findViewById(R.id.personal_level_num_tv);

        // The field is typed View, and showAccountInfo only toggles its visibility.
        freeIconView = (TextView) headerView.findViewById(R.id.layout_free_icon);

        // Empty vertical container used as the list footer; ListView children carry
        // AbsListView.LayoutParams, so the footer gets that type directly.
        footerLayout = new LinearLayout(activity);
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerView = LayoutInflater.from(activity).inflate(R.layout.layout_my_attribute_footer, null);
        // Only the Instagram connect button inside footerView gets a click listener, and it goes
        // through bindInstagram.
        connectInsView = footerView.findViewById(R.id.personal_connect_ins);
        connectInsView.setOnClickListener(this);

        videoLoadingLayout = (SynVideoLoadingLayout) mRootView.findViewById(R.id.presonal_syn_video_layout);
        userShareContainer = (FrameLayout) mRootView.findViewById(R.id.user_share_content);
        verifiedImage = (ImageView) mRootView.findViewById(R.id.personal_title_verify_img);
        titleBgView = mRootView.findViewById(R.id.personal_title_bg_view);
        qrImage = (ImageView) mRootView.findViewById(R.id.personal_qr);
        qrImage.setOnClickListener(this);
        qrShareImage = (ImageView) mRootView.findViewById(R.id.personal_qr_share_img);
        qrShareImage.setOnClickListener(this);
        editImage = (ImageView) mRootView.findViewById(R.id.personal_edit_img);
        editImage.setOnClickListener(this);
        nameView = (TextView) mRootView.findViewById(R.id.personal_title_name_tv);
        genderImage = (ImageView) mRootView.findViewById(R.id.personal_title_gender_img);

        editPointView = (ImageView) mRootView.findViewById(R.id.profile_edit_point);

        refreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.personal_listView);

        // Pull-to-refresh is switched off in both directions, and the refresh listener below has
        // empty bodies.
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // The header and footer are added before setAdapter is called below, which older ListView
        // versions require.
        refreshListView.getRefreshableView().addHeaderView(headerView);
        refreshListView.getRefreshableView().addFooterView(footerLayout);
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll callbacks can still arrive while the activity is closing or the fragment
                // is detached, and the code below touches views and the network state, so it stops
                // in those cases.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }

                if (refreshListView == null || refreshListView.getRefreshableView() == null) {
                    return;
                }
                if (pageAdapter == null) {
                    return;
                }

                switch (scrollState) {
                    // A preview is chosen only when scrolling comes to rest; the other scroll
                    // states do nothing.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        Rect visibleRect = new Rect();

                        ListView listView = refreshListView.getRefreshableView();

                        // Only the height of this global rectangle is used, as the list's visible
                        // height against which the list-relative child tops and bottoms are
                        // compared.
                        listView.getGlobalVisibleRect(visibleRect);

                        int startPos = listView.getFirstVisiblePosition();
                        int childCount = listView.getChildCount();

                        PersonalPageAdapter adapter = pageAdapter;
                        // Card data is fetched with the adapter's own userId and type, so the list
                        // read here is the one the adapter draws from.
                        List<CardDataBO> cardList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(adapter.userId, adapter.type));

                        // the list has two leading rows (header and refresh view) before the cards
                        for (int index = Math.max(0, 2 - startPos); (index + startPos - 2 < cardList.size()) && (index + startPos - 2 >= 0) && index < childCount; index++) {
                            // Child index maps to card index + startPos - 2. Example: with
                            // startPos 0 the loop starts at child 2, which is card 0; with
                            // startPos 5 it starts at child 0, which is card 3. The loop ends at
                            // the last card or the last child.
                            View child = listView.getChildAt(index);
                            if (child != null) {
                                int top = child.getTop();
                                int bottom = child.getBottom();

                                // The child must carry a view holder in its tag and lie entirely
                                // inside the visible height, so a card cut off at either edge is
                                // skipped.
                                if (child.getTag() != null && top >= 0 && top <= visibleRect.height() && bottom > 0 && bottom <= visibleRect.height()) {
                                    Object adapterHolder = child.getTag();
                                    // Previews start only when NetworkUtil.getNetworkType returns
                                    // 1; with any other value no card is previewed.
                                    if (NetworkUtil.getNetworkType(getActivity()) == 1) {

                                        boolean instVideoAdCard = adapterHolder instanceof InsVideoCard.InsVideoCardHolder;
                                        boolean oriVideoCard = adapterHolder instanceof PersonalShortVideoCard.PersonalShortVideoCardHolder;

                                        // Only Instagram video cards and personal short video
                                        // cards can show a preview; other holders are passed over.
                                        if (instVideoAdCard || oriVideoCard) {

                                            CardDataBO cardDataBO = cardList.get(index + startPos - 2);

                                            if (instVideoAdCard) {
                                                InsVideoCard.InsVideoCardHolder insVideoCardHolder = (InsVideoCard.InsVideoCardHolder) adapterHolder;
                                                playVideoPreview(insVideoCardHolder.videoParent, insVideoCardHolder.videoResume, insVideoCardHolder.videoProgress,
                                                        ((FeedBO) cardDataBO.data).toVideoDataInfo().getQualityUrl());
                                            } else {
                                                PersonalShortVideoCard.PersonalShortVideoCardHolder personalShortVideoCardHolder = (PersonalShortVideoCard.PersonalShortVideoCardHolder) adapterHolder;
                                                playVideoPreview(personalShortVideoCardHolder.insVideoParent, personalShortVideoCardHolder.videoResumeView,
                                                        personalShortVideoCardHolder.progressVideoLoad, ((FeedBO) cardDataBO.data).toVideoDataInfo().getQualityUrl());
                                                // Only cards of type 4 with data add to the exposure
                                                // counts. Example: stopping twice on the same video
                                                // records 2 under its resourceId.
                                                if (cardDataBO.data != null && cardDataBO.cardType == 4) {
                                                    String videoId = ((FeedBO) cardDataBO.data).resourceId;
                                                    if (resourceExposureCounts.containsKey(videoId)) {
                                                        Integer integer = resourceExposureCounts.get(videoId);
                                                        resourceExposureCounts.put(videoId, integer + 1);
                                                    } else {
                                                        resourceExposureCounts.put(videoId, 1);
                                                    }
                                                }
                                            }


                                            // One trace event per started preview, and the return
                                            // means at most one card is previewed per scroll stop.
                                            new BaseTracerImpl("shorts_video_preview").setShort("types", (short) 2).set("videoid", ((FeedBO) cardDataBO.data).resourceId).report();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Fades the title background in over the first 200 pixels of header scroll. Example: a
            // header top of -50 gives alpha 0.25, -300 gives 1, and 0 gives 0.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                float alpha = 0;
                int headerTop = headerView.getTop();
                titleBgView.setVisibility(View.VISIBLE);
                if (Math.abs(headerTop) == 0) {
                    alpha = 0;
                } else if (Math.abs(headerTop) > 200) {
                    alpha = 1;
                } else {
                    alpha = 1f * (Math.abs(headerTop)) / 200f;
                }
                titleBgView.setAlpha(alpha);
            }
        });

        // Cached cards for this instance's key are dropped first, so the adapter never shows data
        // left from an earlier fragment with the same key; using hashCode() gives each instance
        // its own slot.
        String pageKey = HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode());
        HomePageDataMgr.getInstance().removeConfig(pageKey);

        // The same hashCode() goes into the data key above and into the adapter, tying this
        // adapter to this fragment instance.
        pageAdapter = new PersonalPageAdapter(activity, hashCode(), videoDownloadWrapper);

        // The key has to be rebuilt identically in onDestroy to remove this listener.
        videoDownloadWrapper.addDataChangedListener(HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode()), pageAdapter);

        // Card actions arrive as byte codes: 1 starts Instagram binding, 14 redraws the list, 16
        // opens a delete dialog, 18 opens the SNS settings dialog, and 15, 17, 11 and any other
        // codes are ignored.
        pageAdapter.cardListener = new OnCardListener() {
            @Override
            public void onCardAction(byte what, final Object data) {
                switch (what) {
                    case 1:
                        bindInstagram();
                        break;
                    case 14:
                        pageAdapter.notifyDataSetChanged();
                        break;
                    case 16:
                        CardDataBO cdb = (CardDataBO) data;
                        // The delete callback may run on another thread, so both outcomes are
                        // posted to the main thread and both dismiss the dialog. Result 1 removes
                        // the card and redraws the list; any other result shows a connection error
                        // toast.
                        deleteDialog = DeleteDialog.createDialog(activity, (FeedBO) cdb.data, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int resultCode, Object obj) {
                                MainThreadHandler.post(resultCode == 1 ? new Runnable() {
                                    @Override
                                    public void run() {
                                        PersonalPageAdapter adapter = pageAdapter;
                                        CardDataBO cardDataBO = (CardDataBO) data;
                                        // The card is removed by equality from the same list the
                                        // adapter reads, so no reload is needed to hide it.
                                        HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(adapter.userId, adapter.type)).remove(cardDataBO);
                                        adapter.notifyDataSetChanged();
                                        deleteDialog.dismiss();
                                    }
                                } : new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.tips_connection_error, Toast.LENGTH_SHORT).show();
                                        deleteDialog.dismiss();
                                    }
                                });
                            }
                        });
                        deleteDialog.show();
                        break;
                    case 18:
                        snsAccounts = SnsBindPresenter.getInstance().getLocalBindAccounts();
                        // The bind presenter's own callback does nothing; progress is reported
                        // through the dialog callback below.
                        InstagramBindPresenter instagramBindPresenter = new InstagramBindPresenter(activity, new AsyncActionCallback() {
                            @Override
                            public void onResult(int resultCode, Object obj) {
                            }
                        });
                        // Dialog result 1 hides loading and reloads the cards, 3 shows loading,
                        // and any other value hides loading; all three are posted to the main
                        // thread.
                        SnsSettingDialog dialog = new SnsSettingDialog(activity, snsAccounts.get(0), instagramBindPresenter, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int resultCode, Object obj) {
                                MainThreadHandler.post(resultCode == 1 ? new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoading(false);
                                        reloadPageCards();
                                    }
                                } : resultCode == 3 ? new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoading(true);
                                    }
                                } : new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoading(false);
                                    }
                                });
                            }
                        }, true);

                        new BaseTracerImpl("shorts_setasprivate_cl").report();
                        break;
                    case 15:
                        break;
                    case 17:
                        break;
                    case 11:
                        break;
                }
            }

            @Override
            public void onCardBind(int position, CardDataBO data) {

            }
        };

        // Set after the header and footer were added, as required above.
        refreshListView.setAdapter(pageAdapter);

        // Loads top fans for the current uid into the three fan images and the guardian layout,
        // with display mode 0.
        TopFansUtils topFansUtils = new TopFansUtils(topFansLayout, topFanImage1, topFanImage2, topFanImage3, guardianLayout);
        topFansUtils.fanDisplayMode = 0;
        topFansUtils.loadTopFans(AccountManager.getInstance().getUid());

        // The edit hint dot shows while the "weak_follow_guide" preference is true, which is its
        // default, and becomes clickable; opening the editor turns the preference off.
        if (ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("weak_follow_guide", true)) {
            editPointView.setVisibility(View.VISIBLE);
            editPointView.setOnClickListener(this);
        }


        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeMonitor in onStop; onEvent below ignores every event and returns 0.
        MonitorManager.getInstance().addMonitor(MonitorManager.defaultChannel, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Signed-out users keep whatever the header last showed; signed-in users get the cached
        // account redrawn and the list refreshed, without any network request.
        if (AccountManager.getInstance().isLoggedIn()) {
            showAccountInfo(AccountManager.getInstance().getCurrentAccount());
            pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // No request code is handled here; results go only to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Full refresh, run after a successful check-in and after a video deletion: it redraws the
     * header, checks videos through examineVideo, syncs account info, clears the cards, requests a
     * session, replays a pending avatar click, reloads guardian info and may start the chat guide
     * animation.
     */
    private void refreshPage() {
        showAccountInfo(AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getCurrentAccount() : null);
        AccountActionUtil.examineVideo(AccountManager.getInstance().getUid(), new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                // The callback can arrive after the handler is gone; in that case the result is
                // dropped.
                if (handler == null) {
                    return; // handler has been released
                }
                Message msg = handler.obtainMessage();
                msg.what = 102;
                msg.arg1 = resultCode;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        });
        syncAccountInfo();
        reloadPageCards();

        SessionManager.getInstance().requestSession();

        // Runs after the header is drawn so that the click opens the anchor page for the current
        // account.
        if (pendingAvatarClick == 1 && avatarImage != null) {
            avatarImage.performClick();
            pendingAvatarClick = 0;
        }

        // Created once, with this fragment as the listener, so onGuardInfoUpdated and onGuardError
        // receive its results.
        if (guardinManager == null) {
            guardinManager = new GuardinManager(AccountManager.getInstance().getUid(), 0);
            guardinManager.listener = this;
        }

        guardinManager.loadGuardInfo("");

        // The chat guide shows while the "weak_chat_guide" preference is true, which is its
        // default; hideChatGuide turns it off for good.
        if (ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("weak_chat_guide", true)) {
            chatGuideLayout.setVisibility(View.VISIBLE);
            chatGuideAnimCount = 0;
            // The same AnimationSet is restarted from onAnimationEnd until chatGuideAnimCount
            // exceeds 4, and then the guide is hidden.
            final AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.profile_animation_tip);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (chatGuideAnimCount > 4) {
                        hideChatGuide();
                        return;
                    }
                    chatGuideAnimCount++;
                    chatGuideLayout.startAnimation(set);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            chatGuideLayout.startAnimation(set);
            chatGuideLayout.setOnClickListener(this);
        }
    }

    /**
     * Fetches the current uid's account info and, on result 1 with non-null data, copies the
     * current account's login type value and m3PartyLogin onto it before storing it. This keeps
     * the session's login type, and it needs getCurrentAccount to be non-null when the reply
     * arrives.
     */
    private void syncAccountInfo() {
        if (isFetchingUserInfo) {
            return;
        }
        // The fetch is posted to the handler, so it starts on that handler's next loop; with no
        // handler nothing is fetched.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), 1, new AsyncActionCallback() {
                        @Override
                        public void onResult(int resultCode, Object data) {
                            isFetchingUserInfo = false;
                            if (resultCode == 1) {
                                AccountInfo info = (AccountInfo) data;
                                if (info != null) {
                                    info.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value;
                                    info.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin;
                                    AccountManager.getInstance().setAccountInfo(info);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Maps true to showLoading and false to hideLoading, both inherited from BaseFra.
     */
    private void setLoading(boolean b) {
        if (b) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    /**
     * Drops this page's cached cards and redraws the adapter from the now empty slot, then resets
     * pageIndex; no network request is made here.
     */
    final void reloadPageCards() {
        if (isLoadingCards) {
            return;
        }

        String pageKey = HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode());
        HomePageDataMgr.getInstance().removeConfig(pageKey);
        pageAdapter.notifyDataSetChanged();


        pageIndex = 1;
    }

    private void showAccountInfo(AccountInfo info) {
        // A null account or a finishing activity skips every field update and only shows the
        // default avatar.
        if (info != null && activity != null && !activity.isFinishing()) {
            nameView.setText(info.nickName);
            shortIdView.setText(BloodEyeApplication.getInstance().getString(R.string.short_id, info.short_id));

            // getGenderIcon returns -1 when there is no icon, and the gender view is then hidden.
            final int sex = AccountInfo.getGenderIcon(info.gender, 3);
            if (sex != -1) {
                genderImage.setVisibility(View.VISIBLE);
                genderImage.setImageResource(sex);
            } else {
                genderImage.setVisibility(View.GONE);
            }

            int vipResourceId = AccountInfo.getVerifiedIcon(info.is_verified);
            if (vipResourceId != AccountInfo.VERIFIED_IMG_NONE) {
                verifiedImage.setVisibility(View.VISIBLE);
                verifiedImage.setImageResource(vipResourceId);
            } else {
                verifiedImage.setVisibility(View.GONE);
            }

            // With an empty bigHeadImgUrl the avatar keeps whatever image it already had.
            if (!TextUtils.isEmpty(info.bigHeadImgUrl)) {
                avatarImage.loadImageWithCallback(info.bigHeadImgUrl, R.drawable.video_shot_default, null);
            }
            freeIconView.setVisibility(View.GONE);
            currencyNumView.setText(String.valueOf((int) info.currency));
            coinsNumView.setText(String.valueOf(info.gold));
            levelNumView.setText(BloodEyeApplication.getInstance().getResources().getString(R.string.level_info, String.valueOf(info.mUserLevel)));
        } else {
            avatarImage.setImageResource(R.drawable.video_shot_default);
        }

        // This runs for both branches above, but a null account counts as already exchanged, so
        // the dialog is requested only for a loaded account with is_exchange 0, not yet shown by
        // this fragment, and with a handler present.
        if (!hasExchangedGrowth(info) && !growthDialogShown && handler != null) {
            showGrowthExchangeDialog(info);
        }
    }

    /**
     * Sends a GrowthExchangeMessage through HttpManager. On result 1 with a Result object it posts
     * to the handler, checks that the activity and fragment are still usable, and shows a dialog
     * titled with the nickname. An exp of 0 selects the second description string; any other value
     * is formatted into the first. It then records the display in ConfigManager and in
     * growthDialogShown.
     */
    private void showGrowthExchangeDialog(final AccountInfo info) {
        if (info == null) {
            return;
        }

        GrowthExchangeMessage message = new GrowthExchangeMessage(info.uid, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object obj) {
                if (resultCode == 1 && obj != null && obj instanceof GrowthExchangeMessage.Result) {
                    final int exp = ((GrowthExchangeMessage.Result) obj).exp;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reply arrives asynchronously, so the activity may be finishing
                            // or the fragment detached by then; in either case nothing is shown
                            // and growthDialogShown stays false.
                            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                                return;
                            }

                            if (!isAdded()) {
                                return;
                            }

                            GrowthExchangeDialog dialog = GrowthExchangeDialog.createAndShow(activity);
                            dialog.extraText = info.nickName;
                            dialog.extraCode = exp;
                            dialog.titleView.setText(dialog.context.getString(R.string.broadcaster_class_title, dialog.extraText));
                            if (dialog.extraCode == 0) {
                                dialog.descView.setText(R.string.broadcaster_class_progress_point_exchange_2);
                            } else {
                                dialog.descView.setText(dialog.context.getResources()
                                        .getString(R.string.broadcaster_class_progress_point_exchange_1, "" + dialog.extraCode));
                            }
                            ConfigManager.getInstance().saveInt("cofig_class_level_dialog_show", 1);
                            growthDialogShown = true;
                        }
                    });
                }
            }
        });

        HttpManager.getInstance().add(message);
    }

    /**
     * A null account or any non-zero is_exchange counts as exchanged, which suppresses the dialog.
     */
    private static boolean hasExchangedGrowth(AccountInfo info) {
        return info == null || info.is_exchange != 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the crop cache tied to cropParams and drops the listener taken in onAttach.
        CropHelper.clearCacheDir();
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        MonitorManager.getInstance().removeMonitor(MonitorManager.defaultChannel, this);


        // Exposure counts are sent with source "follow" and cleared only when both the built keys
        // and values are non-empty; otherwise they carry over to the next onStop.
        ShortVidReporter.ReportParams reportParams = ShortVidReporter.buildReportParams(resourceExposureCounts);
        if (reportParams != null) {
            if (!TextUtils.isEmpty(reportParams.keys) && (!TextUtils.isEmpty(reportParams.values))) {
                ShortVidReporter.reportWatch(reportParams.keys, reportParams.values, "follow");
                resourceExposureCounts.clear();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any refresh still in progress before the list goes away.
        if (refreshListView != null && refreshListView.isRefreshing()) {
            refreshListView.onRefreshComplete();
        }
        // The cached cards for this instance's key are removed, and the adapter is told about it,
        // so the data manager does not keep this page's cards.
        HomePageDataMgr.getInstance().removeConfig(HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode()));

        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
        }

        // Uses the same uid and hashCode() key as the registration in onCreateView.
        videoDownloadWrapper.removeDataChangedListener(HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode()), pageAdapter);

        EventBus.getDefault().unregister(this);
        if (guardinManager != null) {
            guardinManager.dismissGuardDialog();
        }
        // Releases the shared preview player and clears the field so nothing can reuse a released
        // player.
        if (playerHolder != null) {
            playerHolder.release(null);
            playerHolder = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when the activity is missing, finishing or destroyed, since every
        // branch opens screens or dialogs from it.
        if (v == null) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        // Cases that set bt have it reported once after the switch; cases that return early skip
        // that report.
        BaseTracer bt = null;
        switch (v.getId()) {
            case R.id.guardian_iv:
            case R.id.guardian_layout: {
                if (guardinManager != null) {
                    guardinManager.showGuardDialog(activity, "");
                }
            }
            break;
            case R.id.personal_avatar_cover_img:
                openAnchorPage();
                break;
            case R.id.personal_withdrawal_layout:
                ActivityAct.openPage(activity, Commons.getWithdrawUrl(), true);
                // The money value of the current account goes into the trace as an int.
                bt = new BaseTracerImpl("shorts_40030").set("kid", (int) AccountManager.getInstance().getCurrentAccount().money);
                break;
            case R.id.personal_coins_layout:
                // Taps within 1000 ms of the last accepted tap are ignored without updating the
                // time. Example: taps at 0, 600 and 1100 ms open recharge at 0 and 1100 only.
                if (System.currentTimeMillis() - lastCoinsClickTime < 1000)
                    return;

                lastCoinsClickTime = System.currentTimeMillis();
                RechargActivity.startRechargeActivity(activity, 0x102, 1);
                ConfigManager.getInstance().resetFreeMineShow();
                new BaseTracerImpl("shorts_freecoins_homepage").set("action", 2).set("userid2", AccountManager.getInstance().getUid()).report();
                new BaseTracerImpl("shorts_160001").set("kid", 1).set("userid2", AccountManager.getInstance().getUid()).set("source", 1).report();
                bt = new BaseTracerImpl("shorts_40029").set("kid", AccountManager.getInstance().getCurrentAccount().gold);
                break;
            case R.id.personal_level_layout:
                LevelActivity.start(activity, (byte) 1);
                break;
            case R.id.profile_to_show:
                openAnchorPage();
                hideChatGuide();
                break;
            case R.id.ll_class_level:
                ActivityAct.openUrl(activity, GROWTH_INTRO_URL, "");
                break;
            case R.id.profile_edit_point:
            case R.id.personal_edit_img:
                // Without get_form_profile set, a tap only syncs the account info, or shows a
                // network error toast when offline, and the editor opens on a later tap once the
                // flag is set. With the flag, the hint dot is hidden, its preference turned off
                // and EditAttribActivity started.
                if (!AccountManager.getInstance().getCurrentAccount().get_form_profile) {
                    if (!KNetUtils.isNetworkAvailable()) {
                        Toast.makeText(activity, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    syncAccountInfo();
                } else {
                    editPointView.setVisibility(View.GONE);
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("weak_follow_guide", false);
                    Intent editIntent = new Intent(activity, EditAttribActivity.class);
                    activity.startActivity(editIntent);
                    new BaseTracerImpl("shorts_40005").report();
                }
                break;
            case R.id.personal_qr:
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                QRCodeActivity.start(getActivity());

                UserShareFragment.reportShareClick(UserShareFragment.FromType.FROM_QR, 1, 0, 0);
                break;
            case R.id.personal_qr_share_img:
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Shown as a child dialog with tag "0", then reported as a share click from the
                // user page.
                new UserShareDialog().show(getChildFragmentManager(), "0");

                UserShareFragment.reportShareClick(UserShareFragment.FromType.FROM_USER_PAGE, 1, 0, 0);
                break;
            case R.id.personal_connect_ins:

                bindInstagram();
                bt = new BaseTracerImpl("shorts_myself_profileins").set("ins", 1).set("insso", 1);
                break;
            case R.id.personal_top_fan_img_01:
            case R.id.personal_top_fan_img_02:
            case R.id.personal_top_fan_img_03:
            case R.id.personal_top_fans_layout:
                // Every top-fan view opens the contribution page for the current account; with no
                // account nothing opens and nothing is reported.
                final AccountInfo info = AccountManager.getInstance().getCurrentAccount();
                if (info != null) {
                    TopContributionAct.start(activity, info.uid, info.nickName, info.headImgUrl, false);
                    bt = new BaseTracerImpl("shorts_topfans_show").set("hostid", info.uid).set("kid", 2);
                }
                break;
            default:
        }
        if (bt != null) bt.report();
    }

    private void openAnchorPage() {
        // Opens the current user's own anchor page with no extra data and mode 0.
        AnchorAct.start(activity, AccountManager.getInstance().getUid(), null, 0);
    }

    /**
     * Starts Instagram binding through start4; only results 1, 2 and 3 are passed to
     * updateBindStatus, and any other code is ignored.
     */
    final void bindInstagram() {
        new InstagramBindPresenter(activity, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object obj) {
                if (resultCode == 1 || resultCode == 2 || resultCode == 3) {
                    updateBindStatus((byte) resultCode);
                }
            }
        }).start4();
    }

    /**
     * A result equal to the stored status is dropped, so a second bind ending in the same code
     * triggers no reload; a change is handled on the main thread because the bind callback may
     * arrive elsewhere.
     */
    private void updateBindStatus(byte status) {
        if (bindStatus != status) {
            bindStatus = status;
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkBindStatus();
                }
            });
        }
    }

    private void checkBindStatus() {
        new StringBuilder("MyAttributeFragment :: checkBindStatus() mStatus: ").append(bindStatus);
        // Status 1 hides loading, clears isLoadingCards so the reload is not skipped, and reloads
        // the cards; 2 and 4 hide loading; 3 shows it; any other value does nothing.
        switch (bindStatus) {
            case 1:
                setLoading(false);
                isLoadingCards = false;
                reloadPageCards();
                break;
            case 2:
                setLoading(false);
                break;
            case 3:
                setLoading(true);
                break;
            case 4:
                setLoading(false);
                break;
            default:
                break;
        }
    }

    /**
     * Monitor callback; every event is ignored and 0 is returned.
     */
    @Override
    public int onEvent(int msg, Object object) {
        return 0;
    }

    @Override
    public void onGuardInfoUpdated(GuardinInfoMessage.GuardInfoBean data) {
        if (data == null) {
            return;
        }

        if (guardianIcon == null) {
            return;
        }

        // Shows the user's guard avatar when there is a guard and its avatar is non-empty;
        // otherwise the default guardian head is shown. myGuard must be non-null whenever hasGuard
        // is true.
        if (data.hasGuard && !TextUtils.isEmpty(data.myGuard.avatar)) {
            guardianIcon.loadImage(data.myGuard.avatar, R.drawable.guardin_head_def);
        } else {
            guardianIcon.setImageResource(R.drawable.guardin_head_def);
            return;
        }

    }

    @Override
    public void onGuardMessage(GuardinMsgContent msg) {

    }

    @Override
    public void onGuardMessageShown(GuardinMsgContent msg) {

    }

    @Override
    public void onGuardDialogClosed() {

    }

    /**
     * A non-empty string is compared with the current uid: a match launches the user's own anchor
     * page with -1, and any other value goes to AnchorAct.start in the uid position that
     * openAnchorPage uses, with mode 16.
     */
    @Override
    public void onGuardError(String err) {
        if (TextUtils.isEmpty(err)) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (err.equals(AccountManager.getInstance().getUid())) {
            AnchorAct.launch((Context) activity,
                    AccountManager.getInstance().getUid(), -1);
        } else {
            AnchorAct.start(activity, err, null, 16);
        }
    }


    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Any non-null bind event reloads the cards, unless a load is already flagged.
     */
    public void onEventMainThread(InsBindEvent event) {
        if (event == null) {
            return;
        }

        reloadPageCards();
    }

    public void onEventMainThread(final CheckInPresenter.CheckInStatus status) {
        // Only a SUCCESS status triggers the full refresh; other statuses are ignored.
        if (status == CheckInPresenter.CheckInStatus.SUCCESS) {
            refreshPage();
        }
    }

    public void onEventMainThread(AnchorActDelectVideoEvent event) {
        if (event != null) {
            // A deletion event leads to a full refresh only when it carries a feed id.
            if (event.getFeedId() != null) {
                refreshPage();
            }
        }
    }

    /**
     * Copies counts, liked state, the newest top comment and the current user's like from an
     * updated feed onto the matching card in this page's slot, then redraws. Scanning stops at the
     * first match when an adapter exists; without an adapter every card is checked.
     */
    public void onEventMainThread(FeedBO feed) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (feed == null) {
            return;
        }

        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode()));
        if (cards == null) {
            return;
        }
        if (cards.isEmpty()) {
            return;
        }
        for (int idx = 0; idx < cards.size(); idx++) {
            CardDataBO cardDataBO = cards.get(idx);
            if (cardDataBO == null) {
                continue;
            }
            if (cardDataBO.data == null) {
                continue;
            }
            if (cardDataBO.data instanceof FeedBO) {
                FeedBO target = (FeedBO) cardDataBO.data;
                if (TextUtils.equals(target.feedId, feed.feedId)) {
                    target.commentCount = feed.commentCount;
                    target.likeCount = feed.likeCount;
                    target.isLiked = feed.isLiked;

                    List dstComments = target.topCommentBOs;
                    List srcComments = feed.topCommentBOs;
                    // The newest source comment is put first and the list is cut to two. Example:
                    // a destination [a, b] and a source [c, ...] give [c, a, b], then [c, a]. The
                    // destination list must be non-null.
                    if (srcComments != null && srcComments.size() > 0) {
                        dstComments.add(0, srcComments.get(0));
                        if (dstComments.size() > 2) {
                            for (int i = dstComments.size() - 1; i >= 2; i--) {
                                dstComments.remove(i);
                            }
                        }
                    }

                    List<LikeBO> dstLikes = target.topLikeBOs;
                    // When liked, the current user is added at the front unless a case-insensitive
                    // uid match is already there; when not liked, every matching entry is removed,
                    // scanning backwards so that removals do not shift entries not yet checked.
                    if (feed.isLiked) {
                        LikeBO likeBO = new LikeBO();
                        boolean found = false;
                        for (int i = 0; i < dstLikes.size(); i++) {
                            if (dstLikes.get(i).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                found = true;
                                break;
                            }
                        }

                        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
                        // With no current account nothing is added, even though the feed is liked.
                        if (!found && accountInfo != null) {
                            likeBO.userId = accountInfo.uid;
                            likeBO.verifyInfo = accountInfo.is_verified;
                            likeBO.userAvatarUrl = accountInfo.headImgUrl;
                            dstLikes.add(0, likeBO);
                        }
                    } else {
                        for (int i = dstLikes.size() - 1; i >= 0; i--) {
                            if (dstLikes.get(i).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                dstLikes.remove(i);
                            }
                        }
                    }
                    if (pageAdapter != null) {
                        pageAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A non-null VIP daily coin event only redraws the list.
     */
    public void onEventMainThread(VipDailyCoinEvent event) {
        if (event == null) {
            return;
        }

        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the guide and stores false for "weak_chat_guide", so refreshPage no longer shows it.
     */
    final void hideChatGuide() {
        chatGuideLayout.setVisibility(View.GONE);
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("weak_chat_guide", false);
    }


    /**
     * Moves the single shared player into parent and plays url muted and looping. The previous
     * card gets its preview image back and its progress bar hidden before the player is detached,
     * and the new card shows its loading bar until the player is prepared.
     */
    public final void playVideoPreview(ViewGroup parent, final DetachedImageView previewImage, final ProgressBar loadingBar, VideoQualityUrl url) {


        if (previewImage != null) {
            previewImage.setVisibility(View.GONE);
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        // The first call creates the player; later calls reuse it and release it first if it is
        // still playing.
        if (playerHolder == null) {
            playerHolder = new KewlPlayerVideoHolder(getActivity(), playerConfig, false);
        } else {
            if (playerHolder.isPlaying()) {
                playerHolder.release(null);
            }

            // The current parent must be a VisibilityFrameLayout, or the casts below throw
            // ClassCastException.
            if (playerHolder.getParent() != null) {
                DetachedImageView oldImage = ((VisibilityFrameLayout) playerHolder.getParent()).videoResume;
                if (oldImage != null) {
                    oldImage.setVisibility(View.VISIBLE);
                }

                ProgressBar oldLoading = ((VisibilityFrameLayout) playerHolder.getParent()).progressBar;
                if (oldLoading != null) {
                    oldLoading.setVisibility(View.GONE);
                }

                ((ViewGroup) playerHolder.getParent()).removeView(playerHolder);
            }
        }

        // With a null url the path and volume calls are skipped, and the player is still attached
        // to the new card.
        if (url != null) {
            playerHolder.setVideoPath(url);
            // Volume 0 on both channels keeps previews silent.
            playerHolder.setVolume(0, 0);
        }

        playerHolder.setParentView(parent);

        // The loading callback does nothing; the loading bar is hidden from onPlayerPrepared
        // instead.
        playerHolder.setLoadingCallback(new IKewlPlayerLoadingCallback() {
            @Override
            public void onPlayerLoadingShouldShow(final boolean loading) {
            }
        });

        playerHolder.setCallback(new IKewlPlayerCallback() {
            @Override
            public void onPlayerPrepared() {

                // Prepared may be signalled off the main thread, so the view changes are posted to
                // it.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }

                        if (previewImage != null) {
                            previewImage.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onPlayerError(int what, int extra) {

            }

            @Override
            public void onPlayerInfo(int what, int extra) {

            }

            @Override
            public void onPlayerEnd() {
                // Restarting on end makes the preview loop until it is moved to another card or
                // released.
                playerHolder.start();
            }

            @Override
            public void onPlayerPlayingTick(long tick, long duration) {
                new StringBuilder().append(tick);
            }
        });

    }

}
