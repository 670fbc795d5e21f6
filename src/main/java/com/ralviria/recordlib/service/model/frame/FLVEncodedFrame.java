/*
 * Turns one encoded AAC or H.264 frame into a complete FLV tag in this frame's buffer: an 11-byte
 * tag header, the audio or video data header, the payload, and a 4-byte previous-tag-size field.
 * The constructor picks the audio or video writer by stream type, then copies type, flags,
 * timestamp and format from the source. H.264 config frames are first rebuilt as an AVC decoder
 * configuration record, taken from the format's csd-0 and csd-1 or found by scanning the data for
 * SPS and PPS units. IDR frames can get a length-prefixed block from NaluInjector carrying the
 * current time ahead of the picture. createFlvCSDFrame produces the config tag from a frame's
 * format.
 */
package com.ralviria.recordlib.service.model.frame;

import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Pair;

import com.cm.common.util.NetTimeHelper;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.util.NaluInjector;

import java.nio.ByteBuffer;

public class FLVEncodedFrame extends EncodedFrame {
    // H.264 NALU: 00 00 00 01 65 + data
    // AVCPacket: 1byte + 3byte + PacketData
    //                   AVCPacketType+CompositionTime
    //                (1-byte) + (3-bytes)
    private static final int AVCVIDEOPACKET_HEADER_SIZE = 4;

    private static final int VIDEODATA_HEADER_SIZE = 1;
    private static final int AUDIODATA_HEADER_SIZE = 1;
    private static final int AACAUDIODATA_HEADER_SIZE = 1;

    private static final int FLV_TAG_HEADER_SIZE = 11;
    private static final int FLV_TAG_PREVTAGSIZE_SIZE = 4;

    /**
     * For stream types other than AUDIO and VIDEO no writer runs, and only the metadata below is
     * copied.
     */
    public FLVEncodedFrame(EncodedFrame frame, long timeBase) {
        StreamType type = frame.streamType();

        if (type == StreamType.AUDIO) {
            writeAACAudioFrame(frame, timeBase);
        } else if (type == StreamType.VIDEO) {
            writeAVCVideoFrame(frame, timeBase);
        }

        streamType(type);
        dataFlag(frame.dataFlag());
        timeStamp(frame.timeStamp());
        format(frame.format());
    }

    // flv tag:
    // FLVTag {
    //   tagType (1-byte),
    //   datasize (3-bytes),
    //   timestamp (3-bytes),
    //   timestampExtended (1-byte),
    //   streamId (3-bytes),
    //   tagData {
    //       aacAudioData {
    //           audioData { aacAudioPacket { rawPacket } }
    //       }
    //   }
    // }

    private void writeAACAudioFrame(EncodedFrame frame, long timeBase) {
        // A 100-byte AAC frame gives 11 + 1 + 1 + 100 + 4 = 117 bytes, a data size field of 117 -
        // 11 - 4 = 102, and a trailing field at offset 113 holding 113.
        int tagSize = FLV_TAG_HEADER_SIZE + AUDIODATA_HEADER_SIZE + AACAUDIODATA_HEADER_SIZE + frame.dataSize()
                + FLV_TAG_PREVTAGSIZE_SIZE;
        // The buffer is sized before any write, because the writers below index mData directly.
        realloc(tagSize);
        dataSize(tagSize);
        writeFlvTagHeader(mData, 0, false, tagSize - FLV_TAG_HEADER_SIZE - FLV_TAG_PREVTAGSIZE_SIZE,
                flvTimeStamp(frame.timeStamp(), timeBase));
        writeAACFrame(mData, FLV_TAG_HEADER_SIZE, frame);
        // The previous-tag-size field covers the tag header plus data, which is the whole tag
        // minus this 4-byte field itself.
        writeInt(mData, tagSize - FLV_TAG_PREVTAGSIZE_SIZE, tagSize - FLV_TAG_PREVTAGSIZE_SIZE, FLV_TAG_PREVTAGSIZE_SIZE);
    }

