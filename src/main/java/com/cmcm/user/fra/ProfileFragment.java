/*
 * Shows a profile's linked social accounts and Instagram photos, either for the signed-in user or
 * for another user's account passed in the arguments. onViewCreated reads the page type and
 * account, then loadSnsBindings checks the network and the third-party bind flag and asks
 * SnsBindPresenter for bindings. Replies come back through callbacks that post to MessageHandler,
 * which shows the account icons, fetches Instagram media and lays out a paged photo grid with page
 * dots. updateState stores a byte state and posts a visibility switch between the content,
 * empty-list and loading views, but only on the user's own page. The shared requesting flag keeps
 * a single binding query in flight.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.BO.InsImageBO;
import com.cmcm.user.ShowImageActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.InsBindEvent;
import com.cmcm.user.account.ProfileEmptyAdapter;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.adapter.InsImgPagerAdapter;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.PressAlphaImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息fra
 */

public class ProfileFragment extends BaseFra implements View.OnClickListener, ProfileEmptyAdapter.OnBindListener,
        InsImgPagerAdapter.OnInsImageClickListener {

    /**
     * Values read from the "key_page_type" argument; anything other than PROFILE_TYPE_OTHER
     * behaves as the user's own page in most checks.
     */
    private final static int PROFILE_TYPE_ME = 1;
    private final static int PROFILE_TYPE_OTHER = 2;
    /**
     * Message codes for MessageHandler. MSG_QUERY_ACCOUNT_INFO must stay 2, because
     * ProfileFragment$4 sets msg.what to the literal 2.
     */
    private final static int MSG_QUERY_SOCIAL_BIND_INFO = 0;
    private final static int MSG_FETCH_INS_MEDIA = 1;
    private final static int MSG_QUERY_ACCOUNT_INFO = 2;
    /**
     * Loading shows only the loading view; network error hides the content, empty list and loading
     * view together.
     */
    private final static byte REFRESH_STATE_LOADING = 7;
    private final static byte REFRESH_STATE_NETWORK_ERROR = 8;
    /**
     * While true, updateState records the new state without posting a view change. Cleared in
     * onPause, in refreshIfReady, on a failed account query and when a media fetch succeeds.
     */
    private boolean refreshPending;
    /**
     * Guards against overlapping binding queries. It is cleared when a reply reaches the handler,
     * on a code 2 result, on a failed binding query, and when the network check fails.
     */
    private boolean requesting;
    private View rootView = null;
    private RecyclerView emptyView;
    private View loadingView;
    private View contentContainer;
    private ViewPager insPager = null;
    private TextView snsHintText = null;
    private TextView insImageNumText = null;
    private TextView dot0 = null;
    private TextView dot1 = null;
    private TextView dot2 = null;
    private TextView dot3 = null;
    private TextView dot4 = null;
    private LinearLayout dotsLayout = null;
    private LinearLayout insLayout = null;
    private RelativeLayout snsLayout = null;
    private PressAlphaImageView insImage = null;
    private PressAlphaImageView twitterImage = null;
    private PressAlphaImageView youtubeImage = null;
    private PressAlphaImageView facebookImage = null;
    private InsImgPagerAdapter insAdapter = null;
    private ViewPager.OnPageChangeListener insPageListener = null;
    /**
     * Package-private because ProfileFragment$3 reads it. onCreateView fills it as dot0 to dot4,
     * so list index equals pager page.
     */
    List<View> dotViews = null;
    private List<SnsAccountBO> snsAccounts = null;
    private List<InsImageBO> insImages = null;
    /**
     * Thumbnail URLs handed to ShowImageActivity on a photo tap; null until a media message with
     * at least one image builds it.
     */
    private ArrayList<String> insImageUrls = null;
    private SnsBindPresenter snsBindPresenter = null;
    private AccountInfo accountInfo = null;
    /**
     * True only when the current accountInfo has isBindThird equal to 1. checkBindState uses it to
     * decide whether a binding query runs at all.
     */
    private boolean hasThirdPartyBind;
    /**
     * Set only inside the Instagram branch of the binding scan, and only for an entry that passes
     * the link, bind and public checks.
     */
    private boolean hasSnsAccount;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment. Package-private so ProfileFragment$4 can post to it.
     */
    MessageHandler handler = new MessageHandler();
    /**
     * Stays PROFILE_TYPE_ME when the fragment has no arguments.
     */
    private int pageType = PROFILE_TYPE_ME;
    /**
     * The runnable posted by updateState reads this field when it runs, not when it is posted, so
     * a second updateState before the post runs decides what is shown.
     */
    private byte refreshState = 0;
    /**
     * Lets refreshIfReady do nothing until the views exist, for example when an InsBindEvent
     * arrives before onViewCreated.
     */
    private boolean viewCreated;

    /**
     * updateState switches on these together with 7 and 8. Only 1 shows the content container.
     * States 2 to 6 show the empty list, each with its own setState flags: 2 and 6 pass all false,
     * 3 sets the first flag, 4 the second, 5 the second and third.
     */
    private static final byte REFRESH_STATE_SNS = 1;
    private static final byte REFRESH_STATE_INS = 2;
    private static final byte REFRESH_STATE_TWITTER = 3;
    private static final byte REFRESH_STATE_FACEBOOK = 4;
    private static final byte REFRESH_STATE_ERROR = 5;
    private static final byte REFRESH_STATE_EMPTY_HAS_NONE = 6;
    private ProfileEmptyAdapter emptyAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDetach; between the two calls onEventMainThread receives
        // InsBindEvent posts.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The fragment is passed as the photo click listener, so taps in the pager arrive at
        // onImageClick.
        insAdapter = new InsImgPagerAdapter(act, this);
        insPager = (ViewPager) rootView.findViewById(R.id.viewpager_ins);
        insPager.setAdapter(insAdapter);
        insLayout = (LinearLayout) rootView.findViewById(R.id.layout_ins);
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.layout_guide_dots);
        snsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_sns);
        snsHintText = (TextView) rootView.findViewById(R.id.txt_sns_hint);
        insImageNumText = (TextView) rootView.findViewById(R.id.txt_ins_image_num_hint);
        dot0 = (TextView) rootView.findViewById(R.id.txt_dot_00);
        dot1 = (TextView) rootView.findViewById(R.id.txt_dot_01);
        dot2 = (TextView) rootView.findViewById(R.id.txt_dot_02);
        dot3 = (TextView) rootView.findViewById(R.id.txt_dot_03);
        dot4 = (TextView) rootView.findViewById(R.id.txt_dot_04);
        // The order of these adds fixes which dot stands for which pager page.
        dotViews = new ArrayList<>();
        dotViews.add(dot0);
        dotViews.add(dot1);
        dotViews.add(dot2);
        dotViews.add(dot3);
        dotViews.add(dot4);
        insImage = (PressAlphaImageView) rootView.findViewById(R.id.img_ins);
        twitterImage = (PressAlphaImageView) rootView.findViewById(R.id.img_twitter);
        youtubeImage = (PressAlphaImageView) rootView.findViewById(R.id.img_youtube);
        facebookImage = (PressAlphaImageView) rootView.findViewById(R.id.img_facebook);
        contentContainer = rootView.findViewById(R.id.content_container);
        emptyView = (RecyclerView) rootView.findViewById(R.id.empty_view);
        emptyAdapter = new ProfileEmptyAdapter(getActivity());
        // The empty-list adapter reports bind attempts back through onBindResult.
        emptyAdapter.bindListener = this;
        emptyView.setAdapter(emptyAdapter);
        emptyView.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadingView = rootView.findViewById(R.id.loading_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        Bundle arg = getArguments();
        if (arg != null) {
            pageType = arg.getInt("key_page_type", PROFILE_TYPE_ME);
            accountInfo = (AccountInfo) arg.getParcelable("key_account");

            // With a null account in the arguments this leaves hasThirdPartyBind false, its
            // initial value.
            updateBindState();
        }
        snsBindPresenter = SnsBindPresenter.getInstance();

        // Another user's page loads bindings from the passed account. The user's own page goes
        // through refreshIfReady, which replaces accountInfo with a copy of the current account.
        if (pageType == PROFILE_TYPE_OTHER) {
            loadSnsBindings();
        } else {
            refreshIfReady();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        refreshPending = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // The icons' tags hold the snsLink set by MessageHandler; each click opens that link in a
        // page titled by TransferUtil.codeToSnsName. On another user's page it also reports a
        // tracer event with a fixed kid value for that icon.
        switch (view.getId()) {
            case R.id.img_ins:
                if (pageType == PROFILE_TYPE_OTHER) {
                    new BaseTracerImpl("shorts_broadcast_profileother").putInt("kid", 2).report();
                }
                ActivityAct.openPageWithTitle(act, (String) view.getTag(), TransferUtil.codeToSnsName("105"));
                break;
            case R.id.img_twitter:
                if (pageType == PROFILE_TYPE_OTHER) {
                    new BaseTracerImpl("shorts_broadcast_profileother").putInt("kid", 6).report();
                }
                ActivityAct.openPageWithTitle(act, (String) view.getTag(), TransferUtil.codeToSnsName("103"));
                break;
            case R.id.img_youtube:
                if (pageType == PROFILE_TYPE_OTHER) {
                    new BaseTracerImpl("shorts_broadcast_profileother").putInt("kid", 4).report();
                }
                ActivityAct.openPageWithTitle(act, (String) view.getTag(), TransferUtil.codeToSnsName("102"));
                break;
            case R.id.img_facebook:
                if (pageType == PROFILE_TYPE_OTHER) {
                    new BaseTracerImpl("shorts_broadcast_profileother").putInt("kid", 8).report();
                }
                ActivityAct.openPageWithTitle(act, (String) view.getTag(), TransferUtil.codeToSnsName("101"));
                break;
            default: break;
        }
    }

    /**
     * Reloads the user's own profile. It is skipped before the view exists, while a binding query
     * is in flight, and on another user's page.
     */
    private void refreshIfReady() {
        if (!viewCreated || requesting) return;
        if (pageType == PROFILE_TYPE_OTHER) return;  // 访问别人的主页，不需要刷新
        refreshPending = false;
        // The loading state is requested before the account is swapped, so the loading view shows
        // while the binding query runs.
        updateState(REFRESH_STATE_LOADING);
        // Taking the account from AccountManager at each refresh means a bind change saved there
        // is seen by updateBindState on the next line.
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        updateBindState();
        loadSnsBindings();
    }

    /**
     * Always stores the state, but changes views only on the user's own page and only when
     * refreshPending is false. The view work is posted to the main thread, so this may be called
     * from callback threads.
     */
    private void updateState(byte state){
        refreshState = state;
        if (pageType != PROFILE_TYPE_OTHER) {
            if(refreshPending) {
                return;
            }
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (refreshState) {
                        case REFRESH_STATE_SNS:
                            contentContainer.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            break;
                        case REFRESH_STATE_INS:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyAdapter.setState(false, false, false);
                            break;
                        case REFRESH_STATE_TWITTER:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyAdapter.setState(true, false, false);
                            break;
                        case REFRESH_STATE_FACEBOOK:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyAdapter.setState(false, true, false);
                            break;
                        case REFRESH_STATE_ERROR:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyAdapter.setState(false, true, true);
                            break;
                        case REFRESH_STATE_EMPTY_HAS_NONE:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyAdapter.setState(false, false, false);
                            break;
                        case REFRESH_STATE_LOADING:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            break;
                        case REFRESH_STATE_NETWORK_ERROR:
                            contentContainer.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        }
    }

    /**
     * A null accountInfo leaves the flag as it was, so a failed lookup keeps the previous bind
     * state.
     */
    private void updateBindState() {
        if (accountInfo != null) {
            if (1 == accountInfo.isBindThird) {
                hasThirdPartyBind = true;
            } else {
                hasThirdPartyBind = false;
            }
        }
    }

    /**
     * Side effect: with a third-party bind, this shows the content container (state 1); without
     * one, the empty list (state 6). It returns the same flag, so loadSnsBindings stops when
     * nothing is bound.
     */
    private boolean checkBindState() {
        updateState(hasThirdPartyBind ? REFRESH_STATE_SNS : REFRESH_STATE_EMPTY_HAS_NONE);
        return hasThirdPartyBind;
    }

    private void loadSnsBindings() {
        // The order matters. checkNetwork runs first and, when offline, shows the network error
        // state and clears requesting. Only then does the in-flight guard apply, and
        // checkBindState runs last, so its state change happens only when a query could start.
        if (!checkNetwork() || requesting || !checkBindState()) {
             return;
        }
        // A null account stops here before requesting is set, so later calls are not blocked.
        if(accountInfo == null) {
            return;
        }
        // Set before the query starts, so any call that arrives before the reply returns early at
        // the guard above.
        requesting = true;
        snsBindPresenter.queryBindInfo(accountInfo, new AsyncActionCallback() {
            @Override
            public void onResult(final int errorCode, final Object result) {
               if(errorCode == 3) {
                   updateState(REFRESH_STATE_LOADING);
                } else if(errorCode == 2) {
                    requesting = false;
                    updateState(REFRESH_STATE_INS);
                   return;
                } else if (errorCode == 1) {
                   // The result is posted rather than handled here, so icon and layout changes run
                   // on the handler's looper.
                   Message msg = Message.obtain(handler, MSG_QUERY_SOCIAL_BIND_INFO, result);
                   msg.sendToTarget();
               } else {
                   requesting = false;
                   updateState(REFRESH_STATE_ERROR);
               }
            }
        });
    }

    @Override
    public final void onImageClick(int pos) {
        if (pageType == PROFILE_TYPE_OTHER) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_broadcast_profileins");
            tracer.putInt("ins", 1).
            report();
        } else if (pageType == PROFILE_TYPE_ME) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_myself_profileins");
            tracer.putInt("ins", 1).
            report();
        }
        ShowImageActivity.start(act, insImageUrls, pos);
    }

    @Override
    public final void onBindResult(final int errorCode) {
        if (errorCode == 3) {
            updateState(REFRESH_STATE_LOADING);
        } else if(errorCode == 2) {
            requesting = false;
            updateState(REFRESH_STATE_INS);
        } else if(errorCode == 1) {
            // When offline, checkNetwork has already shown the toast and the network error state,
            // so this just returns.
            if(!checkNetwork()) {
                return;
            }
            String userId = AccountManager.getInstance().getUid();
            AccountActionUtil.getAccountInfo(userId, new ProfileFragment$4(this));
        }
    }

    /**
     * Returns true when there is no live activity, so callers go on without a toast. When the
     * network is down it shows a toast and the network error state, clears requesting and returns
     * false.
     */
    private boolean checkNetwork() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return true;
        }
        if(!NetworkUtil.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
            updateState(REFRESH_STATE_NETWORK_ERROR);
            requesting = false;
            return false;
        }
        return true;
    }

    /**
     * Its name makes EventBus deliver on the main thread. On success it goes through
     * refreshIfReady, so nothing happens on another user's page or while a query is pending. On
     * failure it shows the empty state.
     */
    public void onEventMainThread(InsBindEvent event) {
        if (event == null) {
            return;
        }
        if (event.success) {
            refreshIfReady();
        } else {
            updateState(REFRESH_STATE_EMPTY_HAS_NONE);
        }
    }

    /**
     * Handles the three message codes. Messages that arrive after the activity ends or the
     * fragment is removed are dropped before any view is touched.
     */
    final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            if (!isActivityAlive()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_QUERY_ACCOUNT_INFO:
                    // Cleared before any branch, so a failed account query also unblocks later
                    // binding queries.
                    requesting = false;
                    if(msg.arg1 == 1) {
                        AccountInfo account = (AccountInfo)msg.obj;
                        if(account != null) {
                            // The fetched account takes the current account's loginType value and
                            // m3PartyLogin before it is stored as the local account.
                            account.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value;
                            account.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount()
                                    .loginType.m3PartyLogin;
                            // 设置本地数据
                            AccountManager.getInstance().setAccountInfo(account);
                        }
                        // Assigned even when null. updateBindState then keeps the old flag, and
                        // loadSnsBindings returns at its null check after its state checks have
                        // run.
                        accountInfo = account;
                        updateBindState();
                        loadSnsBindings();
                    } else {
                        refreshPending = false;
                        updateState(REFRESH_STATE_ERROR);
                    }
                    break;
                case MSG_QUERY_SOCIAL_BIND_INFO:
                    // All three tracked icons are hidden before the scan, so an icon from an
                    // earlier reply does not stay visible when the new list drops it. The YouTube
                    // icon is not reset here.
                    requesting = false;
                    hasSnsAccount = false;
                    insImage.setVisibility(View.GONE);
                    twitterImage.setVisibility(View.GONE);
                    facebookImage.setVisibility(View.GONE);
                    snsAccounts = (List<SnsAccountBO>) msg.obj;
                    // A null or empty list shows state 2 and skips both the scan and the hint
                    // below.
                    if (snsAccounts == null || snsAccounts.size() == 0) {
                        updateState(REFRESH_STATE_INS);
                    } else {
                        for (int i = 0; i < snsAccounts.size(); i++) {
                            SnsAccountBO bo = snsAccounts.get(i);
                            // An entry shows its icon only when snsLink is non-empty and both
                            // bindStatus and isPublic equal "1". An Instagram entry that fails
                            // this check shows state 6.
                            if (bo.snsName.equals(SocialConst.SnsName.Instagram.name)) {
                                if (!TextUtils.isEmpty(bo.snsLink) && bo.bindStatus
                                        .equals("1")
                                        && bo.isPublic.equals("1")) {
                                    hasSnsAccount = true;
                                    insImage.setVisibility(View.VISIBLE);
                                    insImage.setTag(bo.snsLink);
                                    insImage.setOnClickListener(ProfileFragment.this);
                                    if (pageType == PROFILE_TYPE_OTHER) {
                                        BaseTracerImpl tracer = new BaseTracerImpl("shorts_broadcast_profileother");
                                        tracer.putInt("kid", 1).
                                                report();
                                    }
                                    // Photos are fetched only when the Instagram entry has an
                                    // access token; otherwise this goes straight to state 3. The
                                    // fetch uses accountInfo.uid, not the entry.
                                    if (!TextUtils.isEmpty(bo.snsAccessToken)) {
                                        InstagramBindPresenter.fetchMedia(accountInfo.uid, new AsyncActionCallback() {
                                            @Override
                                            public void onResult(int errorCode, Object result) {
                                                if (errorCode == 1) {
                                                    // The images are stored in the field before
                                                    // MSG_FETCH_INS_MEDIA is posted, because the handler
                                                    // reads the field and the message carries no data.
                                                    insImages = (List<InsImageBO>) result;
                                                    Message msg = Message.obtain(handler,
                                                            MSG_FETCH_INS_MEDIA);
                                                    msg.sendToTarget();
                                                    refreshPending = false;
                                                    // A successful fetch shows state 4 when there are no
                                                    // images and the content state otherwise. Code 6
                                                    // shows state 3, and any other code shows the error
                                                    // state.
                                                    if(insImages == null || insImages.isEmpty()) {
                                                        updateState(REFRESH_STATE_FACEBOOK);
                                                    } else {
                                                        updateState(REFRESH_STATE_SNS);
                                                    }
                                                } else if(errorCode == 6) {
                                                    updateState(REFRESH_STATE_TWITTER);
                                                } else {
                                                    updateState(REFRESH_STATE_ERROR);
                                                }
                                            }
                                        });
                                    } else {
                                        updateState(REFRESH_STATE_TWITTER);
                                    }
                                } else {
                                    updateState(REFRESH_STATE_EMPTY_HAS_NONE);
                                }
                            }
                            if (bo.snsName.equals(SocialConst.SnsName.Twitter.name)) {
                                if (!TextUtils.isEmpty(bo.snsLink)
                                        && bo.bindStatus.equals("1")
                                        && bo.isPublic.equals("1")) {
                                    twitterImage.setVisibility(View.VISIBLE);
                                    twitterImage.setTag(bo.snsLink);
                                    twitterImage.setOnClickListener(ProfileFragment.this);
                                    if (pageType == PROFILE_TYPE_OTHER) {
                                        BaseTracerImpl tracer = new BaseTracerImpl("shorts_broadcast_profileother");
                                        tracer.putInt("kid", 5).
                                                report();
                                    }
                                }
                            }
                            bo.snsName.equals(SocialConst.SnsName.YouTube.name);
                            if (bo.snsName.equals(SocialConst.SnsName.Facebook.name)) {
                                if (!TextUtils.isEmpty(bo.snsLink)
                                        && bo.bindStatus.equals("1")
                                        && bo.isPublic.equals("1")) {
                                    facebookImage.setVisibility(View.VISIBLE);
                                    facebookImage.setTag(bo.snsLink);
                                    facebookImage.setOnClickListener(ProfileFragment.this);
                                    if (pageType == PROFILE_TYPE_OTHER) {
                                        BaseTracerImpl tracer = new BaseTracerImpl("shorts_broadcast_profileother");
                                        tracer.putInt("kid", 7).
                                                report();
                                    }
                                }
                            }
                        }
                        // hasSnsAccount is set only in the Instagram branch, so a list whose only
                        // shown icons are Twitter or Facebook still ends in state 6 here.
                        if(!hasSnsAccount) {
                            updateState(REFRESH_STATE_EMPTY_HAS_NONE);
                        }
                        // The hint and the social layout appear only on another user's page, and
                        // only when at least one icon is visible.
                        if (pageType == PROFILE_TYPE_OTHER && (twitterImage.getVisibility() == View.VISIBLE
                                || youtubeImage.getVisibility() == View.VISIBLE
                                || insImage.getVisibility() == View.VISIBLE
                                || facebookImage.getVisibility() == View.VISIBLE)) {
                            snsHintText.setText(getString(R.string.anchor_sns_hint));
                            snsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MSG_FETCH_INS_MEDIA:
                    // With no images this shows state 4 and leaves the grid, dots and URL list as
                    // they were.
                    if (insImages == null || insImages.size() == 0) {
                        updateState(REFRESH_STATE_FACEBOOK);
                    } else {
                        // The URL list is rebuilt from scratch on each message, so its indices
                        // match insImages for onImageClick.
                        insImageUrls = new ArrayList<>();
                        for (int i = 0; i < insImages.size(); i++) {
                            insImageUrls.add(insImages.get(i).thumbUrl);
                        }
                        // Three columns across the screen less 30dp. Example: a 1080px wide screen
                        // where dpToPx(30) gives 90 yields (1080 - 90) / 3 = 330.
                        int itemW = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(30.0F))
                                / 3;
                        insLayout.setVisibility(View.VISIBLE);
                        insImageNumText.setText(insImages.size()  + " " + getString(R.string.photos_from_ins));
                        insAdapter.setImages(insImages, itemW);
                        if (pageType == PROFILE_TYPE_OTHER) {
                            BaseTracerImpl tracer = new BaseTracerImpl("shorts_broadcast_profileins");
                            tracer.putInt("ins", 0).
                                    report();
                        } else if (pageType == PROFILE_TYPE_ME) {
                            BaseTracerImpl tracer = new BaseTracerImpl("shorts_myself_profileins");
                            tracer.putInt("ins", 0).
                                    report();
                        }
                        ViewGroup.LayoutParams lp = insPager.getLayoutParams();
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        // Up to three images fill one row, otherwise two rows. With itemW 330 and
                        // dpToPx giving 60 and 72, the height is 390 for three images and 732 for
                        // four or more.
                        if (insImages.size() <= 3) {
                            lp.height = itemW + DimenUtils.dpToPx(20.0F);
                        } else {
                            lp.height = 2 * itemW + DimenUtils.dpToPx(24.0F);
                        }
                        insPager.setLayoutParams(lp);
                        // Dots appear only past six images, at six per page, rounded up. Example:
                        // 14 images give 14 / 6 = 2 with remainder 2, so 3 pages and dot0 to dot2
                        // visible. Counts above 30 give more than five pages, match no case, and
                        // keep each dot's earlier visibility.
                        if (insImages.size() > 6) {
                            dotsLayout.setVisibility(View.VISIBLE);
                            int pages = insImages.size() / 6;
                            if (insImages.size() % 6 != 0) {
                                pages += 1;
                            }
                            switch (pages) {
                                case 5:
                                    dot0.setVisibility(View.VISIBLE);
                                    dot1.setVisibility(View.VISIBLE);
                                    dot2.setVisibility(View.VISIBLE);
                                    dot3.setVisibility(View.VISIBLE);
                                    dot4.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    dot0.setVisibility(View.VISIBLE);
                                    dot1.setVisibility(View.VISIBLE);
                                    dot2.setVisibility(View.VISIBLE);
                                    dot3.setVisibility(View.VISIBLE);
                                    dot4.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    dot0.setVisibility(View.VISIBLE);
                                    dot1.setVisibility(View.VISIBLE);
                                    dot2.setVisibility(View.VISIBLE);
                                    dot3.setVisibility(View.GONE);
                                    dot4.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    dot0.setVisibility(View.VISIBLE);
                                    dot1.setVisibility(View.VISIBLE);
                                    dot2.setVisibility(View.GONE);
                                    dot3.setVisibility(View.GONE);
                                    dot4.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    dot0.setVisibility(View.GONE);
                                    dot1.setVisibility(View.GONE);
                                    dot2.setVisibility(View.GONE);
                                    dot3.setVisibility(View.GONE);
                                    dot4.setVisibility(View.GONE);
                                    break;
                            }
                            // The first dot is marked selected to match setCurrentItem(0) below;
                            // ProfileFragment$3 handles later page changes.
                            dot0.setBackgroundResource(R.drawable.dot_ins_selected);
                            dot1.setBackgroundResource(R.drawable.dot_ins_unselected);
                            dot2.setBackgroundResource(R.drawable.dot_ins_unselected);
                            dot3.setBackgroundResource(R.drawable.dot_ins_unselected);
                            dot4.setBackgroundResource(R.drawable.dot_ins_unselected);
                        } else {
                            dotsLayout.setVisibility(View.GONE);
                        }
                        // The previous listener is removed so repeated media messages do not stack
                        // duplicate page listeners on the pager.
                        if (insPageListener != null) {
                            insPager.removeOnPageChangeListener(insPageListener);
                        }
                        insPageListener = new ProfileFragment$3(ProfileFragment.this);
                        insPager.addOnPageChangeListener(insPageListener);
                        insPager.setCurrentItem(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
