/*
 * Collects the MessageContent subclasses the chat code understands and hands them to two
 * registries, RongIMClient.registerMessageType and RCMsgBridger.register. registerAllTypes fills
 * the singleton's two lists. registerMessageTypes then passes the first list to RongIMClient a
 * single time, bridgeMessageTypes passes both lists to RCMsgBridger, and addContentTypes copies
 * both into a caller's set. Both lists live on one shared instance behind a read-write lock:
 * appends take the write lock and every loop over them takes the read lock. registerAllTypes must
 * run before registerMessageTypes, because that method runs its loop only once and never sees
 * types added afterwards.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.game.trivia.message.TriviaGameEndContent;
import com.cmcm.game.trivia.message.TriviaGameNextQuestionContent;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;
import com.cmcm.game.trivia.message.TriviaLiveEndContent;
import com.cmcm.game.trivia.message.TriviaPeopleCountContent;
import com.cmcm.game.trivia.message.TriviaUserInviteContent;
import com.cmcm.letter.message.rong.GroupTxtMsgContent;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.cmcm.letter.message.rong.notification.AdminManageMsgContent;
import com.cmcm.letter.message.rong.notification.CreateGroupMsgContent;
import com.cmcm.letter.message.rong.notification.DismissGroupMsgContent;
import com.cmcm.letter.message.rong.notification.GroupCardMsgContent;
import com.cmcm.letter.message.rong.notification.GroupInfoMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupResultMsgContent;
import com.cmcm.letter.message.rong.notification.LeaveGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupResultMsgContent;
import com.cmcm.match.message.msg.MatchActionMsg;
import com.cmcm.match.message.msg.MtachFaildMsg;
import com.cmcm.match.message.msg.MtachSuccessMsg;
import com.cmcm.user.hostTag.InteractHostTagContent;
import com.torrovex.cmvideo.chat.RCMsgBridger;
import com.torrovex.cmvideo.chat.msgcontent.ActressAskFollowerMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AdminForbidMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AnchorLeaveMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.AnnounceMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatConfigMsgContent;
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
import com.torrovex.cmvideo.chat.msgcontent.ShareVideoMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.SystemMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TempletGameStartMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TopFansRankMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.UnFollowActressMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.VidSucMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.VoiceLiveThroughPopContent;
import com.torrovex.cmvideo.chat.myvoice.StarJoinChatroomBean;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMCommon  {
    /**
     * Created lazily by getInstance; registerAllTypes reaches the lists through this instance, so
     * every caller works on the same pair of lists.
     */
    private static IMCommon instance = null;
    /**
     * Monitor used only by getInstance, kept apart from the read-write lock that guards the lists.
     */
    private static final Object instanceLock = new Object();
    /**
     * Guards both lists, so a loop in registerMessageTypes, addContentTypes or bridgeMessageTypes
     * never runs in the middle of an append done under the write lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Types that go both to RongIMClient.registerMessageType and to RCMsgBridger, kept in the
     * order they were added.
     */
    private ArrayList<Class<? extends MessageContent>> contentTypes = new ArrayList<Class<? extends MessageContent>>();
    /**
     * Types that go only to RCMsgBridger and into addContentTypes' output, never to RongIMClient;
     * registerAllTypes puts TextMessage here.
     */
    private ArrayList<Class<? extends MessageContent>> bridgeTypes = new ArrayList<Class<? extends MessageContent>>();

    /**
     * Set by the first registerMessageTypes call and never cleared, so later calls do nothing even
     * if contentTypes has grown since.
     */
    private boolean registered = false;

    /**
     * Every call synchronizes on instanceLock, so two threads racing on the first call still get
     * the same object.
     */
    public static IMCommon getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new IMCommon();
            }
            return instance;
        }
    }

    /**
     * The only path that appends to contentTypes; ArrayList keeps duplicates, so calling
     * registerAllTypes twice lists each class twice.
     */
    private void addContentType(Class<? extends MessageContent> clazz) {
        lock.writeLock().lock();
        contentTypes.add(clazz);
        lock.writeLock().unlock();
    }

    /**
     * Hands each contentTypes class to RongIMClient once per instance; bridgeTypes is not passed
     * to RongIMClient here.
     */
    public final void registerMessageTypes() {
        if (registered) {
            return;
        }
        // The flag is set before the loop, so even if every registration throws, a second call
        // still returns at once.
        registered = true;
        lock.readLock().lock();
        for (Class<? extends MessageContent> clazz : contentTypes) {
            // Each class gets its own try, so a class the client rejects is skipped while the
            // remaining ones are still registered; the exception is dropped.
            try {
                RongIMClient.registerMessageType(clazz);
            } catch (Exception e) {
            }
        }
        lock.readLock().unlock();
    }

    /**
     * Adds every class this holds, bridge-only ones included, to the given set.
     */
    public final void addContentTypes(java.util.Set<Class<? extends MessageContent>> out) {
        lock.readLock().lock();
        // Bridge-only types are added first, then contentTypes; because the target is a Set, a
        // class held in both lists ends up there once.
        out.addAll(bridgeTypes);
        out.addAll(contentTypes);
        lock.readLock().unlock();
    }

    /**
     * Unlike registerMessageTypes this has no flag, so each call registers every class with
     * RCMsgBridger again: bridge-only types first, then contentTypes in insertion order.
     */
    public final void bridgeMessageTypes() {
        lock.readLock().lock();
        for (int i = 0; i < bridgeTypes.size(); i++) {
            // RCMsgBridger.register runs while the read lock is held, so a concurrent
            // registerAllTypes append waits until both loops finish.
            RCMsgBridger.register(bridgeTypes.get(i));
        }
        for (int i = 0; i < contentTypes.size(); i++) {
            RCMsgBridger.register(contentTypes.get(i));
        }
        lock.readLock().unlock();
    }

    /**
     * Returns the value of the class's MessageTag annotation, or null when the class is null, has
     * no such annotation, or reflection throws anything. For example, a class annotated with value
     * "app:x" yields "app:x".
     */
    public static String getMessageTag(Class<? extends MessageContent> messageContent) {
        String tag = null;
        try {
            if (messageContent != null) {
                if (messageContent.isAnnotationPresent(MessageTag.class)) {
                    MessageTag annotation = messageContent.getAnnotation(MessageTag.class);
                    if (annotation != null) {
                        tag = annotation.value();
                    }
                }
            }
        } catch (Throwable t) {
        }
        // tag stays null on every path that does not reach the annotation read, including any
        // caught Throwable.
        return tag;
    }

    /**
     * Fills the shared lists. Call it before registerMessageTypes, which ignores anything added
     * after its first run, and before bridgeMessageTypes, which only sees what is listed when it
     * is called.
     */
    public static void registerAllTypes() {
        // TextMessage takes the write lock directly because addContentType only appends to
        // contentTypes, and there is no matching helper for bridgeTypes.
        IMCommon.getInstance().lock.writeLock().lock();
        IMCommon.getInstance().bridgeTypes.add(TextMessage.class);
        IMCommon.getInstance().lock.writeLock().unlock();

        // Message types registered with RongIMClient through IMCommon
        IMCommon.getInstance().addContentType(JoinChatroomMsgContent.class);
        // The order of these calls is the order in which registerMessageTypes and
        // bridgeMessageTypes later register the classes.
        IMCommon.getInstance().addContentType(LeaveChatroomMsgContent.class);
        IMCommon.getInstance().addContentType(PraiseMsgContent.class);
        IMCommon.getInstance().addContentType(LiveVideoStopMsgContent.class);
        IMCommon.getInstance().addContentType(PraiseCountMsgContent.class);
        IMCommon.getInstance().addContentType(GuestCountMsgContent.class);
        IMCommon.getInstance().addContentType(FollowActressMsgContent.class);
        IMCommon.getInstance().addContentType(ActressAskFollowerMsgContent.class);
        IMCommon.getInstance().addContentType(ForbidSpeakMsgContent.class);
        IMCommon.getInstance().addContentType(ChatMultiMediaMsgContent.class);
        IMCommon.getInstance().addContentType(com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent.class);
        IMCommon.getInstance().addContentType(AnnounceMsgContent.class);
        IMCommon.getInstance().addContentType(ShareVideoMsgContent.class);
        IMCommon.getInstance().addContentType(LiveStatMsgContent.class);
        IMCommon.getInstance().addContentType(GlobalForbidMsgContent.class);
        IMCommon.getInstance().addContentType(AnchorLeaveMsgContent.class);
        IMCommon.getInstance().addContentType(ChatConfigMsgContent.class);
        IMCommon.getInstance().addContentType(PromoteProductMsgContent.class);
        IMCommon.getInstance().addContentType(SystemMsgContent.class);
        IMCommon.getInstance().addContentType(DanmakuMsgContent.class);
        IMCommon.getInstance().addContentType(BonusMsgContent.class);
        IMCommon.getInstance().addContentType(InteractMsgContent.class);
        IMCommon.getInstance().addContentType(Interact2MsgContent.class);
        IMCommon.getInstance().addContentType(InteractEntryMsgContent.class);
        IMCommon.getInstance().addContentType(InteractSwitchMsgContent.class);
        IMCommon.getInstance().addContentType(InteractSwitch2MsgContent.class);
        IMCommon.getInstance().addContentType(LetterSysMsgContent.class);
        IMCommon.getInstance().addContentType(AdminForbidMsgContent.class);
        IMCommon.getInstance().addContentType(ManagerMsgContent.class);
        IMCommon.getInstance().addContentType(InteractSuccessMsgContent.class);
        IMCommon.getInstance().addContentType(InteractEndMsgContent.class);
        IMCommon.getInstance().addContentType(InteractEndUserMsgContent.class);
        IMCommon.getInstance().addContentType(LevelUpMsgContent.class);
        IMCommon.getInstance().addContentType(GiftsFallMsgContent.class);
        IMCommon.getInstance().addContentType(GhostGameStartMsg.class);
        IMCommon.getInstance().addContentType(UnFollowActressMsgContent.class);
        IMCommon.getInstance().addContentType(RankAnimationMsgContent.class);
        // StarJoinChatroomBean comes from a different package, but it must still extend
        // MessageContent, since addContentType only accepts such classes.
        IMCommon.getInstance().addContentType(StarJoinChatroomBean.class);
        IMCommon.getInstance().addContentType(VoiceLiveThroughPopContent.class);
        IMCommon.getInstance().addContentType(RankRefreshMsgContent.class);
        IMCommon.getInstance().addContentType(TempletGameStartMsgContent.class);
        // Written fully qualified although it is also imported; both forms name the same class.
        IMCommon.getInstance().addContentType(com.cmcm.game.christmas.message.TempletRewardMsgContent.class);
        IMCommon.getInstance().addContentType(GroupTxtMsgContent.class);
        IMCommon.getInstance().addContentType(LetterTxtMsgContent.class);
        IMCommon.getInstance().addContentType(AdminManageMsgContent.class);
        IMCommon.getInstance().addContentType(DismissGroupMsgContent.class);
        IMCommon.getInstance().addContentType(GroupInfoMsgContent.class);
        IMCommon.getInstance().addContentType(RequestJoinGroupMsgContent.class);
        IMCommon.getInstance().addContentType(RequestJoinGroupResultMsgContent.class);
        IMCommon.getInstance().addContentType(LeaveGroupMsgContent.class);
        IMCommon.getInstance().addContentType(LiveShareDoneUVMsgContent.class);
        IMCommon.getInstance().addContentType(CreateGroupMsgContent.class);
        IMCommon.getInstance().addContentType(InviteJoinGroupMsgContent.class);
        IMCommon.getInstance().addContentType(InviteJoinGroupResultMsgContent.class);
        IMCommon.getInstance().addContentType(GroupCardMsgContent.class);
        IMCommon.getInstance().addContentType(GuardinMsgContent.class);
        IMCommon.getInstance().addContentType(InteractHostTagContent.class);
        IMCommon.getInstance().addContentType(MtachSuccessMsg.class);
        IMCommon.getInstance().addContentType(MtachFaildMsg.class);
        IMCommon.getInstance().addContentType(MatchActionMsg.class);
        IMCommon.getInstance().addContentType(VidSucMsgContent.class);
        IMCommon.getInstance().addContentType(TopFansRankMsgContent.class);
        IMCommon.getInstance().addContentType(LiveShowMsgContent.class);
        IMCommon.getInstance().addContentType(LiveShowStarMsgContent.class);
        IMCommon.getInstance().addContentType(StarMsgContent.class);
        IMCommon.getInstance().addContentType(HotValueMsgContent.class);
        IMCommon.getInstance().addContentType(PlanetGameStartMsgContent.class);
        IMCommon.getInstance().addContentType(PlanetGiftMsgContent.class);
        IMCommon.getInstance().addContentType(PlanetStarRefreshMsgContent.class);
        IMCommon.getInstance().addContentType(TriviaGameEndContent.class);
        IMCommon.getInstance().addContentType(TriviaGameNextQuestionContent.class);
        IMCommon.getInstance().addContentType(TriviaGameQuestionPublishContent.class);
        IMCommon.getInstance().addContentType(TriviaLiveEndContent.class);
        IMCommon.getInstance().addContentType(TriviaUserInviteContent.class);
        IMCommon.getInstance().addContentType(TriviaPeopleCountContent.class);
    }

}
