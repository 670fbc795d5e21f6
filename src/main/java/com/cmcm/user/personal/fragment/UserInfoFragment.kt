/*
 * Shows one user's profile: a header built from AnchorHeaderLayout, a collapsing app bar whose
 * title icons react to scrolling, and a tab strip over a pager with a feed page and, for music
 * creators, a music page. onCreate reads the uid argument. onCreateView builds the views, shows
 * the loading state and calls requestAccountInfo. fetchAccountInfo loads an AccountInfo
 * asynchronously and posts the result onto anchorHandler, which then runs setupTabs,
 * showContentView and message 1 (applyAccountInfo plus updateInformation). EventBus events,
 * DataController notifications and header callbacks later change the shared accountInfo,
 * isFollowing and tab titles. Whether uid matches the signed-in account (isSelf) changes the
 * branch taken in most methods, so uid must be set in onCreate before any view work runs.
 */
package com.cmcm.user.personal.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.cm.common.http.HttpManager
import com.cm.common.http.HttpMsg
import com.cm.common.http.KNetUtils
import com.cm.common.run.MainThreadHandler
import com.cm.crash.ServiceConfigManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.GlobalEnv
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.cmlive.activity.NetVideoStatUtils
import com.cmcm.cmlive.activity.SettingAct
import com.cmcm.cmlive.activity.SettingGetPrivicyMessage
import com.cmcm.cmlive.activity.VideoDataInfo
import com.cmcm.cmlive.activity.dialog.UserHeaderDialog
import com.cmcm.cmlive.activity.event.ShareEvent
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow
import com.cmcm.homepage.presenter.HomePageDataMgr
import com.cmcm.homepage.view.card.PersonalInformationCard
import com.cmcm.homepage.view.card.PersonalTopFansCard
import com.cmcm.letter.Presenter.GroupPresenter
import com.cmcm.letter.data.DataController
import com.cmcm.letter.data.UserInfo
import com.cmcm.letter.util.BlacklistManager
import com.cmcm.letter.view.BO.GroupDetailBo
import com.cmcm.match.presenter.MatchVideoDownloader
import com.cmcm.privatemessage.activity.ChatActivity
import com.cmcm.record.game.smarttablayout.SmartTabLayout
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.syncfriends.InviteFriendsActivity
import com.cmcm.user.AnchorAct
import com.cmcm.user.CheckSynVideosMessage
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AccountActionUtil
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.EditAttribActivity
import com.cmcm.user.account.social.presenter.SnsBindPresenter
import com.cmcm.user.adapter.FollowAdapter
import com.cmcm.user.config.ConfigManager
import com.cmcm.user.dialog.DialogUtils
import com.cmcm.user.dialog.FollowCommonManager
import com.cmcm.user.dialog.UserInviteToWechatDialog
import com.cmcm.user.fra.BaseFra
import com.cmcm.user.guardin.GuardinInfoMessage
import com.cmcm.user.guardin.GuardinManager
import com.cmcm.user.login.view.activity.LoginMainActivity
import com.cmcm.user.message.AnchorShareMessage
import com.cmcm.user.personal.activity.EarningsActivity
import com.cmcm.user.personal.bo.TitleBean
import com.cmcm.user.personal.event.HeaderLayoutSizeEvent
import com.cmcm.user.personal.event.UserMusicCountEvent
import com.cmcm.user.personal.event.UserVideoCountEvent
import com.cmcm.user.personal.presenter.UserCachePresenter
import com.cmcm.user.view.AnchorHeaderLayout
import com.cmcm.user.view.NoDragViewPager
import com.cmcm.util.AccountUtil
import com.cmcm.util.CMSVideoShotUploader
import com.cmcm.util.CloudConfigDefine
import com.cmcm.util.MonitorManager
import com.cmcm.view.presenter.NoNetLayoutPresenter
import com.cmcm.visitorlist.activity.VisitorListAct
import com.torrovex.cmvideo.chat.event.ShareCallBackEvent
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout
import me.henrytao.smoothappbarlayout.base.ObservableFragment
import me.henrytao.smoothappbarlayout.base.ObservablePagerAdapter

/**
 * Acts as its own click listener and as the callback target for DataController, GuardinManager,
 * UserCachePresenter and the header layout. The header, handler and EventBus therefore call back
 * into this one instance, and they all share the fields declared below.
 */
class UserInfoFragment : BaseFra(), View.OnClickListener, DataController.DataOperateNotify, GuardinManager.GuardinInterface, UserCachePresenter.IViewCallback, AnchorHeaderLayout.HeadLayoutCallBack, AnchorHeaderLayout.WalletShowCallback {
    private var loadingView: View? = null
    private var contentView: View? = null
    private var titleBgView: ImageView? = null
    internal var nameView: TextView? = null
    internal var cuttingLine: View? = null
    private var settingView: ImageView? = null
    private var chatEntryView: ImageView? = null
    private var verifyView: ImageView? = null
    private var shareView: ImageView? = null
    private var wechatGroup: LinearLayout? = null
    private var appBarLayout: SmoothAppBarLayout? = null
    private var tabLayout: SmartTabLayout? = null
    private var viewPager: NoDragViewPager? = null
    private var pagerAdapter: UserFragmentAdapter? = null
    /**
     * Local follow state for the viewed user. toggleFollow flips it before the network call and
     * flips it back in onFailure. updateFollowerCount reads it to decide whether to add or
     * subtract one follower.
     */
    private var isFollowing: Boolean = false
    /**
     * Set by applyAccountInfo. It is true only when the loaded account's blockState equals 1.
     */
    internal var isBlockedFlag: Boolean = false
    /**
     * The stub and the four views after it exist only on another user's profile while the
     * chat-first flag is unset. In every other case they stay null, and each null-safe call on
     * them does nothing.
     */
    private var chatClickStub: ViewStub? = null
    private var firstChatLayout: RelativeLayout? = null
    private var firstChatButton: TextView? = null
    private var firstChatImage: ImageView? = null
    private var firstChatText: TextView? = null
    private var fadeAnimator: ValueAnimator? = null
    /**
     * Makes sure onChatEntryLayout starts the tip fade at most once for each fragment instance,
     * however many layout passes the header reports.
     */
    private var chatTipShown: Boolean = false
    internal var musicFragment: UserMusicFragment? = null
    internal var feedFragment: UserFeedFragment? = null
    /**
     * Guards setupTabs so the tabs and page fragments are built only once. The guard matters
     * because every successful account load calls setupTabs again, for example after a retry or on
     * onHiddenChanged.
     */
    private var videoCountLoaded: Boolean = false
    /**
     * The header's last bottom edge in pixels, taken from layoutChangeListener. It is added to the
     * tab strip's measured height in each HeaderLayoutSizeEvent.
     */
    private var headerHeight = 0
    /**
     * The tab strip and pager start INVISIBLE. showTabs reveals them and sets this flag so the
     * reveal and its size event happen only once.
     */
    private var tabShown: Boolean = false
    var aboutLayout: AnchorHeaderLayout? = null
    /**
     * Makes the switch to page 1, triggered when the music count is zero, happen at most once.
     */
    private var musicTabSelected: Boolean = false
    var anchorHandler: AnchorHandler? = null
    var posterGuidePopWindow: PosterGuidePopWindow? = null
    /**
     * True while an AccountRefreshTask is queued from onEditProfileClick. It stops repeated taps
     * from queueing more than one forced reload, and the task clears it when it runs.
     */
    internal var requesting: Boolean = false
    private var sourceType: Int = 0
    /**
     * The user-level threshold, replaced in onCreateView by CloudConfigDefine.getInboxLevel(). On
     * the self profile, a signed-in user whose mUserLevel is below it gets a second account load
     * that copies counters and money fields.
     */
    private var configValue: Int = CODE_3
    /**
     * Time in milliseconds of the last self-profile fetch. The value -1 means no fetch has
     * happened yet, so the first requestAccountInfo call always goes through.
     */
    private var lastRequestTime: Long = -1
    /**
     * The profile owner's id, taken from the "uid" argument in onCreate. It is empty when the
     * argument is missing.
     */
    private var uid: String = ""
    internal var accountInfo: AccountInfo? = null
    private var monitor: MonitorManager.IMonitor? = null
    private var snsBindPresenter: SnsBindPresenter? = null
    private var shareDialog: ShareDialogFragment? = null
    private var information: PersonalInformationCard.Information? = null
    private var topFansData: PersonalTopFansCard.TopFansData? = null
    private var headerDialog: UserHeaderDialog? = null
    private var noNetPresenter: NoNetLayoutPresenter? = null
    /**
     * cocValue, cocMax and cocMin are handed to SettingAct as intent extras when the self
     * profile's setting icon is tapped.
     */
    internal var cocValue: String = ""
    internal var cocMax: String = ""
    internal var cocMin: String = ""
    /**
     * Kept parallel to fragments by index: titles[i] labels fragments[i]. A type of 1 marks the
     * video tab and a type of 2 marks the music tab, and the count events look tabs up by that
     * type.
     */
    private var titles = ArrayList<TitleBean>()
    /**
     * Filled in showSettingsDialog from the comma-separated "notifi_blacklist" preference of the
     * signed-in user.
     */
    private val notifiedUids = HashSet<String>()
    internal var fragments = ArrayList<BaseFra>()
    /**
     * Maps TitleBean.type to that tab's title TextView, so the count events can rewrite a label
     * without searching the tab strip.
     */
    private var tabViewMap = SparseArray<TextView>()
    /**
     * Comes from the from_home argument, which defaults to true when arguments exist but the key
     * does not. When true, the title icon is the invite-friends image and opens
     * InviteFriendsActivity. When false, it is a back arrow that calls onBackPressed, and the root
     * view's padding is cleared.
     */
    private var showInvite = false
    /**
     * One listener instance for the fragment's life. onCreateView can therefore remove it and add
     * it again without registering it twice on a reused root view.
     */
    private val offsetListener = AppBarOffsetListener()

