/*
 * Holds a lazily created client singleton with a token field, plus static helpers that check send
 * arguments and build a CMIMMsg for each of three message kinds. Each send helper returns 0 when
 * all checks pass, or a negative code for the first check that failed, which CMIMDelegate reports
 * as a send failure.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cmcm.cmim.CMIMMsg;
import com.cmcm.cmim.CMIMSDK;

public class CMIMLivemeClient {

    private static CMIMLivemeClient instance;

    /**
     * Package-private so CMIMDelegate.logout can clear it directly.
     */
    String token;

    private CMIMLivemeClient() {
    }

    /**
     * Created lazily behind a class-level lock the first time it is requested.
     */
    public static CMIMLivemeClient getInstance() {
        if (instance == null) {
            synchronized (CMIMLivemeClient.class) {
                if (instance == null) {
                    instance = new CMIMLivemeClient();
                }
            }
        }
        return instance;
    }

    public static boolean isReady() {
        CMIMSDK.getInstance();
        return false;
    }

    public static String getSessionId() {
        CMIMSDK instance = CMIMSDK.getInstance();
        // Returns the SDK config's deviceId, or null while no config is set.
        return instance.config != null ? instance.config.deviceId : null;
    }

    public static String getCurrentUserId() {
        CMIMSDK.getInstance();
        return CMIMSDK.getLogDirectory();
    }

    // ########################################################################
    // chat sample:texttalkId

    public static int sendTextMessage(final String to_user_id, final String object_name, final String content) {
        // Return codes: -1 empty recipient, -2 empty object name, -3 empty content, and -4 when
        // the built message is null, is not type 20, or lacks an object name or body.
        if (to_user_id == null || to_user_id.isEmpty()) {
            return -1;
        }
        if (object_name == null || object_name.isEmpty()) {
            return -2;
        }
        if (content == null || content.length() <= 0) {
            return -3;
        }

        CMIMMsg message = CMIMMsg.createPlain(to_user_id, object_name, content);
        // 只接受类型为20且内容完整的消息
        if (message == null || message.type != 20 || message.objectName == null || message.objectName.isEmpty()
                || message.body == null || message.body.length <= 0) {
            return -4;
        }

        CMIMSDK.getInstance();
        return 0;
    }

    public static int sendMediaMessage(final int ack, final String to_user_id, final String object_name,
            final String media_name, final String push_text, final String push_content, final byte[] media) {
        // ack must be within 0..3, so 4 returns -1. Then come -2 for the recipient, -3 for the
        // object name and -4 for the media name; push texts and media are not checked here. -5 is
        // returned when the message is null, has an ackType outside 0..3, or lacks an object name
        // or body.
        if (!(0 <= ack && ack <= 3)) {
            return -1;
        }
        if (to_user_id == null || to_user_id.isEmpty()) {
            return -2;
        }
        if (object_name == null || object_name.isEmpty()) {
            return -3;
        }
        if (media_name == null || media_name.isEmpty()) {
            return -4;
        }

        CMIMMsg message = CMIMMsg.createWithType10(ack, to_user_id, object_name, media_name, push_text, push_content,
                media);
        if (message == null || message.ackType < 0 || message.ackType > 3 || message.objectName == null
                || message.objectName.isEmpty() || message.body == null || message.body.length <= 0) {
            return -5;
        }

        CMIMSDK.getInstance();
        return 0;
    }

    public static int sendFileMessage(final int ack, final String to_user_id, final String object_name,
            final String media_name, final String push_text, final String push_content, final byte[] media) {
        // Same checks and codes as sendMediaMessage, but the message is built with
        // createWithType11; CMIMDelegate calls this for group conversations.
        if (!(0 <= ack && ack <= 3)) {
            return -1;
        }
        if (to_user_id == null || to_user_id.isEmpty()) {
            return -2;
        }
        if (object_name == null || object_name.isEmpty()) {
            return -3;
        }
        if (media_name == null || media_name.isEmpty()) {
            return -4;
        }

        CMIMMsg message = CMIMMsg.createWithType11(ack, to_user_id, object_name, media_name, push_text, push_content,
                media);
        if (message == null || message.ackType < 0 || message.ackType > 3 || message.objectName == null
                || message.objectName.isEmpty() || message.body == null || message.body.length <= 0) {
            return -5;
        }

        CMIMSDK.getInstance();
        return 0;
    }
}
