/*
 * Converts chat messages between the app's BaseMsg model, JSON strings and the Rong IM SDK's
 * MessageContent types. parseBaseMsg and baseMsgToJson move a whole message to and from JSON, and
 * toRongContent embeds that JSON as the SDK message's extra. The other helpers pack and unpack
 * small JSON payloads (image, voice, video, card, live, thanks, gift) that travel in the message's
 * extra or extra1 strings, and each build/toJson method uses the same key names as its matching
 * parse method. No state is shared between calls; every method is static and works only on its
 * arguments.
 */
package com.cmcm.letter.message.rong;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shortvideo.presenter.LetterVidInfo;

import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTools {

    // Group message types carry the 0x100000 flag on top of the one-to-one type.
    public static void setSummaryContent(BaseMsg baseMsg) {
        // Resources come from the application singleton, so callers need not pass a Context.
        Context context = BloodEyeApplication.getInstance();
        // Group types are the one-to-one type plus 0x100000, so 1048581 is 1048576 + 5 and gets
        // the same bracketed image label as type 5.
        if (baseMsg.type == 5
                || baseMsg.type == 1048581) {
            baseMsg.content = "[" + context.getResources().getString(R.string.image) + "]";
        } else if (baseMsg.type == 20
                || baseMsg.type == 1048596) {
            baseMsg.content = "[" + context.getResources().getString(R.string.audio) + "]";
        } else if (baseMsg.type == 14
                || baseMsg.type == 1048590) {
            baseMsg.content = "[" + context.getResources().getString(R.string.video) + "]";
        } else if (baseMsg.type == 24) {
            baseMsg.content = "[" + BloodEyeApplication.getInstance().
                    getString(R.string.gift_received) + "]";
        }
    }

    /**
     * Picks the SDK content class from msg.type: text-style wrappers for one-to-one and group text
     * types, VoiceMessage or ImageMessage for media types, and null for every other type.
     */
    public static MessageContent toRongContent(BaseMsg msg) {
        MessageContent messageContent = null;
        switch (msg.type) {
            // These cases cast msg to LetterMsg, so the caller must pass that subclass or a
            // ClassCastException is thrown.
            case 1:
            case 2:
            case 14: {
                messageContent = new LetterTxtMsgContent();
                ((LetterTxtMsgContent) messageContent).setLetterMsg((LetterMsg) msg);
                return messageContent;
            }
            // These cases cast msg to GroupMsg; 1048590 is type 14 with the group flag.
            case 1048577:
            case 1048585:
            case 1048587:
            case 1048588:
            case 1048589:
            case 1048590:
            case 1048593:
            case 1048597: {
                messageContent = new GroupTxtMsgContent();
                ((GroupTxtMsgContent) messageContent).setGroupMsg((GroupMsg) msg);
                return messageContent;
            }
            case 20:
            case 1048596: {
                VoiceMsg voiceMsg = null;
                // extra1 must hold a JSON object with path and duration, as written by
                // voiceMsgToJson or buildVoiceExtra.
                String voiceMsgExtra = msg.extra1;
                if (!TextUtils.isEmpty(voiceMsgExtra)) {
                    voiceMsg = parseVoiceMsg(voiceMsgExtra);
                }
                if (voiceMsg != null) {
                    messageContent = VoiceMessage.obtain(Uri.parse(voiceMsg.path), voiceMsg.duration);
                    ((VoiceMessage) messageContent).setExtra(baseMsgToJson(msg));
                    return messageContent;
                } else if (CommonConflict.hasConflictA) {
                    throw new IllegalArgumentException("voice message extra1 is null");
                }
                break;
            }
            case 5:
            case 1048581:
            case 1048592:
            case 1048595: {
                // The URL stays empty when extra1 is empty, is not valid JSON, or has no RemoteUri
                // key, yet an ImageMessage is still built.
                String url = "";
                String imgMsgExtra = msg.extra1;
                if (!TextUtils.isEmpty(imgMsgExtra)) {
                    JSONObject json;
                    try {
                        json = new JSONObject(imgMsgExtra);
                        url = json.optString("RemoteUri");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The same remote URI is passed as both the thumbnail and the image URI.
                messageContent = ImageMessage.obtain(Uri.parse(url), Uri.parse(url));
                ((ImageMessage) messageContent).setExtra(baseMsgToJson(msg));
                return messageContent;
            }
            default:
                break;
        }

        // Reached by voice types with no payload and by any unlisted type, for example 24.
        return null;
    }

    /**
     * Rebuilds a BaseMsg from JSON such as baseMsgToJson writes; returns null for empty or
     * malformed input.
     */
    public static BaseMsg parseBaseMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                BaseMsg msg = null;
                // A missing or empty gid yields a LetterMsg; {"gid":"g1","type":1048577} yields a
                // GroupMsg with gid g1 and the group fields filled.
                if (TextUtils.isEmpty(object.optString("gid"))) {
                    msg = new LetterMsg();
                } else {
                    msg = new GroupMsg();
                    ((GroupMsg) msg).gid = object.optString("gid");
                    ((GroupMsg) msg).gname = object.optString("gname");
                    ((GroupMsg) msg).gicon = object.optString("gicon");
                    ((GroupMsg) msg).role = object.optInt("role");
                }
                msg.sid = object.optString("sid");
                msg.rid = object.optString("rid");
                msg.uname = object.optString("uname");
                msg.level = object.optInt("level");
                msg.age = object.optInt("age");
                msg.sex = object.optString("sex");
                msg.face = object.optString("face");
                msg.verify = object.optInt("verify");
                msg.relation = object.optInt("relation");
                // These three JSON keys differ from the field names and are not written by
                // baseMsgToJson, so after a round trip through it they read back as 0.
                msg.ridSendToSid = object.optInt("ridhastosid");
                msg.offOn = object.optInt("offon");
                msg.redDot = object.optInt("reddot");
                msg.type = object.optInt("type");
                msg.content = object.optString("content");
                msg.isHiddenNotify = object.optInt("isHiddenNotify");
                // Absent keys give time "0" and version, miniversion and readState 1; other absent
                // ints become 0 and strings "".
                msg.time = object.optString("time", "0");
                msg.extra = object.optString("extra");
                msg.extra1 = object.optString("extra1");
                msg.version = object.optInt("version", 1);
                msg.miniversion = object.optInt("miniversion", 1);
                msg.readState = object.optInt("readState", 1);
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Serializes the message, adding group fields only for a GroupMsg; returns null for a null
     * message or on a JSONException.
     */
    public static String baseMsgToJson(BaseMsg baseMsg) {
        if (baseMsg != null) {
            try {
                JSONObject object = new JSONObject();
                if (baseMsg instanceof GroupMsg) {
                    object.put("gid", ((GroupMsg) baseMsg).gid);
                    object.put("gname", ((GroupMsg) baseMsg).gname);
                    object.put("gicon", ((GroupMsg) baseMsg).gicon);
                    object.put("role", ((GroupMsg) baseMsg).role);
                }
                object.put("sid", baseMsg.sid);
                object.put("rid", baseMsg.rid);
                object.put("uname", baseMsg.uname);
                object.put("level", baseMsg.level);
                object.put("age", baseMsg.age);
                object.put("sex", baseMsg.sex);
                object.put("face", baseMsg.face);
                object.put("verify", baseMsg.verify);
                object.put("relation", baseMsg.relation);
                object.put("content", baseMsg.content);
                object.put("isHiddenNotify", baseMsg.isHiddenNotify);
                object.put("type", baseMsg.type);
                object.put("time", baseMsg.time);
                object.put("extra", baseMsg.extra);
                object.put("extra1", baseMsg.extra1);
                object.put("version", baseMsg.version);
                object.put("miniversion", baseMsg.miniversion);
                // readState is written as 1 whatever the field holds, so parseBaseMsg always reads
                // it back as 1.
                object.put("readState", 1);
                return object.toString();
            } catch (JSONException e) {
                // The exception is dropped and control falls through to return null.
                e.getMessage();
            }
        }

        return null;
    }

    /**
     * Reads the keys buildImageExtra writes; keys it skipped for null URIs come back as "" and
     * missing sizes as 0.
     */
    public static ImgMsg parseImgMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                ImgMsg msg = new ImgMsg();
                msg.thumbUri = object.optString("ThumbUri");
                msg.localUri = object.optString("LocalUri");
                msg.remoteUri = object.optString("RemoteUri");
                msg.width = object.optInt("width");
                msg.height = object.optInt("height");
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every field, counts and lengths included, is read as a string, with "" for absent keys.
     */
    public static LiveMsg parseLiveMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                LiveMsg msg = new LiveMsg();
                msg.videoId = object.optString("videoId");
                msg.videoSrc = object.optString("videoSrc");
                msg.cover = object.optString("cover");
                msg.title = object.optString("title");
                msg.watchNum = object.optString("watchNum");
                msg.videoLength = object.optString("videoLength");
                msg.hostId = object.optString("hostId");
                msg.hostName = object.optString("hostName");
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static CardMsg parseCardMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                CardMsg msg = new CardMsg();
                msg.followerCount = object.optInt("follower_count");
                msg.followingCount = object.optInt("following_count");
                // Address and coordinates sit under position, with coordinates one level deeper
                // under location; if either object is absent its fields keep their defaults.
                JSONObject position = object.optJSONObject("position");
                if (position != null) {
                    msg.addr = position.optString("addr");
                    JSONObject location = position.optJSONObject("location");
                    if (location != null) {
                        // org.json's optDouble returns NaN for a missing key, so a location object
                        // without lat or lon leaves NaN rather than 0.0.
                        msg.lat = location.optDouble("lat");
                        msg.lon = location.optDouble("lon");
                    }
                }
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns -1 for empty or malformed input and 0 when the JSON has no type key.
     */
    public static int parseMsgType(String extra) {
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject object = new JSONObject(extra);
                return object.optInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Profile summary filled by parseCardMsg; lat and lon stay 0.0 when no location object is
     * present.
     */
    public static class CardMsg {
        public String addr = "";
        public int followerCount;
        public int followingCount;
        public double lon;
        public double lat;
    }

    public static class LiveMsg {
        public String videoId = "";
        public String videoSrc = "";
        public String cover = "";
        public String title = "";
        public String watchNum = "";
        public String videoLength = "";
        public String hostId = "";
        public String hostName = "";
    }

    public static class ImgMsg {
        public int width;
        public int height;
        public String thumbUri = "";
        public String localUri = "";
        public String remoteUri = "";
    }

    /**
     * Gift payload written into BaseMsg.extra by buildGiftExtra and read back by parseChatGiftMsg.
     */
    public static class ChatGiftMsg {
        public int restCoin;
        public String expire = "0";
        public String addExg;

        public GiftInfo giftInfo;

        public static class GiftInfo {
            public String id = "";
            public String name = "";
            public String disc = "";
            public String gold;
            public int animationType;
            public String img = "";
        }
    }

    /**
     * Filled by parseThanksMsg from type, feed_id and cover_url; vid is only written, by
     * thanksVidToJson.
     */
    public static class ThanksMsg {
        public int type;
        public String feedId = "";
        public String coverUrl = "";
        public String vid = "";
    }

    /**
     * Voice payload kept in BaseMsg.extra1; toRongContent uses path and duration to build a
     * VoiceMessage.
     */
    public static class VoiceMsg {
        public int duration;
        public int status;
        public String path = "";
    }

    /**
     * Returns null for empty or malformed JSON, which makes toRongContent skip the voice
     * conversion.
     */
    public static VoiceMsg parseVoiceMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                VoiceMsg msg = new VoiceMsg();
                msg.path = object.optString("path");
                msg.duration = object.optInt("duration");
                msg.status = object.optInt("status");
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike baseMsgToJson, failure and null input give "" rather than null.
     */
    public static String voiceMsgToJson(VoiceMsg msg) {
        if (msg != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("path", msg.path);
                object.put("duration", msg.duration);
                object.put("status", msg.status);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Starts from the JSON already in msg.extra1 when present, so its other keys are kept; an
     * extra1 that is not valid JSON makes the whole call return "".
     */
    public static String buildVoiceExtra(VoiceMessage message, BaseMsg msg) {
        if (message != null) {
            try {
                JSONObject object = null;
                if (msg != null && !TextUtils.isEmpty(msg.extra1)) {
                    object = new JSONObject(msg.extra1);
                } else {
                    object = new JSONObject();
                }
                // These keys overwrite any earlier values, and status is reset to 0 every time.
                object.put("path", message.getUri());
                object.put("duration", message.getDuration());
                object.put("status", 0);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Uses the same snake_case keys that vidInfoToJson writes, so the two round-trip a
     * LetterVidInfo.
     */
    public static LetterVidInfo parseVidInfo(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                LetterVidInfo msg = new LetterVidInfo();
                msg.type = object.optInt("type");
                msg.feedId = object.optString("feed_id");
                msg.duration = object.optInt("duration");
                msg.vidLocPath = object.optString("vid_loc_path");
                msg.coverLocPath = object.optString("cover_loc_path");
                msg.vidUrl = object.optString("vid_url");
                msg.coverUrl = object.optString("cover_url");
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns "" for a null item or when a put fails.
     */
    public static String vidInfoToJson(LetterVidInfo item) {
        if (item == null) {
            return "";
        }
        JSONObject object = new JSONObject();
        try {
            object.put("type", item.type);
            object.put("feed_id", item.feedId);
            object.put("duration", item.duration);
            object.put("vid_loc_path", item.vidLocPath);
            object.put("cover_loc_path", item.coverLocPath);
            object.put("vid_url", item.vidUrl);
            object.put("cover_url", item.coverUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return object.toString();
    }

    /**
     * Width and height come from the caller; each URI key is written only when the SDK message has
     * that URI.
     */
    public static String buildImageExtra(ImageMessage item, int width, int height) {
        if (item == null) {
            return "";
        }
        JSONObject object = new JSONObject();
        try {
            object.put("width", width);
            object.put("height", height);
            if (item.getThumUri() != null) {
                object.put("ThumbUri", item.getThumUri().toString());
            }
            if (item.getLocalUri() != null) {
                object.put("LocalUri", item.getLocalUri().toString());
            }
            if (item.getRemoteUri() != null) {
                object.put("RemoteUri", item.getRemoteUri().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return object.toString();
    }

    /**
     * thanksMsg must be non-null, since its fields are read without a check; vid is not written
     * here.
     */
    public static String thanksMsgToJson(ThanksMsg thanksMsg) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", thanksMsg.type);
            object.put("feed_id", thanksMsg.feedId);
            object.put("cover_url", thanksMsg.coverUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return object.toString();
    }

    /**
     * Writes only type and vid; parseThanksMsg does not read vid, so it is not restored by that
     * method.
     */
    public static String thanksVidToJson(ThanksMsg msg) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", msg.type);
            object.put("vid", msg.vid);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return object.toString();
    }

    public static ThanksMsg parseThanksMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                ThanksMsg msg = new ThanksMsg();
                msg.type = object.optInt("type");
                msg.feedId = object.optString("feed_id");
                msg.coverUrl = object.optString("cover_url");
                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Both arguments must be non-null; the gift keys are merged into the JSON already held in
     * baseMsg.extra, and an extra that is not valid JSON yields "".
     */
    public static String buildGiftExtra(ChatGiftMsg msg, BaseMsg baseMsg) {
        try {
            JSONObject object = null;
            if (!TextUtils.isEmpty(baseMsg.extra)) {
                object = new JSONObject(baseMsg.extra);
            } else {
                object = new JSONObject();
            }
            object.put("restCoin", msg.restCoin);
            object.put("expire", msg.expire);
            // With org.json, putting a null value removes the key, so a null addExg leaves no
            // addExg entry.
            object.put("addExg", msg.addExg);
            if (msg.giftInfo != null) {
                JSONObject acObj = new JSONObject();
                acObj.put("id", msg.giftInfo.id);
                acObj.put("name", msg.giftInfo.name);
                acObj.put("disc", msg.giftInfo.disc);
                acObj.put("gold", msg.giftInfo.gold);
                acObj.put("animationType", msg.giftInfo.animationType);
                acObj.put("img", msg.giftInfo.img);
                object.put("giftInfo", acObj);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static ChatGiftMsg parseChatGiftMsg(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                ChatGiftMsg msg = new ChatGiftMsg();
                msg.restCoin = object.optInt("restCoin");
                // An absent expire key gives "", replacing the field's "0" default.
                msg.expire = object.optString("expire");
                msg.addExg = object.optString("addExg");
                // optString returns a nested object as its JSON text, which is then parsed again;
                // when giftInfo is missing, msg.giftInfo stays null.
                String giftInfo = object.optString("giftInfo");
                if (!TextUtils.isEmpty(giftInfo)) {
                    JSONObject acObj = new JSONObject(giftInfo);
                    ChatGiftMsg.GiftInfo gift = new ChatGiftMsg.GiftInfo();
                    gift.id = acObj.optString("id");
                    gift.name = acObj.optString("name");
                    gift.disc = acObj.optString("disc");
                    gift.gold = acObj.optString("gold");
                    gift.animationType = acObj.optInt("animationType");
                    gift.img = acObj.optString("img");
                    msg.giftInfo = gift;
                }

                return msg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