    /**
     * Returns "{et:<millis>}" using NetTimeHelper's clock. It returns null when that clock gives 0
     * or less, in which case nothing is injected.
     */
    private String getKeyframeInfo() {
        long systemTime = NetTimeHelper.currentTimeMillis();
        String keyframeInfo = null;
        if (systemTime > 0) {
            keyframeInfo = "{"
                    + "et:" + systemTime
                    + "}";
        }
        return keyframeInfo;
    }

    // flv tag:
    // FLVTag {
    //   tagType (1-byte),
    //   datasize (3-bytes),
    //   timestamp (3-bytes),
    //   timestampExtended (1-byte),
    //   streamId (3-bytes),
    //   tagData {
    //       avcVideoData {
    //          videoData {
    //              avcVideoPacket {
    //                  rawPacket {
    //                      avcDecoderConfigurationRecord / AVC NALU
    //                  }
    //              }
    //          }
    //       }
    //   }
    // }
    private void writeAVCVideoFrame(EncodedFrame frame, long timeBase) {
        // A config frame is replaced by its decoder configuration record. The record is null if
        // neither the format nor the data yields SPS and PPS, so tagSize stays 0 and nothing is
        // written.
        if (frame.isCSD()) {
            frame = createAVCDecoderConfigRecord(frame);
        }

        int tagSize = 0;
        byte[] keyframeInfo = null;
        if (frame != null) {
            // Header sizes plus payload. A 1000-byte IDR frame gives 11 + 1 + 4 + 1000 + 4 = 1020
            // bytes. Its 4-byte start code is later replaced by a 4-byte length, so the size does
            // not change.
            tagSize = FLV_TAG_HEADER_SIZE + VIDEODATA_HEADER_SIZE + AVCVIDEOPACKET_HEADER_SIZE + frame.dataSize() + FLV_TAG_PREVTAGSIZE_SIZE;
            // inject keyframe info for IDR frames
            if (frame.isIDR() && !frame.isCSD()) {
                String v = getKeyframeInfo();
                if (!TextUtils.isEmpty(v)) {
                    keyframeInfo = NaluInjector.seiKeyframeInfo(v);
                    if (keyframeInfo != null) {
                        // The extra 4 bytes hold the length prefix that
                        // writeAVCFrameWithKeyframeInfo puts before the block.
                        tagSize += keyframeInfo.length + FLV_TAG_PREVTAGSIZE_SIZE;
                    }
                }
            }
        }

        if (tagSize <= 0) {
            return;
        }

        realloc(tagSize);
        dataSize(tagSize);

        writeFlvTagHeader(mData, 0, true, tagSize - FLV_TAG_HEADER_SIZE - FLV_TAG_PREVTAGSIZE_SIZE,
                flvTimeStamp(frame.timeStamp(), timeBase));

        if (keyframeInfo != null) {
            writeAVCFrameWithKeyframeInfo(mData, FLV_TAG_HEADER_SIZE, frame, keyframeInfo);
        } else {
            writeAVCFrame(mData, FLV_TAG_HEADER_SIZE, frame);
        }
        writeInt(mData, tagSize - FLV_TAG_PREVTAGSIZE_SIZE, tagSize - FLV_TAG_PREVTAGSIZE_SIZE, FLV_TAG_PREVTAGSIZE_SIZE);
    }

    /**
     * Divides by 1,000,000 to get the FLV millisecond value, so 2,500,000,000 after timeBase gives
     * 2500. The cast to int drops any higher bits.
     */
    private static int flvTimeStamp(long timeStamp, long startTimeStamp) {
        StringBuilder builder = new StringBuilder("flvTimeStamp: ").append(timeStamp).append("-").append(startTimeStamp).append("=");
        long diff = timeStamp - startTimeStamp;
        builder.append(diff);
        return (int) (diff / 1000000L);
    }


