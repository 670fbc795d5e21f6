/*
 * Builds and posts status-bar notifications from push payloads, local triggers and private-message
 * events, then reports each shown or clicked notification to tracing and to the push service.
 * showNotify turns a push map into a NotifyCommonParam, a wrapped click Intent and a delete
 * Intent, picks one of four RemoteViews layouts from which image URLs are present, and hands off
 * to loadImagesAndNotify. That method starts one load per image slot; the callbacks set
 * ImageLoadStatus flags, and notifyAndTrace posts once isReady sees every flag the chosen style
 * needs. Letter and local notifications share a custom layout from buildCustomViews, and letter
 * avatars load asynchronously before notifyLetter posts. The static notificationManager is fetched
 * by whichever posting method runs first and reused afterwards.
 */
package com.cmcm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.Handler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.cm.common.common.DimenUtils;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.ShareProvider;
import com.cmcm.util.ShineUIHelper;
import com.torrovex.push.PushDefine;
import com.torrovex.push.notification.NotiShowConfig;
import com.torrovex.push.notification.NotifiShowManager;
import com.torrovex.push.push.CMPushLog;
import com.torrovex.push.push.PushConfigManager;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.base.PushRegister;
import com.torrovex.push.push.gcm.GCMLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only helper; its only mutable shared state is the lazily filled notificationManager, and
 * every other value is passed through parameters or captured by callbacks.
 */
public class NotificationCommon {

    /**
     * Extra keys for the Intent that showLocalNotify sends to NotificationCommonAct, carrying the
     * title, the content and the launcher icon resource id.
     */
    private static String localTitleKey = "local_key_title";
    private static String localContentKey = "local_key_content";
    private static String localLogoKey = "local_key_logo";

    /**
     * Extra keys that showLetterNotify fills with the merged content, the possibly replaced title
     * and the sender's icon URL.
     */
    private static String letterTitleKey = "letter_key_title";
    private static String letterContentKey = "letter_key_content";
    private static String letterImageUrlKey = "letter_key_imgurl";

    /**
     * Public keys shared with the receiving side; showLetterNotify writes the sender uid, the
     * UserInfo object, the inbox bar config under the cloud value key, and -1 under the target
     * page key.
     */
    public static String letterTypeKey = "letter_key_type";
    public static String letterUidKey = "letter_key_uid";
    public static String letterUserInfoKey = "letter_key_userinfo";
    public static String letterCloudValueKey = "letter_key_user_msg_cloud_value";
    public static String letterTargetPageKey = "letter_key_enforce_target_page";
    public static String idKey = "id";
    public static String routeFromKey = "route_from";

    public static String cashEnoughKey = "noti_cash_enough";

    public static int notifyFlag = 1;

    /**
     * Filled lazily by notifyAndTrace, notifyLetter or notifyAndReport on their first post and
     * reused afterwards; showLocalNotify looks up its own local manager instead of using this
     * field.
     */
    public static NotificationManager notificationManager;

    /**
     * Double-brace initialization creates an anonymous HashMap subclass whose instance block adds
     * the two route names with their activity classes.
     */
    public static Map<String, Class> activityClassMap = new HashMap<String, Class>() {
        {
            put("event", VideoFunctionActivity.class);
            put("battle", BattleDetailActivity.class);
        }
    };

    /**
     * Mutable bag of values that showNotify fills from a push map, or that callers fill before
     * showBigPicNotify or showBigPicTextNotify; style choice, image loading, posting and reporting
     * all read it. String fields filled from the map are null, never empty, when the key is
     * missing or blank, because toNonEmptyString maps both cases to null.
     */
    public static class NotifyCommonParam {
        /**
         * Raw push type; -1 when the map value is missing or not an integer, which makes
         * showNotify return before anything is built.
         */
        public int type;
        public String title;
        public String content;
        /**
         * Decoded from the gcm_key_source string by PushDefine.MessagePushType.parseType and
         * reported as the push type in traces.
         */
        public int source;

        /**
         * Comes from NotifiShowManager.obtainNotiInfo and serves as both the notification id and
         * the PendingIntent request code, so a later notification with the same id replaces the
         * earlier one and overwrites its pending intents' extras through FLAG_UPDATE_CURRENT.
         */
        public int notifyId;
        /**
         * For push types 20 and 100 this is replaced by the feed id, so the show trace and
         * NotifiShowManager record the feed id instead of the video id.
         */
        public String vid;
        public String uid;
        /**
         * Avatar shown circle-cropped in the large_image slot; only the video-style push types
         * fill it, and when it is empty the launcher icon is used instead.
         */
        public String imageUrl;

        public int eventType;

        public String pushId;

        /**
         * Both collapse and expand URLs must be non-empty to select the large picture style, and
         * then both images must resolve before posting.
         */
        public String collapseImageUrl;
        public String expandImageUrl;
        /**
         * Any non-empty value selects the large content style, which takes precedence over every
         * other style.
         */
        public String largeImageUrl;

        /**
         * Shown circle-cropped in the small_image slot; when empty or when loading fails the slot
         * is hidden.
         */
        public String leftSmallIconUrl;
        /**
         * Shown with rounded corners in the right_img slot; when empty or when loading fails the
         * slot is hidden.
         */
        public String rightImageUrl;

        /**
         * Holds the uid field of the NotiCommInfo returned by obtainNotiInfo and is passed back to
         * NotifiShowManager.addNotiInfo once the notification is posted.
         */
        public String notiChannel;

        /**
         * True only when gcm_key_mult_lines parses to exactly 1; it selects the fold-line style
         * when neither image style applies.
         */
        public boolean multiLines;
        /**
         * Reset to false at the start and set per push type inside showNotify's switch.
         */
        public boolean isVideoType;

        /** How long a local notification stays before it is taken away; 0 keeps it. */
        public long autoDismissMillis;
    }

