/*
 * Drives one chatroom for a live or replayed video. It connects through the chosen IM delegate,
 * joins the room named by videoId, and handles chat, praise, gift, forbid, admin and interaction
 * events delivered to its EventBus main-thread handlers, pushing results to the ChatFraBase
 * fragment and the IConnectInterface host. Outgoing content passes through filterAndSend, which
 * applies the filter manager and the block and forbid flags. connectState moves from idle to
 * connecting to joined or left, and to closed in destroy, after which add2Chatroom refuses to
 * join. The user's own join message waits for both the join and the contribute info and is sent
 * once.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.NetTimeHelper;
import com.cm.crash.OpLog;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.admin.AdminManager;
import com.cmcm.user.admin.event.AdminOperateEvent;
import com.cmcm.user.hostTag.InteractHostTagContent;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.util.SensitiveWordsUtil;
import com.cmcm.util.SimpleMemory;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.ChatFilterManager;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.event.JoinChatroomEvent;
import com.torrovex.cmvideo.chat.event.LeaveChatroomEvent;
import com.torrovex.cmvideo.chat.event.LiveVideoStopEvent;
import com.torrovex.cmvideo.chat.event.MultiMediaMsgEvent;
import com.torrovex.cmvideo.chat.event.PraiseMsgEvent;
import com.torrovex.cmvideo.chat.event.ReceiveMsgEvent;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.msgcontent.ActressAskFollowerMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AdminForbidMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AnchorLeaveMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AnnounceMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.BaseContent;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMultiMediaMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.FollowActressMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ForbidSpeakMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GhostGameStartMsg;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftsFallMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GlobalForbidMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GuestCountMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.HotValueMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.Interact2MsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractEndMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractEndUserMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractEntryMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractSuccessMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractSwitch2MsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractSwitchMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LeaveChatroomMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LevelUpMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveShareDoneUVMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveShowMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveShowStarMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveStatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveVideoStopMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ManagerMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetGameStartMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetGiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetStarRefreshMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseCountMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PromoteProductMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.RankAnimationMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.RankRefreshMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ReplayMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ShareVideoMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.SystemMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TempletGameStartMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TopFansRankMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.UnFollowActressMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.VoiceLiveThroughPopContent;
import com.torrovex.cmvideo.chat.myvoice.StarJoinChatroomBean;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.HistoryDownloadObserver;
import com.torrovex.cmvideo.chat.request.TokenCheckCallback;
import com.torrovex.cmvideo.chat.request.param.RequestChatForbid;
import com.torrovex.cmvideo.chat.request.param.RequestReportPraise;
import com.torrovex.cmvideo.chat.request.param.VideoPraiseCount;
import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;
import com.torrovex.cmvideo.chat.request.result.ChatHistorySegmentResult;
import com.torrovex.cmvideo.chat.request.result.ContributeInfoResult;
import com.torrovex.cmvideo.chat.request.result.IconListResult;
import com.torrovex.cmvideo.chat.util.CRLog;
import com.torrovex.cmvideo.chat.util.ChatInfocUtil;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentManager;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentRecordData;
import com.torrovex.cmvideo.chat.util.ChatRecordManager;
import com.torrovex.cmvideo.chat.util.DownloadTaskRetry;
import com.torrovex.cmvideo.chat.util.ChatRoomClient;
import com.torrovex.cmvideo.chat.util.JoinCallback;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.DelayManager;
import com.torrovex.cmvideo.chat.vcall.host.HostVCallHintManage;
import com.torrovex.cmvideo.chat.vcall.host.HostVCallListDialog;
import com.torrovex.cmvideo.chat.vcall.host.HostVCallListDialog$6;
import com.torrovex.cmvideo.chat.vcall.host.VCallUser;
import com.torrovex.db.DataManager;
import com.torrovex.money.util.KCoinInfo;
import com.torrovex.push.http.HttpDownload;
import com.raldetix.mojif.bqlive.BQLive;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IMStateMachine {
    public static String tag;
    /**
     * Static switch read by getImType and therefore by the join in add2Chatroom; connection checks
     * go through chatroomIM, which uses the per-instance isCmImChat instead, so the two choices
     * are independent.
     */
    public static boolean useCmIm;
    /**
     * Seconds from SensitiveWordsUtil converted to milliseconds once, at class load; a viewer's
     * multimedia sends closer together than this are refused, e.g. 3 gives 3000 ms.
     */
    private static final int sendIntervalMs = SensitiveWordsUtil.getSameIntervalTime() * 1000;
    /**
     * Delay, in milliseconds, before handler message 1 lowers multiMediaState by one step, letting
     * a repeated file be sent again.
     */
    private static final int repeatDelayMs = SensitiveWordsUtil.getRepeatIntervalTime() * 1000;
    /**
     * Values of connectState: add2Chatroom sets connecting, the join event sets joined or left,
     * destroy sets closed, and connectTask puts it back to idle before reconnecting.
     */
    private final int stateIdle = 0;
    private final int stateConnecting = 1;
    private final int stateJoined = 2;
    private final int stateLeft = 3;
    private final int stateClosed = 4;
    public String uid;
    public String nickName;
    public String headImgUrl;
    public int roomType;
    public int chatroomFlag;
    public String videoId;
    public String anchorUid;
    public boolean isReplay;
    public int chatHistoryIndex;
    /**
     * Set when a join starts; the join handler subtracts it from the current time to report how
     * long joining took.
     */
    public long joinStartTime;
    /**
     * Replaced only by a successful ChatHistoryListResult; a failed result leaves the previous
     * list in place.
     */
    public ArrayList<ChatHistoryListResult.ChatData> chatHistory;
    /**
     * Multiplier for the gold of the user's own gifts when adding to totalContribute; the
     * KCoinInfo handler sets it from goldRate, or back to 1 when the info is null.
     */
    protected int coinRate = 1;
    /**
     * Counts failed joins; once it passes 4 the failure path returns before reporting the join
     * trace.
     */
    private int connectFailCount;
    /**
     * 是否被屏蔽
     */
    private boolean isBlocked;
    /**
     * 管理员设置观众屏蔽
     */
    private boolean isForbidByAdmin;
    /**
     * 是否管理员
     */
    private boolean isAdmin;
    /**
     * Becomes true only when a ContributeInfoResult succeeds; it is one of the gates for sending
     * the user's own join message.
     */
    private boolean hasContributeInfo = false;
    /**
     * Set when the user's own join event arrives; whichever of the join, contribute-info or
     * global-forbid handlers runs last fills in contribution data and sends it.
     */
    private JoinChatroomMsgContent pendingJoinMsg;//本人进入聊天室消息
    /**
     * compareAndSet(false, true) lets exactly one of the three send paths actually send
     * pendingJoinMsg, whatever order the events arrive in.
     */
    private AtomicBoolean joinSent = new AtomicBoolean(false);//加入聊天室消息是否已发送
    /**
     * Three-slot buffer in the shape replayHistory expects: slots 0 and 1 bound the entries to
     * replay and slot 2 is compared with the last index to tell whether more history remains.
     */
    public int[] segmentPositions = new int[3];
    /**
     * Both start from the server's contribute value; totalContribute then grows with each own gift
     * while contribute keeps the server value for join messages.
     */
    private int contribute = 0;
    private int totalContribute = 0;
    /**
     * Flag string from the server, stamped on own outgoing content; own gifts pass it through
     * withLastFlagSet and guard messages replace its first flag.
     */
    private String rewardRight;
    /**
     * Grows only on the viewer side with own praise, and is reported with the video id when
     * destroy runs.
     */
    private int praiseTotal = 0;//记录直播观看过程中的点赞总数
    /**
     * Highest thousands bucket of praiseTotal already handled, so each bucket is considered once.
     */
    private int praiseMilestone = 0;//点赞里程碑
    /**
     * Host-side tally of other users' praise, plus 1000 for each gift with animation type 1001; a
     * ResetCounterNotification of type 1 replaces it.
     */
    public int praiseCounter = 0;
    /**
     * Uses 0 before any star milestone, -1 after the 1000 message, -2 after the 5000 message, then
     * the last announced multiple of 10000 divided by 10000.
     */
    private int praiseStarMilestone = 0;

    /**
     * Each viewer milestone message for 100 and 500 praises goes out at most once per machine.
     */
    private boolean milestone100Sent = false, milestone500Sent = false;
    /**
     * Next join count at which the host announces the guest count; it doubles each time it is
     * reached or passed: 50, 100, 200, and so on.
     */
    private int guestCountThreshold = 50;
    /**
     * Package-visible so the icon-list callback can add the viewers it replays; join events and
     * reset notifications also change it.
     */
    int joinedCount = 0;
    private int shareCount;
    /**
     * Counts host requests to follow; only the first one can be shown.
     */
    private int askFollowerCount = 0;
    /**
     * The chat delay is measured and reported at most once per machine.
     */
    private boolean delayReported = false;
    /**
     * A follow and an unfollow message are each sent at most once per machine.
     */
    private boolean followSent = false, unfollowSent = false;

    private int hotLevel;//主播热度等级
    private int minGiftGold;//可以展示的最低礼物钻石数
    /**
     * Chooses the delegate that chatroomIM returns, and so decides which connection the connect
     * checks and listeners use.
     */
    private boolean isCmImChat = false;
    private Context context;
    ChatFraBase chatFragment;
    private IConnectInterface connectInterface;
    private SharedPreferences prefs;

    private int multiMediaState = 0;// 重复点猪相关，0:空闲，1：第一次点猪，2：发送了两次点猪
    private long lastMultiMediaTime = 0L;//上一次点猪的时间
    private String lastMultiMediaName;//上一次点猪的文件名
    /**
     * Message 1 arrives repeatDelayMs after a multimedia send and lowers multiMediaState by one,
     * so a state of 2 returns to idle after two such messages. The no-argument Handler binds to
     * the looper of the thread that builds the machine.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Decrements without going below 0, so an extra queued message in the idle
                    // state has no effect.
                    multiMediaState = multiMediaState > 0 ? --multiMediaState : 0;
                    break;
            }
        }
    };

    /**
     * Decides where KCoinInfo goes: true sends it to the fragment, false to the context when that
     * context implements IConnectInterface.
     */
    private boolean useActivityCallback = true;
    /**
     * isAnchor switches on host-side behaviour throughout; globalForbidden, while true, blocks
     * every outgoing type except praise, gifts and bonus.
     */
    private boolean isAnchor, globalForbidden;

    /**
     * Starts idle; see the state constants above for the moves.
     */
    private int connectState = stateIdle;
    /**
     * Set once this machine's join is confirmed; cleared by a kick in the praise handler and by
     * connectTask, so the next send or connect attempt joins again.
     */
    private boolean isJoinedChatroom;
    private String sourceTag;
    public static String getTag() {
        return tag;
    }

    public static IMManager.IMDelegate getImDelegate() {
        return IMManager.getDelegate(getImType());
    }

    public static void addMessageReceiveListener(IMManager.MessageReceiveListener listener) {
        IMManager.addMessageReceiveListener(listener);
    }

    public static boolean isCmIm() {
        return useCmIm;
    }

    /**
     * Maps the static switch to a delegate type, used by getImDelegate and by the join call.
     */
    public static IMManager.IMType getImType() {
        return useCmIm ? IMManager.IMType.CMIM : IMManager.IMType.RONGYUN;
    }

    /**
     * The fragment must not be null: its roomState seeds hotLevel. Registering connectListener
     * here means a later connection triggers connectChatRoom even if no join was asked for yet.
     */
    public IMStateMachine(Context context, ChatFraBase lfs, IConnectInterface connectInterface,
                          boolean isReplay, String sourceTag, boolean isCmImChat) {
        this.context = context;
        this.chatFragment = lfs;
        this.connectInterface = connectInterface;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        this.isReplay = isReplay;
        this.isAnchor = false;
        this.sourceTag = sourceTag;
        this.hotLevel = this.chatFragment.roomState;
        this.minGiftGold = 0;
        this.isCmImChat = isCmImChat;
        this.isBlocked = false;
        OpLog.logDebug("IM", String.format("chatSys is%s CMIM.", (isCmImChat ? "" : " not")));
        chatroomIM().addConnectListener(connectListener);
        // Restores the saved access token from default preferences onto the request manager; null
        // when none was stored.
        ChatRequestManager.getInstance().accessToken = prefs.getString("access_token_key2", null);
    }

    /**
     * Only a join action for this machine's videoId is handled; if this machine has not joined yet
     * it asks ChatRoomClient to join with the user's profile, then records the joined state.
     * Actions for other rooms and quit actions are ignored.
     */
    private IMManager.IChatRoomActionListener chatRoomListener = new IMManager.IChatRoomActionListener() {
        @Override
        public final void onChatRoomActionChanged(String roomId, boolean joinOrQuit) {
            LogHelper.d("ChatRoomActionChanged",
                    "RoomID:" + roomId + ", joinOrQuit:" + joinOrQuit + " sVideoId "
                            + videoId + " isJoinedChatroom = " + isJoinedChatroom);
            if (TextUtils.equals(videoId, roomId) && joinOrQuit) {
                if (!isJoinedChatroom) {
                    ChatRoomClient.joinChatroom(videoId, nickName, headImgUrl, uid, "0", roomType, contribute, chatroomFlag);
                }
                isJoinedChatroom = joinOrQuit;
            }
        }
    };

    /**
     * Every connection of the chatroom delegate leads to connectChatRoom, which joins only when
     * the add2Chatroom guards allow it.
     */
    private IMManager.ConnectListener connectListener = new IMManager.ConnectListener() {
        @Override
        public final void onConnected() {
            connectChatRoom();
        }
    };

    // 已连接时加入聊天室
    public final void connectChatRoom() {
        // Nothing happens while disconnected; connectListener calls back here once the delegate
        // connects.
        if (chatroomIM().isConnected()) {
            add2Chatroom();
        }
    }

    /**
     * Runs once, 5 seconds after tryToConnect finds no connection. If connected by then it
     * notifies the host; otherwise it resets the join state to idle, starts a new connection and
     * registers connectListener so the join follows the connection.
     */
    private Runnable connectTask = new Runnable() {
        @Override
        public final void run() {
            LogHelper.d("connectTask ", " chatroomIM().isConnected() = " + chatroomIM().isConnected()
                    + " connectInterface = " + connectInterface);

            if (chatroomIM().isConnected() && connectInterface != null) {
                connectInterface.onChatroomConnected();
            } else {
                // Drops any other pending copy of this task before reconnecting.
                MainThreadHandler.removeCallbacks(connectTask);
                isJoinedChatroom = false;
                connectState = stateIdle;
                IMManager.connect(chatroomIM());
                chatroomIM().addConnectListener(connectListener);
            }
        }
    };

    /**
     * Delegate used for connection checks and listeners, chosen per instance by isCmImChat.
     */
    public final IMManager.IMDelegate chatroomIM() {
        return IMManager.getDelegate(isCmImChat ? IMManager.IMType.CMIM : IMManager.IMType.RONGYUN);
    }

    /**
     * Notifies the host at once when already connected; otherwise it schedules connectTask to
     * check again after 5000 ms.
     */
    public final void tryToConnect() {
        LogHelper.d("tryToConnect ", " chatroomIM().isConnected() = "
                + chatroomIM().isConnected() + " connectInterface = " + connectInterface);

        if (chatroomIM().isConnected() && connectInterface != null) {
            connectInterface.onChatroomConnected();
        } else {
            MainThreadHandler.postDelayed(connectTask, 5000L);
        }
    }

    /**
     * The flag is stored even when the request is skipped, and is read later by the KCoinInfo
     * handler.
     */
    public final void requestContributeInfo(String anchorUid, String videoId, boolean useActivityCallback) {
        this.useActivityCallback = useActivityCallback;
        // Either id being null or empty skips the request, so hasContributeInfo stays false and
        // the own join message is held back.
        if (!TextUtils.isEmpty(anchorUid) && !TextUtils.isEmpty(videoId)) {
            ChatRequestManager.getInstance().requestContributeInfo(anchorUid, videoId);
        }
    }

    /**
     * Starts the room join. The join result comes back through the JoinCallback.
     */
    private void add2Chatroom() {

        // Returns when there is no room id, the room is already joined, or a join is already in
        // progress.
        if (TextUtils.isEmpty(videoId) || isJoinedChatroom || connectState == stateConnecting) {
            return;
        }

        // A machine closed by destroy never joins again through this path.
        if (connectState == stateClosed) {
            return;
        }
        // Marked before the asynchronous call so that a second call during the same join returns
        // at the guard above.
        connectState = stateConnecting;
        joinStartTime = System.currentTimeMillis();
        ChatRoomClient client = ChatRoomClient.getInstance();
        CRLog.trace();
        KewlLiveLogger.log("ChatRoomClient::add2Chatroom. chatroomId:".concat(String.valueOf(videoId)));
        // The join goes through the static useCmIm choice, not the instance isCmImChat used by
        // chatroomIM.
        boolean cmIm = useCmIm;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        IMManager.getDelegate(getImType()).joinChatRoom2(videoId, new JoinCallback(client, cmIm, videoId,
                elapsedRealtime, nickName, headImgUrl, uid, "0", roomType, contribute, anchorUid, chatroomFlag));
        // The listener makes later join actions for this room run ChatRoomClient.joinChatroom
        // while this machine has not joined.
        ChatRoomClient.getInstance().addActionListener(chatRoomListener);
    }

    /**
     * Tears the machine down in order: EventBus first so no handler runs on half-cleared state,
     * then the pending multimedia decrement. A replay quits the chatroom outright, while live only
     * drops the action listener. The viewer praise total is reported, connection listeners and the
     * retry task are removed, the host is released, and the state is set to closed so add2Chatroom
     * refuses later joins.
     */
    public final void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeMessages(1);
        if (isReplay) {
            ChatRoomClient.getInstance().quitChatroom(videoId, nickName, headImgUrl, uid, chatRoomListener);
        } else {
            ChatRoomClient.getInstance().removeActionListener(chatRoomListener);
        }
        ChatInfocUtil.sendShortsCot(praiseTotal, videoId);
        chatroomIM().removeConnectListener(connectListener);
        MainThreadHandler.removeCallbacks(connectTask);
        connectInterface = null;
        connectState = stateClosed;
    }

    /**
     * Only ChatMsgContent carries a sender uid; other content keeps uid null, which isUserBlocked
     * treats as not blocked.
     */
    public void onEventMainThread(ReceiveMsgEvent event) {
        CRLog.trace();
        String uid = null;
        MessageContent content = event.message;
        if (content instanceof ChatMsgContent) {
            uid = ((ChatMsgContent) content).getsUid();
        }
        if (isUserBlocked(uid)) {
            return;
        }

        chatFragment.showMessage(event.message);
    }

    /**
     * 过滤消息并发送到聊天室
     * @param content 消息内容
     * @param avId 房间号
     * @return 是否已发送
     */
    private boolean filterAndSend(MessageContent content, String avId) {
        boolean canSend = false;

        // When CommonConflict.hasConflictA is set, trying to send BaseContent not marked as own
        // throws an Error instead of sending.
        if (content instanceof BaseContent && !((BaseContent) content).getIsMine() && CommonConflict.hasConflictA) {
            throw new Error("Cannot sendMsg, isMine must true!");
        }
        // The filter manager decides first; the two checks below can only turn a refusal into a
        // send.
        canSend = ChatFilterManager.getInstance().shouldSendMessage(avId, content);

        // A host-side praise count (isbozhu not 0) whose id is not the anchor is sent even when
        // the filter refuses it.
        if (!canSend && content instanceof PraiseCountMsgContent) {
            PraiseCountMsgContent pcmc = (PraiseCountMsgContent) content;
            String id = pcmc.getId();
            if (pcmc.getIsbozhu() != 0 && id != null && !id.equals(anchorUid)) {
                canSend = true;
            }
        }

        // Text from the host is always allowed past the filter.
        if (!canSend && ((content instanceof TextMessage && isAnchor))) {
            canSend = true;
        }
        if (canSend) {
            // While globally forbidden, praise, gifts and bonus still go out; anything else is
            // refused and a type-1 GlobalForbidMsgContent for this user is posted on the bus so
            // the notice can be shown.
            if (globalForbidden && !(content instanceof PraiseMsgContent) && !(content instanceof GiftMsgContent) && !(content instanceof BonusMsgContent)) {
                EventBus.getDefault().post(new GlobalForbidMsgContent(1, context.getString(com.cmcm.shorts.R.string.forbid_state), uid, nickName, videoId, 0));
                KewlLiveLogger.log("IMStateMachine:sendMsg Blocked uid: " + AccountManager.getInstance().getUid()
                        + " vid: " + videoId + " content: " + content.getClass() + " 全局禁言中");
                return false;
            }

            // Own content gets the account's prerogative and the current rewardRight before it
            // leaves.
            if (content instanceof BaseContent) {
                if (((BaseContent) content).getIsMine()) {
                    ((BaseContent) content).setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
                    ((BaseContent) content).setRewardRight(rewardRight);
                }
            }

            // Host or admin blocks use the same exemptions as the global forbid. Only forbid-speak
            // and admin-forbid content produces a local notice naming this user; other refused
            // types are only logged.
            if ((isBlocked || isForbidByAdmin) && !(content instanceof PraiseMsgContent) && !(content instanceof GiftMsgContent) && !(content instanceof BonusMsgContent)) {
                BaseContent baseContent = null;
                if(content instanceof ForbidSpeakMsgContent){
                    baseContent = new ForbidSpeakMsgContent(context.getString(com.cmcm.shorts.R.string.chat_you), headImgUrl, uid, videoId, 1);
                    ((ForbidSpeakMsgContent)baseContent).setIsMine(true);
                    chatFragment.showMessage(baseContent);
                } else if(content instanceof AdminForbidMsgContent) {
                    baseContent = new AdminForbidMsgContent("", "", uid, nickName, videoId, 1);
                    ((AdminForbidMsgContent)baseContent).setIsMine(true);
                    chatFragment.showMessage(baseContent);
                }
                KewlLiveLogger.log("IMStateMachine:sendMsg Blocked uid: "
                        + AccountManager.getInstance().getUid() + " vid: " + videoId + " content: "
                        + content.getClass() + " 播主/管理员禁言" + " isBlocked: " + isBlocked + " isForbidByAdmin: " + isForbidByAdmin);
                return false;
            }
            // Reaching here means the filter passed and no forbid flag applies; true tells callers
            // the message was handed to ChatRoomClient.
            ChatRoomClient.getInstance().sendMessage(content, avId);
            return true;
        }
        return false;
    }

    /**
     * Others' praise feeds the fragment's praise view and, for the host, star milestones; the
     * user's own praise is sent, reported to the server and, for a viewer, checked against
     * personal milestones. Every milestone message is both sent and shown locally.
     */
    public void onEventMainThread(PraiseMsgEvent event) {
        CRLog.trace();
        PraiseCountMsgContent content = null;
        // Being kicked out clears the join flag, so the next chat send tries to rejoin.
        if (event.isKicked()) {
            isJoinedChatroom = false;
        }
        if (event.message != null) {
            PraiseMsgContent pmc = null;
            if (event.message instanceof PraiseMsgContent) {
                pmc = ((PraiseMsgContent) event.message);
                if (!pmc.getIsMine()) {
                    chatFragment.addPraise(pmc.getCount(), pmc.getColor());

                    // Host example: at 1500 with milestone 0 the 1000 message goes out and the
                    // milestone becomes -1; at 6000 the 5000 message follows (-2). Exactly 1000 or
                    // 5000 does not qualify because the bounds are strict.
                    praiseCounter += pmc.getCount();
                    if (isAnchor) {
                        if (praiseCounter < 10000) {
                            if (1000 < praiseCounter && praiseCounter < 5000 && praiseStarMilestone == 0) {
                                praiseStarMilestone = -1;
                                content = new PraiseCountMsgContent(nickName, headImgUrl, 1000, isAnchor ? 1 : 0, anchorUid);
                                content.setIsMine(true);
                                filterAndSend(content, videoId);
                            } else if (5000 < praiseCounter && praiseCounter < 10000 && praiseStarMilestone == -1) {
                                praiseStarMilestone = -2;
                                content = new PraiseCountMsgContent(nickName, headImgUrl, 5000, isAnchor ? 1 : 0, anchorUid);
                                content.setIsMine(true);
                                filterAndSend(content, videoId);
                            }
                        } else {
                            // From 10000 up the bucket is praiseCounter / 10000, e.g. 12000 gives
                            // 1, which beats -2, so 10000 is announced; 25000 later gives 2 and
                            // announces 20000.
                            int thousands = praiseCounter / 10000;
                            if (thousands > praiseStarMilestone) {
                                praiseStarMilestone = thousands;
                                content = new PraiseCountMsgContent(nickName, headImgUrl, thousands * 10000, isAnchor ? 1 : 0, anchorUid);
                                content.setIsMine(true);
                                filterAndSend(content, videoId);
                            }
                        }
                    }
                    if (content != null) {
                        chatFragment.showMessage(content);
                    }

                    // Another user's praise is shown as a chat line only on their first praise
                    // with both name and logo present.
                    if (pmc.getFirst() == 1 && !TextUtils.isEmpty(pmc.getName())
                            && !TextUtils.isEmpty(pmc.getLogo())) {
                        chatFragment.showMessage(pmc);
                    }
                } else {
                    ((PraiseMsgContent) event.message).setRewardRight(rewardRight);
                    // rewardRight is stamped before sending so the outgoing praise carries the
                    // current flags.
                    filterAndSend(event.message, videoId);
                    pmc = ((PraiseMsgContent) event.message);
                    final int count = pmc.getCount();
                    //上传点赞数
                    ChatRequestManager manager = ChatRequestManager.getInstance();
                    // The count of this praise is reported to the server in addition to the chat
                    // send.
                    RequestReportPraise praise = new RequestReportPraise(ChatRequestManager.praiseMsgCountUrl, videoId, uid, anchorUid, count,
                            new TokenCheckCallback(manager));
                    HttpManager.getInstance().add(praise);
                    // The user's own first praise is shown unless its id is empty or starts with
                    // "001".
                    if (pmc.getFirst() == 1 && !TextUtils.isEmpty(pmc.getId()) && !pmc.getId().startsWith("001")) {
                        chatFragment.showMessage(pmc);
                    }

                    int increase = pmc.getCount();
                    String user = pmc.getId();
                    // Viewer milestones: 120 gives 100, 600 gives 500, and from 1000 up the
                    // thousands bucket decides: 1 gives 999, 5 gives 5000, and multiples of 10
                    // give that many thousands. Buckets 2, 3 and 4 advance praiseMilestone without
                    // a message.
                    if (!isAnchor) {
                        praiseTotal += increase;

                        // The 100 and 500 steps need the total inside their range; a jump from 50
                        // straight to 700 skips the 100 message and sends 500.
                        if (!milestone100Sent && praiseTotal > 100 && praiseTotal < 500) {
                            milestone100Sent = true;
                            content = new PraiseCountMsgContent(nickName, headImgUrl, 100, isAnchor ? 1 : 0, user);
                            content.setIsMine(true);
                            filterAndSend(content, videoId);
                        } else if (!milestone500Sent && 500 < praiseTotal && praiseTotal < 1000) {
                            milestone500Sent = true;
                            content = new PraiseCountMsgContent(nickName, headImgUrl, 500, isAnchor ? 1 : 0, user);
                            content.setIsMine(true);
                            filterAndSend(content, videoId);
                        } else {
                            int thousands = praiseTotal / 1000;
                            if (thousands > praiseMilestone) {
                                praiseMilestone = thousands;
                                if (thousands == 1) {
                                    content = new PraiseCountMsgContent(nickName, headImgUrl, 999, isAnchor ? 1 : 0, user);
                                } else if (thousands == 5) {
                                    content = new PraiseCountMsgContent(nickName, headImgUrl, thousands * 1000, isAnchor ? 1 : 0, user);
                                } else if (thousands % 10 == 0) {
                                    content = new PraiseCountMsgContent(nickName, headImgUrl, thousands * 1000, isAnchor ? 1 : 0, user);
                                }
                                if (content != null) {
                                    content.setIsMine(true);
                                    filterAndSend(content, videoId);
                                }
                            }
                        }
                    }
                    if (content != null) {
                        chatFragment.showMessage(content);
                    }
                }
            }
        }
    }

    /**
     * The chat delay is measured once per machine from the message's tick and NetTimeHelper's
     * time, e.g. 1000500 minus 1000000 reports 500 ms; a zero tick or zero clock skips it.
     */
    public void onEventMainThread(LiveStatMsgContent liveStatMsgContent) {
        if (!liveStatMsgContent.getIsMine() && !delayReported) {
            long timeTick = liveStatMsgContent.getNtpTick();
            if (timeTick > 0) {
                long currentTime = NetTimeHelper.currentTimeMillis();
                if (currentTime > 0) {
                    BaseTracerImpl tracer = new BaseTracerImpl("shorts_rongcloud_delaytime");
                    tracer.setString("liveid2", videoId).setLong("delaytime", currentTime - timeTick).report();
                    delayReported = true;
                }
            }
        }

        long picCounter = liveStatMsgContent.getChatroomPraiseCount();
        long countNumber = liveStatMsgContent.getChatroomUserCount();
        long coins = liveStatMsgContent.getChatroomAnchorMoney();

        int hotValue = liveStatMsgContent.getHotValue();
        // The heartbeat is synced only when at least one of the praise, user or money counters is
        // positive.
        if (picCounter > 0 || countNumber > 0 || coins > 0) {
            chatFragment.syncHeartbeat(picCounter, countNumber, coins, hotValue);
        }
        chatFragment.onLiveStat(liveStatMsgContent.isPoorStreaming() ? "streaming_poor" : "streaming_normal", liveStatMsgContent.getUid());

        this.hotLevel = liveStatMsgContent.getChatroomHotLevel();
        // The hot level becomes part of the stat key, e.g. level 3 gives "anchor_hot_level3".
        chatFragment.onLiveStat("anchor_hot_level" + hotLevel, liveStatMsgContent.getUid());

        if (connectInterface != null) {
            liveStatMsgContent.getInteractSolution();
        }
        // Read by shouldShowGiftEffect as the lowest gift value that still gets an effect.
        minGiftGold = liveStatMsgContent.getMinGiftGold();
    }

    /**
     * A successful event either comes from another user, who may be announced, counted and greeted
     * with the praise count, or from this user, which completes the join. A failure notifies the
     * host and counts the attempt. The join trace is reported unless more than 4 failures have
     * happened.
     */
    public void onEventMainThread(JoinChatroomEvent event) {
        try {
            long timeEscape = System.currentTimeMillis() - joinStartTime;
            boolean isSuccess = event.isSucceeded();
            if (isSuccess) {
                final JoinChatroomMsgContent jcmc = ((JoinChatroomMsgContent) event.content);
                if (jcmc != null && jcmc.getName() != null && !jcmc.getIsMine() && event.chatroomId != null) {
                    // Users at level 30 or above count as contributors.
                    boolean isContributor = jcmc.getCommonData().userLevel >= 30L;
                    // After more than 100 joins, non-contributors go through
                    // onJoinChatroomState(false) instead of a full chat line.
                    if (joinedCount > 100 && !isContributor) {
                        chatFragment.onJoinChatroomState(jcmc, false);
                    } else {
                        chatFragment.showMessage(jcmc);
                    }
                    joinedCount++;

                    if (isAnchor) {
                        // The host announces the guest count exactly at the threshold and doubles
                        // it. If the count has jumped past, e.g. a reset to 120 with the threshold
                        // at 50, the threshold only doubles once per join until it catches up.
                        if (joinedCount == guestCountThreshold) {
                            GuestCountMsgContent gcmc = new GuestCountMsgContent(nickName, headImgUrl, uid, guestCountThreshold);
                            gcmc.setIsMine(true);
                            filterAndSend(gcmc, videoId);
                            guestCountThreshold *= 2;
                            chatFragment.showMessage(gcmc);
                        } else if (joinedCount > guestCountThreshold) {
                            guestCountThreshold *= 2;
                        }
                    }

                    // The host sends the current praise count to each new viewer of type "0". In
                    // this class's PraiseCountMsgContent handler a multiple of 10 is shown as a
                    // chat line while other values only set the counter, so adding 1 keeps it a
                    // counter update: 2000 becomes 2001, while 2345 stays.
                    if (isAnchor && "0".equals(jcmc.getType())) {
                        final String openId = jcmc.getUid();
                        int count = praiseCounter;
                        if (count != 0) {
                            count = count % 10 == 0 ? count + 1 : count;
                            PraiseCountMsgContent content = new PraiseCountMsgContent(nickName, headImgUrl, count, 1, openId);
                            content.setIsMine(true);
                            filterAndSend(content, videoId);
                        }

                    }

                } else {
                    LogHelper.d("onEventMainThread ", "Chatroomactivity::onEventMainThread"
                            + "::JoinChatroomEvent isJoinedChatroom = " + isJoinedChatroom
                            + " msg.getIsMine() = " + (jcmc == null ? " " : jcmc.getIsMine()));
                    // A repeat of the user's own join after the room is already joined is ignored,
                    // so the host is not notified twice.
                    if (isJoinedChatroom && jcmc.getIsMine()) {
                        return;
                    }
                    // connectInterface must be set here; a null one throws into the catch below
                    // and skips the state change and the trace.
                    connectInterface.onJoinChatroom(true);
                    isJoinedChatroom = true;
                    // The host's own join is not counted as a guest.
                    if (!isAnchor || !jcmc.getIsMine()) {
                        joinedCount++;
                    }
                    // The user's own join is kept as pendingJoinMsg. It is sent now only if
                    // contribute info has arrived, the user is not blocked and no send happened
                    // yet; otherwise the contribute-info or global-forbid handler sends it later.
                    // It is always shown locally.
                    if (jcmc.getIsMine()) {
                        pendingJoinMsg = ((JoinChatroomMsgContent) event.content);
                        if (hasContributeInfo) {
                            pendingJoinMsg.setContribute(contribute);
                            pendingJoinMsg.setRewardRight(rewardRight);
                            pendingJoinMsg.setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
                        }
                        KewlLiveLogger.log("IMStateMachine:JoinChatroomEvent uid: " + AccountManager.getInstance().getUid()
                                + " vid: " + videoId + " isBlocked: " + isBlocked + " hasContributeInfo: " + hasContributeInfo + " isJoinedChatroom: " + isJoinedChatroom);
                        if (!isBlocked && hasContributeInfo && joinSent.compareAndSet(false, true)) {
                            ChatRoomClient.getInstance().sendMessage(pendingJoinMsg, videoId);
                        }
                        chatFragment.showMessage(pendingJoinMsg);
                    } else {
                        chatFragment.showMessage(jcmc);
                    }
                }
                // Any successful event, including other users' joins, leaves the machine in the
                // joined state.
                connectState = stateJoined;
            } else {
                // The host hears of the failure before the counters change.
                connectInterface.onJoinChatroom(false);
                connectFailCount++;
                connectState = stateLeft;
                // From the fifth failure on, the handler returns before reporting the trace.
                if (connectFailCount > 4) {
                    return;
                }
                LogHelper.d("Chatroomactivity", "ever connected = " + ConnectionManager.getInstance().isConnected());
            }
            // code is 1 for success and 2 for failure; alltime is the time since add2Chatroom
            // recorded joinStartTime.
            new BaseTracerCacheImpl("shorts_120002")
                    .setString("kid", "3").setInt("code", event.isSucceeded() ? 1 : 2)
                    .setString("userid2", uid).setString("liveid2", videoId)
                    .setInt("nettype", 0)
                    .setLong("alltime", timeEscape).report();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The leaving user's uid goes to addHeadIcon; failed or empty leave events are ignored.
     */
    public void onEventMainThread(LeaveChatroomEvent event) {
        CRLog.trace();
        if (event.isSucceeded()) {
            LeaveChatroomMsgContent lcmc = ((LeaveChatroomMsgContent) event.content);
            if (lcmc != null && lcmc.getUid() != null) {
                chatFragment.addHeadIcon(lcmc.getUid());
            }
        }
    }

    /**
     * Each history result, successful or not, pulls the next queued segment, so the segments
     * listed by the segment callback download one after another until unsentSegments is empty.
     */
    public void onEventMainThread(ChatHistoryListResult result) {
        CRLog.trace();
        // A failed result keeps the previous chatHistory.
        if (result.isSuccess()) {
            chatHistory = result.arrayList;
        }
        ChatMsgSegmentManager cmsm = ChatMsgSegmentManager.getInstance();
        String newFileName = videoId;
        ArrayList<ChatHistorySegmentResult.ChatHistorySegment> unsentSegments = ChatMsgSegmentManager.getInstance().unsentSegments;
        //如果此列表有数据,取出第一个分段请求
        if (unsentSegments != null && unsentSegments.size() > 0) {
            ChatHistorySegmentResult.ChatHistorySegment segment = unsentSegments.get(0);
            unsentSegments.remove(0);
            cmsm.downloadSegment(segment, newFileName);
        }
    }

    /**
     * A stop event with content sets the host's connect status to 0.
     */
    public void onEventMainThread(LiveVideoStopEvent liveVideoStopEvent) {
        CRLog.trace();
        if (connectInterface != null && liveVideoStopEvent.content != null) {
            LiveVideoStopMsgContent lvsmc = ((LiveVideoStopMsgContent) liveVideoStopEvent.content);
            IConnectInterface connect = connectInterface;
            lvsmc.getsMessage();
            connect.setConnectStatus(0);
        }
    }

    /**
     * Stores the contribution data and marks hasContributeInfo. If the own join message is already
     * pending it is completed and sent once when the room is joined and the user is not blocked;
     * if no join has happened yet, a join is started instead.
     */
    public void onEventMainThread(ContributeInfoResult contributeInfoResult) {
        CRLog.trace();

        KewlLiveLogger.log("IMStateMachine:ContributeInfoResult uid: "
                + AccountManager.getInstance().getUid() + " vid: " + videoId
                + " result.isSuccess: " + contributeInfoResult.isSuccess() + " isBlocked: " + isBlocked + " isJoinedChatroom: " + isJoinedChatroom);

        if (contributeInfoResult.isSuccess()) {
            final ContributeInfoResult.Data data = contributeInfoResult.data;
            contribute = data.contribute;
            totalContribute = data.contribute;
            rewardRight = data.rewardPrivilege;
            hasContributeInfo = true;
            // Contribute info arriving before the own join leaves pendingJoinMsg null;
            // connectChatRoom then starts the join, and the join handler fills and sends the
            // message.
            if (pendingJoinMsg != null) {
                pendingJoinMsg.setContribute(contribute);
                pendingJoinMsg.setRewardRight(rewardRight);
                pendingJoinMsg.setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
                if (isJoinedChatroom && !isBlocked && hasContributeInfo && joinSent.compareAndSet(false, true)) {
                    ChatRoomClient.getInstance().sendMessage(pendingJoinMsg, videoId);
                }
            } else {
                connectChatRoom();
            }

            // The user's head icon is updated with the server contribute value.
            chatFragment.updateHeadIconScore(uid, contribute);
        }
    }

    /**
     * Counts that are multiples of 10 are milestones shown as chat lines, e.g. 500; any other
     * count only sets the praise counter, and only when it comes from the anchor or this user,
     * e.g. 2001 from the anchor.
     */
    public void onEventMainThread(PraiseCountMsgContent pcmc) {
        CRLog.trace();
        if (pcmc.getCount() % 10 == 0) {
            if (chatFragment != null) {
                chatFragment.showMessage(pcmc);
            }
        } else if (TextUtils.equals(pcmc.getId(), anchorUid) || TextUtils.equals(pcmc.getId(), uid)) {
            chatFragment.setPraiseCount(pcmc.getCount());
        }
    }

    public void onEventMainThread(GuestCountMsgContent gcmc) {
        CRLog.trace();
        if (chatFragment != null) {
            chatFragment.showMessage(gcmc);
        }
    }

    /**
     * Only follows of this room's anchor are shown; the user's own follow gets rewardRight first.
     * fcm.getFuid() must not be null.
     */
    public void onEventMainThread(FollowActressMsgContent fcm) {
        CRLog.trace();
        if (chatFragment != null && fcm.getFuid().equals(anchorUid)) {
            if (fcm.getIsMine()) {
                fcm.setRewardRight(rewardRight);
            }
            chatFragment.showMessage(fcm);
        }
    }

    /**
     * Own forbid messages act only for the host: they are sent, and forbid 1 also shows the
     * message and blocks the user while any other value unblocks. For messages from others, forbid
     * 1 is shown and, when it targets this user, sets isBlocked and connect status 4; forbid 0 on
     * this user lifts the block without showing anything.
     */
    public void onEventMainThread(ForbidSpeakMsgContent fsm) {
        CRLog.trace();
        if (chatFragment != null) {
            if (fsm.getIsMine()) {
                if (isAnchor) {
                    filterAndSend(fsm, videoId);
                    if (fsm.getForbid() == 1) {
                        chatFragment.showMessage(fsm);

                        // Both blacklist calls take callbacks that ignore the outcome.
                        BlacklistManager.getInstance().blockUser(fsm.getUid(), new IMStateMachine$10(this));
                    } else {
                        BlacklistManager.getInstance().unblockUser(fsm.getUid(), new IMStateMachine$11(this));
                    }
                }
            } else {
                if (fsm.getForbid() == 1) {
                    chatFragment.showMessage(fsm);
                    // The block applies to this user only when the message's uid matches; others'
                    // blocks are just shown.
                    if (fsm.getUid() != null && fsm.getUid().equals(uid)) {
                        isBlocked = true;
                        chatFragment.setFlags(isBlocked, isForbidByAdmin, isAdmin);
                        if (connectInterface != null) {
                            connectInterface.setConnectStatus(4);
                        }
                    }
                } else {
                    if (fsm.getUid() != null && fsm.getUid().equals(uid) && fsm.getForbid() == 0) {
                        isBlocked = false;
                        chatFragment.setFlags(isBlocked, isForbidByAdmin, isAdmin);
                    }
                }
            }
        }
    }

    /**
     * The counter grows on every request, so a later request is never shown even when the first
     * arrived while logged out.
     */
    public void onEventMainThread(ActressAskFollowerMsgContent aafmc) {
        CRLog.trace();
        askFollowerCount++;
        if (askFollowerCount > 1) {
            return;
        }
        if (AccountManager.getInstance().isLoggedIn()) {
            chatFragment.showMessage(aafmc);
        }
    }

    /**
     * A bare string is treated as a chat line that should be sent.
     */
    public void onEventMainThread(String text) {
        onEventMainThread(new PlainText(text, false));
    }

    /**
     * Sending needs a connected delegate and a joined room. If not connected the user gets a toast
     * and a reconnect attempt; if not joined a toast and, when ConnectionManager reports a
     * connection, a new join. The line is then shown locally, and it is also sent as a TextMessage
     * unless noSave is set.
     */
    public void onEventMainThread(PlainText plainText) {
        if (plainText != null) {
            String text = plainText.text;
            boolean noSave = plainText.noSave;
            if (!chatroomIM().isConnected()) {
                CustomToast.show(context, context.getString(com.cmcm.shorts.R.string.try_later), 1000);
                tryToConnect();
                KewlLiveLogger.log("IMStateMachine:sendMsg PlainText uid: " + AccountManager.getInstance().getUid()
                        + " vid: " + videoId + " content: " + text + " chatroom not connect");
                return;
            }
            if (!isJoinedChatroom) {
                CustomToast.show(context, context.getString(com.cmcm.shorts.R.string.try_later_chatroom), 1000);
                if (ConnectionManager.getInstance().isConnected()) {
                    add2Chatroom();
                }
                KewlLiveLogger.log("IMStateMachine:sendMsg PlainText uid: "
                        + AccountManager.getInstance().getUid() + " vid: " + videoId + " content: " + text + " not joined chatroom");
                return;
            }
            ChatMsgContent chatMsg = new ChatMsgContent(nickName, headImgUrl, text, uid);
            chatMsg.setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
            chatMsg.setRewardRight(rewardRight);
            chatMsg.setIsMine(true);
            chatFragment.showMessage(chatMsg);
            // With noSave set the line only appears locally.
            if (!noSave) {
                TextMessage textMessage = chatMsg.createTxtMsgFromChatMsg();
                filterAndSend(textMessage, videoId);
            }

        }
    }

    /**
     * Chat line to post on the bus; noSave true shows it without sending.
     */
    public static class PlainText {
        public String text;
        public boolean noSave;

        public PlainText(String t, boolean b) {
            text = t;
            noSave = b;
        }
    }

    public void onEventMainThread(RankAnimationMsgContent rankAnimationMsgContent) {
        if (rankAnimationMsgContent != null && chatFragment != null) {
            chatFragment.showMessage(rankAnimationMsgContent);
        }
    }

    public void onEventMainThread(StarJoinChatroomBean bean) {
        if (bean != null) {
            if (isAnchor && bean.getIsMine()) {
                return;
            }
            chatFragment.showMessage(bean);
        }
    }

    public void onEventMainThread(MultiMediaMsgEvent multiMediaMsgEvent) {
        // Only events for this machine's video are handled. A viewer must wait sendIntervalMs
        // between accepted sends and cannot send the same file a third time in a row before
        // repeatDelayMs passes. Blocked users get a toast and nothing is sent.
        boolean isEventForCurrentFragment = multiMediaMsgEvent.videoId != null && videoId != null && videoId.equals(multiMediaMsgEvent.videoId);
        if (isEventForCurrentFragment) {
            AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
            ChatMultiMediaMsgContent cmmc = new ChatMultiMediaMsgContent(accountInfo.nickName, accountInfo.headImgUrl, accountInfo.uid, multiMediaMsgEvent.url, 1, videoId);
            cmmc.setIsMine(true);
            // A viewer's multimedia panel is dismissed before any checks, even when the send is
            // refused.
            if (!isAnchor && (chatFragment instanceof ChatFraWatchLive)) {
                ((ChatFraWatchLive) chatFragment).getMultiMediaPanel().dismiss();
            }
            if (!isBlocked) {
                boolean canSendByTime = true;
                // 观看方定时发送点猪消息
                if (!isAnchor) {
                    long now = System.currentTimeMillis();
                    // lastMultiMediaTime moves only on accepted sends, so refused taps do not
                    // extend the wait.
                    if (now - lastMultiMediaTime <= sendIntervalMs) {
                        canSendByTime = false;
                        GlobalForbidMsgContent content = new GlobalForbidMsgContent(0, context.getString(com.cmcm.shorts.R.string.send_repeat_tip), null, null, null, 0);
                        chatFragment.showMessage(content);
                    } else {
                        //已经做好可以发送消息的准备
                        lastMultiMediaTime = now;
                    }
                }
                if (!canSendByTime) {
                    return;
                }

                // multiMediaState example for file A: first A moves 0 to 1, second A moves 1 to 2
                // and is sent, third A at 2 is refused with a tip. A different file at 2 goes back
                // to 1. Each step schedules a decrement.
                boolean send = true;
                String currentMediaName = cmmc.getMultiMediaFileName();
                if (!isAnchor) {
                    // The host skips the repeat check and always reaches the send.
                    switch (multiMediaState) {
                        case 0:
                            multiMediaState = 1;
                            lastMultiMediaName = currentMediaName;
                            handler.sendEmptyMessageDelayed(1, repeatDelayMs);
                            break;
                        // The same file again does not cancel the earlier decrement, so two can be
                        // pending and each lowers the state by one.
                        case 1:
                            if (TextUtils.equals(currentMediaName, lastMultiMediaName)) {
                                multiMediaState = 2;
                            } else {
                                lastMultiMediaName = currentMediaName;
                                handler.removeMessages(1);
                            }
                            handler.sendEmptyMessageDelayed(1, repeatDelayMs);
                            break;
                        // A different file starts a fresh round with its own decrement.
                        case 2:
                            if (TextUtils.equals(currentMediaName, lastMultiMediaName)) {
                                send = false;
                                GlobalForbidMsgContent content = new GlobalForbidMsgContent(0, context.getString(com.cmcm.shorts.R.string.same_content_tip), null, null, null, 0);
                                chatFragment.showMessage(content);
                                break;
                            } else {
                                multiMediaState = 1;
                                lastMultiMediaName = currentMediaName;
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1, repeatDelayMs);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // 阻止该消息
                if (!send) {
                    return;
                }
                filterAndSend(cmmc, videoId);
                chatFragment.showMessage(cmmc);
            } else {
                CustomToast.show(context, com.cmcm.shorts.R.string.chat_forbid_me_talk, 1000);
                return;
            }
        }
    }

    /**
     * Received multimedia is shown only when both ids are present and match this room.
     */
    public void onEventMainThread(ChatMultiMediaMsgContent chatMultiMediaMsgContent) {
        if (!TextUtils.isEmpty(chatMultiMediaMsgContent.getVid()) && !TextUtils.isEmpty(videoId)) {
            if (chatMultiMediaMsgContent.getVid().equals(videoId)) {
                chatFragment.showMessage(chatMultiMediaMsgContent);
            }
        }
    }

    // 礼物或星星是否需要展示特效
    private boolean shouldShowGiftEffect(BaseContent content) {
        // Returns true for own gifts, for every gift when minGiftGold is 0 or less, and otherwise
        // when the gold value parses to at least minGiftGold, e.g. minimum 100 rejects "50" and
        // accepts "150". Gold that is not an integer gets no effect.
        boolean isNormalRoom = !isAnchor;
        String gold = "";
        int animationType = 0;
        if (content != null) {
            if (content instanceof GiftMsgContent) {
                gold = ((GiftMsgContent) content).getGold();
                animationType = ((GiftMsgContent) content).getAnimationType();
            } else if (content instanceof StarMsgContent) {
                gold = ((StarMsgContent) content).getStar();
                animationType = ((StarMsgContent) content).getAnimationType();
            } else {
                return false;
            }
            // For a viewer, animation type 5000 on a gift opens the box-break view instead and
            // returns false; on a star it just returns false.
            if (isNormalRoom && animationType == 5000) {
                if (chatFragment != null && content instanceof GiftMsgContent) {
                    chatFragment.showBoxBreak((GiftMsgContent) content);
                }
            } else {
                if (content.getIsMine()) {
                    return true;
                }
                if (minGiftGold > 0) {
                    try {
                        Integer giftGold = Integer.valueOf(gold);
                        if (giftGold >= minGiftGold) {
                            return true;
                        }
                    } catch (Exception e) {
                        //gold不是合法整型
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Own stars with animation types 6000 or 4202 are passed to BQLive.sendGift, and own stars get
     * prerogative and rewardRight. Every star is shown, may get an effect and updates the star
     * totals.
     */
    public void onEventMainThread(StarMsgContent starMsgContent) {
        if (starMsgContent.getIsMine()) {
            int giftAnimationType = starMsgContent.getAnimationType();
            if (giftAnimationType == 6000 || giftAnimationType == 4202) {
                BQLive.sendGift(starMsgContent.getUid(), starMsgContent.getMyName(), anchorUid,
                                 "", "", starMsgContent.getParam2(), starMsgContent.getStar());
            }
            starMsgContent.setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
            starMsgContent.setRewardRight(rewardRight);
        } else {
            KewlLiveLogger.log("Star Received. name=" + starMsgContent.getMyName() + ", star=" + starMsgContent.getStar() + ", count=" + starMsgContent.getGiftCount() + ", giftName " +
                            starMsgContent.getParam2() + ", animationType = " + starMsgContent.getAnimationType());
        }

        chatFragment.showMessage(starMsgContent);
        if (shouldShowGiftEffect(starMsgContent)) {
            chatFragment.onGiftMessage(starMsgContent);
        }

        chatFragment.updateStarCount(starMsgContent.getStar(), starMsgContent.getTotalStar());
    }

    public void onEventMainThread(GiftMsgContent giftMsgContent) {
        if (giftMsgContent.getIsMine()) {
            // The contribution before this gift is recorded first; then the total grows by gold
            // times coinRate, e.g. 200 plus "10" at rate 2 gives 220. Gold must be a decimal
            // integer string or parseInt throws out of the handler.
            giftMsgContent.setLastContribute(totalContribute);
            totalContribute += Integer.parseInt(giftMsgContent.getGold())*coinRate;

            int giftAnimationType = giftMsgContent.getAnimationType();
            if (giftAnimationType == 6000 || giftAnimationType == 4202) {
                BQLive.sendGift(giftMsgContent.getUid(), giftMsgContent.getName(), anchorUid,
                                 giftMsgContent.getReceiverName(), "", giftMsgContent.getParam2(), giftMsgContent.getGold());
            }
            giftMsgContent.setPrerogative(AccountManager.getInstance().getCurrentAccount().prerogativeStr);
            // The flag helper's result replaces rewardRight, so later own messages carry it too.
            rewardRight = AccountInfo.withLastFlagSet(rewardRight);
            giftMsgContent.setRewardRight(rewardRight);
        } else {
            KewlLiveLogger.log("Gift Received. name=" + giftMsgContent.getName() + ", gold=" + giftMsgContent.getGold() + ", count=" + giftMsgContent.getGiftCount() + ", giftName " +
                            giftMsgContent.getParam2() + ", animationType = " + giftMsgContent.getAnimationType());
        }
        chatFragment.showMessage((MessageContent) giftMsgContent);
        if (shouldShowGiftEffect(giftMsgContent)) {
            chatFragment.onGiftMessage((MessageContent) giftMsgContent);
        }

        chatFragment.onGiftMessage(giftMsgContent, giftMsgContent.getGold(), giftMsgContent.getTotalDiamond());
        chatFragment.sendGiftToHeadIcon(giftMsgContent);
        // A gift with animation type 1001 adds 1000 to the fragment's praise count, and to the
        // host's praiseCounter.
        if (giftMsgContent.getAnimationType() == 1001) {
            chatFragment.setPraiseCount(chatFragment.getPraiseCount() + 1000);
            // 主播增加点赞点数
            if (isAnchor) {
                praiseCounter += 1000;
            }
        }
        if (giftMsgContent.getAnimationType() == 4300 || giftMsgContent.getAnimationType() == 4301) {
            chatFragment.onGiftMessage(giftMsgContent);
        }
    }

    public void onEventMainThread(LiveShowMsgContent liveShowMsgContent) {
        if (chatFragment != null) {
            chatFragment.showMessage(liveShowMsgContent);
        }
    }

    public void onEventMainThread(LiveShowStarMsgContent liveShowStarMsgContent) {
        if (chatFragment != null) {
            chatFragment.showMessage(liveShowStarMsgContent);
        }
    }

    public void onEventMainThread(PlanetGameStartMsgContent planetGameStartMsgContent) {
        if (chatFragment != null) {
            chatFragment.showMessage(planetGameStartMsgContent);
        }
    }

    public void onEventMainThread(PlanetGiftMsgContent planetGiftMsgContent) {
        if (chatFragment != null) {
            chatFragment.showMessage(planetGiftMsgContent);
        }
    }

    public void onEventMainThread(PlanetStarRefreshMsgContent planetStarRefreshMsgContent) {
        if (chatFragment != null) {
            chatFragment.showMessage(planetStarRefreshMsgContent);
        }
    }

    public void onEventMainThread(PromoteProductMsgContent promoteProductMsgContent) {
        if (promoteProductMsgContent.getIsMine()) {
            filterAndSend(promoteProductMsgContent, videoId);
        }
        chatFragment.showMessage((MessageContent) promoteProductMsgContent);
        chatFragment.showPromoteProduct(promoteProductMsgContent);
    }

    public void onEventMainThread(RankRefreshMsgContent rrmc) {
        chatFragment.showMessage(rrmc);
    }

    public void onEventMainThread(TempletGameStartMsgContent notificationMessage) {
        chatFragment.showMessage(notificationMessage);
    }

    /**
     * The first flag becomes '1' when the guard message names the current user and '0' otherwise.
     */
    public void onEventMainThread(GuardinMsgContent notificationMessage) {
        rewardRight = AccountInfo.withFirstFlag(rewardRight, TextUtils.equals(notificationMessage.getUid(), AccountManager.getInstance().getUid()) ? '1' : '0');
        chatFragment.onGuardMessage(notificationMessage);
    }

    /**
     * Status 0 reports "anchor_leave"; any other status reports "anchor_back".
     */
    public void onEventMainThread(AnchorLeaveMsgContent anchorLeaveMsgContent) {
        chatFragment.onLiveStat(anchorLeaveMsgContent.getStatus() == 0 ? "anchor_leave" : "anchor_back", anchorLeaveMsgContent.getsUid());
    }

    /**
     * Coin info goes to the fragment only while it is added, or to the context when routing is
     * switched off and it implements IConnectInterface; coinRate is updated either way.
     */
    public void onEventMainThread(KCoinInfo ki) {
        if (useActivityCallback) {
            if (chatFragment != null && chatFragment.isAdded()) {
                chatFragment.onCoinsUpdated(ki);
            }
        } else if (!useActivityCallback && (context instanceof IConnectInterface)) {
            ((IConnectInterface) context).updateCoinInfo(ki);
        }
        if (ki != null) {
            coinRate = ki.goldRate;
        } else {
            coinRate = 1;
        }
    }

    public void onEventMainThread(AnnounceMsgContent amc) {
        new StringBuilder("Type:").append(amc.getType());
        if (chatFragment != null) {
            chatFragment.showMessage(amc);
        }
    }

    public void onEventMainThread(LiveShareDoneUVMsgContent shareContent) {
        if (shareContent != null && !shareContent.getIsMine()) {
            chatFragment.setTopFansAbove(shareContent.getShareNum(), true);
        }
    }

    /**
     * Shared state lives in SimpleMemory under "shared_<vid>_by_<uid>"; an empty id on either side
     * counts as not shared.
     */
    private static boolean isSharedBy(final String vid, final String uid) {
        if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(uid)) {
            String key = "shared_" + vid + "_by_" + uid;
            SimpleMemory memory = SimpleMemory.getInstance();
            return memory.has(key);
        } else {
            return false;
        }
    }

    /**
     * Own shares are always reported to video stats first. Shares by the anchor and by users who
     * already shared this video stop there. In live mode own shares are neither sent nor shown
     * here; in replay they are recorded, sent and shown. Others' shares are shown, and a viewer
     * who has not shared sees one guide-button copy per video.
     */
    public void onEventMainThread(ShareVideoMsgContent svm) {
        new StringBuilder("Gold:").append(svm.getGold());
        shareCount++;
        if (svm.getIsMine()) {
            NetVideoStatUtils.sendShareDone(videoId);
        }
        // svm.getUid() must not be null.
        if (svm.getUid().equals(anchorUid)) {
            return;
        }
        if (isSharedBy(videoId, svm.getUid())) {
            return;
        }
        if (svm.getIsMine()) {
            svm.setRewardRight(rewardRight);
        }
        // true for an own share in live mode, which skips both the send and the display below.
        boolean skipOwnShare = svm.getIsMine() && !isReplay;
        if (svm.getIsMine() && !skipOwnShare) {
            String videoId = this.videoId;
            String uid = svm.getUid();
            if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(uid)) {
                String key = "shared_" + videoId + "_by_" + uid;
                SimpleMemory.getInstance().add(key);
            }
            filterAndSend(svm, videoId);
        }
        if (chatFragment != null) {
            if (!skipOwnShare) {
                svm.setIsGuideButton(false);
                chatFragment.showMessage(svm);
                // This check uses this user's uid, not the sharer's.
                if (!svm.getIsMine() && !isAnchor && !isSharedBy(videoId, uid)) {
                    // The guide button is marked as seen under "seen_sharebutton_<vid>"; with no
                    // video id it shows every time.
                    if (!TextUtils.isEmpty(videoId) ? !SimpleMemory.getInstance().has("seen_sharebutton_" + videoId) : true) {
                        ShareVideoMsgContent svmc = new ShareVideoMsgContent(svm.getLogo(), svm.getMyName(), svm.getUid(), svm.getGold());
                        svmc.setIsGuideButton(true);
                        chatFragment.showMessage(svmc);
                        if (!TextUtils.isEmpty(videoId)) {
                            SimpleMemory.getInstance().add("seen_sharebutton_" + videoId);
                        }

                    }
                }
            }
        }
    }

    /**
     * Posting this on the bus makes the fragment run onChatReady.
     */
    public static class ShareVideoNotification {
    }

    /**
     * Replaces all forbid and admin flags from the server. A global forbid schedules its release
     * after the given interval. A blacklisted user gets connect status 4; otherwise a pending own
     * join is sent once when joined with contribute info, and in every other case a join is
     * attempted.
     */
    public void onEventMainThread(RequestChatForbid.GlobalForbidden gfmc) {
        new StringBuilder("GlobalForbidden:").append(gfmc.forbidden);
        globalForbidden = gfmc.forbidden;
        if (globalForbidden) {
            DelayManager.getInstance().postUnblockMessage(gfmc.interval);
        }
        isBlocked = gfmc.blacklisted;
        isAdmin = gfmc.admin;
        isForbidByAdmin = gfmc.forbidAdmin;
        chatFragment.setFlags(isBlocked, isForbidByAdmin, isAdmin);
        KewlLiveLogger.log("IMStateMachine:GlobalForbidden uid: " + AccountManager.getInstance().getUid()
                + " vid: " + videoId + " isGlobalForbid: " + globalForbidden + " isBlocked: " + isBlocked
                + " isAdmin: " + isAdmin + " isForbidByAdmin: " + isForbidByAdmin + " isJoinedChatroom: " + isJoinedChatroom + " hasContributeInfo: " + hasContributeInfo);
        if (isBlocked && connectInterface != null) {
            connectInterface.setConnectStatus(4);
        } else if (!isBlocked && isJoinedChatroom && hasContributeInfo && pendingJoinMsg != null && joinSent.compareAndSet(false, true)) {
            ChatRoomClient.getInstance().sendMessage(pendingJoinMsg, videoId);
        } else {
            connectChatRoom();
        }
    }

    /**
     * The user's own admin forbid is forwarded to AdminManager, ignoring the result. From others,
     * type 1 is shown and forbids this user when it names them, type 2 lifts it, and anything else
     * or another user's forbid returns before the flags reach the fragment.
     */
    public void onEventMainThread(AdminForbidMsgContent afmc) {
        new StringBuilder("Admin : ").append(afmc.getAdminName()).append(", Admin_Id = ").append(afmc.getAdminUid())
                .append(" , forbid = ").append(afmc.getForbidName()).append(", forbid_id = ").append(afmc.getForbidUid())
                .append(" msg : ").append(afmc.getCommonData());
        final String forbidUid = afmc.getForbidUid();
        final String avId = afmc.getVid();
        final int type = afmc.getType();
        if(afmc.getIsMine()){
            AdminManager.getInstance().forbidSpeak(forbidUid, avId, type, new AsyncActionCallback() {
                @Override
                public void onResult(int status, Object result) {

                }
            });
        }else {
            switch (type) {
                case 1:
                    chatFragment.showMessage(afmc);
                    if(TextUtils.equals(forbidUid, uid)){
                        isForbidByAdmin = true;
                    } else {
                        return;
                    }
                    break;
                case 2:
                    if(TextUtils.equals(forbidUid, uid)){
                        isForbidByAdmin = false;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            chatFragment.setFlags(isBlocked, isForbidByAdmin, isAdmin);
        }
    }

    /**
     * The host's own admin change calls AdminManager and posts an AdminOperateEvent with the
     * status, type and uid. From others, type 1 is shown and makes this user an admin when it
     * names them, type 2 removes that, and the fragment gets the new flags and admin state.
     */
    public void onEventMainThread(ManagerMsgContent mmc) {
        new StringBuilder(" Host : ").append(mmc.getHostName()).append(", Host_Id = ").append(mmc.getHostUid())
                .append(", Admin : ").append(mmc.getAdminName()).append(", Admin_Id = ").append(mmc.getAdminUid())
                .append(" msg : ").append(mmc.getCommonData());
        final String adminUid = mmc.getAdminUid();
        String videoIdValue = mmc.getVideoId();
        final int type = mmc.getType();
        if (mmc.getIsMine()) {
            if (type == 1) {
                AdminManager.getInstance().addAdmin(adminUid, videoIdValue, new AsyncActionCallback() {
                    @Override
                    public void onResult(int status, Object result) {
                        EventBus.getDefault().post(new AdminOperateEvent(status, type, adminUid));
                    }
                });
            } else if (type == 2) {
                AdminManager.getInstance().removeAdmin(adminUid, videoIdValue, new AsyncActionCallback() {
                    @Override
                    public void onResult(int status, Object result) {
                        EventBus.getDefault().post(new AdminOperateEvent(status, type, adminUid));
                    }
                });
            }

        } else {
            switch (type) {
                case 1:
                    chatFragment.showMessage(mmc);
                    if(TextUtils.equals(adminUid, uid)){
                        isAdmin = true;
                    } else {
                        return;
                    }
                    break;
                case 2:
                    if(TextUtils.equals(adminUid, uid)){
                        isAdmin = false;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            chatFragment.setFlags(isBlocked, isForbidByAdmin, isAdmin);
            chatFragment.updateAdminState(isAdmin);
        }
    }

    /**
     * Type 0 lifts the global forbid for this user, types 1 and 3 only show the notice to its
     * target, and type 5 is shown to all and forbids its target with a scheduled release; any
     * other type is ignored.
     */
    public void onEventMainThread(GlobalForbidMsgContent gfmc) {
        final String forbidUid = gfmc.uId;
        int msgType = gfmc.sMsgType;
        new StringBuilder("msgType:").append(msgType).append("  interval:").append(gfmc.sInterval);
        switch (msgType) {
            case 0:
                if (TextUtils.equals(forbidUid, uid)) {
                    globalForbidden = false;
                    chatFragment.showMessage(gfmc);
                }
                break;
            case 1:
                if (TextUtils.equals(forbidUid, uid)) {
                    chatFragment.showMessage(gfmc);
                }
                break;
            case 3:
                if (TextUtils.equals(forbidUid, uid)) {
                    chatFragment.showMessage(gfmc);
                }
                break;
            case 5:
                chatFragment.showMessage(gfmc);
                if (TextUtils.equals(gfmc.uId, uid)) {
                    globalForbidden = true;
                    DelayManager.getInstance().postUnblockMessage(gfmc.sInterval);
                }
                break;
            default:
                return;

        }
    }

    /**
     * Nothing happens without a host interface, not even sending the user's own success message;
     * the geometry values are cast to int before showInterview.
     */
    public void onEventMainThread(InteractSuccessMsgContent gfmc) {
        if (connectInterface != null) {
            connectInterface.showInterview((int) gfmc.getInterviewY(),
                    (int) gfmc.getInterviewX(), (int) gfmc.getInterviewWidth(),
                    (int) gfmc.getInterviewHeight(), (int) gfmc.getStreamWidth(),
                    (int) gfmc.getStreamHeight(), gfmc.getUid(), gfmc.getNickName(), gfmc.getLevel());
            if (gfmc.getIsMine()) {
                filterAndSend(gfmc, videoId);
            }
        }
    }

    /**
     * Own end messages are sent; others notify the host of the end, and end type 0 also finishes
     * the interaction.
     */
    public void onEventMainThread(InteractEndMsgContent interactEndMsgContent) {
        if (interactEndMsgContent == null) {
            return;
        }

        if (interactEndMsgContent.getIsMine()) {
            filterAndSend(interactEndMsgContent, videoId);
        } else {
            if (connectInterface != null) {
                connectInterface.onInteractEnd();
                if (interactEndMsgContent.getEndMsgType() == 0) {
                    connectInterface.onInteractFinish();
                }
                interactEndMsgContent.getEndMsgType();
            }
        }
    }

    /**
     * Own messages are sent; others pass the ended user's id to the host.
     */
    public void onEventMainThread(InteractEndUserMsgContent interactEndUserMsgContent) {
        if (interactEndUserMsgContent == null) {
            return;
        }

        if (interactEndUserMsgContent.getIsMine()) {
            filterAndSend(interactEndUserMsgContent, videoId);
        } else {
            if (connectInterface != null) {
                connectInterface.onEndUser(interactEndUserMsgContent.getEndUserId());
            }
        }
    }

    /**
     * Posting this on the bus opens the fragment's host tag list.
     */
    public static class InteractHostTagNotification {

    }

    /**
     * 重演聊天消息
     * @param currentPos 视频当前播放时间(毫秒)
     * @param msgs 聊天数据
     */
    public final boolean replayHistory(long currentPos, ArrayList<ChatHistoryListResult.ChatData> msgs, int[] segmentPositions, int lastPos, ChatMsgSegmentRecordData segmentData) {
        // getPosInArray fills segmentPositions for the playback time in seconds, e.g. 65432 ms
        // looks up 65. Positions 0 and 0 mean nothing to replay. Entries up to lastPos were
        // replayed before and are skipped. The result is true when slot 2 is not the last index,
        // meaning more history follows.
        if (msgs != null) {
            ChatHistoryListResult.getPosInArray(segmentPositions, msgs, currentPos / 1000, segmentData);
            if (!(segmentPositions[0] == segmentPositions[1] && segmentPositions[0] == 0)) {
                for (int i = segmentPositions[0]; i <= segmentPositions[1]; i++) {
                    if (i > lastPos) {
                        ChatHistoryListResult.ChatData item;
                        // An index past the end stops the replay and returns false.
                        if (i > msgs.size() - 1) {
                            return false;
                        }
                        item = msgs.get(i);

                        MessageContent chatStatsMessageContent = ReplayMsgContent.createFromChatData(item);
                        if (chatStatsMessageContent != null) {
                            if (chatStatsMessageContent instanceof PraiseMsgContent) {
                                PraiseMsgContent praMsg = ((PraiseMsgContent) chatStatsMessageContent);
                                int increasePraise = praMsg.getCount();
                                chatFragment.addPraise(increasePraise, praMsg.getColor());

                            } else if (chatStatsMessageContent instanceof JoinChatroomMsgContent) {
                                chatFragment.showMessage(((JoinChatroomMsgContent) chatStatsMessageContent));
                            } else if (chatStatsMessageContent instanceof LeaveChatroomMsgContent) {
                                final LeaveChatroomMsgContent msgLver = (LeaveChatroomMsgContent) chatStatsMessageContent;
                                chatFragment.addHeadIcon(msgLver.getUid());
                            } else if (chatStatsMessageContent instanceof ChatMsgContent) {
                                chatFragment.showMessage(chatStatsMessageContent);
                            } else if (chatStatsMessageContent instanceof PraiseCountMsgContent) {
                                // A praise count that is not a multiple of 10 only sets the
                                // counter and skips to the next entry; multiples are shown as chat
                                // lines.
                                if (((PraiseCountMsgContent) chatStatsMessageContent).getCount() % 10 != 0) {
                                    chatFragment.setPraiseCount(((PraiseCountMsgContent) chatStatsMessageContent).getCount());
                                    continue;
                                }
                                if (chatFragment != null) {
                                    chatFragment.showMessage(chatStatsMessageContent);
                                }
                            } else if (chatStatsMessageContent instanceof ForbidSpeakMsgContent) {
                                chatFragment.showMessage(chatStatsMessageContent);
                            } else if (chatStatsMessageContent instanceof ChatMultiMediaMsgContent) {
                                chatFragment.showMessage(chatStatsMessageContent);
                            } else if (chatStatsMessageContent instanceof GiftMsgContent) {
                                chatFragment.showMessage(chatStatsMessageContent);
                                // Only gifts of type 2 also get the gift effect.
                                if (((GiftMsgContent) chatStatsMessageContent).getType() == 2) {
                                    chatFragment.onGiftMessage(chatStatsMessageContent);
                                }
                            }
                        }
                    }
                }
                if (segmentPositions[2] != msgs.size() - 1) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Follow or unfollow of the anchor, posted on the bus for the handler below.
     */
    public static class FollowBoZhuNotication {
        public boolean isFollow;
        public String bozhuName;
        public String bozhuId;

        public FollowBoZhuNotication(boolean isFollow, String bozhuId, String bozhuName) {
            this.isFollow = isFollow;
            this.bozhuName = bozhuName;
            this.bozhuId = bozhuId;
        }
    }

    /**
     * Viewers send a follow message and an unfollow message at most once each per machine; the
     * follow is also shown locally, the unfollow is only sent.
     */
    public void onEventMainThread(FollowBoZhuNotication fbzn) {
        if (fbzn != null) {
            new StringBuilder("follow:").append(fbzn.isFollow);
            if (fbzn.isFollow) {
                String bozhuUid = fbzn.bozhuId;
                String bozhuName = fbzn.bozhuName;
                if (chatFragment != null && !isAnchor && !followSent) {
                    followSent = true;
                    FollowActressMsgContent content = new FollowActressMsgContent(nickName, headImgUrl, AccountManager.getInstance().getUid(), bozhuUid, bozhuName);
                    content.setIsMine(true);
                    filterAndSend(content, videoId);
                    chatFragment.showMessage(content);

                }
            } else {
                String bozhuUid = fbzn.bozhuId;
                String bozhuName = fbzn.bozhuName;
                if (chatFragment != null && !isAnchor && !unfollowSent) {
                    unfollowSent = true;
                    UnFollowActressMsgContent content = new UnFollowActressMsgContent(nickName, headImgUrl, AccountManager.getInstance().getUid(), bozhuUid, bozhuName);
                    content.setIsMine(true);
                    filterAndSend(content, videoId);
                }
            }
        }
    }

    public void onEventMainThread(IconListResult iconListResult) {
    }

    /**
     * Only a viewer on the watch-live fragment takes the server praise count.
     */
    public void onEventMainThread(VideoPraiseCount videoPraiseCount) {
        new StringBuilder("PraiseCount:").append(videoPraiseCount.count);
        if (chatFragment != null && !isAnchor) {
            if (chatFragment instanceof ChatFraWatchLive) {
                chatFragment.setPraiseCount(videoPraiseCount.count);
            }
        }
    }

    public void onEventMainThread(ShareVideoNotification svn) {
        if (chatFragment != null) {
            chatFragment.onChatReady();
        }
    }

    public void onEventMainThread(InteractHostTagNotification event) {
        if (chatFragment != null) {
            chatFragment.openHostTagList();
        }
    }

    /**
     * The falling-gifts effect starts 1000 ms after the event.
     */
    public void onEventMainThread(final GiftsFallMsgContent gcmc) {
        chatFragment.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                chatFragment.onGiftMessage(gcmc);
            }
        }, 1000L);
    }


    public void onEventMainThread(GhostGameStartMsg ghostGameStartMsg) {
        new StringBuilder("GhostGameStartMsg, isMine=").append(ghostGameStartMsg.getIsMine())
                .append(", leftTime=").append(ghostGameStartMsg.getLeftTime());
        if (chatFragment != null) {
            chatFragment.showMessage(ghostGameStartMsg);
        }
    }

    public void onEventMainThread(UnFollowActressMsgContent ufcm) {
        if (ufcm.getIsMine()) {
            filterAndSend(ufcm, videoId);
        }
    }

    /**
     * resetType 1 targets praiseCounter and 2 targets joinedCount; values of 0 or less are
     * ignored.
     */
    public static class ResetCounterNotification {
        int value;
        int resetType;

        public ResetCounterNotification(int value, int resetType) {
            this.value = value;
            this.resetType = resetType;
        }
    }

    public void onEventMainThread(ResetCounterNotification notification) {
        if(notification != null) {
            int value = notification.value;
            int resetType = notification.resetType;
            if (value > 0) {
                if(resetType == 1) {
                    praiseCounter = value;
                } else if (resetType == 2) {
                    // The join count can only go up here, e.g. a current 40 and a value of 30 stay
                    // at 40.
                    joinedCount = Math.max(joinedCount, value);
                }
            }
        }
    }

    public void onEventMainThread(SystemMsgContent systemMsg) {
        if(systemMsg != null) {
            String finaluid = systemMsg.getUserId();
            String finalMsg = systemMsg.getMessage();
            // Shown when the message has no target or targets this user; uid must be set because
            // it is dereferenced.
            if(TextUtils.isEmpty(finaluid) || uid.equals(finaluid)) {
                chatFragment.showMessage(new AnnounceMsgContent(finalMsg, "3"));
            }
        }
    }

    /**
     * Own danmaku get rewardRight and are sent unless marked bad. Senders muted by the host are
     * not shown. Types 1 and 5 appear as chat lines, type 2 as an announcement, and every shown
     * danmaku also goes to the overlay.
     */
    public void onEventMainThread(DanmakuMsgContent msg) {
        if (msg != null) {
            if (msg.getIsMine()) {
                msg.setRewardRight(rewardRight);

            }
            if (msg.getIsMine() && !msg.isBadContent()) {
                filterAndSend(msg, videoId);
            }
            if (isUserBlocked(msg.getUserId())) {
                return;
            }

            String danmakuMessage = msg.getMessage();
            if (msg.getType() == 1 || msg.getType() == 5) {
                ChatMsgContent chatMsg = new ChatMsgContent(msg.getUserNickname(), msg.getUserLogoUrl(),
                        danmakuMessage, msg.getUserId());
                chatMsg.setCommonData(msg.getCommonData());
                chatFragment.showMessage(chatMsg);
            } else if (msg.getType() == 2) {
                AnnounceMsgContent amc = new AnnounceMsgContent(danmakuMessage, "3");
                chatFragment.showMessage(amc);
            } else {
                msg.getType();
            }
            chatFragment.addDanmaku(msg);
        }
    }

    /**
     * Applies only to the host: a uid with mute state 2 for this anchor in DataManager is hidden;
     * empty uids and viewers never block.
     */
    private boolean isUserBlocked(String uid) {
        if (isAnchor && !TextUtils.isEmpty(uid)) {
            DataManager dataManager = DataManager.getInstance();
            int muteState = dataManager.getMuteState(uid, anchorUid);
            if (muteState == 2) {
                return true;
            }
        }
        return false;
    }

    public void onEventMainThread(InteractHostTagContent gfmc) {
        if (gfmc != null) {
            if (gfmc.getIsMine()) {
                ChatFilterManager manager = ChatFilterManager.getInstance();
                String currentVideoId = videoId;
                // Our own host tag is sent only while the filter manager's room state for this
                // video is 0 or less.
                if (gfmc != null && !TextUtils.isEmpty(currentVideoId) && manager.getRoomState(currentVideoId) <= 0) {
                    filterAndSend(gfmc, videoId);
                }
            }
            // Everyone sees the tag without a button; viewers also get a second copy with the
            // button.
            gfmc.setIsShowButton(false);
            chatFragment.showMessage(gfmc);
            if (isAnchor) {
                return;
            }
            InteractHostTagContent icontent = new InteractHostTagContent(gfmc.getTagmsg(), gfmc.getLogo(),
                    gfmc.getName(), gfmc.getUid(), gfmc.getVid(), gfmc.getVerify_type());
            icontent.setIsShowButton(true);
            chatFragment.showMessage(icontent);
        }
    }

    /**
     * Own level-ups are sent; every level-up becomes an announcement, an assistant danmaku with
     * the gift manager's limit and type 2, and a level update for that user.
     */
    public void onEventMainThread(LevelUpMsgContent gfmc) {
        if (gfmc != null) {
            if (gfmc.getIsMine()) {
                filterAndSend(gfmc, videoId);
            }

            String message = context.getResources().getString(com.cmcm.shorts.R.string.danmak_level, gfmc.getNickName(), gfmc.getLevel());

            // In Japan a message made only of ideographic spaces (U+3000) is dropped; otherwise it
            // is reformatted.
            if(GlobalEnv.isJapan(GlobalEnv.getCountryCode())){
                if(TextUtils.isEmpty(message.replaceAll("\u3000",""))){
                    return;
                }
                message = StringUtil.formatText(message);
            }

            DanmakuMsgContent msg = new DanmakuMsgContent(message,
                    gfmc.getUid(), "Chat assistant", "http://static.example/small/assistant/21ff1063ac380e05ce1509ca22920e54_icon.jpeg?t=1468909913998872918",
                    GiftsListManager.getInstance().limit, 2);
            AnnounceMsgContent amc = new AnnounceMsgContent(message, "3");
            chatFragment.showMessage(amc);
            chatFragment.addDanmaku(msg);
            chatFragment.updateUserLevel(gfmc.getUid(), gfmc.getLevel());
        }
    }

    /**
     * Every bonus reaches the fragment; it joins the chat list only when the content asks for it.
     */
    public void onEventMainThread(BonusMsgContent bonusMsgContent) {
        if (bonusMsgContent != null && chatFragment != null) {
            chatFragment.onBonus(bonusMsgContent);
            //需要时加入聊天列表
            if (bonusMsgContent.isNeedAddMessage()) {
                chatFragment.showMessage((MessageContent) bonusMsgContent);
            }
        }
    }

    /**
     * Own messages are sent. A viewer named as guest by this room's anchor passes the host's
     * cancel flag to the host interface; the anchor, when it wrote the message, passes the guest's
     * agree and refuse state to the call hint manager.
     */
    public void onEventMainThread(InteractMsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        if (gfmc.getIsMine()) {
            filterAndSend(gfmc, videoId);
        } else {
            String authorID = gfmc.getHostUserId();
            String guestID = gfmc.getGuestUserId();

            if (!TextUtils.isEmpty(guestID) && guestID.equals(uid) && !TextUtils.isEmpty(authorID)
                    && authorID.equals(anchorUid)) {
                if (connectInterface != null) {// 观众端收到主播取消连麦
                    boolean hostCancelled = gfmc.isHostCancelled();
                    gfmc.getRoomId();
                    gfmc.getRoomType();
                    gfmc.getHostNickName();
                    gfmc.getHostHeadURL();
                    gfmc.getCommonData();
                    connectInterface.onHostCancelled(hostCancelled);
                }
            } else if (!TextUtils.isEmpty(guestID) && authorID.equals(uid) && !TextUtils.isEmpty(authorID)
                    && authorID.equals(anchorUid)) {// 主播端收到观众同意或拒绝
                // Host side: the guest's answer updates the call hint manager.
                HostVCallHintManage.getInstance().onAudienceStatusChanged(gfmc.isGuestAgreed(), gfmc.isGuestRefused());
            }
        }
    }

    /**
     * Same routing as InteractMsgContent: own messages are sent, a viewer named as guest by this
     * anchor passes the cancel flag on, and the anchor author updates the call hint manager.
     */
    public void onEventMainThread(Interact2MsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        if (gfmc.getIsMine()) {
            filterAndSend(gfmc, videoId);
        } else {
            String authorID = gfmc.getHostUserId();
            String guestID = gfmc.getGuestUserId();

            if (!TextUtils.isEmpty(guestID) && guestID.equals(uid) && !TextUtils.isEmpty(authorID)
                    && authorID.equals(anchorUid)) {
                if (connectInterface != null) {// 观众端收到主播取消连麦
                    gfmc.getSolutionId();
                    boolean hostCancelled = gfmc.isHostCancelled();
                    gfmc.getRoomId();
                    gfmc.getRoomType();
                    gfmc.getHostNickName();
                    gfmc.getHostHeadURL();
                    gfmc.getCommonData();
                    connectInterface.onHostCancelled(hostCancelled);
                }
            } else if (!TextUtils.isEmpty(guestID) && authorID.equals(uid) && !TextUtils.isEmpty(authorID)
                    && authorID.equals(anchorUid)) {// 主播端收到观众同意或拒绝
                HostVCallHintManage.getInstance().onAudienceStatusChanged(gfmc.isGuestAgreed(), gfmc.isGuestRefused());
            }
        }
    }

    /**
     * Own entry messages carry the total contribution and are sent. From fans they change the
     * host's call list only while a call is connecting and its dialog exists: type 0 adds the user
     * to the top list, type 1 removes them, and the audience count callback always fires.
     */
    public void onEventMainThread(InteractEntryMsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        if (gfmc.getIsMine()) {
            gfmc.setContribution(totalContribute);
            filterAndSend(gfmc, videoId);
        } else {//fans
            HostVCallHintManage manage = HostVCallHintManage.getInstance();
            VCallUser user;
            if (manage.connecting && manage.listDialog != null) {
                user = new VCallUser(gfmc);
                // A new user joins topUsers with rank type 3 only when all three lists exist and
                // the user is not already there; the count grows only when it was added.
                if (gfmc.getMsgType() == 0) {
                    HostVCallListDialog dialog = manage.listDialog;
                    List<VCallUser> displayUsers = dialog.displayUsers;
                    boolean added = false;
                    if (displayUsers != null && dialog.topUsers != null && dialog.otherUsers != null) {
                        user.rankType = 3;
                        if (!dialog.topUsers.contains(user)) {
                            dialog.topUsers.add(user);
                            added = true;
                        }
                        // The dialog refresh is run on the main thread whenever the lists exist,
                        // even when nothing was added.
                        MainThreadHandler.runOnMainThread(new HostVCallListDialog$6(dialog));
                    }
                    if (added) {
                        manage.audienceCount++;
                    }
                } else if (gfmc.getMsgType() == 1 && manage.listDialog.removeUser(user)) {
                    // The count drops only when removeUser reports a removal.
                    manage.audienceCount--;
                }
                // manage.callback must be set, since it is called for every fan entry message
                // handled here.
                manage.callback.onAudienceCountChanged(manage.audienceCount);
            }
        }
    }

    public void onEventMainThread(InteractSwitchMsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        if (gfmc.getIsMine()) {
            filterAndSend(gfmc, videoId);
        } else {//fans
            if (connectInterface != null) {
                gfmc.isSwitchOn();
            }
        }
    }

    public void onEventMainThread(VoiceLiveThroughPopContent gfmc) {
        if (gfmc == null) {
            return;
        }

        chatFragment.showMessage(gfmc);
    }

    public void onEventMainThread(TempletRewardMsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        chatFragment.showMessage(gfmc);
    }

    public void onEventMainThread(InteractSwitch2MsgContent gfmc) {
        if (gfmc == null) {
            return;
        }

        if (gfmc.getIsMine()) {
            filterAndSend(gfmc, videoId);
        } else {//fans
            if (connectInterface != null) {
                gfmc.solutionId();
            }
        }
    }

    /**
     * Open sets both volume channels of the parent player fragment to 1, Close sets them to 0;
     * other parents are ignored.
     */
    public void onEventMainThread(AudioSwitch audioSwitch) {
        if (chatFragment != null) {
            Fragment fragment = chatFragment.getParentFragment();
            if (fragment != null && fragment instanceof CMVideoPlayerFragment) {
                if (audioSwitch == AudioSwitch.Open) {
                    ((CMVideoPlayerFragment) fragment).playerHolder.setVolume(1.0F, 1.0F);
                } else if (audioSwitch == AudioSwitch.Close) {
                    ((CMVideoPlayerFragment) fragment).playerHolder.setVolume(0.0F, 0.0F);
                }
            }
        }
    }

    /**
     * Callbacks into the hosting screen; this class uses connect status 0 when the live video
     * stops and 4 when the user is blocked.
     */
    public interface IConnectInterface {
        public void showInterview(int interviewY, int interviewX, int interviewWidth,
                int interviewHeight, int streamWidth, int streamHeight, String uid,
                String nickName, int level);

        public void updateCoinInfo(KCoinInfo ki);

        public void setConnectStatus(int mode);

        public void onEndUser(String endUserId);

        public void onJoinChatroom(boolean joined);

        public void onHostCancelled(boolean isHostCancelled);//主播取消连麦回调

        public void onChatroomConnected();

        public void onInteractEnd();

        void onInteractFinish();

    }

    public void onEventMainThread(HotValueMsgContent notificationMessage) {
    }

    public void onEventMainThread(TopFansRankMsgContent topFansMsgContent) {
        if (topFansMsgContent == null) {
            return;
        }
        chatFragment.showMessage(topFansMsgContent);
    }

    // 非回放时加载本地聊天记录，不存在则下载
    void loadChatRecord(String fileName, String url) {
        // Replays skip this. A missing log file is created empty and downloaded in the background
        // with retries; failing to create it stops the load. An existing file is read and parsed,
        // and the result is posted on the bus, which makes the history handler fetch the next
        // segment.
        if (!isReplay) {
            ChatRecordManager manager = ChatRecordManager.getInstance();
            manager.fileName = fileName;
            if (!manager.getLogFile().exists()) {
                ChatRequestManager requestManager = ChatRequestManager.getInstance();
                ChatRecordManager recordManager = ChatRecordManager.getInstance();
                HistoryDownloadObserver callback = new HistoryDownloadObserver(requestManager);
                recordManager.fileName = fileName;
                File file = recordManager.getLogFile();
                new StringBuilder("chat file:").append(file.getAbsolutePath());
                // The empty file created here makes any later call for the same name take the read
                // path.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    HttpDownload download = new HttpDownload();
                    BackgroundThreadPool.execute(new DownloadTaskRetry(recordManager, download, url, file, callback));
                }
            } else {
                ChatRecordManager.getInstance().startRead();
                ArrayList<String> lines = ChatRecordManager.getInstance().readLines();
                if (lines != null) {
                    ChatHistoryListResult result = ChatHistoryListResult.parse2(lines);
                    // A failed or empty parse is still posted as a status-0 result, so the segment
                    // chain keeps moving.
                    if (result == null || !result.isSuccess()) {
                        result = new ChatHistoryListResult();
                        result.status = 0;
                    }
                    EventBus.getDefault().post(result);
                }
            }
        }
    }

    /**
     * Posted on the bus to unmute or mute the parent player fragment.
     */
    public enum AudioSwitch {
        Open,
        Close
    }
}