    // decoder configuration record
    /*
        <= aligned(8) class DecoderConfigurationRecord {
        <=  unsigned int(8) configurationVersion = 1;
        <=  unsigned int(8) AVCProfileIndication;
        <=  unsigned int(8) profile_compatibility;
        <=  unsigned int(8) AVCLevelIndication;
        <=  bit(6) reserved = '111111'b;
        <=  unsigned int(2) lengthSizeMinusOne;
        <=  bit(3) reserved = '111'b;
        <=  unsigned int(5) numOfSequenceParameterSets;
        <=  for (i=0; i< numOfSequenceParameterSets; i++) {
        <=   unsigned int(16) sequenceParameterSetLength ;
        <=   bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
        <=  }
        <=  unsigned int(8) numOfPictureParameterSets;
        <=  for (i=0; i< numOfPictureParameterSets; i++) {
        <=   unsigned int(16) pictureParameterSetLength;
        <=   bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
        <=  }
        <=  if( AVCProfileIndication = = 100 || AVCProfileIndication = = 110 ||
        <=  AVCProfileIndication = = 122 || AVCProfileIndication = = 144 ) {
        <=  bit(6) reserved = '111111'b;
        <=  unsigned int(2) chroma_format;
        <=  bit(5) reserved = '11111'b;
        <=  unsigned int(3) bit_depth_luma_minus8;
        <=  bit(5) reserved = '11111'b;
        <=  unsigned int(3) bit_depth_chroma_minus8;
        <=  unsigned int(8) numOfSequenceParameterSetExt;
        <=  for (i=0; i< numOfSequenceParameterSetExt; i++) {
        <=   unsigned int(16) sequenceParameterSetExtLength;
        <=   bit(8*sequenceParameterSetExtLength) sequenceParameterSetExtNALUnit;
        <=  }
        <=  }
        <=  }
     */
    private static EncodedFrame createAVCDecoderConfigRecord(EncodedFrame frameMeta) {
        EncodedFrame frame = null;

        boolean hasSpsPps = false;
        byte[] sps = null;
        byte[] pps = null;
        MediaFormat format = null;
        // try to create AVC DCR from meta data
        do {
            format = frameMeta.format();
            if (format == null) {
                break;
            }
            // Each buffer holds a 4-byte start code followed by the unit, so 4 bytes or fewer
            // means no unit and the raw data is scanned instead.
            ByteBuffer sH = format.getByteBuffer("csd-0");
            ByteBuffer pH = format.getByteBuffer("csd-1");
            if (sH == null || pH == null || sH.limit() <= 4 || pH.limit() <= 4) {
                break;
            }
            // without start code
            sps = new byte[sH.limit() - 4];
            pps = new byte[pH.limit() - 4];
            sH.position(4);
            sH.get(sps);
            // Rewinding leaves the format's buffers at position 0 for later readers such as
            // createAVCCSDFrame.
            sH.rewind();
            pH.position(4);
            pH.get(pps);
            pH.rewind();

            hasSpsPps = true;
        } while (false);

        // try to create AVC DCR from raw data
        if (!hasSpsPps) {
            byte[] data = frameMeta.data();
            int size = frameMeta.dataSize();
            do {
                if (data == null || size <= 0) {
                    break;
                }

                // NAL unit types: 7 - SPS, 8 - PPS
                Pair<Integer, Integer> spsIndex =
                        findAVCNaluData(data, 0, size, 7);
                Pair<Integer, Integer> ppsIndex =
                        findAVCNaluData(data, 0, size, 8);

                if (spsIndex != null && ppsIndex != null) {
                    // not include 0x00000001
                    sps = new byte[spsIndex.second];
                    pps = new byte[ppsIndex.second];

                    System.arraycopy(data, spsIndex.first, sps, 0, sps.length);
                    System.arraycopy(data, ppsIndex.first, pps, 0, pps.length);

                    hasSpsPps = true;
                }

            } while (false);
        }

        if (hasSpsPps) {
            // 6 header bytes, SPS length (16), SPS, numOfPictureParameterSets (8), PPS length (16), PPS
            byte[] avcDCR = new byte[11 + sps.length + pps.length];
            int pos = 6;
            writeInt(avcDCR, pos, sps.length, 2);
            pos += 2;
            System.arraycopy(sps, 0, avcDCR, pos, sps.length);
            pos += sps.length;
            avcDCR[pos++] = 1;
            writeInt(avcDCR, pos, pps.length, 2);
            pos += 2;
            System.arraycopy(pps, 0, avcDCR, pos, pps.length);

            // profile, compatibility and level come from the SPS bytes behind its NAL header
            avcDCR[0] = 1;
            // Index 8 holds the SPS NAL header byte, so indices 9 to 11 are the three SPS bytes
            // that follow it.
            avcDCR[1] = avcDCR[9];
            avcDCR[2] = avcDCR[10];
            avcDCR[3] = avcDCR[11];
            // 0xff sets the reserved bits and a lengthSizeMinusOne of 3, declaring the 4-byte unit
            // lengths that writeFrameData writes. 0xe1 sets the reserved bits and a count of one
            // SPS.
            avcDCR[4] = (byte) 0xff;
            avcDCR[5] = (byte) 0xe1;

            frame = new EncodedFrame(format, avcDCR, 0, avcDCR.length, frameMeta.timeStamp(), StreamType.VIDEO, DATA_FLAG_CSD);
        }

        return frame;
    }