    companion object {
        private val CODE_101: Int = 101
        private val CODE_102: Int = 102
        private val CODE_17: Int = 17
        private val CODE_18: Int = 18
        private val CODE_19: Int = 19
        private val OPTION_ONE: Int = 1
        private val OPTION_TWO: Int = 2
        private val CODE_3: Int = 3
        // Throttle window for self-profile reloads: 10,000 ms.
        private val REFRESH_INTERVAL_MS = 10000L

        private val FROM_HOME_KEY = "from_home"
        @JvmStatic
        fun getFromHomeKey(): String {
            return FROM_HOME_KEY
        }

        private val CODE_257 = 0x101
        // Number of pixels of app-bar scroll over which computeScrollRatio rises from 0 to 1.
        private val MAX_COUNT = 50
        @JvmStatic
        fun getMaxCount(): Int {
            return MAX_COUNT
        }

        private val TYPE_THREE = 3
        @JvmStatic
        fun getTypeThree(): Int {
            return TYPE_THREE
        }

        private val TYPE_FOUR = 4
        @JvmStatic
        fun getTypeFour(): Int {
            return TYPE_FOUR
        }

        private val ANCHOR_ACT_NAME = AnchorAct::class.java.canonicalName
        @JvmStatic
        fun getOptionOne(): Int {
            return OPTION_ONE
        }

        @JvmStatic
        fun getOptionTwo(): Int {
            return OPTION_TWO
        }

        // Maps an app-bar offset to a ratio in [0, 1] using its absolute value. For example, -25
        // gives 25/50 = 0.5, -50 gives exactly 1.0, and -80 is capped at 1.0. Any non-zero offset
        // yields at least 1/50 = 0.02, so onOffsetChanged sees 0, a value in 0.02..0.98, or 1.0.
        @JvmStatic
        fun computeScrollRatio(scrollY: Int): Float {
            var absScrollY = Math.abs(scrollY)
            if (absScrollY == 0) return 0.0f
            if (absScrollY > getMaxCount()) {
                return 1.0f
            } else {
                return absScrollY * 1.0f / getMaxCount()
            }
        }

        @JvmStatic
        fun handlePayloadMessage() {
        }

        @JvmStatic
        fun handleEmptyMessage() {
        }

        // Packs the two arguments that onCreate reads back: from_home under getFromHomeKey() and
        // the uid under "uid".
        @JvmStatic
        fun newInstance(from_home: Boolean, uid: String): UserInfoFragment {
            val fragment = UserInfoFragment()
            val bundle = Bundle()
            bundle.putBoolean(UserInfoFragment.getFromHomeKey(), from_home)
            bundle.putString("uid", uid)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Runs profile updates on the thread that created it, holding the fragment weakly so queued or
     * delayed messages do not keep a destroyed fragment alive. Each message is dropped if the
     * fragment is gone, has no act, or its activity is finishing. Message 8 comes from
     * refreshWallet(true), and message 16 schedules 17 to hide the profile guide 3.6 s later.
     * onPause removes 8, 16 and 17.
     */
    class AnchorHandler(fragment: UserInfoFragment) : Handler() {
        private val ref = WeakReference<UserInfoFragment>(fragment)

        override fun handleMessage(msg: Message) {
            val userInfoFragment = ref.get()
            val activity = userInfoFragment?.act
            if (userInfoFragment == null || activity == null) return
            if (activity.isFinishing()) return
            when (msg.what) {
                1 -> {
                    userInfoFragment.applyAccountInfo()
                    userInfoFragment.updateInformation()
                }
                4 -> {
                    UserInfoFragment.handlePayloadMessage()
                }
                6 -> {
                    UserInfoFragment.handleEmptyMessage()
                }
                7 -> {
                    // The groups list is used only when arg1 is 1 and obj is a List. Any other
                    // message passes an empty list, which clears the groups already published for
                    // this profile.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj is List<*>) {
                        userInfoFragment.setInformationGroups(msg.obj as List<GroupDetailBo>)
                    } else {
                        userInfoFragment.setInformationGroups(ArrayList<GroupDetailBo>())
                    }
                }
                8 -> {
                    // Message 8 is the delayed second step of refreshWallet(true). Calling with
                    // false re-checks the wallet conditions and then shows the tip directly.
                    userInfoFragment.refreshWallet(false)
                }
                9 -> {
                    userInfoFragment.hideVideoWalletGuide()
                }
                16 -> {
                    userInfoFragment.dismissPosterGuide()
                    if (userInfoFragment.getActivity() is VideoShortActivity) {
                        val videoShortActivity = userInfoFragment.getActivity() as VideoShortActivity
                        videoShortActivity.showProfileGuide()
                        // Schedules message 17 on this same handler. That message hides the
                        // profile guide 3,600 ms after it was shown, unless onPause removes it
                        // first.
                        sendEmptyMessageDelayed(17, 3600L)
                    }
                }
                17 -> {
                    if (userInfoFragment.getActivity() != null && userInfoFragment.getActivity() is VideoShortActivity) {
                        val videoShortActivity = userInfoFragment.getActivity() as VideoShortActivity
                        videoShortActivity.hideProfileGuide()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * A parcelable pair of uid and count.
     */
    class VideoCountMsg : Parcelable {

        private var uid = ""
        private var count: Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<VideoCountMsg> {
                override fun createFromParcel(parcel: Parcel): VideoCountMsg {
                    return VideoCountMsg(parcel)
                }

                override fun newArray(size: Int): Array<VideoCountMsg?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Reads count before uid, the same order writeToParcel writes them. The two methods must
         * change together or the fields will be read crossed.
         */
        protected constructor(`in`: Parcel) {
            this.count = `in`.readInt()
            this.uid = `in`.readString()
        }

        constructor(uid: String)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(this.count)
            dest.writeString(this.uid)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Registers for EventBus events and for DataController notifications about this uid.
     * Registration is skipped when uid is empty, since there is no user to watch. onCreateView
     * registers EventBus again if needed, because onDestroyView unregisters it while the fragment
     * itself may live on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var uidArg: String?
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        var argBundle: Bundle? = getArguments()
        if (argBundle == null) {
            uidArg = null
        } else {
            uidArg = argBundle.getString("uid")
        }
        var uidText: String
        if (uidArg == null) {
            uidText = ""
        } else {
            uidText = uidArg
        }
        this.uid = uidText
        if (!TextUtils.isEmpty(this.uid)) {
            var users = ArrayList<String>()
            users.add(this.uid)
            DataController.getInstance().registerNotify(this, users)
        }
        var args = getArguments()
        if (args != null) {
            // The default of true applies only when arguments exist without the key. With no
            // arguments at all, showInvite keeps its false initial value.
            this.showInvite = args.getBoolean(UserInfoFragment.getFromHomeKey(), true)
        }
        MatchVideoDownloader.getInstance().download("pick_up_box_anim_json.json")
    }

    /**
     * Drives the title bar from the app-bar offset in three bands. At ratio 0 (expanded), the
     * verify and setting icons are shown. From 0.01 to 0.99 only the setting icon is kept. At
     * ratio 1, the full title appears once the bar is completely collapsed. Chat and share icons
     * are set GONE in every band for both self and other profiles.
     */
    internal open inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            var ratio = UserInfoFragment.computeScrollRatio(verticalOffset)
            // Each call first resets the title icon, divider and name to their expanded look. Only
            // the fully collapsed branch raises the name and divider back to full opacity.
            this@UserInfoFragment.titleBgView?.setImageAlpha(255)
            this@UserInfoFragment.cuttingLine?.setAlpha(0.0f)
            this@UserInfoFragment.nameView?.setAlpha(0.0f)
            if (ratio == 0f) {
                // The verify badge is shown only when the loaded account is verified. Before
                // accountInfo arrives, isAccountVerified is false and the badge stays as it is.
                if (this@UserInfoFragment.verifyView?.getVisibility() != View.VISIBLE && this@UserInfoFragment.isAccountVerified()) {
                    this@UserInfoFragment.verifyView?.setVisibility(View.VISIBLE)
                }
                if (this@UserInfoFragment.settingView?.getVisibility() != View.VISIBLE) {
                    this@UserInfoFragment.settingView?.setVisibility(View.VISIBLE)
                }
                if (this@UserInfoFragment.isSelf()) {
                    if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                    }
                } else {
                    if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                    }
                }
            } else if (ratio in 0.01f..0.99f) {
                if (this@UserInfoFragment.settingView?.getVisibility() != View.VISIBLE) {
                    this@UserInfoFragment.settingView?.setVisibility(View.VISIBLE)
                }
                if (this@UserInfoFragment.isSelf()) {
                    if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                    }
                } else {
                    if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                    }
                }
            } else {
                // Ratio 1 only says the bar moved at least 50 px. This check also requires the
                // offset to equal the full scroll range. For example, with a range of 300 an
                // offset of -300 collapses the title, while -120 takes the else branch.
                if (this@UserInfoFragment.appBarLayout?.getTotalScrollRange() == Math.abs(verticalOffset)) {
                    this@UserInfoFragment.titleBgView?.setBackgroundColor(Color.TRANSPARENT)
                    if (this@UserInfoFragment.showInvite) {
                        this@UserInfoFragment.titleBgView?.setImageResource(R.drawable.search_page_to_friend)
                        this@UserInfoFragment.titleBgView?.setVisibility(View.VISIBLE)
                    } else {
                        this@UserInfoFragment.titleBgView?.setImageResource(R.drawable.icon_back_black)
                    }
                    this@UserInfoFragment.nameView?.setEnabled(true)
                    this@UserInfoFragment.nameView?.setAlpha(1.0f)
                    this@UserInfoFragment.cuttingLine?.setAlpha(1.0f)
                    if (this@UserInfoFragment.verifyView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.verifyView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.settingView?.getVisibility() != View.GONE) {
                        this@UserInfoFragment.settingView?.setVisibility(View.GONE)
                    }
                    if (this@UserInfoFragment.isSelf()) {
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                        // Reaching full collapse is one of the three triggers for showTabs. The
                        // video count and music count events are the other two, so whichever comes
                        // first reveals the pager.
                        if (!this@UserInfoFragment.tabShown) {
                            this@UserInfoFragment.showTabs()
                        }
                    } else {
                        this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                        this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                        if (!this@UserInfoFragment.tabShown) {
                            this@UserInfoFragment.showTabs()
                        }
                    }
                } else {
                    this@UserInfoFragment.titleBgView?.setBackgroundColor(Color.TRANSPARENT)
                    this@UserInfoFragment.nameView?.setEnabled(false)
                    if (this@UserInfoFragment.verifyView?.getVisibility() != View.VISIBLE && this@UserInfoFragment.isAccountVerified()) {
                        this@UserInfoFragment.verifyView?.setVisibility(View.VISIBLE)
                    }
                    if (this@UserInfoFragment.settingView?.getVisibility() != View.VISIBLE) {
                        this@UserInfoFragment.settingView?.setVisibility(View.VISIBLE)
                    }
                    if (this@UserInfoFragment.isSelf()) {
                        if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                            this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                        }
                        if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                            this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                        }
                    } else {
                        if (this@UserInfoFragment.chatEntryView?.getVisibility() != View.GONE) {
                            this@UserInfoFragment.chatEntryView?.setVisibility(View.GONE)
                        }
                        if (this@UserInfoFragment.shareView?.getVisibility() != View.GONE) {
                            this@UserInfoFragment.shareView?.setVisibility(View.GONE)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sets this fragment as UserCachePresenter's view callback, so onFollowCountChanged
        // reaches this instance. onDestroyView releases the presenter.
        UserCachePresenter.getInstance().setViewCallback(this)
        // onDestroyView unregisters EventBus, so a view recreated for a fragment that is still
        // alive must register again. The isRegistered check avoids a double registration on the
        // first pass after onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The root view is kept in mRootView across view recreation. The previous header is
        // detached from its parent before a new AnchorHeaderLayout is created, so the header
        // FrameLayout never holds two of them.
        if (this.mRootView == null) {
            this.mRootView = inflater.inflate(R.layout.fra_profile, container, false)
        }
        var rootView: View? = this.mRootView
        (this.aboutLayout?.getParent() as? ViewGroup)?.removeView(this.aboutLayout)
        // The header needs uid and isSelf() at construction time, which relies on onCreate having
        // already read the uid argument.
        this.aboutLayout = AnchorHeaderLayout(this.getActivity() as? android.app.Activity, this.uid, this.isSelf())
        this.aboutLayout?.setCallBacl(this)
        this.aboutLayout?.addOnLayoutChangeListener(this.layoutChangeListener)
        this.aboutLayout?.setWalletCallback(this)
        this.contentView = rootView?.findViewById(R.id.content)
        this.loadingView = rootView?.findViewById(R.id.rl_loading)
        this.noNetPresenter = NoNetLayoutPresenter(rootView)
        this.titleBgView = rootView?.findViewById(R.id.img_bg_anchor_title)
        this.titleBgView?.setVisibility(View.VISIBLE)
        // Picks the title icon from showInvite. onClick chooses the matching action (invite
        // friends or go back), and onOffsetChanged re-applies the same icon when the bar collapses
        // fully.
        if (this.showInvite) {
            this.titleBgView?.setImageResource(R.drawable.search_page_to_friend)
        } else {
            this.titleBgView?.setImageResource(R.drawable.icon_back_black)
        }
        this.titleBgView?.setOnClickListener(this)
        this.titleBgView?.setAlpha(255)
        this.nameView = rootView?.findViewById(R.id.txt_name)
        this.nameView?.setAlpha(0.0f)
        this.nameView?.setEnabled(false)
        this.cuttingLine = rootView?.findViewById(R.id.cutting_line)
        this.cuttingLine?.setAlpha(0.0f)
        this.verifyView = rootView?.findViewById(R.id.img_verify_info)
        this.settingView = rootView?.findViewById(R.id.user_info_setting)
        this.settingView?.setOnClickListener(this)
        this.chatEntryView = rootView?.findViewById(R.id.user_chat_entry)
        this.chatEntryView?.setVisibility(View.GONE)
        this.chatEntryView?.setOnClickListener(this)
        this.shareView = rootView?.findViewById(R.id.user_info_share)
        this.shareView?.setVisibility(View.GONE)
        this.shareView?.setOnClickListener(this)
        if (!this.showInvite) {
            rootView?.setPadding(0, 0, 0, 0)
        }
        this.appBarLayout = rootView?.findViewById(R.id.app_bar_layout)
        this.wechatGroup = rootView?.findViewById(R.id.to_wechat_group)
        this.wechatGroup?.setOnClickListener(this)
        // Removing first keeps exactly one registration of offsetListener when the same root view
        // and app bar are reused.
        this.appBarLayout?.removeOnOffsetChangedListener(this.offsetListener)
        this.appBarLayout?.addOnOffsetChangedListener(this.offsetListener)
        this.tabLayout = rootView?.findViewById<View>(R.id.tab_layout) as SmartTabLayout
        // The tab strip and pager stay INVISIBLE until showTabs runs after the bar collapses or a
        // count event arrives.
        this.tabLayout?.setVisibility(View.INVISIBLE)
        this.viewPager = rootView?.findViewById(R.id.view_pager)
        this.viewPager?.setScanScroll(false)
        this.viewPager?.setVisibility(View.INVISIBLE)
        this.viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        })
        this.topFansData = PersonalTopFansCard.TopFansData()
        if (this.isSelf()) {
            this.chatEntryView?.setVisibility(View.GONE)
            this.shareView?.setVisibility(View.GONE)
            this.settingView?.setImageResource(R.drawable.user_info_setting_ic)
            this.nameView?.setVisibility(View.GONE)
            // On the self profile, the group-invite entry is visible only when GlobalEnv reports a
            // China carrier. Other profiles always hide it.
            if (GlobalEnv.hasChinaCarrier(this.getActivity() as Activity?, false)) {
                this.wechatGroup?.setVisibility(View.VISIBLE)
            } else {
                this.wechatGroup?.setVisibility(View.GONE)
            }
        } else {
            // The first-chat tip is inflated only while the chat-first flag is unset. Its layout
            // and button start disabled. onChatEntryLayout positions the tip, and the fade
            // animation enables them when it ends or is cancelled.
            if (!ConfigManager.getInstance().isChatFirstShow()) {
                this.chatClickStub = rootView?.findViewById(R.id.chat_click_layout)
                this.firstChatLayout = this.chatClickStub?.inflate() as RelativeLayout
                this.firstChatLayout?.setVisibility(View.GONE)
                this.firstChatLayout?.setEnabled(false)
                this.firstChatLayout?.setOnClickListener(this)
                this.firstChatButton = this.firstChatLayout?.findViewById(R.id.chat_first_button)
                this.firstChatImage = this.firstChatLayout?.findViewById(R.id.chat_first_image)
                this.firstChatText = this.firstChatLayout?.findViewById(R.id.chat_first_text)
                this.firstChatButton?.setOnClickListener(this)
                this.firstChatButton?.setEnabled(false)
            }
            this.chatEntryView?.setVisibility(View.GONE)
            this.shareView?.setVisibility(View.GONE)
            this.settingView?.setImageResource(R.drawable.shorts_more_ico)
            this.wechatGroup?.setVisibility(View.GONE)
            // The visit is reported only for other users' profiles, never for the signed-in user's
            // own.
            VisitorListAct.reportVisit(this.uid)
        }
        (rootView?.findViewById<View>(R.id.header) as FrameLayout).addView(this.aboutLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A new handler is created with each view. Messages still queued on the previous handler
        // keep only a weak reference to the fragment.
        this.anchorHandler = AnchorHandler(this)
        // configValue must be set before requestAccountInfo below, because the self-profile fetch
        // compares the user level against it.
        this.configValue = CloudConfigDefine.getInboxLevel()
        this.snsBindPresenter = SnsBindPresenter.getInstance()
        // Shows the spinner and hides both content and the no-net layout, then starts the load.
        // For the self profile, the load is throttled by requestAccountInfo's 10 s window.
        this.showLoading6()
        this.requestAccountInfo(false)
        return rootView
    }

    fun checkSynVideos() {
        // Asks the server about synced videos. On ret 1 with a non-zero Int result, message 10 is
        // sent to anchorHandler.
        var checkSynVideosMessage: CheckSynVideosMessage? = CheckSynVideosMessage(object : AsyncActionCallback {
            override fun onResult(ret: Int, `object`: Any?) {
                if (ret == 1) {
                    if (`object` as Int != 0 && this@UserInfoFragment.anchorHandler != null) {
                        this@UserInfoFragment.anchorHandler!!.sendEmptyMessage(10)
                    }
                }
            }
        })
        HttpManager.getInstance().add(checkSynVideosMessage as HttpMsg?)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen marks the chat tip as seen, so it is not offered again on a later
        // visit.
        ConfigManager.getInstance().setChatFirstShow()
        // Drops the pending wallet tip (8) and the profile-guide messages (16 and 17), so they
        // cannot appear over whatever screen comes next. The poster guide is closed for the same
        // reason.
        this.anchorHandler?.removeMessages(8)
        this.anchorHandler?.removeMessages(16)
        this.anchorHandler?.removeMessages(17)
        this@UserInfoFragment.dismissPosterGuide()
    }

    override fun onResume() {
        super.onResume()
        // On the self profile, each resume re-fetches the privacy settings through
        // SettingGetPrivicyMessage, with results handled by CommentSettingsCallback.
        if (this.isSelf()) {
            var uid = AccountManager.getInstance().getUid()
            var callback: AsyncActionCallback = CommentSettingsCallback(this)
            var syncMessage: SettingGetPrivicyMessage? = SettingGetPrivicyMessage(uid, callback)
            HttpManager.getInstance().add(syncMessage as HttpMsg?)
        }
        GroupPresenter.getInstance().queryJoinedGroups(this.uid, object : AsyncActionCallback {
            override fun onResult(ret: Int, `object`: Any?) {
            }
        })
        if (this.aboutLayout != null) {
            this.aboutLayout?.refreshEarnRewards()
            this.aboutLayout?.updateInviteCodeVisibility()
        }
        // Passing true defers the wallet tip by 500 ms through message 8. The conditions are
        // checked again when that message arrives.
        this.refreshWallet(true)
    }

    override fun onWalletShow() {
        this.refreshWallet(true)
    }

    fun refreshWallet(firstTime: Boolean) {
        // Only users on a China carrier (the domestic builds) see the wallet tip. It also needs the header
        // layout, a visible RMB wallet view and the guide flag still set.
        if (!GlobalEnv.hasChinaCarrier(this.getActivity() as Activity?, false) || this.aboutLayout == null) {
            return
        }
        val rmbWallet = this.aboutLayout?.getRMBWallet()
        if (rmbWallet != null && rmbWallet.getVisibility() == View.VISIBLE && ConfigManager.getInstance().isUserWalletGuide()) {
            // With firstTime set, the tip is deferred to message 8, whose handler calls
            // refreshWallet(false). That call re-checks the same conditions before showing the
            // tip, so the tip is skipped if the wallet view has since gone.
            if (firstTime) {
                this.anchorHandler?.sendEmptyMessageDelayed(8, 500)
            } else {
                this.showWalletTip()
            }
        }
    }

    private fun showWalletTip() {
        // The wallet guide is drawn by the hosting VideoShortActivity. In any other host this does
        // nothing.
        if (this.act is VideoShortActivity) {
            (this.act as VideoShortActivity).showWalletGuide(this.mRootView, this.aboutLayout?.getRMBWallet())
        }
    }

    /**
     * Closes the poster guide and clears the reference, so repeated calls from onPause and message
     * 16 are harmless.
     */
    fun dismissPosterGuide() {
        if (this.posterGuidePopWindow != null) {
            this.posterGuidePopWindow?.dismiss()
            this.posterGuidePopWindow = null
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Undoes the registrations made in onCreate: the DataController notification and EventBus.
     */
    override fun onDestroy() {
        if (this.monitor != null) {
            MonitorManager.getInstance().removeMonitor(MonitorManager.defaultChannel, this.monitor)
        }
        DataController.getInstance().unregisterNotify(this)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Compared on every call against the currently signed-in uid, so the result follows the
     * account if it changes while the fragment lives.
     */
    private fun isSelf(): Boolean {
        return this.uid == AccountManager.getInstance().getUid()
    }

    /**
     * Stays false until accountInfo is loaded. setupTabs therefore has to run after accountInfo is
     * assigned, which every fetch callback ensures.
     */
    private fun isCreator(): Boolean {
        return this.accountInfo?.isMusicCreator() ?: false
    }

    /**
     * A missing accountInfo or a null is_verified counts as not verified.
     */
    private fun isAccountVerified(): Boolean {
        val verified = this.accountInfo?.is_verified ?: return false
        return AccountInfo.isVerified(verified)
    }

    /**
     * Becoming visible again triggers a reload, which the self profile throttles to one every 10
     * s. Hidden changes are then forwarded to every page fragment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            this.requestAccountInfo(false)
        }
        super.onHiddenChanged(hidden)
        for (fra in this.fragments) {
            fra.onHiddenChanged(hidden)
        }
    }

    /**
     * Self profile example: a last fetch at 100,000 ms and a call at 105,000 ms gives a gap of
     * 5,000 ≤ 10,000, so nothing happens unless force is set; at 111,000 ms it fetches. The
     * absolute value lets a clock set backwards still pass. lastRequestTime is stamped when the
     * request starts, not when it succeeds. Other users' profiles are fetched on every call.
     */
    fun requestAccountInfo(force: Boolean) {
        if (isSelf()) {
            if (this.lastRequestTime == -1L || Math.abs(System.currentTimeMillis() - this.lastRequestTime) > REFRESH_INTERVAL_MS || force) {
                this.fetchAccountInfo()
                this.lastRequestTime = System.currentTimeMillis()
            }
        } else {
            this.fetchAccountInfo()
        }
    }

    /**
     * Loads the profile and posts each result onto anchorHandler before touching fields or views.
     * On success it stores accountInfo, calls setupTabs and showContentView, and sends message 1
     * so applyAccountInfo and updateInformation run afterwards. On failure it shows the no-net
     * retry layout and a network-error toast.
     */
    private fun fetchAccountInfo() {
        if (isSelf()) {
            AccountActionUtil.getAccountInfo(this.uid, 2, object : AsyncActionCallback {
                override fun onResult(ret: Int, `object`: Any?) {
                    anchorHandler?.post(object : Runnable {
                        override fun run() {
                            if (ret == 1 && `object` != null && `object` is AccountInfo) {
                                accountInfo = `object`
                                var userCachePresenter = UserCachePresenter.getInstance()
                                // Seeds UserCachePresenter with the loaded following count. The
                                // presenter later reports changes through onFollowCountChanged.
                                userCachePresenter.initFollowCount(accountInfo!!.following)
                                if (AccountManager.getInstance().getCurrentAccount().mUserLevel < configValue) {
                                    // low-level users reload their own profile to refresh the local account
                                    AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), object : AsyncActionCallback {
                                        override fun onResult(ret: Int, `object`: Any?) {
                                            if (ret == 1) {
                                                val moneyInfo = `object` as AccountInfo
                                                // The freshly loaded object does not yet carry the
                                                // login method. It is copied from the current
                                                // account before setAccountInfo replaces that
                                                // account, so the login type survives.
                                                moneyInfo.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value
                                                moneyInfo.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin
                                                AccountManager.getInstance().setAccountInfo(moneyInfo)
                                                // Only these counters, money and flag fields are
                                                // copied onto the profile's accountInfo. The rest of
                                                // the first load is kept as it was.
                                                accountInfo?.access_count_total = moneyInfo.access_count_total
                                                accountInfo?.access_count_add = moneyInfo.access_count_add
                                                accountInfo?.show_daily_dot = moneyInfo.show_daily_dot
                                                accountInfo?.is_show_profile_code = moneyInfo.is_show_profile_code
                                                accountInfo?.longvideo = moneyInfo.longvideo
                                                accountInfo?.money_voucher = moneyInfo.money_voucher
                                                accountInfo?.money_total = moneyInfo.money_total
                                                accountInfo?.is_music_creator = moneyInfo.is_music_creator
                                                accountInfo?.c_code = moneyInfo.c_code
                                                accountInfo?.dividend_money = moneyInfo.dividend_money
                                                accountInfo?.dividend_shareurl = moneyInfo.dividend_shareurl
                                                accountInfo?.dividend_wechat = moneyInfo.dividend_wechat
                                                // The tabs and content are revealed only if the
                                                // activity is still alive when this runnable runs.
                                                // The follow-up message 1 is sent regardless, and
                                                // the handler drops it if the activity is finishing.
                                                MainThreadHandler.post(object : Runnable {
                                                    override fun run() {
                                                        if (isActivityAlive2()) {
                                                            setupTabs()
                                                            showContentView()
                                                        }
                                                    }
                                                })
                                                var msg = Message.obtain(anchorHandler, 1)
                                                msg.sendToTarget()
                                            } else {
                                                MainThreadHandler.post(object : Runnable {
                                                    override fun run() {
                                                        if (isActivityAlive2()) {
                                                            showNoNetRetry()
                                                            act.showToast(act.getString(R.string.tips_network_error))
                                                        }
                                                    }
                                                })
                                            }
                                        }
                                    })
                                } else {
                                    // Users at or above the level threshold skip the second load.
                                    // Tabs and content appear right away, and message 1 is queued
                                    // behind them.
                                    setupTabs()
                                    showContentView()
                                    var msg = Message.obtain(anchorHandler, 1)
                                    msg.sendToTarget()
                                }
                            } else {
                                showNoNetRetry()
                                this@UserInfoFragment.act.showToast(
                                        this@UserInfoFragment.act.getString(R.string.tips_network_error))
                            }
                        }
                    })
                }
            })
        } else {
            // For another user, one load is enough. Its loginType is set from the signed-in
            // account before message 1 is queued.
            AccountActionUtil.getAccountInfo(this.uid, object : AsyncActionCallback {
                override fun onResult(ret: Int, `object`: Any?) {
                    anchorHandler?.post(object : Runnable {
                        override fun run() {
                            if (ret == 1) {
                                val info = `object` as AccountInfo
                                accountInfo = info
                                info.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value
                                info.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin
                                // Message 1 is only queued here, while setupTabs and
                                // showContentView run immediately in this runnable. As a result,
                                // applyAccountInfo always sees the tabs already built.
                                var msg = Message.obtain(anchorHandler, 1)
                                msg.sendToTarget()
                                setupTabs()
                                showContentView()
                            } else {
                                showNoNetRetry()
                                // The toast needs a live activity and an attached fragment,
                                // because getString requires the fragment to be added.
                                if (isActivityAlive2() && isAdded()) {
                                    act.showToast(getString(R.string.tips_network_error))
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * True only while the fragment has an activity that is neither destroyed nor finishing. Every
     * view update that may arrive late checks this first.
     */
    private fun isActivityAlive2(): Boolean {
        val activity = this.getActivity()
        return activity != null && !activity.isDestroyed() && !activity.isFinishing()
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.first_chat_layout -> {
                // Tapping the tip's background only dismisses it. Tapping its button, handled
                // next, also opens the chat with this profile's uid. Both mark the tip as seen.
                this.firstChatLayout?.setVisibility(View.GONE)
                ConfigManager.getInstance().setChatFirstShow()
                return
            }
            R.id.chat_first_button -> {
                this.firstChatLayout?.setVisibility(View.GONE)
                ConfigManager.getInstance().setChatFirstShow()
                ChatActivity.start(this.getActivity() as Context?, this.uid)
                return
            }
            R.id.img_bg_anchor_title -> {
                if (this.showInvite) {
                    InviteFriendsActivity.start(this.getActivity() as Context?, 1)
                } else {
                    this.act.onBackPressed()
                }
                return
            }
            // The share URL comes from the signed-in account, while title, picture and description
            // are read from the viewed account's shareUrl query parameters. A dialog that is
            // already added blocks a second one. The share type is 530 on one's own profile and
            // 531 on someone else's.
            R.id.user_info_share -> {
                var data = VideoDataInfo()
                data.shareUrl = AccountManager.getInstance().getCurrentAccount().shareUrl
                data.hasTwoText = true
                var uri = Uri.parse(this.accountInfo?.shareUrl)
                data.title = uri.getQueryParameter("title")
                data.captureUrl = uri.getQueryParameter("pic")
                data.uname = uri.getQueryParameter("desc")
                if (this.shareDialog != null && this.shareDialog?.isAdded()!!) {
                    return
                }
                var share_type = if (this.isSelf()) 530 else 531
                if (this.shareDialog == null) {
                    this.shareDialog = ShareDialogFragment.newInstance(share_type)
                } else {
                    this.getActivity()?.getSupportFragmentManager()?.beginTransaction()?.remove(this.shareDialog as Fragment?)
                }
                this.shareDialog?.setShareType(share_type)
                this.shareDialog?.setShareFrom(0)
                this.shareDialog?.setVideoInfo(data)
                this.shareDialog?.show(this.getActivity()!!.getSupportFragmentManager(), "ShareDialog")
                return
            }
            R.id.user_chat_entry -> {
                // This icon opens EarningsActivity. onOffsetChanged and onCreateView keep the icon
                // GONE.
                EarningsActivity.start(this.getContext())
                return
            }
            R.id.user_info_setting -> {
                // On one's own profile, settings open SettingAct with the coc extras. On another
                // user's profile, the block-or-report dialog opens instead. Each path reports its
                // own tracer event.
                if (this.isSelf()) {
                    var intent = Intent(this.getContext(), SettingAct::class.java)
                    intent.putExtra("extra_coc_value", this.cocValue)
                    intent.putExtra("extra_coc_max", this.cocMax)
                    intent.putExtra("extra_coc_min", this.cocMin)
                    this.getContext()?.startActivity(intent)
                    BaseTracerImpl("shorts_40025").report()
                } else {
                    BaseTracerImpl("shorts_pmore").report()
                    this.showSettingsDialog()
                }
                return
            }
            R.id.to_wechat_group -> {
                if (this.getContext() == null) {
                    return
                }
                // dividend_wechat is null until accountInfo has loaded, and it is passed to the
                // dialog as is.
                val wechat = accountInfo?.dividend_wechat
                UserInviteToWechatDialog(this.getContext()!!, wechat).showDialog()
                BaseTracerImpl("shorts_new_geren").setInt("action", 3).report()
            }
            else -> return
        }
    }

    /**
     * DataController reports follow changes for every uid it watches. Only changes for this
     * profile's uid are applied. The header is re-bound through MainThreadHandler so the view
     * update runs on the main thread.
     */
    override fun onRelationChanged(uid: String?, followType: Int, isApplyFollow: Int) {
        if (!TextUtils.isEmpty(uid) && TextUtils.equals(uid, this.uid)) {
            this.accountInfo?.isFollow = AccountInfo.isFollowTypeActive(followType)
            this.isFollowing = AccountInfo.isFollowTypeActive(followType)
            this.accountInfo?.followType = followType
            this.accountInfo?.isApplyFollow = isApplyFollow
            MainThreadHandler.post(object : Runnable {
                override fun run() {
                    if (aboutLayout != null && accountInfo != null) {
                        aboutLayout?.bindAccountInfo(accountInfo, this@UserInfoFragment.uid)
                    }
                }
            })
        }
    }

    /**
     * Does nothing after the activity is gone or when the no-net layout is not showing.
     */
    internal fun hideNoNet() {
        if (!this.isActivityAlive2()) return
        if (this.noNetPresenter != null) {
            if (this.noNetPresenter?.isShowing()!!) {
                this.noNetPresenter?.hide()
            }
        }
    }

    /**
     * Loading state: the spinner is visible, the content is hidden and any no-net layout is
     * removed. showContentView and showNoNetRetry are the two ways out of this state.
     */
    private fun showLoading6() {
        if (!this.isActivityAlive2()) return
        this.loadingView?.setVisibility(View.VISIBLE)
        this.contentView?.setVisibility(View.GONE)
        this.hideNoNet()
    }

    private fun updateHeaderAccount() {
        this.aboutLayout?.bindAccountInfo(accountInfo, uid)
    }

    /**
     * A guard with a non-empty avatar sets the guardian icon. Otherwise the icon is cleared, and
     * the header is re-bound in both cases.
     */
    override fun onGuardInfoUpdated(bean: GuardinInfoMessage.GuardInfoBean?) {
        if (bean != null) {
            if (bean.hasGuard && !TextUtils.isEmpty(bean.myGuard.avatar)) {
                topFansData?.guardianIconUrl = bean.myGuard.avatar
            } else {
                topFansData?.guardianIconUrl = null
            }
            this.updateHeaderAccount()
        }
    }

    /**
     * Only an error about the signed-in user's own uid opens AnchorAct. Empty uids and other
     * users' uids are ignored.
     */
    override fun onGuardError(uid: String?) {
        if (TextUtils.isEmpty(uid)) {
            return
        }
        val activity = this.act
        if (activity.isFinishing()) return
        if (uid == AccountManager.getInstance().getUid()) {
            AnchorAct.launch(activity, uid as String, this.sourceType)
        }
    }

    /**
     * toggleFollow flips isFollowing, so each branch presets the opposite of what it wants. With
     * ignored true, false flips to true and the user is followed. Picking option 3 in the dialog
     * presets true, which flips to false and unfollows.
     */
    override fun onFollowClick(ignored: Boolean) {
        if (ignored) {
            this.isFollowing = false
            this.showLoading()
            this.toggleFollow()
        } else {
            val followingDialog = DialogUtils.createAnchorChoseDialog(this.getActivity() as Activity?,
                    object : AsyncActionCallback {
                        override fun onResult(ret: Int, `object`: Any?) {
                            val opt = `object` as Int
                            if (3 == opt) {
                                isFollowing = true
                                showLoading()
                                toggleFollow()
                            }
                        }
                    })
            if (followingDialog != null) {
                followingDialog.show()
            }
        }
    }

    /**
     * Updates the state optimistically before the request: it reports kid 1 when starting to
     * follow and kid 2 when unfollowing, flips isFollowing and mirrors it into accountInfo.
     * Success updates counts, header and listeners. Failure flips everything back. With no
     * accountInfo loaded, nothing happens.
     */
    private fun toggleFollow() {
        val kid: Int
        if (this.accountInfo != null) {
            if (!this.isFollowing) {
                kid = 1
            } else {
                kid = 2
            }
            BaseTracerImpl("shorts_110002").setInt("kid", kid).report()
            this.isFollowing = !this.isFollowing
            accountInfo?.isFollow = this.isFollowing
            if (accountInfo?.isFollow!!) {
                // 跟踪
                AccountUtil.reportFollow(2, 5, accountInfo?.uid, AccountManager.getInstance().getUid())
            }
            FollowCommonManager.follow(this.uid, this.isFollowing,
                    object : FollowCommonManager.FollowCommonCallBack {
                        override fun onSuccess(`object`: Any, succuess: Boolean) {
                            // Callback results are posted onto anchorHandler, so follow state and
                            // views change on the handler's thread.
                            anchorHandler?.post(object : Runnable {
                                override fun run() {
                                    hideLoading()
                                    if (succuess) {
                                        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                                                .setProfileClose(uid, false)
                                        // The suggestion impression is reported only after a
                                        // successful follow when more than three recommended
                                        // friends are loaded.
                                        if (topFansData != null && topFansData?.recommendData != null && topFansData?.recommendData?.friends != null &&
                                                (topFansData?.recommendData?.friends?.size ?: 0) > 3
                                        ) {
                                            reportSuggestShow()
                                        }
                                    }
                                    updateFollowerCount()
                                    if (aboutLayout != null && accountInfo != null) {
                                        accountInfo?.isFollow = succuess
                                        aboutLayout?.bindAccountInfo(accountInfo, uid)
                                    }
                                    // Broadcasts the outcome for this uid. This fragment's own
                                    // AnchorActdoFavorEvent handler uses it to update the matching
                                    // recommended friend's state.
                                    var info = AnchorActdoFavorEvent(uid, succuess)
                                    EventBus.getDefault().post(info)
                                }
                            })
                        }

                        override fun onFailure() {
                            anchorHandler?.post(object : Runnable {
                                override fun run() {
                                    hideLoading()
                                    isFollowing = !isFollowing
                                    accountInfo?.isFollow = isFollowing
                                    aboutLayout?.bindAccountInfo(accountInfo, uid)
                                }
                            })
                        }
                    })
        }
    }

    /**
     * Adjusts the follower count by one in the direction of isFollowing. For example, 10 followers
     * become 11 after a follow or 9 after an unfollow. The count is mirrored into topFansData and
     * the header. When sourceType is TYPE_THREE or TYPE_FOUR, FollowAdapter lists are also told
     * about the change.
     */
    private fun updateFollowerCount() {
        if (this.accountInfo != null) {
            var follower = this.accountInfo?.follower!!
            if (this.isFollowing) {
                ++follower
            } else {
                --follower
            }
            accountInfo?.follower = follower
            topFansData?.accountInfo = this.accountInfo
            this.aboutLayout?.bindAccountInfo(this.accountInfo, this.uid)
            if (this.sourceType == UserInfoFragment.getTypeFour()
                    || this.sourceType == UserInfoFragment.getTypeThree()
            ) {
                EventBus.getDefault().post(FollowAdapter.FollowAdapterMsg(accountInfo?.uid, this.isFollowing))
            }
        }
    }

    override fun onOwnAvatarClick() {
        if (this.getActivity() is AnchorAct) {
            (this.getActivity() as AnchorAct).goBackToChat()
        }
    }

    /**
     * The dialog is created lazily once and reused. The large avatar URL is preferred, and the
     * regular one is used when the large one is empty.
     */
    override fun onOtherAvatarClick() {
        if (this.headerDialog == null) {
            this.headerDialog = UserHeaderDialog()
        }
        if (accountInfo == null || headerDialog == null) {
            return
        }
        var url = if (TextUtils.isEmpty(this.accountInfo?.bigHeadImgUrl))
            this.accountInfo?.headImgUrl else this.accountInfo?.bigHeadImgUrl
        this.headerDialog?.showForUrl(this.getActivity(), url)
    }

    /**
     * The header reports where its chat entry was laid out, and the first-chat tip is aligned to
     * it. Example with a status bar of 60: a rect at (600, 300) puts the button's margins at (600,
     * 240). With intrinsicWidth 80 and an image 40 wide, the arrow starts at 600 + 40 − 20 = 620.
     * The fade only starts once a non-zero width is reported.
     */
    override fun onChatEntryLayout(rect: Rect, intrinsicWidth: Int, intrinsicHeight: Int, isLayoutDirectionRtl: Boolean) {
        if (this.isSelf()) return
        var lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The top margin subtracts the status-bar height from rect.top so the tip lines up over
        // the chat entry in the tip's own layout.
        lp.setMargins(rect.left, rect.top - DimenUtils.getStatusBarHeight(), 0, DimenUtils.dp2px(5.0f))
        this.firstChatButton?.setWidth(intrinsicWidth)
        this.firstChatButton?.setHeight(intrinsicHeight)
        this.firstChatButton?.setLayoutParams(lp)
        this.firstChatButton?.setSelected(isLayoutDirectionRtl)
        this.firstChatButton?.setOnClickListener(this)
        var lp2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimenUtils.dp2px(50.0f))
        val middleWidth = rect.left + intrinsicWidth / 2
        // Before the image has been measured its width is 0, so the arrow's start edge sits on the
        // button's centre line.
        val i = (this.firstChatImage?.getWidth() ?: 0) / 2
        val marginStart = middleWidth - i
        val marginTop = rect.top + intrinsicHeight + DimenUtils.dp2px(5.0f) - DimenUtils.getStatusBarHeight()
        lp2.setMargins(marginStart, marginTop, 0, DimenUtils.dp2px(9.0f))
        this.firstChatImage?.setLayoutParams(lp2)
        if (intrinsicWidth != 0 && !this.chatTipShown && !ConfigManager.getInstance().isChatFirstShow()) {
            this.firstChatLayout?.setVisibility(View.VISIBLE)
            this.chatTipShown = true
            // A 2 s fade from 0 to 1 of the arrow image and text. The tip becomes clickable only
            // when the fade ends or is cancelled, so taps during the fade do nothing.
            this.fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
            this.fadeAnimator?.setDuration(2000)
            this.fadeAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    firstChatImage?.setAlpha(animation.getAnimatedValue() as Float)
                    firstChatText?.setAlpha(animation.getAnimatedValue() as Float)
                }
            })
            this.fadeAnimator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    firstChatButton?.setEnabled(true)
                    firstChatLayout?.setEnabled(true)
                }

                override fun onAnimationCancel(animation: Animator) {
                    firstChatButton?.setEnabled(true)
                    firstChatLayout?.setEnabled(true)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            this.fadeAnimator?.start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (this.fadeAnimator != null) {
            this.fadeAnimator = null
        }
        // Pairs with the setup in onCreateView. The view callback presenter is released and
        // EventBus is unregistered, and onCreateView registers both again if a new view is built.
        // The header's layout listener is detached so the old header stops posting size events.
        UserCachePresenter.getInstance().release()
        EventBus.getDefault().unregister(this)
        if (this.aboutLayout != null) {
            this.aboutLayout?.removeOnLayoutChangeListener(this.layoutChangeListener)
        }
    }

    override fun onFollowCountChanged() {
        this.aboutLayout?.updateFollowingCount()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results reach the share dialog only on another user's profile, and only while
        // its dialog window exists.
        if (!this.isSelf() && this.shareDialog != null) {
            val shareDialog = this.shareDialog
            if (shareDialog?.getDialog() != null) {
                shareDialog?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onUserChanged(userInfo: UserInfo?) {
    }

    override fun onUserAdded(userInfo: UserInfo?) {
    }

    // Conversations do not show on a profile.
    override fun onConversationChanged(action: Int, userIds: ArrayList<String>?) {
    }

    /**
     * Opens the share dialog for ShareEvent, on other users' profiles only, and not while one is
     * already added. Action 1 shares an image (type 522, from 1, fixed share URL resource, marked
     * dirty), action 2 shares a video as type 518, and action 3 as type 525. Any other action
     * returns without showing anything.
     */
    fun onEventMainThread(intent: ShareEvent) {
        if (this.isSelf()) return
        if (this.shareDialog != null && this.shareDialog?.isAdded()!!) {
            return
        }
        if (this.shareDialog == null) {
            this.shareDialog = ShareDialogFragment.newInstance(518)
        }
        this.shareDialog?.setTypes(intent.getTypes())
        if (intent.getAction() == 1) {
            this.shareDialog?.setShareType(522)
            this.shareDialog?.setShareFrom(1)
            val dataInfo = VideoDataInfo()
            dataInfo.captureUrl = intent.getImageUrl()
            dataInfo.shareUrl = this.getString(R.string.liveme_url)
            this.shareDialog?.setVideoInfo(dataInfo)
            this.shareDialog?.markDirty()
        } else if (intent.getAction() == 2) {
            this.shareDialog?.setShareType(518)
            this.shareDialog?.setShareFrom(0)
            this.shareDialog?.setVideoInfo(intent.getVideoInfo())
        } else if (intent.getAction() == 3) {
            this.shareDialog?.setShareType(525)
            this.shareDialog?.setShareFrom(0)
            this.shareDialog?.setVideoInfo(intent.getVideoInfo())
        } else {
            return
        }
        if (this.shareDialog != null) {
            this.shareDialog?.show(this.getActivity()!!.getSupportFragmentManager(), "ShareDialog")
        }
    }

    override fun onUserRemoved(userInfo: UserInfo?) {
    }

    override fun onGuardMessage(msg: GuardinMsgContent?) {
    }

    override fun onGuardMessageShown(msg: GuardinMsgContent?) {
    }

    override fun onGuardDialogClosed() {
    }

    /**
     * Finds the recommended friend whose uid matches the event and sets its state to 1 when
     * favored or 0 otherwise, then re-binds the header. Only the first match is changed.
     */
    fun onEventMainThread(anchorActdoFavorEvent: UserInfoFragment.AnchorActdoFavorEvent) {
        if (this.isSelf()) {
            return
        }
        if (this.topFansData == null || this.topFansData?.recommendData == null || this.topFansData?.recommendData?.friends == null) return
        if ((this.topFansData?.recommendData?.friends?.size ?: 0) < 0) {
            return
        }
        var friends = this.topFansData!!.recommendData.friends
        for (i in 0 until friends.size) {
            var friend = this.topFansData!!.recommendData.friends.get(i)
            if (friend != null && TextUtils.equals(friend.ainfo.uid, anchorActdoFavorEvent.uid)) {
                friend.state = (if ((anchorActdoFavorEvent.favored)) 1 else 0)
                this@UserInfoFragment.updateHeaderAccount()
                break
            }
        }
    }

    fun onEventMainThread(deleted: VisitorListAct.VisitorDelete) {
        if (!this.isSelf()) {
            // The header is told whether this visitor entry was deleted, on other users' profiles
            // only.
            this.aboutLayout?.setDeleteMe(deleted.isDelete())
        }
    }

    fun onEventMainThread(callBack: ShareCallBackEvent) {
        if (this.isSelf()) {
            return
        }
        // A share callback with resultCode 0 and state 1 sends AnchorShareMessage for this
        // profile's uid.
        if (callBack.resultCode == 0) {
            if (callBack.state == 1) {
                if (!TextUtils.isEmpty(this.uid)) {
                    val msg = AnchorShareMessage(this.uid)
                    HttpManager.getInstance().add(msg as HttpMsg?)
                }
            }
        }
    }

    /**
     * Reveals the tab strip and pager once. It then posts the combined height of header and tab
     * strip, keyed by the activity's hash code, so listeners can size their content. For example,
     * a header of 420 and tabs of 48 report 468.
     */
    private fun showTabs() {
        if (!isActivityAlive2()) return
        if (!tabShown) {
            tabShown = true
            if (this.tabLayout == null || this.tabLayout?.getVisibility() != View.VISIBLE) {
                this.tabLayout?.setVisibility(View.VISIBLE)
            }
            if (this.viewPager == null || this.viewPager?.getVisibility() != View.VISIBLE) {
                this.viewPager?.setVisibility(View.VISIBLE)
            }
            StringBuilder("showTab mHeaderHeight ").append(headerHeight).append(" mTabLayout ")
                    .append(tabLayout!!.measuredHeight)
            EventBus.getDefault().post(HeaderLayoutSizeEvent(getActivity()?.hashCode() ?: 0, headerHeight + tabLayout!!.measuredHeight))
        }
    }

    /**
     * Rewrites the type-1 tab label with the reference count for this uid. It returns early until
     * setupTabs has built the adapter and titles.
     */
    fun onEventMainThread(event: UserVideoCountEvent) {
        if (this@UserInfoFragment.pagerAdapter == null || this@UserInfoFragment.titles.size <= 0) {
            return
        }
        for (titleBean in this@UserInfoFragment.titles) {
            if (titleBean.type == 1) {
                var title = this@UserInfoFragment.getString(R.string.user_video_count)
                // The video count is taken from HomePageDataMgr for this uid, not from the event.
                title = String.format(title, HomePageDataMgr.getInstance().getRefCount(this@UserInfoFragment.uid))
                titleBean.title = title
                tabViewMap.get(titleBean.type).setText(titleBean.title)
                this@UserInfoFragment.showTabs()
                this@UserInfoFragment.pagerAdapter?.notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Rewrites the type-2 tab label with event.count. The music tab exists only for creators, so
     * for non-creators the label part is skipped.
     */
    fun onEventMainThread(event: UserMusicCountEvent) {
        if (this@UserInfoFragment.pagerAdapter != null && this@UserInfoFragment.titles.size > 0) {
            var exists = false
            var titleBean: TitleBean? = null
            for (tb in this@UserInfoFragment.titles) {
                if (tb.type == 2) {
                    titleBean = tb
                    exists = true
                    break
                }
            }

            if (exists && titleBean != null) {
                var title = this@UserInfoFragment.getString(R.string.user_music_count)
                title = String.format(title, event.count)
                titleBean.title = title
                tabViewMap.get(titleBean.type).setText(titleBean.title)
                this@UserInfoFragment.showTabs()
                this@UserInfoFragment.pagerAdapter?.notifyDataSetChanged()
            }
        }
        // without music, switch once to the second page
        if (event.count == 0 && !musicTabSelected) {
            musicTabSelected = true
            // For creators, index 0 is the music page and index 1 the feed page, so this moves to
            // the feed.
            this@UserInfoFragment.viewPager?.setCurrentItem(1)
            this@UserInfoFragment.pagerAdapter?.notifyDataSetChanged()
        }
    }

    fun onFeedVisibilityChanged(visbilityChanged: Boolean) {
        if (this@UserInfoFragment.feedFragment != null) {
            this@UserInfoFragment.feedFragment?.onVisibilityChanged(visbilityChanged)
        }
    }

    /**
     * When get_form_profile is false, the edit screen is not opened. The profile is first
     * reloaded: a network check, then one AccountRefreshTask posted with requesting as the guard
     * against duplicate taps. Otherwise EditAttribActivity opens directly.
     */
    override fun onEditProfileClick() {
        if (!AccountManager.getInstance().getCurrentAccount().get_form_profile) {
            if (!KNetUtils.isNetworkAvailable()) {
                Toast.makeText(this.act as Context, R.string.tips_network_error,
                        Toast.LENGTH_SHORT).show()
                return
            }
            if (!this@UserInfoFragment.requesting) {
                this@UserInfoFragment.requesting = true
                anchorHandler?.post(AccountRefreshTask(this))
            }
        } else {
            val toEdit = Intent(this@UserInfoFragment.act as Context, EditAttribActivity::class.java)
            this@UserInfoFragment.act.startActivity(toEdit)
            BaseTracerImpl("shorts_40005").report()
        }
    }

    /**
     * Stores the groups on the shared Information object and publishes it under the key built from
     * uid and the activity hash code. A null list is ignored, unlike an empty one, which clears
     * the groups.
     */
    private fun setInformationGroups(groups: List<GroupDetailBo>?) {
        if (groups != null) {
            if (this.information == null) {
                this.information = PersonalInformationCard.Information()
            }
            this.information?.groups = groups
            HomePageDataMgr.getInstance().setPersonalInfo(HomePageDataMgr.getAnchorPageDataKey(this.uid,
                    getActivity()?.hashCode() ?: 0), this.information)
        }
    }

    /**
     * Runs from message 1 after each successful load. It queries third-party bindings when
     * isBindThird is 1, sets isBlockedFlag from blockState, fills the title name and verify icon,
     * takes the follow state from followType on other users' profiles, and re-binds the header.
     */
    private fun applyAccountInfo() {
        var enable: Boolean
        if (accountInfo != null) {
            if (accountInfo!!.isBindThird == 1 && accountInfo != null && this.snsBindPresenter != null) {
                this.snsBindPresenter?.queryBindInfo(accountInfo!!, object : AsyncActionCallback {
                    override fun onResult(ret: Int, `object`: Any?) {
                    }
                })
            }
            if (accountInfo == null || accountInfo!!.blockState != 1) {
                enable = false
            } else {
                enable = true
            }
            this.isBlockedFlag = enable
            // The title name is enabled and filled only for a non-empty nickname. An empty one
            // leaves the previous text.
            if (!TextUtils.isEmpty(accountInfo?.nickName)) {
                this.nameView?.setEnabled(true)
                this.nameView?.setText(accountInfo?.nickName)
            }
            if (AccountInfo.isVerified(accountInfo!!.is_verified!!)) {
                this.verifyView?.setImageResource(AccountInfo.getVerifiedIcon(accountInfo!!.is_verified!!))
            } else {
                this.verifyView?.setVisibility(View.GONE)
            }
            if (!this.isSelf()) {
                this.isFollowing = AccountInfo.isFollowTypeActive(accountInfo!!.followType!!)
                this.accountInfo?.isFollow = this.isFollowing
            }
            this.aboutLayout?.bindAccountInfo(accountInfo, this.uid)
        }
    }

    /**
     * Publishes the loaded account through the same Information object and key as
     * setInformationGroups, so groups and account stay together. It also hands the account to
     * topFansData and the header.
     */
    private fun updateInformation() {
        if (this.information == null) {
            this.information = PersonalInformationCard.Information()
        }
        this.information?.account = accountInfo
        HomePageDataMgr.getInstance().setPersonalInfo(HomePageDataMgr.getAnchorPageDataKey(this.uid,
                getActivity()?.hashCode() ?: 0), this.information)
        this.topFansData?.accountInfo = accountInfo
        this.aboutLayout?.bindAccountInfo(accountInfo, this.uid)
    }

    private fun hideVideoWalletGuide() {
        if (this.act is VideoShortActivity) {
            (this.act as VideoShortActivity).hideWalletGuide()
        }
    }

    /**
     * Builds the pages once, and only while the fragment is added, since getString needs that. For
     * creators the order is music (type 2, count 0) then video (type 1), with a yellow indicator.
     * For everyone else there is a single video tab with a transparent indicator. titles and
     * fragments are filled in the same order so their indexes match.
     */
    private fun setupTabs() {
        if (this.videoCountLoaded) return
        if (!this.isAdded()) return
        this.videoCountLoaded = true
        var videoCount: String
        var musicCount: String
        videoCount = this.getString(R.string.user_video_count)
        videoCount = String.format(videoCount, HomePageDataMgr.getInstance().getRefCount(this.uid))
        musicCount = this.getString(R.string.user_music_count)
        musicCount = String.format(musicCount, 0)
        this.titles.clear()

        if (this.isCreator()) {
            this.titles.add(TitleBean(2, musicCount))
            this.titles.add(TitleBean(1, videoCount))
            this.tabLayout?.setSelectedIndicatorColors(*intArrayOf(Color.parseColor("#FFFFD500")))
        } else {
            this.titles.add(TitleBean(1, videoCount))
            this.tabLayout?.setSelectedIndicatorColors(*intArrayOf(Color.parseColor("#00000000")))
        }
        // A new feed fragment is created on this single pass. Page instances are then reused by
        // UserFragmentAdapter.getItem.
        feedFragment = UserFeedFragment.newInstance(this.uid)
        val fragments = this.fragments
        if (this.isCreator()) {
            musicFragment = UserMusicFragment.newInstance(this.uid)
            fragments.add(musicFragment!!)
            fragments.add(this.feedFragment!!)
        } else {
            fragments.add(this.feedFragment!!)
        }
        this.pagerAdapter = UserFragmentAdapter(
                this.getChildFragmentManager(), this.fragments, titles)
        this.viewPager?.setAdapter(this.pagerAdapter)
        this.tabLayout?.setViewPager(this.viewPager)
        // A limit of 2 keeps both possible pages alive while switching tabs.
        this.viewPager?.setOffscreenPageLimit(2)
        // tabViewMap is filled after setViewPager has created the tab views. Each title TextView
        // is keyed by its TitleBean type so later count events can find it.
        for (i in this.titles.indices) {
            tabViewMap.put(titles[i].type, tabLayout?.getTabAt(i)?.findViewById<TextView>(R.id.tab_title))
            StringBuilder("i ").append(i).append(' ').append(" title ").append(titles[i])
                    .append(" hashcode ").append(tabLayout?.getTabAt(i)?.findViewById<View>(R.id.tab_title))
        }
        // With only the feed page there is no page change to announce it, so the feed is told
        // directly that it is the current page.
        if (this.fragments.size == 1 && this.fragments[0] is UserFeedFragment) {
            feedFragment?.onIndexChanged("UserFeedFragment")
        }
    }

    /**
     * Leaves the loading state: the no-net layout and the spinner are hidden and the content is
     * shown. Nothing changes once the activity is gone.
     */
    private fun showContentView() {
        if (!this.isActivityAlive2()) return
        this.hideNoNet()
        if (this.isActivityAlive2()) {
            this.loadingView?.setVisibility(View.GONE)
        }
        this.contentView?.setVisibility(View.VISIBLE)
    }

    fun onGroupMembersChanged(groupId: Int, uidList: ArrayList<String>?) {
    }

    /**
     * Shows the network-error layout with a retry button and hides the content. Retry calls
     * requestAccountInfo(true), which bypasses the 10 s self-profile throttle.
     */
    private fun showNoNetRetry() {
        if (!this.isActivityAlive2()) return
        this.noNetPresenter?.setContent(R.string.notwork_error,
                R.string.vcall_host_hint_dialog_button_try, R.drawable.no_net_img)
        this.noNetPresenter?.setOnRetryClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@UserInfoFragment.onNoNetRetryClick()
            }
        })
        this.noNetPresenter?.getLayout()?.setBackgroundColor(Color.parseColor("#FFF6F6F6"))
        this.noNetPresenter?.show()
        this.contentView?.setVisibility(View.GONE)
    }

    private fun onNoNetRetryClick() {
        this@UserInfoFragment.requestAccountInfo(true)
    }

    private fun blockCurrentUser() {
        BlacklistManager.blockUser(this.accountInfo?.uid, object : AsyncActionCallback {
            override fun onResult(ret: Int, `object`: Any?) {
            }
        })
    }

    private fun reportSuggestShow() {
        val compensatoryTracerImpl = BaseTracerImpl(
                "shorts_followsuggest_profile").setString("datatype", "1").setString("action", "1")
        compensatoryTracerImpl.setString("userid2", AccountManager.getInstance().getUid())
                .setString("f_userid", this.uid).report()
    }

    private fun showSettingsDialog() {
        if (this.accountInfo == null) {
            return
        }
        AccountInfo.isFollowTypeActive(this.accountInfo!!.followType!!)
        val app = BloodEyeApplication.getInstance().getApplicationContext()
        // The preference file name ends with the signed-in uid, so each account reads its own
        // list.
        val prefName = "notifi_mamager_sp_name" + AccountManager.getInstance().getUid()
        val preferences = app.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val uid = preferences.getString("notifi_blacklist", "")
        // Splits the stored comma-separated uids and drops trailing empty parts. For example,
        // "12,34," gives ["12","34"]. An empty string gives [""], which the check below skips.
        val arr = uid.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        if (arr.size > 0 && !TextUtils.isEmpty(arr[0])) {
            for (i in arr.indices) {
                this.notifiedUids.add(arr[i])
                if (this.accountInfo?.uid != null) {
                    TextUtils.equals(this.accountInfo?.uid, arr[i])
                }
            }
        }
        // The settings dialog for another user's profile. Option one blocks the user and option
        // two opens a report dialog. Both open the login screen first for a signed-out user and
        // stop there.
        val settingsDialog = DialogUtils.createAnchorChoseBlockDialog(this.getActivity() as Activity?,
                object : AsyncActionCallback {
                    override fun onResult(ret: Int, `object`: Any?) {
                        if (ret == 1) {
                            val opt = `object` as Int
                            if (opt == UserInfoFragment.getOptionOne()) {
                                if (this@UserInfoFragment.showLoginIfNeeded()) {
                                    return
                                }
                                BaseTracerImpl("shorts_pmore_c").setInt("kid", 1).report()
                                this@UserInfoFragment.blockCurrentUser()
                            } else if (opt == UserInfoFragment.getOptionTwo()) {
                                if (this@UserInfoFragment.showLoginIfNeeded()) {
                                    return
                                }
                                BaseTracerImpl("shorts_pmore_c").setInt("kid", 2).report()
                                if (this@UserInfoFragment.getActivity() == null) {
                                    return
                                }
                                val reportDialog = DialogUtils.createReportDialog(this@UserInfoFragment.getActivity()!! as Activity
                                        , DialogUtils.TYPE_SECONDARY,
                                        false, object : AsyncActionCallback {
                                    override fun onResult(type: Int, content: Any?) {
                                        // Only a result type of 1 carries a reason string. The
                                        // reason is sent with NetVideoStatUtils.postVideoComment,
                                        // and a toast confirms on success while the activity is
                                        // alive. CMSVideoShotUploader.reportShot is called
                                        // regardless of that result.
                                        if (type != 1) return
                                        val fromUid = AccountManager.getInstance().getUid()
                                        val targetUid = accountInfo?.uid
                                        val reportReason = content as String
                                        NetVideoStatUtils.postVideoComment("", fromUid, targetUid, 1, reportReason,
                                                object : AsyncActionCallback {
                                                    override fun onResult(type: Int, content: Any?) {
                                                        if (type != 1) {
                                                            return
                                                        }
                                                        MainThreadHandler.post(object : Runnable {
                                                            override fun run() {
                                                                if (this@UserInfoFragment.getActivity() is BaseActivity) {
                                                                    var activity = this@UserInfoFragment.getActivity()
                                                                    if (activity != null && !activity.isDestroyed()
                                                                            && !activity.isFinishing()) {
                                                                        (this@UserInfoFragment.getActivity() as BaseActivity).showToast(R.string.report_submit)
                                                                    }
                                                                }
                                                            }
                                                        })
                                                    }
                                                })
                                        CMSVideoShotUploader.reportShot(
                                                this@UserInfoFragment.accountInfo?.uid, reportReason)
                                    }
                                })
                                reportDialog.show()
                            }
                        }
                    }
                })
        if (settingsDialog != null) {
            settingsDialog.show()
        }
    }

    /**
     * Returns true after opening the login screen, which tells the caller to stop. It returns
     * false when already signed in.
     */
    private fun showLoginIfNeeded(): Boolean {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(this.getActivity() as Context?, 0,
                    19)
            return true
        }
        return false
    }

    /**
     * Posted by onEditProfileClick. It holds the fragment weakly, clears the requesting guard and
     * forces a reload past the self-profile throttle.
     */
    private class AccountRefreshTask(fragment: UserInfoFragment) : Runnable {
        private val ref = WeakReference<UserInfoFragment>(fragment)

        override fun run() {
            val fragment = this.ref.get()
            if (fragment != null) {
                fragment.requesting = false
                fragment.requestAccountInfo(true)
            }
        }
    }

    /**
     * Event payload carrying a uid and whether that uid is now followed.
     */
    class AnchorActdoFavorEvent {
        var uid: String
        var favored: Boolean = false

        constructor(uid: String, favored: Boolean) {
            this.uid = uid
            this.favored = favored
        }
    }

    /**
     * Fires on each header layout pass. When the bottom edge moves, it stores the new header
     * height. Once the tab strip has a measured height, it posts the combined size, e.g. a bottom
     * of 420 plus tabs of 48 gives 468, the same event showTabs posts.
     */
    private val layoutChangeListener =
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    if (bottom != oldBottom) {
                        headerHeight = bottom
                        StringBuilder("OnLayoutChangeListener mHeaderHeight ").append(headerHeight)
                                .append(" mTabLayout?.measuredHeight!! ").append(tabLayout!!.measuredHeight)
                        if (tabLayout!!.measuredHeight > 0) {
                            if (!isActivityAlive2()) return
                            EventBus.getDefault().post(HeaderLayoutSizeEvent(getActivity()?.hashCode() ?: 0,
                                    headerHeight + tabLayout!!.measuredHeight))
                        }
                    }
                }
            }

    /**
     * Shares the fragment's own titles and fragments lists, so positions in the pager match the
     * TitleBean order built in setupTabs. getItem returns the existing page instances instead of
     * creating new ones.
     */
    class UserFragmentAdapter(fm: FragmentManager, private val fragments: ArrayList<BaseFra>,
                              private val titles: ArrayList<TitleBean>) :
            FragmentPagerAdapter(fm), ObservablePagerAdapter {

        override fun getCount(): Int {
            return this.fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return this.titles[position].title
        }

        override fun getItem(position: Int): Fragment {
            val fragment = this.fragments[position]
            return fragment
        }

        /**
         * The smooth app bar asks for pages as ObservableFragment. A page of any other type yields
         * null.
         */
        override fun getObservableFragment(position: Int): ObservableFragment? {
            var f: ObservableFragment? = null
            if (this.getItem(position) is ObservableFragment) {
                f = this.getItem(position) as ObservableFragment
            }
            return f
        }
    }
}
