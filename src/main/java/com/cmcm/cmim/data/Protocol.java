/*
 * Defines a binary packet format and converts between messages and bytes. Each packet has a
 * 16-byte big-endian header (packet length, header length, version, operation, sequence), an
 * optional extension block that must start with a fixed 4-byte magic value, and a body. Outgoing
 * messages become packets through fromMessage, which numbers them from one counter shared by every
 * packet, and encode lays each packet out once into a cached byte array. Incoming buffers go
 * through parse, which checks the header, extension and body lengths. decodeMessage then passes
 * the operation code and body to the factory from MessageFactory.getInstance.
 */
package com.cmcm.cmim.data;

import com.cmcm.cmim.msg.MessageFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class Protocol {

    /**
     * Each constant carries the numeric code written into the header's operation field, and
     * fromValue maps a code back to its constant.
     */
    public enum Operation {
        OP_HEARTBEAT(0x01),
        OP_HEARTBEAT_REPLY(0x02),
        OP_MSG(0x05),
        OP_MSG_REPLY(0x06),
        OP_MSG_DELIVER(0x07),
        OP_AUTH(0x0A),
        OP_AUTH_REPLY(0x0B),

        OP_AUTH_DENY(0x0C),
        OP_NOT_SUPPORT(0x0D), OP_ROOM_EVENT(0x0F), OP_ROOM_EVENT_REPLY(0x10), OP_ROOM_MSG_NOTIFY(0x14),
        OP_ROOM_MSG_REQ(0x15), OP_PRIVATE_MSG_NOTIFY(0x1E), OP_PRIVATE_MSG_REQ(0x1F), OP_PRIVATE_MSG_BATCH(0x20), OP_PRIVATE_MSG_PULL(0x21),
        OP_PRIVATE_MSG_OK(0x22);

        /**
         * Package-visible so that Packet.fromMessage can read the code directly when it fills in
         * the header.
         */
        int mValue;

        Operation(int value) {
            mValue = value;
        }

        /**
         * 根据数值获取操作码，便于观察日志
         *
         * @param value 操作码数值
         * @return 对应的操作码，无法识别时返回空
         */
        public static Operation fromValue(int value) {
            Operation type = null;
            // Every constant is listed here by its code, so a new constant also needs a case here,
            // or toString will print it as null.
            switch (value) {
                case 0x01:
                    type = Operation.OP_HEARTBEAT;
                    break;
                case 0x02:
                    type = Operation.OP_HEARTBEAT_REPLY;
                    break;
                case 0x05:
                    type = Operation.OP_MSG;
                    break;
                case 0x06:
                    type = Operation.OP_MSG_REPLY;
                    break;
                case 0x07:
                    type = Operation.OP_MSG_DELIVER;
                    break;
                case 0x0a:
                    type = Operation.OP_AUTH;
                    break;
                case 0x0b:
                    type = Operation.OP_AUTH_REPLY;
                    break;

                case 0x0c:
                    type = Operation.OP_AUTH_DENY;
                    break;
                case 0x0d:
                    type = Operation.OP_NOT_SUPPORT;
                    break;
                case 0x0f:
                    type = Operation.OP_ROOM_EVENT;
                    break;
                case 0x10:
                    type = Operation.OP_ROOM_EVENT_REPLY;
                    break;
                case 0x14:
                    type = Operation.OP_ROOM_MSG_NOTIFY;
                    break;
                case 0x15:
                    type = Operation.OP_ROOM_MSG_REQ;
                    break;
                case 0x1e:
                    type = Operation.OP_PRIVATE_MSG_NOTIFY;
                    break;
                case 0x1f:
                    type = Operation.OP_PRIVATE_MSG_REQ;
                    break;
                case 0x20:
                    type = Operation.OP_PRIVATE_MSG_BATCH;
                    break;
                case 0x21:
                    type = Operation.OP_PRIVATE_MSG_PULL;
                    break;
                case 0x22:
                    type = Operation.OP_PRIVATE_MSG_OK;
                    break;
                default:
                    return null;
            }
            return type;
        }
    }

    // 接收或发送的消息接口
    public interface IMessage {

        // 获取操作码
        Operation getOperation();

        // 获取数据包的body
        byte[] getBody();

        boolean isReply();
    }

    // 消息工厂接口
    public interface IMessageFactory {

        /**
         * 根据操作和body创建消息对象
         *
         * @param operation 操作码
         * @param body      body
         * @return 消息对象
         */
        IMessage create(int operation, byte[] body);
    }

    /**
     * 注意，字节序为BIG_ENDIAN(网络字节序)
     */
    public static class Packet {

        /**
         * Static, so one counter numbers the packets of all instances; incrementAndGet makes the
         * first sequence 1, and after Integer.MAX_VALUE it wraps to negative values.
         */
        private static AtomicInteger sequence = new AtomicInteger();
        /**
         * Guards the lazy build of encoded, so concurrent encode calls create the array only once.
         */
        private final Object lock = new Object();
        private Header header;
        private HeaderExt headerExt;
        private byte[] body;
        /**
         * Filled on the first encode call and returned unchanged after that.
         */
        private byte[] encoded; // 编码结果缓存

        /**
         * 创建一个空的packet
         */
        public Packet() {

        }

        /**
         * 将消息打包为Packet
         *
         * @param message 消息
         * @return 生成的Packet
         */
        public static Packet fromMessage(IMessage message) {
            // A null message yields a null packet instead of throwing.
            if (message == null) {
                return null;
            }
            Packet packet = new Packet();
            packet.header = new Header();
            packet.header.version = 0x0200;
            // The message's operation must not be null, or dereferencing it throws here.
            packet.header.operation = message.getOperation().mValue;
            packet.header.sequence = sequence.incrementAndGet();
            // header(16字节) + headerExt(4字节)
            packet.header.headerLength = 20;

            // A new Builder holds only the 4 magic bytes, and parsing them gives an extension that
            // fills exactly the 4 bytes that headerLength 20 reserves after the 16-byte header.
            HeaderExt.Builder ecb = new HeaderExt.Builder();
            packet.headerExt = HeaderExt.parse(ecb.bytes, 0, ecb.bytes.length);
            byte[] body = message.getBody();
            // The body is cloned, so later changes to the message's array do not alter this
            // packet.
            packet.body = body != null ? body.clone() : null;
            // For example, a 10-byte body gives packetLength 20 + 10 = 30, and a null body gives
            // 20.
            packet.header.packetLength = packet.header.headerLength + (packet.body != null ? packet.body.length : 0);
            return packet;
        }

        /**
         * 从缓冲区中创建Packet
         *
         * @param headerBuff    header缓冲区
         * @param headerExtBuff headerExt缓冲区
         * @param bodyBuff      body缓冲区
         * @return 如果buff中的数据合法，则返回生成的packet，否则返回null
         */
        public static Packet parse(ByteBuffer headerBuff, ByteBuffer headerExtBuff, ByteBuffer bodyBuff) {
            if (null == headerBuff) {
                return null;
            }
            Packet packet = new Packet();

            // array() needs an accessible backing array and throws for direct or read-only
            // buffers; the header is read in place and headerBuff's position does not move.
            byte[] headerBytes = headerBuff.array();
            int arrayOffset = headerBuff.arrayOffset();

            // 解析header
            packet.header = Header.parseHeader(headerBytes, headerBuff.position() + arrayOffset);
            if (packet.header == null) {
                return null;
            }

            // 解析headerExt
            packet.headerExt = null;
            // A missing or empty extension buffer leaves headerExt null. A present one must hold
            // at least 4 bytes starting with the magic value, or the whole packet is rejected.
            if (headerExtBuff != null && headerExtBuff.hasRemaining()) {
                packet.headerExt = HeaderExt.parse(headerExtBuff.array(), headerExtBuff.arrayOffset() + headerExtBuff.position(),
                        headerExtBuff.limit() - headerExtBuff.position());
                if (packet.headerExt == null) {
                    return null;
                }
            }

            // 接收数据部分
            int bodyLength = packet.header.packetLength - packet.header.headerLength;
            packet.body = null;

            if (bodyLength < 0) {
                return null;
            } else if (bodyLength > 0) {
                // A non-zero body length needs a body buffer. A zero length leaves body null and
                // does not touch bodyBuff.
                if (bodyBuff == null) {
                    return null;
                }
                // Extra bytes beyond bodyLength are left in the buffer. get advances bodyBuff's
                // position by bodyLength, unlike the header and extension buffers.
                if (bodyBuff.limit() - bodyBuff.position() < bodyLength) {
                    return null;
                }
                packet.body = new byte[bodyLength];
                bodyBuff.get(packet.body, 0, bodyLength);
            }
            return packet;
        }

        /**
         * 返回编码后的字节流，线程安全
         *
         * @return 编码后的字节流
         */
        public final byte[] encode() {
            // Packets without a header or with a non-positive length cannot be encoded.
            if (header == null || header.packetLength <= 0) {
                return null;
            }
            byte[] retval = null;
            synchronized (lock) {
                // Every caller after the first receives the same array instance, so writing into
                // it changes what later encode calls return.
                if (encoded == null) {
                    encoded = new byte[header.packetLength];
                    if (body != null) {
                        // The body starts at headerLength, so with a 20-byte header and a 10-byte
                        // body it fills bytes 20 to 29.
                        System.arraycopy(body, 0, encoded, header.headerLength, body.length);
                    }
                    // 编码header
                    byte[] headerBytes = new byte[Header.HEADER_SIZE];
                    // Layout: bytes 0-3 packetLength, 4-5 headerLength, 6-7 version, 8-11
                    // operation, 12-15 sequence.
                    ByteBuffer bb = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(header.packetLength);
                    bb.putShort(header.headerLength);
                    bb.putShort(header.version);
                    bb.putInt(header.operation);
                    bb.putInt(header.sequence);
                    System.arraycopy(headerBytes, 0, encoded, 0, Header.HEADER_SIZE);

                    // 编码headerExt
                    if (headerExt != null && headerExt.bytes != null) {
                        System.arraycopy(headerExt.bytes, 0, encoded, Header.HEADER_SIZE, headerExt.bytes.length);
                    }
                }
                retval = encoded;
            }
            return retval;
        }

        /**
         * 解析并返回消息
         *
         * @return 创建的消息对象，无法创建时返回空
         */
        public final IMessage decodeMessage() {
            if (header == null || header.packetLength <= 0) {
                return null;
            }
            IMessage retval = null;
            // Returns null when no factory instance is available. The packet's own body array is
            // passed as is, without a copy.
            IMessageFactory msgFactory = MessageFactory.getInstance();
            if (msgFactory != null) {
                retval = msgFactory.create(header.operation, body);
            }
            return retval;
        }

        /**
         * 获取当前消息的操作码
         *
         * @return 操作码，如果Packet非法则返回0
         */
        public final int getOperation() {
            // Since no Operation has code 0, toString prints op=null for a packet without a
            // header.
            return header != null ? header.operation : 0;
        }

        /**
         * 获取当前消息的序列号
         *
         * @return 序列号，如果Packet非法则返回0
         */
        public final int getSequence() {
            return header != null ? header.sequence : 0;
        }

        @Override
        public String toString() {
            return "Packet(op=" + Operation.fromValue(getOperation()) + ", seq=" + getSequence() + ")";
        }

        // 生成器
        public interface IPacketGenerator {

            Packet generate();
        }

        // 消费者
        public interface IPacketConsumer {

            void consume(Packet pkt);
        }

        /**
         * Holds the decoded fixed-size header. packetLength counts header, extension and body
         * together, and headerLength counts the header plus the extension.
         */
        public static class Header {
            public static final int HEADER_SIZE = 16;
            public int packetLength;
            public short headerLength;
            short version;
            int operation;
            int sequence;

            /**
             * 解析头buff
             *
             * @param buff   缓冲区
             * @param offset 偏移
             * @return 返回头，失败则为NULL
             */
            public static Header parseHeader(byte[] buff, int offset) {
                if (buff == null || buff.length < HEADER_SIZE) {
                    return null;
                }
                // Together with the next check, this ensures all 16 header bytes lie inside buff
                // starting at offset.
                if (offset >= buff.length) {
                    return null;
                }
                if (offset + HEADER_SIZE > buff.length) {
                    return null;
                }
                Header header = new Header();
                ByteBuffer bb = ByteBuffer.wrap(buff, offset, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
                header.packetLength = bb.getInt();
                header.headerLength = bb.getShort();
                header.version = bb.getShort();
                header.operation = bb.getInt();
                header.sequence = bb.getInt();
                // A packet shorter than its own header would give a negative body length, so it is
                // rejected here.
                if (header.packetLength < 0 || header.headerLength < 0 || header.packetLength < header.headerLength) {
                    return null;
                }
                // Because headerLength is read as a signed short, values above 32767 come out
                // negative and the earlier check rejects them; a value below 16 could not even
                // cover the fixed header.
                if (header.headerLength < HEADER_SIZE) {
                    return null;
                }
                return header;
            }
        }

        /**
         * Wraps the variable-length extension that follows the fixed header. Its first 4 bytes
         * must equal MAGIC_VALUE.
         */
        public static class HeaderExt {


            public static final int MAGIC_SIZE = 4;
            public static final int MAGIC_VALUE = 0xCE3A7DF1;
            /**
             * The whole extension, magic included, which encode copies back unchanged after the
             * header.
             */
            byte[] bytes;
            private int magic;

            /**
             * 解析字节数组
             *
             * @param buff   字节数组
             * @param offset 偏移
             * @param length 长度
             * @return 不为空则解析成功
             */
            public static HeaderExt parse(byte[] buff, int offset, int length) {
                // Rejects a null array, a length too short to hold the magic, and an offset
                // outside the array.
                if (buff == null || length < MAGIC_SIZE || length > buff.length || offset >= buff.length || offset < 0) {
                    return null;
                }
                if (length + offset > buff.length) {
                    return null;
                }
                HeaderExt extBytes = new HeaderExt();
                extBytes.bytes = new byte[length];
                // Copying detaches the extension from the caller's buffer, so later reuse of that
                // buffer does not change it.
                System.arraycopy(buff, offset, extBytes.bytes, 0, length);
                ByteBuffer bb = ByteBuffer.wrap(extBytes.bytes).order(ByteOrder.BIG_ENDIAN);
                // 查看魔数
                extBytes.magic = bb.getInt();
                if (extBytes.magic != MAGIC_VALUE) {
                    return null;
                }
                return extBytes;
            }

            /**
             * Produces the smallest valid extension, the magic alone; fromMessage reads its bytes
             * field directly.
             */
            public static class Builder {

                byte[] bytes;
                private ByteBuffer buffer;

                public Builder() {
                    bytes = new byte[MAGIC_SIZE];
                    buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                    // The absolute putInt writes the magic at index 0 and leaves the buffer's
                    // position at 0.
                    buffer.putInt(0, MAGIC_VALUE);
                }

            }
        }
    }
}
