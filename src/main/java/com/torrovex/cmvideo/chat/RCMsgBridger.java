/*
 * Converts Rong IM messages into CMIMMsg objects. toCMIMMsg maps the conversation type to a
 * numeric message type, copies sender and target, sets the body to the content's tag from IMCommon
 * and the header to the content's encoded JSON. For voice, image and some letter and group
 * messages it then rewrites that header and sets a status. The JSON and file helpers return null
 * or false instead of throwing, and any such failure makes toCMIMMsg return null. register fills a
 * tag-keyed registry of content classes and their CRC32 hashes under registryLock.
 */
package com.torrovex.cmvideo.chat;

import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.cmim.CMIMMsg;
import com.cmcm.letter.message.rong.GroupTxtMsgContent;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.torrovex.cmvideo.chat.cmim.IMCommon;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class RCMsgBridger {
    /**
     * Keyed by the IMCommon tag, and written only in register, under registryLock.
     */
    private static HashMap<String, RegisteredMsgType> registeredTypes = new HashMap<>();
    private static final Object registryLock = new Object();

    /**
     * Null or empty input and any parse error all give null, so callers cannot tell a missing
     * value from malformed JSON.
     */
    private static JSONObject parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (Throwable ee) {
            ee.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the bytes as UTF-8 before parsing. Null input and empty input both give null.
     */
    private static JSONObject parseJsonBytes(byte[] bodyBytes) {
        JSONObject json = null;
        if (bodyBytes != null) {
            if (bodyBytes.length <= 0) {
                return null;
            }
            String body = null;
            try {
                body = new String(bodyBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            json = parseJson(body);
        }
        return json;
    }

    private static byte[] readFileBytes(String strfile) {
        long fileLen = 0;
        if (strfile == null) {
            return null;
        }
        if (strfile.length() <= 0) {
            return null;
        }
        URI fileURI = null;
        try {
            fileURI = new URI(strfile);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (fileURI == null) {
            return null;
        }
        File file = new File(fileURI.getPath());
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        fileLen = file.length();
        if (fileLen <= 0) {
            return null;
        }
        // files larger than 1 MiB are not read
        if (fileLen > 1048576L) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
        if (inputStream == null) {
            return null;
        }
        int iFileLen = (int) fileLen;
        byte[] buffer = new byte[iFileLen];
        int bytesRead = 0, nRead;
        // Loops because read may return fewer bytes than requested. The loop stops at the full
        // length, at end of stream or on any exception.
        while (true) {
            if (((long) bytesRead) >= fileLen) {
                break;
            }
            try {
                nRead = inputStream.read(buffer, bytesRead, iFileLen - bytesRead);
                if (nRead < 0) {
                    break;
                }
                bytesRead += nRead;
            } catch (IOException e3) {
                e3.printStackTrace();
                break;
            } catch (Exception ex3) {
                ex3.printStackTrace();
                break;
            } catch (Throwable t3) {
                t3.printStackTrace();
                break;
            }
        }

        try {
            inputStream.close();
        } catch (IOException e4) {
            e4.printStackTrace();
        } catch (Exception ex4) {
            ex4.printStackTrace();
        } catch (Throwable t4) {
            t4.printStackTrace();
        }
        // A partial read counts as failure, so callers get either the whole file or null.
        if (((long) bytesRead) >= fileLen) {
            return buffer;
        } else {
            return null;
        }
    }

    /**
     * Returns the path of the image's local Uri, not a remote address. Other content types, null
     * content and a missing local Uri give null.
     */
    public static String getImagePath(MessageContent msgContent) {
        if (msgContent == null) {
            return null;
        }
        if (!msgContent.getClass().isAssignableFrom(ImageMessage.class)) {
            return null;
        }
        ImageMessage rcImgMsg = (ImageMessage) msgContent;
        Uri fileUri = rcImgMsg.getLocalUri();
        if (fileUri == null) {
            return null;
        }
        String filePath = fileUri.getPath();
        return filePath;
    }

    /**
     * The header must be UTF-8 JSON whose "extra" is a JSON string whose "extra1" is in turn a
     * JSON string. The method removes RemoteUri from extra1, adds urlExpired when it is non-empty,
     * writes both levels back as strings and puts imageUrl at the top as imageUri. For example,
     * extra1 {"RemoteUri":"r","w":1} with url "u" and expiry "e" becomes {"w":1,"urlExpired":"e"},
     * and the header gains "imageUri":"u". An empty imageUrl fails.
     */
    private static boolean attachImageUri(CMIMMsg msg, String imageUrl, String urlExpired) {
        if (msg.header == null) {
            return false;
        }
        if (msg.header.length <= 0) {
            return false;
        }
        if (imageUrl == null || imageUrl.isEmpty()) {
            return false;
        }
        JSONObject cmJson = parseJsonBytes(msg.header);
        if (cmJson == null) {
            return false;
        }
        String cmExtra = cmJson.optString("extra");
        if (cmExtra == null || cmExtra.isEmpty()) {
            return false;
        }
        JSONObject topExtraJson = null;
        try {
            topExtraJson = new JSONObject(cmExtra);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (topExtraJson == null) {
            return false;
        }
        String extra1 = topExtraJson.optString("extra1");
        JSONObject extra1Json = parseJson(extra1);
        if (extra1Json == null) {
            return false;
        }
        try {
            extra1Json.remove("RemoteUri");
            if (urlExpired != null && urlExpired.length() > 0) {
                extra1Json.put("urlExpired", urlExpired);
            }
            topExtraJson.put("extra1", extra1Json.toString());
            cmJson.put("imageUri", imageUrl);
            cmJson.put("extra", topExtraJson.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
            return false;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        } catch (Throwable t2) {
            t2.printStackTrace();
            return false;
        }
        String cmJsonStr = cmJson.toString();
        if (cmJsonStr == null || cmJsonStr.length() <= 0) {
            return false;
        }
        byte[] cmJsonBytes = null;
        try {
            cmJsonBytes = cmJsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e22) {
            e22.printStackTrace();
        } catch (Exception ex22) {
            ex22.printStackTrace();
        } catch (Throwable t22) {
            t22.printStackTrace();
        }
        if (cmJsonBytes == null) {
            return false;
        }
        // msg.header is replaced only after every step succeeds, so a false return leaves it
        // unchanged.
        msg.header = cmJsonBytes;
        return true;
    }

    /**
     * Unlike the attach methods, this reads extra1 straight from the top-level JSON, not from
     * inside "extra". It drops vid_loc_path and cover_loc_path and stores the header again. A
     * missing extra1 returns false.
     */
    private static boolean clearLocalPaths(CMIMMsg msg) {
        if (msg.header == null) {
            return false;
        }
        JSONObject cmJson = parseJsonBytes(msg.header);
        if (cmJson == null) {
            return false;
        }
        JSONObject extra1Json = parseJson(cmJson.optString("extra1"));
        if (extra1Json == null) {
            return false;
        }
        extra1Json.remove("vid_loc_path");
        extra1Json.remove("cover_loc_path");
        String cmJsonStr = null;
        try {
            cmJson.put("extra1", extra1Json.toString());
            cmJsonStr = cmJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        if (cmJsonStr == null || cmJsonStr.isEmpty()) {
            return false;
        }
        byte[] cmJsonBytes = null;
        try {
            cmJsonBytes = cmJsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
        if (cmJsonBytes == null) {
            return false;
        }
        msg.header = cmJsonBytes;
        return true;
    }

    /**
     * Same as getImagePath, but for a VoiceMessage's Uri.
     */
    public static String getVoicePath(MessageContent msgContent) {
        if (msgContent == null) {
            return null;
        }
        if (!msgContent.getClass().isAssignableFrom(VoiceMessage.class)) {
            return null;
        }
        VoiceMessage voiceMsg = (VoiceMessage) msgContent;
        Uri uri = voiceMsg.getUri();
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        return path;
    }

    /**
     * Uses the same nesting as attachImageUri. The local "path" is always taken out of extra1.
     * With a non-empty url, audioUrl and an optional urlExpired are added instead, and the file is
     * not touched.
     */
    private static boolean attachAudioUrl(CMIMMsg msg, String url, String urlExpired) {
        if (msg.header == null || msg.header.length <= 0) {
            return false;
        }
        JSONObject cmJson = parseJsonBytes(msg.header);
        if (cmJson == null) {
            return false;
        }
        JSONObject topExtraJson = parseJson(cmJson.optString("extra"));
        if (topExtraJson == null) {
            return false;
        }
        JSONObject extra1Json = parseJson(topExtraJson.optString("extra1"));
        if (extra1Json == null) {
            return false;
        }
        String audioPath = null;
        try {
            audioPath = extra1Json.optString("path");
            extra1Json.remove("path");
            if (url != null) {
                if (!url.isEmpty()) {
                    extra1Json.put("audioUrl", String.valueOf(url));
                    if (urlExpired != null && urlExpired.length() > 0) {
                        extra1Json.put("urlExpired", urlExpired);
                    }
                }
            }
            topExtraJson.put("extra1", extra1Json.toString());
            cmJson.put("extra", topExtraJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        String cmJsonStr = cmJson.toString();
        if (cmJsonStr == null || cmJsonStr.length() <= 0) {
            return false;
        }
        byte[] cmJsonBytes = null;
        try {
            cmJsonBytes = cmJsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return false;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        } catch (Throwable t2) {
            t2.printStackTrace();
            return false;
        }
        // The header is stored before the file is read, so a failed read below returns false with
        // the header already rewritten.
        msg.header = cmJsonBytes;
        if (url != null) {
            if (!url.isEmpty()) {
                return true;
            }
        }
        // without a remote url the local audio file is embedded
        msg.extra = readFileBytes(audioPath);
        // The saved path goes through readFileBytes, so a missing, empty or oversized file fails
        // the conversion.
        if (msg.extra == null) {
            return false;
        }
        if (msg.extra.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Never returns null: null content and a class without a tag both give "".
     */
    public static String getContentTypeName(MessageContent msgContent) {
        String typeName = null;
        if (msgContent != null) {
            typeName = getClassTypeName(msgContent.getClass());
        }
        if (TextUtils.isEmpty(typeName)) {
            return "";
        }
        return typeName;
    }

    private static String getClassTypeName(Class<? extends MessageContent> contentClass) {
        String tagStr = IMCommon.getMessageTag(contentClass);
        if (TextUtils.isEmpty(tagStr)) {
            return "";
        }
        return tagStr;
    }

    /**
     * Returns null whenever a required field is missing or a header rewrite fails. The media
     * arguments are used only for voice and image content.
     */
    public static CMIMMsg toCMIMMsg(Message rcMessage, String mediaUrl, String mediaUrlExpired) {
        if (rcMessage == null) {
            return null;
        }
        MessageContent msgContent = rcMessage.getContent();
        if (msgContent == null) {
            return null;
        }
        CMIMMsg cmMsg = null;
        Conversation.ConversationType convType = rcMessage.getConversationType();
        // CHATROOM becomes type 20, PRIVATE 10 and GROUP 11. Any other conversation type leaves
        // cmMsg null, so the message is dropped. A null type throws at the switch.
        switch (convType) {
            case CHATROOM:
                cmMsg = new CMIMMsg();
                cmMsg.type = 20;
                break;
            case PRIVATE:
                cmMsg = new CMIMMsg();
                cmMsg.type = 10;
                break;
            case GROUP:
                cmMsg = new CMIMMsg();
                cmMsg.type = 11;
                break;
        }
        if (cmMsg == null) {
            return null;
        }
        // tag holds the sender id and address holds the target id. Both must be non-empty.
        cmMsg.tag = rcMessage.getSenderUserId();
        if (cmMsg.tag == null) {
            return null;
        }
        if (cmMsg.tag.isEmpty()) {
            return null;
        }
        cmMsg.address = rcMessage.getTargetId();
        if (cmMsg.address == null) {
            return null;
        }
        if (cmMsg.address.isEmpty()) {
            return null;
        }
        // The body carries the content's tag name, so content without an IMCommon tag yields an
        // empty body and no message.
        String className = getContentTypeName(msgContent);
        cmMsg.setBody(className);
        if (cmMsg.getBodyText() == null) {
            return null;
        }
        if (cmMsg.getBodyText().isEmpty()) {
            return null;
        }
        // The encoded content becomes the header. The voice, image and marked text branches below
        // parse it as UTF-8 JSON and rewrite it.
        cmMsg.header = msgContent.encode();
        if (cmMsg.header == null) {
            return null;
        }
        if (cmMsg.header.length <= 0) {
            return null;
        }
        className = cmMsg.getBodyText();
        if (className == null) {
            return null;
        }
        if (className.isEmpty()) {
            return null;
        }
        // Each branch matches when the content's class is the named class or one of its
        // supertypes. Status is set per branch: 2 for voice, 1 for image, 3 for the listed letter
        // and group types after their local paths are cleared, and 0 for other group messages.
        // Other contents leave it unset here.
        Class<?> maybeVoice = rcMessage.getContent().getClass();
        if (maybeVoice.isAssignableFrom(VoiceMessage.class)) {
            if (attachAudioUrl(cmMsg, mediaUrl, mediaUrlExpired)) {
                cmMsg.status = 2;
            } else {
                return null;
            }
        } else if (maybeVoice.isAssignableFrom(ImageMessage.class)) {
            if (attachImageUri(cmMsg, mediaUrl, mediaUrlExpired)) {
                cmMsg.status = 1;
            } else {
                return null;
            }
        } else if (maybeVoice.isAssignableFrom(LetterTxtMsgContent.class)) {
            LetterTxtMsgContent letterMsgContent = (LetterTxtMsgContent) rcMessage.getContent();
            // Only letter messages whose letterMsg type is 14 or 1048590 get status 3 and have
            // their local paths cleared. Other letters keep the header unchanged.
            if (letterMsgContent.letterMsg != null && (14 == letterMsgContent.letterMsg.type || 1048590 == letterMsgContent.letterMsg.type)) {
                cmMsg.status = 3;
                if (!clearLocalPaths(cmMsg)) {
                    return null;
                }
            }
        } else if (maybeVoice.isAssignableFrom(GroupTxtMsgContent.class)) {
            cmMsg.status = 0;
            GroupTxtMsgContent groupMsgContent = (GroupTxtMsgContent) rcMessage.getContent();
            if (groupMsgContent.groupMsg != null) {
                int specialType = groupMsgContent.groupMsg.type;
                // The listed group types get status 3 and local-path clearing. Any other type, or
                // a null groupMsg, keeps status 0.
                switch (specialType) {
                    case 1048585:
                    case 1048587:
                    case 1048588:
                    case 1048589:
                    case 1048590:
                    case 1048593:
                    case 1048597:
                        cmMsg.status = 3;
                        if (!clearLocalPaths(cmMsg)) {
                            return null;
                        }
                        break;
                    default:
                        cmMsg.status = 0;
                        break;
                }
            }
        }
        if (cmMsg.header == null) {
            return null;
        }
        return cmMsg;
    }

    /**
     * Computes the CRC32 of the tag's UTF-8 bytes, and null, empty or unencodable input gives 0.
     * getValue lies in 0 to 2^32-1 and the int cast keeps those 32 bits, so values of 2^31 and
     * above come out negative: 0xFFFFFFFF becomes -1.
     */
    private static int crc32Hash(String tag) {
        int hash = 0;
        if (tag == null) {
            return 0;
        }
        if (tag.isEmpty()) {
            return 0;
        }
        byte[] tagBytes = null;
        try {
            tagBytes = tag.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (tagBytes == null) {
            return 0;
        }
        if (tagBytes.length <= 0) {
            return 0;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(tagBytes);
        hash = (int) crc32.getValue();
        return hash;
    }

    /**
     * The entry is keyed by the IMCommon tag. Classes without a tag are skipped, and registering a
     * second class under the same tag replaces the first. The hash is computed before the lock is
     * taken.
     */
    public static void register(Class<? extends MessageContent> msgTypeClass) {
        if (msgTypeClass != null) {
            String regeisterName = getClassTypeName(msgTypeClass);
            if (!TextUtils.isEmpty(regeisterName)) {
                int hash = crc32Hash(regeisterName);
                synchronized (registryLock) {
                    HashMap<String, RegisteredMsgType> hashMap = registeredTypes;
                    RegisteredMsgType registeredMsgType = new RegisteredMsgType();
                    registeredMsgType.contentClass = msgTypeClass;
                    registeredMsgType.hash = hash;
                    hashMap.put(regeisterName, registeredMsgType);
                }
            }
        }
    }

    /**
     * One registry entry: the content class and the CRC32 of its tag.
     */
    static final class RegisteredMsgType {
        Class<? extends MessageContent> contentClass;
        int hash;

        RegisteredMsgType() {
        }
    }

    public interface RCMsgBridgerRepairListener {

    }
}
