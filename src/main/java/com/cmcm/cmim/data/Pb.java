/*
 * Encodes and decodes the IM protocol's protobuf bodies by hand, using the protobuf library's
 * coded streams. Each body writes its non-default fields in writeTo, and toByteArray wraps that in
 * a byte buffer. Each static parseFrom reads tags until the end-of-input tag 0, switches on the
 * field number (tag >>> 3) and skips unknown fields, so bodies that carry extra fields still
 * parse. Fields left at their defaults (empty string, zero, the enum constant numbered 0) are left
 * off the wire, as in proto3, and read back as the defaults each class starts with. Each Builder
 * fills one instance, and build() returns that same instance.
 */
package com.cmcm.cmim.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The protobuf bodies of the IM protocol, encoded in the protobuf wire format with the fields
 * numbered in the order listed. String fields hold a String or, fresh from the wire, a ByteString
 * (the message classes decode those on first read).
 */
public final class Pb {

    /**
     * Pb only groups the nested body types and helpers, so it has no instances.
     */
    private Pb() {
    }

    /** A body that can be written to the wire. */
    public abstract static class Message {
        /**
         * Writes the body's fields in ascending field-number order. The method is package-private,
         * so only classes in this package can supply a body.
         */
        abstract void writeTo(CodedOutputStream out) throws IOException;

        public final byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // CodedOutputStream keeps its own buffer in front of the byte stream.
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                writeTo(out);
                // Without this flush, the last buffered fields would be missing from the returned
                // bytes.
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                // ByteArrayOutputStream never throws IOException on write, so this is rethrown
                // unchecked and callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * value is a String set by a builder or a ByteString read by parseFrom. Both are written as a
     * length-delimited field, so a parsed body re-encodes its string bytes without a UTF-8 round
     * trip. Empty values are skipped because empty is the default. Null or any other type writes
     * nothing.
     */
    static void writeString(CodedOutputStream out, int field, Object value) throws IOException {
        if (value instanceof String) {
            if (!((String) value).isEmpty()) {
                out.writeString(field, (String) value);
            }
        } else if (value instanceof ByteString) {
            if (!((ByteString) value).isEmpty()) {
                out.writeBytes(field, (ByteString) value);
            }
        }
    }

    /**
     * The numbers are the wire values. ROOM (0) is the default and is never written.
     */
    public enum MsgRouteType {
        ROOM(0),
        PERSONAL(1);

        final int number;

        MsgRouteType(int number) {
            this.number = number;
        }