    /**
     * 显示通知栏.
     */
    public static void showNotify(Context context, Map<String, Object> data) {
        // A null context ends the call silently; the data map itself must be non-null because it
        // is read without a check.
        if (context == null) {
            return;
        }

        new StringBuilder("createNotify ").append(data);
        // Worked cases for the channel type: push type 20 or 100 gives 7; 109 first gets 0 from
        // the second test and is then set to 9; any other value, including -1 for a missing type,
        // gives 0.
        int type = parseIntSafe(data.get("gcm_key_type"));
        int notiType = 7;
        if (type != 20 && type != 100) {
            notiType = 0;
        }
        if (type == 109) {
            notiType = 9;
        }
        NotifyCommonParam param = new NotifyCommonParam();
        param.title = toNonEmptyString(data.get("gcm_key_title"));
        param.content = toNonEmptyString(data.get("gcm_key_content"));
        param.source = PushDefine.MessagePushType.parseType(toNonEmptyString(data.get("gcm_key_source")));
        param.uid = toNonEmptyString(data.get("gcm_key_uid"));
        // Parses the same map entry as type above, so both hold the same number.
        param.type = parseIntSafe(data.get("gcm_key_type"));
        param.eventType = parseIntSafe(data.get("gcm_key_event_type"));
        param.pushId = toNonEmptyString(data.get("gcm_key_push_id"));
        param.largeImageUrl = toNonEmptyString(data.get("gcm_key_large_img_url"));
        param.isVideoType = false;

        NotifiShowManager.getInstance();
        // obtainNotiInfo is static and is keyed by the channel type and the payload uid; its id
        // becomes the notification id and its uid becomes notiChannel.
        NotifiShowManager.NotiCommInfo info = NotifiShowManager.obtainNotiInfo(notiType, param.uid, "");
        param.notifyId = info.notificationId;
        param.notiChannel = info.uid;
        param.rightImageUrl = toNonEmptyString(data.get("gcm_key_right_img_url"));
        param.leftSmallIconUrl = toNonEmptyString(data.get("gcm_key_left_small_icon_url"));
        param.expandImageUrl = toNonEmptyString(data.get("gcm_key_large_img_expanded_url"));
        param.collapseImageUrl = toNonEmptyString(data.get("gcm_key_large_img_collapse_url"));
        // Only the exact integer 1 enables multiple lines; "true", "2" or a missing key all leave
        // it false.
        int mult_lines_id = parseIntSafe(data.get("gcm_key_mult_lines"));
        param.multiLines = mult_lines_id == 1;
        GCMLog.getInstance();
        new StringBuilder("getNotiId notificationId = ").append(param.notifyId).append(" uid = ")
                .append(param.uid);
        GCMLog.flushPending();
        // Stops for a missing or non-numeric type, after obtainNotiInfo has already been called.
        if (param.type == -1) {
            return;
        }

        // Only cases whose required data is present set this flag; unknown types and cases missing
        // their URL, uid, feed id or extra end the method with nothing posted or reported.
        boolean isJump = false;
        // This inner Intent carries the payload for the click handler; it is never launched
        // directly but travels inside the click broadcast as the value_intent extra.
        Intent intent = new Intent();
        intent.putExtra("noti_key_type", notiType);
        intent.putExtra("gcm_key_type", param.type);
        intent.putExtra("gcm_key_source", param.source);
        intent.putExtra("gcm_key_push_id", param.pushId);
        intent.putExtra("notification_id", param.notifyId);
        intent.putExtra("gcm_key_content", param.content);
        intent.putExtra("gcm_key_event_type", param.eventType);
        switch (param.type) {
            case 1:
            case 101:
                param.isVideoType = false;
                // Types 1 and 101 need a non-empty URL; without one, isJump stays false and
                // nothing is shown.
                String url = toNonEmptyString(data.get("gcm_key_url"));
                if (TextUtils.isEmpty(url)) {
                    break;
                }
                intent.putExtra("gcm_key_url", url);
                isJump = true;
                break;
            case 2:
            case 3:
            case 20:
            case 100:
                // The uid is read again from the same key, so it matches the value already passed
                // to obtainNotiInfo.
                param.isVideoType = true;
                param.vid = toNonEmptyString(data.get("gcm_key_vid"));
                param.uid = toNonEmptyString(data.get("gcm_key_uid"));
                param.imageUrl = toNonEmptyString(data.get("gcm_key_image_url"));
                intent.putExtra("gcm_key_vid", param.vid);
                intent.putExtra("gcm_key_uid", param.uid);
                // Types 20 and 100 need a feed id, which replaces vid; types 2 and 3 jump even
                // when vid or uid is null.
                if (param.type == 20 || param.type == 100) {
                    String topicId = toNonEmptyString(data.get("gcm_key_feed_id"));
                    if (!TextUtils.isEmpty(topicId)) {
                        intent.putExtra("gcm_key_feed_id", topicId);
                        param.vid = topicId;
                        isJump = true;
                    }
                } else {
                    isJump = true;
                }
                break;
            // Types 4 and 103 need a uid; the avatar URL is optional and falls back to the
            // launcher icon during image loading.
            case 4:
            case 103:
                param.isVideoType = true;
                param.uid = toNonEmptyString(data.get("gcm_key_uid"));
                param.imageUrl = toNonEmptyString(data.get("gcm_key_image_url"));
                if (!TextUtils.isEmpty(param.uid)) {
                    intent.putExtra("gcm_key_uid", param.uid);
                    isJump = true;
                }
                break;
            // Same rule as types 1 and 101: a non-empty URL is required to show anything.
            case 102:
                param.isVideoType = false;
                String value = toNonEmptyString(data.get("gcm_key_url"));
                if (TextUtils.isEmpty(value)) {
                    break;
                }
                intent.putExtra("gcm_key_url", value);
                isJump = true;
                break;
            // Type 104, like 107 through 110, needs nothing beyond the common extras to be shown.
            case 104:
                param.isVideoType = false;
                isJump = true;
                break;
            // Type 105 needs the gcm_key_extra value, which is passed to the click handler
            // unchanged.
            case 105:
                param.isVideoType = false;
                String extra = toNonEmptyString(data.get("gcm_key_extra"));
                if (TextUtils.isEmpty(extra)) {
                    break;
                }
                intent.putExtra("gcm_key_extra", extra);
                isJump = true;
                break;
            // Type 106 needs a uid but, unlike types 4 and 103, does not mark itself as a video
            // type.
            case 106:
                param.isVideoType = false;
                param.uid = toNonEmptyString(data.get("gcm_key_uid"));
                if (TextUtils.isEmpty(param.uid)) {
                    break;
                }
                intent.putExtra("gcm_key_uid", param.uid);
                isJump = true;
                break;
            case 107:
                param.isVideoType = false;
                isJump = true;
                break;
            case 108:
                param.isVideoType = false;
                isJump = true;
                break;
            case 109:
                param.isVideoType = false;
                isJump = true;
                break;
            case 110:
                param.isVideoType = false;
                isJump = true;
                break;
            default:
                break;
        }
        // A payload whose case did not set isJump produces no notification and no report at all.
        if (!isJump) {
            return;
        }
        if (context == null) {
            return;
        }

        // The click goes out as a broadcast wrapping the inner Intent; the request code is the
        // notification id, so FLAG_UPDATE_CURRENT refreshes the extras of any earlier pending
        // intent with that id.
        Intent notifyClickIntent = new Intent("com.cmcm.notification.CheezNotificationClickBroadcastReceiverAction");
        notifyClickIntent.putExtra("value_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, param.notifyId,
                notifyClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id depends on the channel type, so types 7, 9 and 0 can land on different
        // channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotiShowConfig.getChannelId(notiType));
        builder.setAutoCancel(true);
        NotifiShowManager.getInstance();
        // High priority is set only while fewer than three notifications of this channel type are
        // counted: a count of 2 gives high priority, a count of 3 leaves the default.
        if (NotifiShowManager.getNotiCount(notiType) < 3) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.notification_logo);
        // This uses the same request code as the click intent, but its action differs, and the
        // action is part of PendingIntent identity, so the two pending intents stay separate.
        Intent deleteIntent = new Intent("com.cmcm.notification.CheezNotificationClearBroadCastReceiverAction");
        deleteIntent.putExtra("notification_id", param.notifyId);
        deleteIntent.putExtra("gcm_key_push_id", param.pushId);
        deleteIntent.putExtra("noti_key_type", notiType);
        PendingIntent delPending = PendingIntent.getBroadcast(context, param.notifyId,
                deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(delPending);

        Notification notification = null;
        RemoteViews collapseViews = null;
        RemoteViews expandViews = null;
        // The style depends only on the image URLs and multiLines, and loadImagesAndNotify and
        // isReady recompute it, so those fields must not change after this point.
        int notifyStyle = getNotifyStyle(param);
        switch (notifyStyle) {
            // A single layout is given to the builder before build; it ends up in expandViews
            // while collapseViews stays null, which is why the image loader checks collapseViews
            // for null.
            case NOTI_STYLE_DEFAULT: {
                if (context == null) {
                    return;
                }

                // Null or empty text becomes an empty string so each text view is cleared rather
                // than left with its layout default.
                String title = TextUtils.isEmpty(param.title) ? "" : param.title;
                String content = TextUtils.isEmpty(param.content) ? "" : param.content;
                expandViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_default);
                expandViews.setTextViewText(com.cm.crash.R.id.title, title);
                expandViews.setTextViewText(R.id.content, content);
                expandViews.setTextViewText(com.cm.crash.R.id.time, getCurrentTimeText(context));
                builder.setContent(expandViews);
                notification = builder.build();
                break;
            }
            // The views are attached after build by assigning contentView and bigContentView;
            // later edits still reach the posted notification because the fields hold these same
            // objects and posting happens later in notifyAndTrace.
            case NOTI_STYLE_FOLD_LINE: {
                if (context == null) {
                    return;
                }

                String title = "";
                if (!TextUtils.isEmpty(param.title)) {
                    title = param.title;
                }
                String content = "";
                if (!TextUtils.isEmpty(param.content)) {
                    content = param.content;
                }
                // One timestamp is computed and shared by both layouts, so the collapsed and
                // expanded views never show different minutes.
                String time = getCurrentTimeText(context);

                notification = builder.build();
                collapseViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_default);
                notification.contentView = collapseViews;
                collapseViews.setTextViewText(com.cm.crash.R.id.time, time);
                collapseViews.setTextViewText(com.cm.crash.R.id.title, title);
                collapseViews.setTextViewText(R.id.content, content);
                expandViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_fold_line);
                notification.bigContentView = expandViews;
                expandViews.setTextViewText(com.cm.crash.R.id.time, time);
                expandViews.setTextViewText(com.cm.crash.R.id.title, title);
                expandViews.setTextViewText(R.id.content, content);
                break;
            }
            // No text is set for this style; the two layouts only receive the collapse and expand
            // images during loading.
            case NOTI_STYLE_LARGE_PIC: {
                if (context == null) {
                    return;
                }

                notification = builder.build();
                collapseViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_large_collapse);
                notification.contentView = collapseViews;
                expandViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_large_expand);
                notification.bigContentView = expandViews;
                break;
            }
            // The collapsed view reuses the default layout with text, and the expanded view uses
            // the large content layout, whose image_expand slot later receives the image from
            // largeImageUrl.
            case NOTI_STYLE_LARGE_CONTENT: {
                if (context == null) {
                    return;
                }
                String title = "";
                if (!TextUtils.isEmpty(param.title)) {
                    title = param.title;
                }
                String content = "";
                if (!TextUtils.isEmpty(param.content)) {
                    content = param.content;
                }
                String time = getCurrentTimeText(context);

                notification = builder.build();
                collapseViews = new RemoteViews(context.getPackageName(), R.layout.notification_style_default);
                notification.contentView = collapseViews;
                collapseViews.setTextViewText(com.cm.crash.R.id.time, time);
                collapseViews.setTextViewText(com.cm.crash.R.id.title, title);
                collapseViews.setTextViewText(R.id.content, content);

                expandViews =
                        new RemoteViews(context.getPackageName(), R.layout.notification_style_large_content);
                notification.bigContentView = expandViews;
                expandViews.setTextViewText(com.cm.crash.R.id.time, time);
                expandViews.setTextViewText(com.cm.crash.R.id.title, title);
                expandViews.setTextViewText(R.id.content, content);
                break;
            }
            default:
                return;
        }
        // Posting happens in the loading callbacks; when every image URL is empty, the last
        // synchronous step inside this call posts the notification before it returns.
        loadImagesAndNotify(context, notification, expandViews, collapseViews, param, notiType);
    }

    /**
     * Layout styles returned by getNotifyStyle and matched by showNotify, isReady and
     * loadImagesAndNotify.
     */
    private static final int NOTI_STYLE_DEFAULT = 0;
    private static final int NOTI_STYLE_FOLD_LINE = 1;
    private static final int NOTI_STYLE_LARGE_PIC = 2;
    private static final int NOTI_STYLE_LARGE_CONTENT = 3;

    /**
     * Precedence: largeImageUrl wins, then both expand and collapse URLs, then multiLines, then
     * default. Example: largeImageUrl with both expand and collapse set gives LARGE_CONTENT; only
     * expandImageUrl set is not enough for LARGE_PIC and falls through to FOLD_LINE or DEFAULT.
     */
    private static int getNotifyStyle(NotifyCommonParam param) {
        if (!TextUtils.isEmpty(param.largeImageUrl)) {
            return NOTI_STYLE_LARGE_CONTENT;
        }
        if (!TextUtils.isEmpty(param.expandImageUrl) && !TextUtils.isEmpty(param.collapseImageUrl)) {
            return NOTI_STYLE_LARGE_PIC;
        }
        if (param.multiLines) {
            return NOTI_STYLE_FOLD_LINE;
        }
        return NOTI_STYLE_DEFAULT;
    }

    /**
     * One instance per loadImagesAndNotify call, shared by all of its callbacks; flags only go
     * from false to true. largeImageLoaded tracks the avatar from imageUrl, while bigImageLoaded
     * tracks the picture from largeImageUrl.
     */
    public static class ImageLoadStatus {
        public boolean largeImageLoaded;
        public boolean smallImageLoaded;
        public boolean rightImageLoaded;
        public boolean expandImageLoaded;
        public boolean collapseImageLoaded;
        public boolean bigImageLoaded;

        /**
         * DEFAULT and FOLD_LINE need the small, avatar and right slots; LARGE_PIC needs only the
         * collapse and expand images; LARGE_CONTENT needs the three slots plus the big image.
         * Callers check this after each flag change, so the notification posts on the change that
         * completes the set.
         */
        public final boolean isReady(NotifyCommonParam param) {
            switch (getNotifyStyle(param)) {
                case NOTI_STYLE_DEFAULT:
                    if (largeImageLoaded && smallImageLoaded && rightImageLoaded) {
                        return true;
                    }
                    return false;
                case NOTI_STYLE_FOLD_LINE:
                    if (largeImageLoaded && smallImageLoaded && rightImageLoaded) {
                        return true;
                    }
                    return false;
                case NOTI_STYLE_LARGE_PIC:
                    if (collapseImageLoaded && expandImageLoaded) {
                        return true;
                    }
                    return false;
                case NOTI_STYLE_LARGE_CONTENT:
                    if (largeImageLoaded && smallImageLoaded && rightImageLoaded &&
                        bigImageLoaded) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
    }

    /**
     * Posts the notification, records it in NotifiShowManager with its channel, uid and vid, then
     * reports it through reportPushClick. Null notification or null param returns silently.
     */
    private static void notifyAndTrace(Notification notification, NotifyCommonParam param, int notiType) {
        if (notification == null) {
            return;
        }
        if (param == null) {
            return;
        }

        int notificationId = param.notifyId;
        String uid = param.uid;
        String pushId = param.pushId;
        int source = param.source;
        //通知栏
        if (notificationManager == null) {
            // The manager comes from the application instance rather than a passed context, so
            // this works from any callback thread that holds no context.
            notificationManager = (NotificationManager)
                    BloodEyeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(notificationId, notification);
        GCMLog.getInstance();
        GCMLog.flushPending();
        NotifiShowManager.getInstance();
        NotifiShowManager.addNotiInfo(notiType, param.notiChannel, notificationId, uid, "", "", param.vid);
        // Called right after posting, so the shorts_150001 event and push action 5 mark a shown
        // notification, not a tap.
        reportPushClick(pushId, source, uid, param.content);
        // Channel type 7 only arises from push types 20 and 100; their show trace uses action 1,
        // while the tap trace in reportNotifyStat uses action 2.
        if (notiType == 7) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_video_push");
            tracer.put("notifyid", pushId)
                    .put("pushtype", param.eventType)
                    .put("videoid", param.vid)
                    .put("action", 1)
                    .put("event_type", 0)
                    .put("islocal", 2)
                    .report();
        }
    }

    /**
     * Fills the shared custom layout with title, content, the current time and a circle launcher
     * icon in the small slot, and makes the large slot visible. A null context yields null. Both
     * callers then hide the small slot and put their own bitmap in the large slot.
     */
    private static RemoteViews buildCustomViews(Context context, String title, String content) {
        if (context == null) {
            return null;
        }

        // Null or empty text becomes an empty string before being set on the views.
        String shownTitle = TextUtils.isEmpty(title) ? "" : title;
        String shownContent = TextUtils.isEmpty(content) ? "" : content;
        RemoteViews cusLayout = new RemoteViews(context.getPackageName(), R.layout.my_notifcation);
        cusLayout.setViewVisibility(R.id.notifi_large_image, View.VISIBLE);
        Bitmap logoIcon = loadCircleBitmap(context, R.mipmap.ic_launcher);
        cusLayout.setImageViewBitmap(R.id.notifi_small_image, logoIcon);
        cusLayout.setTextViewText(R.id.notifi_title, shownTitle);
        cusLayout.setTextViewText(R.id.notifi_content, shownContent);
        cusLayout.setTextViewText(R.id.notifi_time, getCurrentTimeText(context));
        return cusLayout;
    }

    /**
     * Sends the shorts_150001 event with the push id, source, text, current account uid and the
     * sender uid or "no" when it is empty, then reports push action 5 for the same push id.
     */
    private static void reportPushClick(String pushId, int source, String uid, String content) {
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_150001");
        tracer.put("notifyid", pushId)
                .put("pushtype", source)
                .put("wenan", content)
                .put("userid2", AccountManager.getInstance().getUid())
                .put("f_userid", TextUtils.isEmpty(uid) ? "no" : uid)
                .report();
        sendPushReport(pushId, 5);
    }

    /**
     * 上报通知点击事件.
     */
    public static void reportNotifyStat(Intent intent) {
        // Only taps on channel types 0 and 7, the ones showNotify produces for most push types,
        // are reported; local, letter, big picture (6) and type 109 (9) taps return here.
        int intentType = intent.getIntExtra("noti_key_type", 0);
        if (intentType != 0 && intentType != 7) {
            return;
        }
        // A missing push type reads as 0, and with kid 0 nothing is reported further down.
        int cheezType = intent.getIntExtra("gcm_key_type", 0);

        // uid and vid are present only for the push types whose showNotify branch put them in the
        // inner Intent; vid becomes an empty string when missing.
        String uidLive = intent.getStringExtra("gcm_key_uid");
        int source = intent.getIntExtra("gcm_key_source", 0);
        int eventType = intent.getIntExtra("gcm_key_event_type", 0);
        // Despite the name, this holds the push id string, not the numeric notification id.
        String notificationId = intent.getStringExtra("gcm_key_push_id");
        String vid = intent.getStringExtra("gcm_key_vid");
        vid = vid == null ? "" : vid;
        String content = intent.getStringExtra("gcm_key_content");

        // The chain keeps the type as kid except 11, which maps to 10. Examples: 11 gives kid 10;
        // 20 and 100 also send the video tap trace; 0 gives kid 0 and skips the report.
        int kid;
        if (cheezType == 2) {
            kid = 2;
        } else if (cheezType == 3) {
            kid = 3;
        } else if (cheezType == 4) {
            kid = 4;
        } else if (cheezType == 1) {
            kid = 1;
        } else if (cheezType == 5) {
            kid = 5;
        } else if (cheezType == 6) {
            kid = 6;
        } else if (cheezType == 7) {
            kid = 7;
        } else if (cheezType == 8) {
            kid = 8;
        } else if (cheezType == 9) {
            kid = 9;
        } else if (cheezType == 11) {
            kid = 10;
        } else if (cheezType == 20) {
            kid = 20;
            // Action 2 marks the tap, pairing with action 1 sent when the video notification was
            // shown.
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_video_push");
            tracer.put("notifyid", notificationId)
                    .put("pushtype", eventType)
                    .put("videoid", vid)
                    .put("action", 2)
                    .put("event_type", 0)
                    .put("islocal", 2)
                    .report();
        } else if (cheezType == 100) {
            kid = 100;
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_video_push");
            tracer.put("notifyid", notificationId)
                    .put("pushtype", eventType)
                    .put("videoid", vid)
                    .put("action", 2)
                    .put("event_type", 0)
                    .put("islocal", 2)
                    .report();
        } else {
            kid = cheezType;
        }
        // Only a zero kid is skipped; negative or unmapped types are still reported as they are.
        if (kid != 0) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_150002");
            tracer.put("kid", kid)
                    .put("notifyid", notificationId)
                    .put("pushtype", source)
                    .put("beuserid", uidLive)
                    .put("wenan", content)
                    .put("userid2", AccountManager.getInstance().getUid())
                    .put("f_userid", uidLive)
                    .put("liveid2", vid)
                    .report();
            // Push action 2 reports the tap, distinct from action 5 sent when a notification is
            // shown.
            sendPushReport(notificationId, 2);
        }
    }

    /**
     * Defers the push service report to BackgroundThread so callers do not block; the parameters
     * are copied into finals for the anonymous Runnable.
     */
    public static void sendPushReport(String pushId, int action) {
        final String pushid = pushId;
        final int actionType = action;
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                PushUtil.getInstance().reportAction(PushUtil.getInstance().context, pushid, actionType, 100);
            }
        });
    }

    /**
     * The pattern uses a 12-hour clock with the AM/PM marker at the end, or at the front when the
     * configured language code ends with "zh". Example: 14:05 renders as "2:05 PM" in English.
     */
    private static String getCurrentTimeText(Context context) {
        String timePattern = "h:mm a";
        boolean isChinese = context.getResources().getConfiguration().locale.getLanguage().endsWith("zh");
        if (isChinese) {
            timePattern = "ah:mm";
        }
        // The resource locale only picks the pattern; SimpleDateFormat formats with the default
        // locale, which supplies the marker text.
        SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
        String timeText = sdf.format(Long.valueOf(System.currentTimeMillis()));
        return timeText;
    }

    /**
     * Crops to a square whose side is the shorter edge, paints an opaque circle, then draws the
     * source with SRC_IN so only pixels inside the circle survive. Example: a 100x60 source gives
     * a 60x60 result with a circle of radius 30 at (30,30) holding the source's left 60 columns.
     * Null in gives null out.
     */
    public static Bitmap toCircleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int w = source.getWidth();
        int h = source.getHeight();
        int size = w > h ? h : w;
        Bitmap circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        // Integer division means an odd side, such as 61, gives centre 30 and radius 30, so the
        // last row and column stay transparent.
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is drawn unscaled at the origin, so a non-square image keeps its top-left
        // square and loses the rest.
        canvas.drawBitmap(source, 0, 0, paint);
        return circleBitmap;
    }

    /**
     * Decodes the resource and crops it to a circle; when BitmapFactory cannot decode the resource
     * it returns null and so does this method.
     */
    public static Bitmap loadCircleBitmap(Context context, int resId) {
        Bitmap result = BitmapFactory.decodeResource(context.getResources(), resId);
        result = toCircleBitmap(result);
        return result;
    }

    /**
     * Same square crop as toCircleBitmap but masked by a rectangle with 12 pixel corner radii,
     * used for the right-side image.
     */
    public static Bitmap toRoundedBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int w = source.getWidth();
        int h = source.getHeight();
        int size = w > h ? h : w;
        Bitmap roundedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        canvas.drawRoundRect(new RectF(0, 0, size, size), 12, 12, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return roundedBitmap;
    }

    /**
     * Returns null for null or for a value whose toString is empty, otherwise the toString text,
     * so a numeric map value such as 5 becomes "5".
     */
    private static String toNonEmptyString(Object object) {
        if (object == null || TextUtils.isEmpty(object.toString())) {
            return null;
        }
        return object.toString();
    }

    /**
     * Returns -1 for null, empty text, or anything Integer.parseInt rejects, such as "1.0", "abc"
     * or a number beyond int range; a real "-1" is indistinguishable from these failures.
     */
    public static int parseIntSafe(Object object) {
        if (object == null || TextUtils.isEmpty(object.toString())) {
            return -1;
        }
        try {
            return Integer.parseInt(object.toString());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * 显示本地通知.
     */
    public static void showLocalNotify(int type, String title, String content) {
        // Uses the application instance as context, so this can be called from anywhere without an
        // Activity.
        Context context = BloodEyeApplication.getInstance();

        Intent intent = new Intent();
        intent.putExtra("noti_key_type", type);
        intent.putExtra(localTitleKey, title);
        intent.putExtra(localContentKey, content);
        intent.putExtra(localLogoKey, R.mipmap.ic_launcher);
        // NEW_TASK is set because the PendingIntent starts NotificationCommonAct from outside any
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, NotificationCommonAct.class);

        // The request code doubles as the notification id: type 8 uses 7000, type 10 uses 9000,
        // and every other type shares 4002, so those replace one another.
        int requestCode = 4002;
        switch (type) {
            case 8: {
                requestCode = 7000;
                break;
            }
            case 10: {
                requestCode = 9000;
                break;
            }
            default:
                break;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // buildCustomViews returns null only for a null context, and the application instance used
        // here is not null.
        RemoteViews cusView = buildCustomViews(context, title, content);
        Notification.Builder builder = new Notification.Builder(context);
        Notification notification = builder.setContent(cusView).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notification_logo).build();
        // Assigning rather than OR-ing replaces every flag the builder set with AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // The layout is edited after build; the notification holds the same RemoteViews object, so
        // these changes are still part of what is posted on the next line.
        cusView.setViewVisibility(R.id.notifi_small_image, View.GONE);
        Bitmap logoIcon = loadCircleBitmap(context, R.mipmap.ic_launcher);
        cusView.setImageViewBitmap(R.id.notifi_large_image, logoIcon);
        // 通知栏
        notificationManager.notify(requestCode, notification);
        // islocal 1 separates local notifications from push ones, which report 2; the request code
        // stands in the push id slot.
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_video_push");
        tracer.put("notifyid", requestCode)
                .put("pushtype", 0)
                .put("videoid", "0")
                .put("action", 1)
                .put("event_type", 0)
                .put("islocal", 1)
                .report();
    }

    /**
     * 显示私信通知.
     */
    public static void showLetterNotify(int type, String title, String content, UserInfo userInfo,
                                        int bitFlags) {
        // userInfo must be non-null because its fields are read without checks; the -1 request
        // code is replaced once obtainNotiInfo returns.
        Context context = BloodEyeApplication.getInstance();
        int requestCode = -1;

        Intent intent = new Intent();
        intent.putExtra("noti_key_type", type);
        intent.putExtra(letterImageUrlKey, userInfo.icon);
        intent.putExtra(NotificationCommon.letterUidKey, userInfo.userId);
        intent.putExtra(NotificationCommon.letterUserInfoKey, userInfo);
        intent.putExtra(letterTargetPageKey, -1);
        NotifiShowManager.getInstance();
        // The info is keyed by type, sender id and group marker; its messages list and count drive
        // the merged text built below, and its id becomes the notification and request id.
        NotifiShowManager.NotiCommInfo commonInfo =
                NotifiShowManager.obtainNotiInfo(type, userInfo.userId, userInfo.userInGroup);
        // The inbox bar setting is read once here and sent to the click handler; notifyLetter
        // reads it again when choosing its trace value.
        int inboxConfig = NotiShowConfig.getInboxBarConfig();
        intent.putExtra(NotificationCommon.letterCloudValueKey, inboxConfig);
        // 群发送言显示合并处理
        String newContent = buildLetterContent(type, userInfo.userNickName, content, commonInfo, inboxConfig, bitFlags);
        // For type 2 with inbox setting 1, the sender's title is replaced by a fixed string
        // resource, since the content then lists the senders.
        if (type == 2 && inboxConfig == 1) {
            title = BloodEyeApplication.getInstance().getString(R.string.letter_chat_noti_user_title);
        }
        intent.putExtra(letterContentKey, newContent);
        intent.putExtra(letterTitleKey, title);
        requestCode = commonInfo.notificationId;
        intent.putExtra("notification_id", requestCode);
        // Same click wrapping as showNotify: the inner Intent travels as value_intent in a
        // broadcast whose request code is the notification id.
        Intent clickIntent = new Intent("com.cmcm.notification.CheezNotificationClickBroadcastReceiverAction");
        clickIntent.putExtra("value_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews cusView = buildCustomViews(context, title, newContent);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContent(cusView).setAutoCancel(true).setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notification_logo);

        // Unlike showNotify's delete intent, this one carries no push id.
        Intent deleteIntent = new Intent("com.cmcm.notification.CheezNotificationClearBroadCastReceiverAction");
        deleteIntent.putExtra("notification_id", requestCode);
        deleteIntent.putExtra("noti_key_type", type);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        Notification notification = builder.build();
        notification.deleteIntent = PendingIntent.getBroadcast(context, requestCode, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Replaces the builder's flags with AUTO_CANCEL alone, as in showLocalNotify.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Final copies let the anonymous loader callbacks below reach the context, notification,
        // views and info.
        final Context dcontext = context;
        final Notification finalNotify = notification;
        final RemoteViews remote = cusView;
        // The small slot is hidden before branching so every letter layout shows only the large
        // image.
        cusView.setViewVisibility(R.id.notifi_small_image, View.GONE);

        final NotifiShowManager.NotiCommInfo finalInfo = commonInfo;
        // Type 1 posts at once with the launcher icon; only types 1, 2, 4 and 5 reach
        // notifyLetter.
        if (type == 1) {
            Bitmap logoIcon = loadCircleBitmap(context, R.mipmap.ic_launcher);
            cusView.setImageViewBitmap(R.id.notifi_large_image, logoIcon);
            cusView.setViewVisibility(R.id.notifi_small_image, View.GONE);
            notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
        } else if (type == 2) {
            // With inbox setting 1 a fixed inbox icon is used and posting is immediate; otherwise
            // the sender's avatar is loaded first.
            if (inboxConfig == 1) {
                Bitmap logoIcon = loadCircleBitmap(context, R.drawable.live_inbox_liveme_ico);
                cusView.setImageViewBitmap(R.id.notifi_large_image, logoIcon);
                notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
            } else {
                // 50 dp converted to pixels, for example 150 pixels at density 3, sets the
                // requested avatar size.
                final int avtarSize = DimenUtils.dpToPx(context, 50.0F);
                Commons.loadScaledBitmap(userInfo.icon,
                        new ImageSize(avtarSize, avtarSize),
                        true,
                        new Commons.preloadImageCallback() {
                            @Override
                            public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                                // Views are edited and the notification posted on the main thread;
                                // a null bitmap or a failed load falls back to the default icon,
                                // so each outcome still posts.
                                if (loadedImage != null) {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            remote.setImageViewBitmap(R.id.notifi_large_image, toCircleBitmap(loadedImage));
                                            notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                        }
                                    });
                                } else {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap dwIcon = loadCircleBitmap(context, R.drawable.default_icon);
                                            remote.setImageViewBitmap(R.id.notifi_large_image, dwIcon);
                                            notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailed(String imageUri, View view, FailReason reason) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap dwIcon = loadCircleBitmap(context, R.drawable.default_icon);
                                        remote.setImageViewBitmap(R.id.notifi_large_image, dwIcon);
                                        notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                    }
                                });
                            }
                        });
            }
        } else if (type == 4 || type == 5) {
            // Types 4 and 5 follow the same avatar flow as type 2 but fall back to
            // fam_default_avatar.
            final int avtarSize = DimenUtils.dpToPx(context, 50.0F);
            Commons.loadScaledBitmap(userInfo.icon,
                    new ImageSize(avtarSize, avtarSize),
                    true,
                    new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                            if (loadedImage != null) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        remote.setImageViewBitmap(R.id.notifi_large_image, toCircleBitmap(loadedImage));
                                        notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                    }
                                });
                            } else {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap dwIcon = loadCircleBitmap(context, R.drawable.fam_default_avatar);
                                        remote.setImageViewBitmap(R.id.notifi_large_image, dwIcon);
                                        notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(String imageUri, View view, FailReason reason) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap dwIcon = loadCircleBitmap(context, R.drawable.fam_default_avatar);
                                    remote.setImageViewBitmap(R.id.notifi_large_image, dwIcon);
                                    notifyLetter(dcontext, finalNotify, finalInfo, type, userInfo.userNickName);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * For type 2 with setting 1, returns the sender followed by the other names from
     * commInfo.messages, joined by the divider. Example: messages [A, B, A] from sender A give "A"
     * + divider + "B"; only [A] gives "A". Names other than the sender are not deduplicated, so
     * [B, B] from A gives A, B, B.
     */
    private static String buildLetterContent(int type, String senderName, String content,
                                             NotifiShowManager.NotiCommInfo commInfo,
                                             int cloudValue, int bitFlags) {
        Context context = BloodEyeApplication.getInstance();
        String newContent = "";
        // Type 2 with any other setting falls through to the final return and keeps the content
        // unchanged.
        if (type == 2) {
            if (cloudValue == 1) {
                int sendNum = 0;
                for (String name : commInfo.messages) {
                    if (!TextUtils.equals(name, senderName)) {
                        if (sendNum != 0) {
                            newContent = newContent + context.getString(R.string.letter_chat_noti_user_divide) + name;
                        } else {
                            newContent = name;
                        }
                        sendNum++;
                    }
                }
                GCMLog.getInstance();
                "newContent = ".concat(String.valueOf(newContent));
                GCMLog.flushPending();
                if (!TextUtils.isEmpty(newContent)) {
                    newContent = senderName + context.getString(R.string.letter_chat_noti_user_divide) + newContent;
                } else {
                    newContent = senderName;
                }
                GCMLog.getInstance();
                "newContent aa= ".concat(String.valueOf(newContent));
                GCMLog.flushPending();
                return newContent;
            }
        } else if (type == 4) {
            if (commInfo.count > 0) {
                if (bitFlags == 1048589 || bitFlags == 1048585) {
                    if (TextUtils.isEmpty(senderName)) {
                        return context.getString(R.string.noti_group_content4, "" + (commInfo.count + 1), content);
                    }
                    return context.getString(R.string.noti_group_content2, "" + (commInfo.count + 1), senderName, content);
                }
                if (TextUtils.isEmpty(senderName)) {
                    return context.getString(R.string.noti_group_content6, "" + (commInfo.count + 1), content);
                }
                return context.getString(R.string.noti_group_content1, "" + (commInfo.count + 1), senderName, content);
            } else if (bitFlags == 1048589 || bitFlags == 1048585) {
                if (TextUtils.isEmpty(senderName)) {
                    return context.getString(R.string.noti_group_content7, content);
                }
                return context.getString(R.string.noti_group_content3, senderName, content);
            } else {
                if (TextUtils.isEmpty(senderName)) {
                    return content;
                }
                return context.getString(R.string.noti_group_content, senderName, content);
            }
        }
        // Types other than 2 and 4 return the content unchanged.
        return content;
    }

    /**
     * Posts under the info's id, records it in NotifiShowManager with sender id, tag and nickname,
     * then traces it. type1 is 0 for non-inbox types; for type 2 it is 1 when the inbox setting is
     * 0 and 2 otherwise.
     */
    private static void notifyLetter(Context context, Notification notification, NotifiShowManager.NotiCommInfo commInfo,
                                     int type, String userNickName) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(commInfo.notificationId, notification);
        NotifiShowManager.getInstance();
        NotifiShowManager.addNotiInfo(type, commInfo.uid, commInfo.notificationId, commInfo.sourceId,
                commInfo.tag, userNickName, "");
        // 打点
        int kId = 0;
        if (type == 2) {
            int saveFlag = NotiShowConfig.getInboxBarConfig();
            kId = (saveFlag == 0 ? 1 : 2);
        }
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_pmessage_barsh");
        tracer.put("kid", LetterChatAct.getTypeCode(type, commInfo.sourceId))
                .put("type1", kId)
                .put("uid", commInfo.sourceId)
                .put("userid2", AccountManager.getInstance().getUid())
                .report();
    }

    /**
     * Runs on BackgroundThread. A non-empty argument only gates the work; the stored
     * country_push_topic value is compared case-insensitively with GlobalEnv's current country,
     * and on a difference the push service is initialized and the registration token re-reported.
     * Example: stored "" and current "US" trigger the report.
     */
    public static void checkCountryPushTopic(final String countryCode) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                PushUtil pushUtil = PushUtil.getInstance();
                if (!TextUtils.isEmpty(countryCode)) {
                    PushConfigManager manager = PushConfigManager.getInstance(BloodEyeApplication.getInstance());
                    if (manager != null) {
                        String lastCountryCode = manager.getString("country_push_topic", "");
                        String currentCountry = GlobalEnv.getCountryCode();
                        if (currentCountry != null && !lastCountryCode.equalsIgnoreCase(currentCountry)) {
                            CMPushLog.getInstance();
                            CMPushLog.initPushService();
                            pushUtil.reportRegId(pushUtil.context, PushRegister.ReportType.TYPE_Reg,
                                    pushUtil.registrar.getToken(), 20002);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts only after both the collapse and the expand image resolve to shareable URIs; if either
     * load fails or yields no URI, nothing is posted. Channel type 6 in the inner Intent makes
     * reportNotifyStat ignore the tap. param must be non-null with notifyId set.
     */
    public static void showBigPicNotify(final NotifyCommonParam param) {
        Context context = BloodEyeApplication.getInstance();
        final int notificationId = param.notifyId;

        Intent intent = new Intent();
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("noti_key_type", 6);

        // This builder is created without a channel id, unlike the one in showNotify.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent notifyClickIntent = new Intent("com.cmcm.notification.CheezNotificationClickBroadcastReceiverAction");
        notifyClickIntent.putExtra("value_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                notifyClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.notification_logo);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews collapseViews =
                new RemoteViews(context.getPackageName(), R.layout.notification_big_pic_collapse);
        notification.contentView = collapseViews;
        RemoteViews expandViews =
                new RemoteViews(context.getPackageName(), R.layout.notification_big_pic_expand);
        notification.bigContentView = expandViews;
        final RemoteViews collapseFViews = collapseViews;
        final RemoteViews expandFViews = expandViews;
        // Index 0 marks the collapse image and index 1 the expand image; whichever callback
        // finishes second sees the other flag and posts.
        final boolean[] loadStatus = new boolean[2];
        Commons.preloadImage(param.collapseImageUrl, false,
                new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                        // getShareImageUri turns the cached download into a content URI; a null
                        // result leaves the flag unset and so blocks posting.
                        Uri dust = getShareImageUri(param.collapseImageUrl);
                        if (dust != null) {
                            collapseFViews.setImageViewUri(R.id.image_collapse, dust);
                            loadStatus[0] = true;
                            if (loadStatus[1]) {
                                notifyAndReport(notificationId, notification, param);
                            }
                        }
                    }

                    @Override
                    public void onFailed(String imageUri, View view, FailReason reason) {

                    }
                });
        Commons.preloadImage(param.expandImageUrl, false, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                Uri dust = getShareImageUri(param.expandImageUrl);
                if (dust != null) {
                    expandFViews.setImageViewUri(R.id.image_expand, dust);
                    loadStatus[1] = true;
                    if (loadStatus[0]) {
                        notifyAndReport(notificationId, notification, param);
                    }
                }
            }

            @Override
            public void onFailed(String imageUri, View view, FailReason reason) {

            }
        });
    }

    /**
     * 显示大图文通知.
     */
    public static void showBigPicTextNotify(final NotifyCommonParam param) {
        // Unlike showBigPicNotify, only the expand image is awaited; the text and launcher icons
        // are set at once, and null title or content is passed to the views as is.
        Context context = BloodEyeApplication.getInstance();
        final int notificationId = param.notifyId;

        Intent intent = new Intent();
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("noti_key_type", 6);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent notifyClickIntent = new Intent("com.cmcm.notification.CheezNotificationClickBroadcastReceiverAction");
        notifyClickIntent.putExtra("value_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                notifyClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.notification_logo);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        RemoteViews collapseViews =
                new RemoteViews(context.getPackageName(), R.layout.notification_big_pic_text_collapse);
        notification.contentView = collapseViews;
        // One timestamp is shared by both layouts so they show the same minute.
        String time = getCurrentTimeText(context);
        collapseViews.setTextViewText(com.cm.crash.R.id.time, time);
        collapseViews.setTextViewText(com.cm.crash.R.id.title, param.title);
        collapseViews.setTextViewText(R.id.content, param.content);
        collapseViews.setImageViewBitmap(R.id.large_image, loadCircleBitmap(context, R.mipmap.ic_launcher));

        RemoteViews expandViews =
                new RemoteViews(context.getPackageName(), R.layout.notification_big_pic_text_expand);
        notification.bigContentView = expandViews;
        expandViews.setTextViewText(com.cm.crash.R.id.time, time);
        expandViews.setTextViewText(com.cm.crash.R.id.title, param.title);
        expandViews.setTextViewText(R.id.content, param.content);
        expandViews.setImageViewBitmap(R.id.large_image, loadCircleBitmap(context, R.mipmap.ic_launcher));

        final RemoteViews expandFViews = expandViews;
        // The notification is posted from this callback only when the expanded image resolves; a
        // failed load or a null URI leaves it unposted.
        Commons.preloadImage(param.expandImageUrl, false, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                Uri dust = getShareImageUri(param.expandImageUrl);
                if (dust != null) {
                    expandFViews.setImageViewUri(R.id.image_expand, dust);
                    notifyAndReport(notificationId, notification, param);
                }
            }

            @Override
            public void onFailed(String imageUri, View view, FailReason reason) {

            }
        });
    }

    /**
     * For LARGE_PIC it waits for the two style images and returns. Otherwise it may start the
     * big-image load, then handles the small, avatar and right slots; each slot either marks its
     * flag at once when its URL is empty or after an asynchronous load, and every mark is followed
     * by an isReady check. expandViews must be non-null outside LARGE_PIC because the empty-URL
     * branches use it unchecked.
     */
    private static void loadImagesAndNotify(final Context context, final Notification notification, final RemoteViews expandViews, final RemoteViews collapseViews, final NotifyCommonParam param, final int notiType) {
        if (context == null) {
            return;
        }
        if (notification == null) {
            return;
        }
        // A fresh status per call keeps concurrent notifications from sharing readiness flags.
        final ImageLoadStatus loadStatus = new ImageLoadStatus();

        int notifyStyle = getNotifyStyle(param);
        // These two callbacks edit views and call notifyAndTrace on the loader's callback thread,
        // not through MainThreadHandler.
        if (notifyStyle == NOTI_STYLE_LARGE_PIC) {
            Commons.preloadImage(param.collapseImageUrl, false, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                    Uri dust = getShareImageUri(param.collapseImageUrl);
                    if (dust != null) {
                        if (collapseViews != null) {
                            collapseViews.setImageViewUri(R.id.image_collapse, dust);
                        }
                        loadStatus.collapseImageLoaded = true;
                        if (loadStatus.isReady(param)) {
                            notifyAndTrace(notification, param, notiType);
                        }
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason reason) {

                }
            });
            Commons.preloadImage(param.expandImageUrl, false, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                    Uri dust = getShareImageUri(param.expandImageUrl);
                    if (dust != null) {
                        if (expandViews != null) {
                            expandViews.setImageViewUri(R.id.image_expand, dust);
                        }
                        loadStatus.expandImageLoaded = true;
                        if (loadStatus.isReady(param)) {
                            notifyAndTrace(notification, param, notiType);
                        }
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason reason) {

                }
            });
            return;
        }

        // If this load fails or no URI results, bigImageLoaded stays false and isReady never
        // passes for LARGE_CONTENT, so the notification is not posted.
        if (notifyStyle == NOTI_STYLE_LARGE_CONTENT) {
            Commons.preloadImage(param.largeImageUrl, false, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                    Uri dust = getShareImageUri(param.largeImageUrl);
                    if (dust != null) {
                        if (expandViews != null) {
                            expandViews.setImageViewUri(R.id.image_expand, dust);
                        }
                        loadStatus.bigImageLoaded = true;
                        if (loadStatus.isReady(param)) {
                            notifyAndTrace(notification, param, notiType);
                        }
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason reason) {

                }
            });
        }
        // Worked case for DEFAULT with every URL empty: the small flag is set here and the check
        // fails, the avatar flag follows and still fails, and the right flag completes the set and
        // posts, all inside the showNotify call.
        if (TextUtils.isEmpty(param.leftSmallIconUrl)) {
            expandViews.setViewVisibility(R.id.small_image, View.GONE);
            if (collapseViews != null) {
                collapseViews.setViewVisibility(R.id.small_image, View.GONE);
            }
            loadStatus.smallImageLoaded = true;
            if (loadStatus.isReady(param)) {
                notifyAndTrace(notification, param, notiType);
            }
        } else {
            // The small icon is requested at 50 dp and circle-cropped once it arrives.
            final int avtarSize = DimenUtils.dpToPx(context, 50.0F);
            Commons.loadScaledBitmap(param.leftSmallIconUrl,
                    new ImageSize(avtarSize, avtarSize),
                    true,
                    new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                            if (loadedImage != null) {
                                // View edits and the readiness check move to the main thread, so
                                // all small, avatar and right flag updates happen on one thread.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                            expandViews.setViewVisibility(R.id.small_image, View.VISIBLE);
                                            expandViews.setImageViewBitmap(R.id.small_image, toCircleBitmap(loadedImage));
                                        }
                                        if (collapseViews != null) {
                                            collapseViews.setViewVisibility(R.id.small_image, View.VISIBLE);
                                            collapseViews.setImageViewBitmap(R.id.small_image, toCircleBitmap(loadedImage));
                                        }
                                        loadStatus.smallImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            } else {
                                // A null bitmap is treated like a failure: the slot is hidden and
                                // the flag is still set so posting is not blocked.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                            expandViews.setViewVisibility(R.id.small_image, View.GONE);
                                        }
                                        if (collapseViews != null) {
                                            collapseViews.setViewVisibility(R.id.small_image, View.GONE);
                                        }
                                        loadStatus.smallImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(String imageUri, View view, FailReason reason) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (expandViews != null) {
                                        expandViews.setViewVisibility(R.id.small_image, View.GONE);
                                    }
                                    if (collapseViews != null) {
                                        collapseViews.setViewVisibility(R.id.small_image, View.GONE);
                                    }
                                    loadStatus.smallImageLoaded = true;
                                    if (loadStatus.isReady(param)) {
                                        notifyAndTrace(notification, param, notiType);
                                    }
                                }
                            });
                        }
                    });
        }

        // Only the video-style push types fill imageUrl; all others show the circle launcher icon
        // in the large slot.
        if (TextUtils.isEmpty(param.imageUrl)) {
            expandViews.setImageViewBitmap(R.id.large_image, loadCircleBitmap(context, R.mipmap.ic_launcher));
            if (collapseViews != null) {
                collapseViews.setImageViewBitmap(R.id.large_image, loadCircleBitmap(context, R.mipmap.ic_launcher));
            }
            loadStatus.largeImageLoaded = true;
            if (loadStatus.isReady(param)) {
                notifyAndTrace(notification, param, notiType);
            }
        } else {
            // The avatar is loaded at 50 dp and circle-cropped; a null bitmap or a failure falls
            // back to the launcher icon and still sets the flag.
            final int avtarSize = DimenUtils.dpToPx(context, 50.0F);
            Commons.loadScaledBitmap(param.imageUrl,
                    new ImageSize(avtarSize, avtarSize),
                    true,
                    new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                            if (loadedImage != null) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                            expandViews.setImageViewBitmap(R.id.large_image, toCircleBitmap(loadedImage));
                                        }
                                        if (collapseViews != null) {
                                            collapseViews.setImageViewBitmap(R.id.large_image, toCircleBitmap(loadedImage));
                                        }
                                        loadStatus.largeImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            } else {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                                expandViews.setImageViewBitmap(R.id.large_image,
                                                        loadCircleBitmap(context, R.mipmap.ic_launcher));
                                        }
                                        if (collapseViews != null) {
                                                collapseViews.setImageViewBitmap(R.id.large_image,
                                                        loadCircleBitmap(context, R.mipmap.ic_launcher));
                                        }
                                        loadStatus.largeImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(String imageUri, View view, FailReason reason) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (expandViews != null) {
                                            expandViews.setImageViewBitmap(R.id.large_image,
                                                    loadCircleBitmap(context, R.mipmap.ic_launcher));
                                    }
                                    if (collapseViews != null) {
                                            collapseViews.setImageViewBitmap(R.id.large_image,
                                                    loadCircleBitmap(context, R.mipmap.ic_launcher));
                                    }
                                    loadStatus.largeImageLoaded = true;
                                    if (loadStatus.isReady(param)) {
                                        notifyAndTrace(notification, param, notiType);
                                    }
                                }
                            });
                        }
                    });
        }

        // An empty right image URL hides the slot on both layouts and counts as loaded.
        if (TextUtils.isEmpty(param.rightImageUrl)) {
            expandViews.setViewVisibility(R.id.right_img, View.GONE);
            if (collapseViews != null) {
                collapseViews.setViewVisibility(R.id.right_img, View.GONE);
            }
            loadStatus.rightImageLoaded = true;
            if (loadStatus.isReady(param)) {
                notifyAndTrace(notification, param, notiType);
            }
        } else {
            // The right image is loaded at 50 dp and shown with rounded corners instead of a
            // circle.
            final int avtarSize = DimenUtils.dpToPx(context, 50.0F);
            Commons.loadScaledBitmap(param.rightImageUrl,
                    new ImageSize(avtarSize, avtarSize),
                    true,
                    new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                            if (loadedImage != null) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                            expandViews.setViewVisibility(R.id.right_img, View.VISIBLE);
                                            expandViews.setImageViewBitmap(R.id.right_img, toRoundedBitmap(loadedImage));
                                        }
                                        if (collapseViews != null) {
                                            collapseViews.setViewVisibility(R.id.right_img, View.VISIBLE);
                                            collapseViews.setImageViewBitmap(R.id.right_img, toRoundedBitmap(loadedImage));
                                        }
                                        loadStatus.rightImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            } else {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expandViews != null) {
                                            expandViews.setViewVisibility(R.id.right_img, View.GONE);
                                        }
                                        if (collapseViews != null) {
                                            collapseViews.setViewVisibility(R.id.right_img, View.GONE);
                                        }
                                        loadStatus.rightImageLoaded = true;
                                        if (loadStatus.isReady(param)) {
                                            notifyAndTrace(notification, param, notiType);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(String imageUri, View view, FailReason reason) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (expandViews != null) {
                                        expandViews.setViewVisibility(R.id.right_img, View.GONE);
                                    }
                                    if (collapseViews != null) {
                                        collapseViews.setViewVisibility(R.id.right_img, View.GONE);
                                    }
                                    loadStatus.rightImageLoaded = true;
                                    if (loadStatus.isReady(param)) {
                                        notifyAndTrace(notification, param, notiType);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Returns a content URI for the cached download of url, or null. Work proceeds only for a
     * non-empty URL when PermissionUtil.hasAnyPermission is false for the storage permissions and
     * the external files directory exists; otherwise the result is null.
     */
    private static Uri getShareImageUri(String url) {
        File mDirCache = BloodEyeApplication.getInstance().getExternalFilesDir("eye_shot_cache");
        Uri dust = null;
        if (!TextUtils.isEmpty(url) && !PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
            // getExternalFilesDir returns null when shared storage is unavailable, which ends the
            // lookup.
            if (mDirCache == null) {
                return null;
            }
            // 系统大图标获取本地文件图片
            File imageFile = ImageLoader.getInstance().getDiskCache().get(url);
            // Only an existing, non-empty regular file from the image loader's disk cache is used.
            if (imageFile != null && imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                String targetPath = mDirCache.getAbsolutePath().concat(File.separator).concat(imageFile.getName());
                // A file under the app's internal cache is copied into the external cache
                // directory with the same name; any other file is used in place.
                if (imageFile.getAbsolutePath().contains(BloodEyeApplication.getInstance().getCacheDir().getAbsolutePath())) {
                    ShineUIHelper.FileUtils.copyFile(imageFile.getAbsolutePath(), targetPath);
                } else {
                    targetPath = imageFile.getAbsolutePath();
                }
                File file = new File(targetPath);
                new StringBuilder("LocalPicPushMgr :: onLoadingComplete() :  url = ").append(url)
                        .append(" targetFile = [").append(file.getAbsolutePath()).append("] size = [")
                        .append(file.length()).append("]");
                // The target is checked again after copying, so a failed or empty copy yields
                // null.
                if (file.exists() && file.isFile() && file.length() > 0) {
                    dust = ShareProvider.INSTANCE.getUriForFile(file);
                    // Read and write access is granted to the system UI package, which renders
                    // notification views and must open the URI.
                    BloodEyeApplication.getInstance().grantUriPermission("com.android.systemui",
                            dust,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        return dust;
    }

    /**
     * Posts the notification and, when autoDismissMillis is positive, cancels that id on the main
     * looper after the delay; for example 5000 removes it five seconds later. The cancel targets
     * the id, so whatever notification holds that id then is removed.
     */
    private static void notifyAndReport(final int notificationId, Notification notification, NotifyCommonParam param) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    BloodEyeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(notificationId, notification);
        if (param.autoDismissMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(notificationId);
                }
            }, param.autoDismissMillis);
        }
        // The numeric notification id, not param.pushId, is sent as the push id in the shown
        // report.
        reportPushClick(String.valueOf(notificationId), param.source, param.uid, param.content);
    }
}