    /**
     * Walks from start code to start code until a NAL header's low 5 bits equal nalUnitType. It
     * returns null when the scan runs out first.
     */
    private static Pair<Integer, Integer> findAVCNaluData(byte[] in, int srcOff, int srcSize, int nalUnitType) {
        Pair<Integer, Integer> naluIndex = null;
        int srcLimit = srcOff + srcSize;

        int start = srcOff;
        int limit = 0;

        do {
            start = findAVCNalu(in, start, srcLimit - start);
            if (start < 0) {
                start = -1;
                break;
            }
            //skip nal
            start += 4;
        } while ((in[start] & 0x1F) != nalUnitType);

        // not found
        if (start < 0) {
            return naluIndex;
        }

        // The unit ends at the next start code, or at the end of the searched range if none
        // follows.
        limit = findAVCNalu(in, start, srcLimit - start);
        if (limit < 0) limit = srcLimit;

        // start is index of data behind start code
        naluIndex = new Pair<Integer, Integer>(start, limit - start);
        return naluIndex;
    }

    // returns the offset of the next 00 00 00 01 start code, or -1
    private static int findAVCNalu(byte[] in, int srcOff, int srcSize) {
        if (in == null
                || srcOff < 0
                || srcOff >= in.length
                || srcSize < 5 || srcSize > in.length) { // at least 0x00000001XX is a NALU
            return -1;
        } else if (srcOff + srcSize > in.length) {
            return -1;
        }
        final byte[] startCode = { 0, 0, 0, 1 };
        // Compares the four start code bytes at each offset in turn and returns the absolute
        // offset of the first full match.
        for (int iEnd = srcSize - startCode.length - 1, i = 0, num = startCode.length; i < iEnd; ++i, ++srcOff) {
            int k = 0;
            for (; k < num; ++k) {
                if (startCode[k] != in[srcOff + k]) {
                    break;
                }
            }
            if (k >= num) { // found
                return srcOff;
            }
        }
        return -1;
    }