        /**
         * Scans the constants in order. A number with no constant, such as 5, gives null, so a
         * parsed routeType_ can be null; writeTo omits it then, as it does for ROOM.
         */
        static MsgRouteType forNumber(int number) {
            for (MsgRouteType type : values()) {
                if (type.number == number) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The numbers are the wire values. ENTER (0) is the default and is never written.
     */
    public enum RoomEvent {
        ENTER(0),
        LEAVE(1),
        FAILED(2);

        final int number;

        RoomEvent(int number) {
            this.number = number;
        }

        /**
         * Returns null for a number with no constant, so a parsed type_ can be null.
         */
        static RoomEvent forNumber(int number) {
            for (RoomEvent event : values()) {
                if (event.number == number) {
                    return event;
                }
            }
            return null;
        }
    }

    /** One message: sender, route, target, content type, content, send time and sequence id. */
    public static final class Msg extends Message {
        /**
         * Holds a String after setFromId and a ByteString after parseFrom, so code that reads it
         * must handle both.
         */
        public Object fromId_ = "";
        public MsgRouteType routeType_ = MsgRouteType.ROOM;
        public Object toId_ = "";
        public Object contentType_ = "";
        /**
         * Holds the raw payload bytes. Their meaning depends on contentType_.
         */
        public ByteString msg_ = ByteString.EMPTY;
        /**
         * For this field and seqId_, zero counts as absent: it is not written and reads back as 0.
         */
        public long timestamp_;
        public long seqId_;

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeString(out, 1, fromId_);
            // A null route, from an unknown wire number, is omitted just like ROOM.
            if (routeType_ != null && routeType_.number != 0) {
                out.writeEnum(2, routeType_.number);
            }
            writeString(out, 3, toId_);
            writeString(out, 4, contentType_);
            if (!msg_.isEmpty()) {
                out.writeBytes(5, msg_);
            }
            if (timestamp_ != 0) {
                // writeInt64 writes a varint, so a negative value takes ten bytes.
                out.writeInt64(6, timestamp_);
            }
            if (seqId_ != 0) {
                out.writeInt64(7, seqId_);
            }
        }

        public static Msg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            Msg m = new Msg();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                // A tag packs (field << 3) | wireType. For example, 0x0A is field 1 with wire type
                // 2, which is fromId_. readTag returns 0 at the end of the data, which ends the
                // loop.
                while ((tag = in.readTag()) != 0) {
                    // Only the field number is checked, not the wire type.
                    switch (tag >>> 3) {
                        case 1: m.fromId_ = in.readBytes(); break;
                        case 2: m.routeType_ = MsgRouteType.forNumber(in.readEnum()); break;
                        case 3: m.toId_ = in.readBytes(); break;
                        case 4: m.contentType_ = in.readBytes(); break;
                        case 5: m.msg_ = in.readBytes(); break;
                        case 6: m.timestamp_ = in.readInt64(); break;
                        case 7: m.seqId_ = in.readInt64(); break;
                        // skipField uses the tag's wire type to step over the value. The value is
                        // dropped, so re-encoding loses unknown fields.
                        default: in.skipField(tag); break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Rethrown unchanged so its own message is kept. Other read failures are wrapped
                // below, so callers see only this one checked type.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * The one instance that every setter writes into and that build() returns.
             */
            private final Msg message = new Msg();

            /**
             * Null becomes "", so writeString treats it as the default and omits the field.
             */
            public Builder setFromId(String v) { message.fromId_ = v == null ? "" : v; return this; }
            public Builder setRouteType(MsgRouteType v) { message.routeType_ = v; return this; }
            public Builder setToId(String v) { message.toId_ = v == null ? "" : v; return this; }
            public Builder setContentType(String v) { message.contentType_ = v == null ? "" : v; return this; }
            /**
             * Stored as given, with no null-to-empty mapping like the string setters.
             */
            public Builder setMsg(ByteString v) { message.msg_ = v; return this; }
            public Builder setTimestamp(long v) { message.timestamp_ = v; return this; }
            public Builder setSeqId(long v) { message.seqId_ = v; return this; }

            /**
             * No copy is made, so setter calls after build() still change the returned Msg.
             */
            public Msg build() {
                return message;
            }
        }
    }

    /** A batch of encoded Msg bodies. */
    public static final class MsgBatch extends Message {
        /**
         * Each entry is an encoded Msg kept as bytes; a reader decodes each one with
         * Msg.parseFrom. Order is kept, and an empty list writes nothing.
         */
        public List<ByteString> msgsInPB_ = new ArrayList<ByteString>();

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            for (ByteString bytes : msgsInPB_) {
                // Field 1 is repeated, one occurrence per entry; empty entries are written too.
                out.writeBytes(1, bytes);
            }
        }

        public static MsgBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
            MsgBatch m = new MsgBatch();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    if ((tag >>> 3) == 1) {
                        // Each occurrence of field 1 is appended, so duplicates and order from the
                        // wire are kept.
                        m.msgsInPB_.add(in.readBytes());
                    } else {
                        in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }
    }

    /** Tells that messages up to a sequence id are waiting. */
    public static final class MsgNotify extends Message {
        /**
         * Zero is not written and reads back as 0, so a zero id cannot be told apart from an
         * absent one.
         */
        public long seqId_;

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            if (seqId_ != 0) {
                out.writeInt64(1, seqId_);
            }
        }

        public static MsgNotify parseFrom(byte[] data) throws InvalidProtocolBufferException {
            MsgNotify m = new MsgNotify();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    if ((tag >>> 3) == 1) {
                        // If field 1 occurs more than once, the last value wins.
                        m.seqId_ = in.readInt64();
                    } else {
                        in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final MsgNotify message = new MsgNotify();

            public Builder setSeqId(long v) { message.seqId_ = v; return this; }

            public MsgNotify build() {
                return message;
            }
        }
    }

    /** Asks for the messages of a user after a sequence id. */
    public static final class PullReq extends Message {
        /**
         * A String after setUserId, a ByteString after parseFrom.
         */
        public Object userId_ = "";
        /**
         * The sequence id to pull after; zero is left off the wire.
         */
        public long seqId_;

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeString(out, 1, userId_);
            if (seqId_ != 0) {
                // Field 2, written only when not zero.
                out.writeInt64(2, seqId_);
            }
        }

        public static PullReq parseFrom(byte[] data) throws InvalidProtocolBufferException {
            PullReq m = new PullReq();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    switch (tag >>> 3) {
                        // Kept as raw bytes, as with every string field read here.
                        case 1: m.userId_ = in.readBytes(); break;
                        case 2: m.seqId_ = in.readInt64(); break;
                        default: in.skipField(tag); break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final PullReq message = new PullReq();

            public Builder setUserId(String v) { message.userId_ = v == null ? "" : v; return this; }
            public Builder setSeqId(long v) { message.seqId_ = v; return this; }

            public PullReq build() {
                return message;
            }
        }
    }

    /** A user entering or leaving a room. */
    public static final class RoomDoorBell extends Message {
        /**
         * Like userId_, this is a String after the builder and a ByteString after parseFrom.
         */
        public Object roomId_ = "";
        public Object userId_ = "";
        /**
         * ENTER is the default and is not written, so an absent field 3 reads back as ENTER.
         */
        public RoomEvent type_ = RoomEvent.ENTER;

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeString(out, 1, roomId_);
            writeString(out, 2, userId_);
            // Null, from an unknown wire number, is omitted just like ENTER.
            if (type_ != null && type_.number != 0) {
                out.writeEnum(3, type_.number);
            }
        }

        public static RoomDoorBell parseFrom(byte[] data) throws InvalidProtocolBufferException {
            RoomDoorBell m = new RoomDoorBell();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    switch (tag >>> 3) {
                        case 1: m.roomId_ = in.readBytes(); break;
                        case 2: m.userId_ = in.readBytes(); break;
                        // A number with no constant leaves type_ null.
                        case 3: m.type_ = RoomEvent.forNumber(in.readEnum()); break;
                        default: in.skipField(tag); break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final RoomDoorBell message = new RoomDoorBell();

            public Builder setRoomId(String v) { message.roomId_ = v == null ? "" : v; return this; }
            public Builder setUserId(String v) { message.userId_ = v == null ? "" : v; return this; }
            /**
             * Stored as given; passing null omits field 3, just as ENTER does.
             */
            public Builder setType(RoomEvent v) { message.type_ = v; return this; }

            /**
             * Returns the builder's own instance, not a copy.
             */
            public RoomDoorBell build() {
                return message;
            }
        }
    }
}
