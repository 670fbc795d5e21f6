// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): a multi-member room: how to enter it and its
// events. No room exists here (AVContext.getRoom() is null).
package com.tencent.av.sdk;

public class AVRoomMulti {
    public interface EventListener {
        void onEnterRoomComplete(int result, String errMsg);

        void onExitRoomComplete();

        void onRoomDisconnect(int result, String errMsg);

        void onEndpointsUpdateInfo(int eventId, String[] updateList);

        void onPrivilegeDiffNotify(int privilege);

        void onSemiAutoRecvCameraVideo(String[] identifierList);

        void onSemiAutoRecvScreenVideo(String[] identifierList);

        void onSemiAutoRecvMediaFileVideo(String[] identifierList);

        void onCameraSettingNotify(int width, int height, int fps);

        void onRoomEvent(int type, int subtype, Object data);

        void onDisableAudioIssue();

        void onHwStateChangeNotify(boolean isCamera, boolean isEnable, boolean isSuccess, String identifier);

        void onSwitchRoomComplete(int result, String errMsg);
    }

    public interface RequestViewListCompleteCallback {
        void OnComplete(String[] identifierList, AVView[] viewList, int count, int result, String errMsg);
    }

    public static class EnterParam {
        public final int relationId;
        public final boolean autoCreateRoom;
        public final int audioCategory;
        public final String avControlRole;
        public final int videoRecvMode;
        public final long authBits;
        public final byte[] authBuffer;

        private EnterParam(Builder b) {
            relationId = b.relationId;
            autoCreateRoom = b.autoCreateRoom;
            audioCategory = b.audioCategory;
            avControlRole = b.avControlRole;
            videoRecvMode = b.videoRecvMode;
            authBits = b.authBits;
            authBuffer = b.authBuffer;
        }

        public static class Builder {
            private final int relationId;
            private boolean autoCreateRoom;
            private int audioCategory;
            private String avControlRole;
            private int videoRecvMode;
            private long authBits;
            private byte[] authBuffer;

            public Builder(int relationId) {
                this.relationId = relationId;
            }

            public Builder autoCreateRoom(boolean autoCreateRoom) {
                this.autoCreateRoom = autoCreateRoom;
                return this;
            }

            public Builder audioCategory(int audioCategory) {
                this.audioCategory = audioCategory;
                return this;
            }

            public Builder avControlRole(String avControlRole) {
                this.avControlRole = avControlRole;
                return this;
            }

            public Builder videoRecvMode(int videoRecvMode) {
                this.videoRecvMode = videoRecvMode;
                return this;
            }

            public Builder auth(long authBits, byte[] authBuffer) {
                this.authBits = authBits;
                this.authBuffer = authBuffer;
                return this;
            }

            public EnterParam build() {
                return new EnterParam(this);
            }
        }
    }

    /**
     * Always 0 here, since no room is entered; the SDK gives the id of the room that was entered.
     */
    public int getRoomId() {
        return 0;
    }

    public String getQualityParam() {
        return "";
    }

    /**
     * The callback runs at once, on the caller's thread and before this returns, with
     * AV_ERR_FAILED and the caller's own arrays and count handed back. The SDK instead asks the
     * room for those members' video views and reports later.
     */
    public void requestViewList(String[] identifierList, AVView[] viewList, int count, RequestViewListCompleteCallback callback) {
        if (callback != null) {
            callback.OnComplete(identifierList, viewList, count, AVError.AV_ERR_FAILED, "not in a room");
        }
    }
}