    // FLVTag {
    //   tagType (1-byte), 			// audio  = 8, video  = 9
    //   datasize (3-bytes),		// the size of data after the field 'streamId'
    //   timestamp (3-bytes),		// timestamp in MILLISECONDS
    //   timestampExtended (1-byte), // upper 8 bits of the timestamp
    //   streamId (3-bytes),		// always 0
    // }
    private static void writeFlvTagHeader(byte[] out, int dstOff,
                                          boolean isVideo, int dataSize, int timeStamp) {
        // For a timestamp of 0x01234567, the 3-byte field gets 23 45 67 and the extended byte gets
        // 01, since writeInt keeps only the low 24 bits.
        int pos = dstOff;
        out[pos++] = (byte) (isVideo ? 9 : 8);
        writeInt(out, pos, dataSize, 3);
        pos += 3;
        writeInt(out, pos, timeStamp, 3);
        pos += 3;
        byte timeStampEx = 0;
        timeStampEx = (byte) ((timeStamp >> 24) & 0xFF);
        out[pos++] = timeStampEx;
        writeInt(out, pos, 0, 3);
    }

    private static void writeAACFrame(byte[] out, int dstOff, EncodedFrame frame) {
        int pos = dstOff;
        int audioData = 0;
        // The FLV audio header: format 10 (AAC) in the top 4 bits, rate index 3, a 16-bit size
        // flag and a stereo flag, giving 0xAF.
        audioData |= (10 << 4);
        audioData |= (3 << 2);
        audioData |= (1 << 1);
        audioData |= (1 << 0);
        out[pos++] = (byte) (audioData & 0xFF);

        out[pos++] = (byte) (frame.isCSD() ? 0 : 1); // 0 - AACDecoderConfigurationRecord, 1 - other raw packet
        // AAC payloads are copied as they are, with no start code stripped.
        writeFrameData(out, pos, frame, false);
    }

    private static void writeAVCFrame(byte[] out, int dstOff, EncodedFrame frame) {
        boolean isCSD = frame.isCSD();
        boolean isIDR = frame.isIDR();
        int pos = dstOff;
        int videoData = 0;
        // Frame type 1 (key) for config or IDR frames and 2 otherwise, with codec id 7 for AVC.
        // IDR gives 0x17 and other pictures 0x27.
        videoData |= (isCSD || isIDR ? 1 : 2) << 4;
        videoData |= (7 << 0);
        out[pos++] = (byte) (videoData & 0xFF);

        // AVCPacketType 0 marks the decoder configuration record and 1 a NALU. The 3-byte
        // composition time that follows is always 0.
        out[pos++] = (byte) (isCSD ? 0 : 1);
        writeInt(out, pos, 0, 3);
        pos += 3;

        // Picture data has its 4-byte start code replaced by a 4-byte length. The config record is
        // written as it is.
        writeFrameData(out, pos, frame, !isCSD);
    }

    private static void writeAVCFrameWithKeyframeInfo(byte[] out, int dstOff, EncodedFrame frame, byte[] keyframeInfo) {
        boolean isCSD = frame.isCSD();
        boolean isIDR = frame.isIDR();
        int pos = dstOff;
        int videoData = 0;
        videoData |= (isCSD || isIDR ? 1 : 2) << 4;
        videoData |= (7 << 0);
        out[pos++] = (byte) (videoData & 0xFF);

        // AVCPacketType and composition time
        out[pos++] = (byte) (isCSD ? 0 : 1);
        writeInt(out, pos, 0, 3);
        pos += 3;

        // The block gets its own 4-byte length, so it and the picture unit after it are both
        // length-prefixed units in one packet.
        writeInt(out, pos, keyframeInfo.length, 4);
        pos += 4;

        System.arraycopy(keyframeInfo, 0, out, pos, keyframeInfo.length);
        pos += keyframeInfo.length;

        writeFrameData(out, pos, frame, !isCSD);
    }

