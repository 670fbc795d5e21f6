// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): a conversation and its types
// (private chat, group, chat room, system...).
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        NONE(0), PRIVATE(1), DISCUSSION(2), GROUP(3), CHATROOM(4), CUSTOMER_SERVICE(5), SYSTEM(6),
        APP_PUBLIC_SERVICE(7), PUBLIC_SERVICE(8), PUSH_SERVICE(9);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name();
        }

        public static ConversationType setValue(int code) {
            for (ConversationType t : values()) {
                if (t.value == code) {
                    return t;
                }
            }
            return PRIVATE;
        }
    }
}