    /**
     * A 1000-byte frame with a start code writes 996 as a 4-byte length, then bytes 4 to 999.
     * Empty data writes nothing, and data shorter than 4 bytes with a start code also writes
     * nothing.
     */
    private static void writeFrameData(byte[] out, int dstOff, Frame frame, boolean naluHasStartCode) {
        int size = frame.dataSize();
        if (size > 0) {
            int hdrSize = naluHasStartCode ? 4 : 0;
            if (naluHasStartCode && size < hdrSize) {
                return;
            }
            if (naluHasStartCode) {
                writeInt(out, dstOff, size - hdrSize, 4);
                dstOff += 4;
            }

            // write video data
            System.arraycopy(frame.data(), hdrSize, out, dstOff, size - hdrSize);
        }
    }

    // bytes - 1 .. 4
    // output - big end
    private static void writeInt(byte[] b, int off, int data, int bytes) {
        // Writes the low bytes most significant first. A value of 0x1234 over 3 bytes gives 00 12
        // 34.
        for (int i = 0, shift = (bytes - 1) * 8; i < bytes; ++i, shift -= 8) {
            b[off + i] = (byte) ((data >> shift) & 0xFF);
        }
    }

    /**
     * Copies the format's csd-0 into a new audio CSD frame. It returns null for non-audio frames,
     * a missing format, or an empty csd-0.
     */
    private static EncodedFrame createAACCSDFrame(EncodedFrame frameMeta) {
        EncodedFrame frame = null;
        if (frameMeta != null && frameMeta.isAudio()) {
            ByteBuffer byteBuffer = null;
            MediaFormat format = frameMeta.format();
            if (format != null) {
                byteBuffer = format.getByteBuffer("csd-0");
            }

            if (byteBuffer != null && byteBuffer.limit() > 0) {
                byte[] data = new byte[byteBuffer.limit()];
                byteBuffer.rewind();
                // Rewinding after the read leaves the format's buffer at position 0 for later
                // readers.
                byteBuffer.get(data).rewind();
                frame = new EncodedFrame(format, data, 0, data.length, frameMeta.timeStamp(), StreamType.AUDIO, DATA_FLAG_CSD);
            }
        }
        return frame;
    }

    /**
     * Joins csd-0 and csd-1 with their start codes kept. The FLV constructor then sees the CSD
     * flag and builds the decoder configuration record, trying the same format first.
     */
    private static EncodedFrame createAVCCSDFrame(EncodedFrame frameMeta) {
        EncodedFrame frame = null;
        if (frameMeta != null && !frameMeta.isAudio()) {
            ByteBuffer spsByteBuffer = null;
            ByteBuffer ppsByteBuffer = null;
            MediaFormat format = frameMeta.format();
            if (format != null) {
                spsByteBuffer = format.getByteBuffer("csd-0");
            }
            if (format != null) {
                ppsByteBuffer = format.getByteBuffer("csd-1");
            }

            if (spsByteBuffer != null && spsByteBuffer.limit() > 0
                    && ppsByteBuffer != null && ppsByteBuffer.limit() > 0) {
                int spsLength = spsByteBuffer.limit();
                int ppsLength = ppsByteBuffer.limit();
                byte[] data = new byte[spsLength + ppsLength];

                spsByteBuffer.rewind();
                spsByteBuffer.get(data, 0, spsLength).rewind();

                ppsByteBuffer.rewind();
                ppsByteBuffer.get(data, spsLength, ppsLength).rewind();

                frame = new EncodedFrame(format, data, 0, data.length, frameMeta.timeStamp(), StreamType.VIDEO, DATA_FLAG_CSD);
            }
        }
        return frame;
    }

    /**
     * A frame already flagged CSD is wrapped as it is. Any other frame is replaced by a config
     * frame built from its format. Null comes back when the input is null or no config data is
     * found.
     */
    public static FLVEncodedFrame createFlvCSDFrame(EncodedFrame frame, long timeBase) {
        if (frame != null) {
            if (!frame.isCSD()) {
                if (frame.isAudio()) {
                    frame = createAACCSDFrame(frame);
                } else {
                    frame = createAVCCSDFrame(frame);
                }
            }

            if (frame != null) {
                return new FLVEncodedFrame(frame, timeBase);
            }
        }
        return null;
    }
}
