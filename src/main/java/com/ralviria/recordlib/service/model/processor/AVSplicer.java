/*
 * Joins recorded sections into output media files. startMux runs the check methods first, which
 * resolve slice lists and output paths from the MediaRecHelper. Mode 0 then writes a video-only
 * MP4 plus a WAV, built either from per-section audio or from background music fitted to the total
 * video length. Mode 1 writes one MP4 carrying each slice's video and audio. Slices after the
 * first are shifted in time by the previous slice's last timestamp plus one frame interval.
 * Failures go through reportBug, whose occurErr flag decides the success callback and whether the
 * frame count is stored; cutWavFile and cutMp4File are standalone trimming helpers.
 */
package com.ralviria.recordlib.service.model.processor;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.io.FileUtils;
import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.wav.WavFileHeader;
import com.ralviria.recordlib.service.model.wav.WavFileReader;
import com.ralviria.recordlib.service.model.wav.WavFileWriter;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.MediaRecHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-run state (resolved paths, occurErr, mWrittenVideoNum), so calls on one instance must
 * not overlap; slice lists, once built or set, are kept for later runs.
 */
public class AVSplicer {
    public static final String TAG = AVSplicer.class.getCanonicalName();
    /**
     * Sent as the main code of every trace from reportBug; the SplicerEnum ordinal is the sub
     * code.
     */
    public static final int BUG_MAIN_CODE_301 = 301;
    /**
     * Byte tolerance: a section's audio is zero-padded only when it falls short of the needed
     * length by more than this many bytes.
     */
    private static final int THRESHOLD_AUDIO_FILE = 128;
    /**
     * Null means "not yet known": the check methods fill these from the helper's sections, unless
     * the setters supplied lists first.
     */
    private List<SliceInfo> mVideoSlices = null;
    private List<SliceInfo> mAudioSlices = null;
    /**
     * 背景音
     */
    private String mBgmPath = "";
    /**
     * 生成的视频路径
     */
    private String mVideoOutputPath = "";
    /**
     * Destination WAV for mode 0, read from the helper in checkAudioParams and used by both
     * generateAudio and generateBgm.
     */
    private String mAudioOutputPath = "";
    /**
     * 视频编码帧率
     */
    private int mVideoFps = 20;
    /**
     * 音频编码帧率，AAC编码采样个数为 1024 个
     */
    private int mAudioFps = 44;
    /**
     * Only 0 or 1 pass the constructor; 0 splits video and audio into two files, 1 writes one
     * combined MP4.
     */
    private int mMode;
    private Context mContext;
    private OnSplicerListener mListener;
    /**
     * Set by a failed check and by every reportBug call; cleared at the start of each startMux
     * run.
     */
    private boolean occurErr = false;
    private MediaRecHelper mMediaRecHelper;
    private KsyRecordClientConfig mRecordConfig;
    /**
     * Video samples written in this run; for a single copied slice it is taken from that section's
     * counter instead. Stored in the helper only on a run without errors.
     */
    private long mWrittenVideoNum;

    /**
     * The helper is dereferenced at once and must not be null; if its config is null the default
     * 20 fps and 44 audio frames per second stay in effect.
     */
    public AVSplicer(Context context, int mode, MediaRecHelper helper) {
        this.mMode = mode;

        // Mode is checked before the context, so a bad mode with a null context reports the mode
        // error.
        if (!isSupportedMode(mode)) {
            throw new IllegalArgumentException("mode param illegal");
        }

        this.mContext = context;

        if (context == null) {
            throw new IllegalArgumentException("context null");
        }

        mMediaRecHelper = helper;
        mRecordConfig = mMediaRecHelper.getRecordConfig();

        if (null != mRecordConfig) {
            mVideoFps = mRecordConfig.getVideoFrameRate();
            // AAC frames carry 1024 samples, so this is frames per second by integer division:
            // 44100 / 1024 gives 43, for an audio frame gap of 1000000 / 43 = 23255 µs.
            mAudioFps = mRecordConfig.getAudioSampleRate() / 1024;
        }
    }

    /**
     * Accepts exactly 0 and 1, the two cases startMux handles.
     */
    private boolean isSupportedMode(int mode) {
        return mode >= 0 && mode <= 1;
    }

    /**
     * Runs synchronously on the caller's thread. Callback order is onSpiceStarted, then
     * onCheckMediaFailed or any onSpiceError calls, then onSpiceSuccess only if nothing failed,
     * and onSpiceFinish always. cloudMusic only matters when background music is used.
     */
    public void startMux(boolean cloudMusic, OnSplicerListener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.onSpiceStarted();
        }
        // Reset so an error from an earlier run on this instance does not suppress this run's
        // success.
        occurErr = false;
        try {
            // The checks also fill mVideoSlices, mAudioSlices, mBgmPath and the output paths the
            // generate methods read, so they must run first.
            if (!checkMediaFiles()) {
                occurErr = true;

                if (mListener != null) {
                    mListener.onCheckMediaFailed();
                }

                return;
            }

            switch (mMode) {
                case 0:
                    generateVideo();

                    // mBgmPath was loaded by checkAudioParams during the mode 0 check, so it
                    // reflects the helper's current value.
                    if (TextUtils.isEmpty(mBgmPath)) {
                        generateAudio();
                    } else {
                        generateBgm(cloudMusic);
                    }

                    break;
                case 1:
                    // generate media
                    generateMedia();
                    break;
                default:

                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            reportBug(SplicerEnum.ERROR_UNKNOWN, "unknown error", ex);
        } finally {
            // Also runs after a failed check or an exception; in those cases occurErr is true and
            // nothing is stored.
            afterSlice(occurErr ? false : true);
            if (!occurErr && mListener != null) {
                mListener.onSpiceSuccess();
            }

            if (mListener != null) {
                mListener.onSpiceFinish();
            }
        }
    }

    private String getLogPrefix() {
        return "Mode : " + this.mMode;
    }

    /**
     * Mode 0 short-circuits, so audio is not checked or its output deleted when the video check
     * fails; mode 1 needs no separate audio output.
     */
    private boolean checkMediaFiles() {
        boolean result;

        switch (mMode) {
            case 0:
                result = checkVideoParams() && checkAudioParams();
                break;
            case 1:
                result = checkVideoParams();
                break;
            default:
                result = true;
        }

        return result;
    }

    /**
     * Commits the frame count only on success, so a failed run leaves the helper's earlier value
     * in place.
     */
    private void afterSlice(boolean sucess) {
        if (sucess) {
            // 保存已写入视频编码通道帧数记录
            mMediaRecHelper.setWrittenVideoNum(mWrittenVideoNum);
        }
    }

    /**
     * index keeps the section's position in the helper list so durations and counters can be
     * looked up later. Sections with an empty path are skipped: sections [a, "", c] give slices
     * with index 0 and 2.
     */
    private List<SliceInfo> getVideoSlice() {
        List<SliceInfo> sliceInfoList = new ArrayList<SliceInfo>();
        SliceInfo sliceInfo = null;
        ArrayList<MediaSection> mediaSections = mMediaRecHelper.getMediaSections();
        int len = mediaSections.size();

        for (int i = 0; i < len; i++) {
            String path = mediaSections.get(i).getOriginalMp4Path();
            if (!TextUtils.isEmpty(path)) {
                sliceInfo = new SliceInfo();
                sliceInfo.path = path;
                sliceInfo.index = i;
                sliceInfoList.add(sliceInfo);
            }
        }

        return sliceInfoList;
    }

    /**
     * Same mapping as getVideoSlice but over audio paths; isMute stays false for slices built
     * here.
     */
    private List<SliceInfo> getAudioSlice() {
        List<SliceInfo> sliceInfoList = new ArrayList<SliceInfo>();
        SliceInfo sliceInfo = null;
        ArrayList<MediaSection> mediaSections = mMediaRecHelper.getMediaSections();
        int len = mediaSections.size();

        for (int i = 0; i < len; i++) {
            String path = mediaSections.get(i).getOriginalAudioPath();
            if (!TextUtils.isEmpty(path)) {
                sliceInfo = new SliceInfo();
                sliceInfo.path = path;
                sliceInfo.index = i;
                sliceInfoList.add(sliceInfo);
            }
        }

        return sliceInfoList;
    }

    /**
     * Takes effect only if called before startMux, since the checks build lists only when these
     * are null. Each slice's index must point at its helper section.
     */
    public void setAudioSliceList(List<SliceInfo> audioSliceInfos) {
        mAudioSlices = audioSliceInfos;
    }

    public void setVideoSliceList(List<SliceInfo> videoSliceInfos) {
        mVideoSlices = videoSliceInfos;
    }

    /**
     * Without music, every slice file must exist, and an output path is required only when there
     * is at least one slice. With music, the file must exist, be non-empty, and an output path
     * must be given.
     */
    private boolean checkAudioParams() {
        mBgmPath = mMediaRecHelper.getBgmLocalPath();
        mAudioOutputPath = mMediaRecHelper.getAudioPath();

        if (TextUtils.isEmpty(mBgmPath)) {
            if (mAudioSlices == null) {
                mAudioSlices = getAudioSlice();
            }

            for (SliceInfo sliceInfo : mAudioSlices) {
                File file = new File(sliceInfo.path);

                if (!file.exists()) {
                    return false;
                }
            }

            if ((mAudioSlices.size() != 0) && TextUtils.isEmpty(mAudioOutputPath)) {
                return false;
            }
        } else {
            File file = new File(mBgmPath);

            if (!file.exists() || file.length() == 0 || TextUtils.isEmpty(mAudioOutputPath)) {
                return false;
            }
        }

        // 删除已存在的输出音频文件
        File outputFile = new File(mAudioOutputPath);

        if (outputFile.exists() && outputFile.isFile()) {
            outputFile.delete();
        }

        return true;
    }

    /**
     * Fails if any slice file is missing, or if there are slices but no output path; an empty
     * slice list passes.
     */
    private boolean checkVideoParams() {
        if (mVideoSlices == null) {
            mVideoSlices = getVideoSlice();
        }

        for (SliceInfo sliceInfo : mVideoSlices) {
            File file = new File(sliceInfo.path);

            if (!file.exists()) {
                return false;
            }
        }

        mVideoOutputPath = mMediaRecHelper.getVideoPath();

        if ((mVideoSlices.size() != 0) && TextUtils.isEmpty(mVideoOutputPath)) {
            return false;
        }

        // 删除已存在的输出视频文件
        File outputFile = new File(mVideoOutputPath);

        if (outputFile.exists() && outputFile.isFile()) {
            outputFile.delete();
        }

        return true;
    }

    /**
     * Zero slices writes nothing; one slice is copied byte for byte. Otherwise the first slice's
     * video format defines the single output track, and every slice's video samples are appended
     * with shifted timestamps.
     */
    private void generateVideo() {
        MediaExtractor extractor = new MediaExtractor();

        if (mVideoSlices.size() == 0) {
            extractor.release();
            return;
        }

        if (mVideoSlices.size() == 1) {
            long videoFileSize = 0;
            // 拷贝视频文件
            File sourceFile = new File(mVideoSlices.get(0).path);
            File dstFile = new File(mVideoOutputPath);
            FileUtils.copyFile(sourceFile, dstFile);

            // 合并编码帧计数
            int index = mVideoSlices.get(0).index;
            ArrayList<MediaSection> msectionList = mMediaRecHelper.getMediaSections();
            if (index < msectionList.size()) {
                // The copied file keeps the section's own frame count, guarded so a stale index
                // cannot go past the section list.
                mWrittenVideoNum = msectionList.get(index).getVideoWrittenNum()
                        .get();
            }

            // 记录拷贝过程是否成功
            String msg = "";
            videoFileSize = dstFile.length();

            // The copy is verified afterwards because copyFile is not checked for a result here; a
            // missing or empty file is reported as COPY_VIDEO_ERROR.
            if (!dstFile.exists() || videoFileSize == 0) {
                msg = "generate video final file size : " + videoFileSize
                        + "byte, path : " + dstFile.getAbsolutePath();

                reportBug(SplicerEnum.COPY_VIDEO_ERROR, msg, null);
            }

            LogHelper.d(TAG, "generate video final file size : "
                    + videoFileSize + "byte, path : " + dstFile.getAbsolutePath());

            extractor.release();
            return;
        }

        MediaMuxer muxer = null;

        try {
            LogHelper.d(TAG, "create muxer, path : " + mVideoOutputPath);
            muxer = new MediaMuxer(mVideoOutputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.MUXER_CREATE_ERROR, "----- create muxer fail -----, path : " + mVideoOutputPath, e);
            extractor.release();

            return;
        }

        try {
            extractor.setDataSource(mVideoSlices.get(0).path);
        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.EXTRACTOR_SET_DATA_RESOURCE_ERROR, "----- extractor set data source exception -----" + "\n" + "path : " + mVideoSlices.get(0).path, e);
            extractor.release();
            muxer.release();
            return;
        }

        // 源视频流通道，未找到时沿用上一个片段的通道
        int srcVideoTrackIndex = -1;
        int idr = 0;
        int dstVideoTrackIndex = -1;

        // Every video track of the first slice is added to the muxer; dstVideoTrackIndex ends as
        // the last one added, and all slices are written to it.
        for (; idr < extractor.getTrackCount(); ++idr) {
            MediaFormat format = extractor.getTrackFormat(idr);

            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                try {
                    //视频通道
                    dstVideoTrackIndex = muxer.addTrack(format);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportBug(SplicerEnum.MUXER_ADD_TRACK_ERROR, "----- muxer add track -----", e);
                }
            }
        }

        // Nothing can be written without an output track, so both handles are released and the
        // method returns before start.
        if (dstVideoTrackIndex < 0) {
            reportBug(SplicerEnum.MUXER_ADD_TRACK_ERROR, "----- no video track -----, path : " + mVideoSlices.get(0).path, null);
            extractor.release();
            muxer.release();
            return;
        }

        try {
            //启动写入
            muxer.start();
        } catch (Exception e) {
            e.printStackTrace();
            reportBug(SplicerEnum.MUXER_START_ERROR, "muxer start error", e);
        }

        mWrittenVideoNum = 0;
        // lastPtsArray[i] holds the last output timestamp written for slice i; the next slice
        // reads it as its offset.
        long[] lastPtsArray = new long[mVideoSlices.size()];

        for (int i = 0; i < mVideoSlices.size(); i++) {
            String srcVideoPath = mVideoSlices.get(i).path;
            File srcVideoFile= new File(srcVideoPath);
            LogHelper.d(TAG, i + " video section file size : "
                    + srcVideoFile.length() + "bytes, path : " + srcVideoFile.getAbsolutePath());
            // A fresh extractor per slice; the first slice is reopened here even though it was
            // opened above, because that instance only supplied formats.
            extractor.release();
            extractor = new MediaExtractor();

            try {
                extractor.setDataSource(srcVideoPath);
            } catch (IOException e) {
                e.printStackTrace();
                reportBug(SplicerEnum.EXTRACTOR_SET_DATA_RESOURCE_ERROR, "setDataSource fail", e);
                extractor.release();
                muxer.release();
                return;
            }

            // At least 100 KiB, grown to the track's KEY_MAX_INPUT_SIZE when larger, so a single
            // sample always fits in the buffer.
            int bufferSize = 1024 * 100;

            for (int idx = 0; idx < extractor.getTrackCount(); ++idx) {
                MediaFormat format = extractor.getTrackFormat(idx);

                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    int max = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

                    if (max > bufferSize) {
                        bufferSize = max;
                    }

                    srcVideoTrackIndex = idx;
                }
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            // 选择所拼接的源视频流
            extractor.selectTrack(srcVideoTrackIndex);
            lastPtsArray[i] = 0;

            while (true) {
                int byteLen = 0;
                byteBuffer.clear();
                try {
                    byteLen = extractor.readSampleData(byteBuffer, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportBug(SplicerEnum.EXTRACTOR_READ_DATA_ERROR, "----- extractor readSampleData -----", e);
                }

                if (byteLen < 0) {
                    break;
                }

                byteBuffer.position(0);
                byteBuffer.limit(byteLen);

                // True only before slice i's first write. Worked example at 20 fps (50000 µs):
                // slice 0 ends at 2000000, is bumped to 2050000, so slice 1's samples at 0 and
                // 50000 land at 2050000 and 2100000, not on top of the last frame.
                if (lastPtsArray[i] == 0 && i != 0) {
                    // 解决视频拼接时出现的刚开始出现同一帧的问题(需要将前一个视频流的时间戳增加一帧的间隔)
                    lastPtsArray[i - 1] += (1000 * 1000 / mVideoFps);
                }

                // The bump above must come first, because getOffsetTime reads the previous slice's
                // entry directly.
                long pts = extractor.getSampleTime() + getOffsetTime(lastPtsArray, i);
                bufferInfo.set(0, byteLen, pts, extractor.getSampleFlags());
                // 存储时间戳，供下一个视频流拼接使用
                lastPtsArray[i] = pts;

                // A failed write is reported and the loop continues; the counter grows only when
                // the write succeeds.
                try {
                    //写入视频数据
                    muxer.writeSampleData(dstVideoTrackIndex, byteBuffer, bufferInfo);
                    // 合并编码帧计数
                    mWrittenVideoNum++;
                } catch (Exception e) {
                    e.printStackTrace();
                    reportBug(SplicerEnum.MUXER_WRITE_DATA_ERROR, "----- muxer writeSampleData"
                            + "-----video ----- size : " + bufferInfo.size
                            + ", flags : " + bufferInfo.flags
                            + ", pts : " + bufferInfo.presentationTimeUs, e);
                }

                //移动到下一个IPB帧
                extractor.advance();
            }

        }

        extractor.release();
        //停止写入
        muxer.stop();
        // 关闭输出流
        muxer.release();

        // 记录音视频合并是否成功
        File resultFile = new File(mVideoOutputPath);
        LogHelper.d(TAG, "generate video final file size : "
                + resultFile.length() + "bytes");
    }

    /**
     * Does nothing without an output path, music path or video slices. Sums the section video
     * durations in nanoseconds, adding one frame interval for every slice but the last, then
     * writes music trimmed or looped to that total.
     */
    private void generateBgm(boolean cloudMusic) {
        if (TextUtils.isEmpty(mAudioOutputPath) || TextUtils.isEmpty(mBgmPath)
                || mVideoSlices == null) {
            return;
        }

        if (mVideoSlices.size() == 0) {
            return;
        }

        long vidDuration = 0;
        KsyRecordClientConfig recordConfig = mMediaRecHelper.getRecordConfig();

        for (int i = 0; i < mVideoSlices.size(); i++) {
            SliceInfo sliceInfo = mVideoSlices.get(i);
            int index = sliceInfo.index;
            // 音频截取与视频片段时长
            Long sectionDuration = mMediaRecHelper.getMediaSections().get(index).getVideoNanoSec();
            int end = 0;

            // 剔除最后一个视频片段的帧间隔时间
            if (i != (mVideoSlices.size() - 1)) {
                // One frame interval in nanoseconds; 1000 * 1000 * 1000 still fits in an int. At
                // 30 fps it is 33333333 ns.
                end = 1000 * 1000 * 1000 / recordConfig.getVideoFrameRate();
            }

            sectionDuration += end;

            if (cloudMusic) {
                // Worked example for two 3 s sections at 30 fps: section 0 is cut from 0 µs for
                // 3033333 µs, and section 1 from 3033333 µs for 3000000 µs.
                cutWavFile(mBgmPath, mMediaRecHelper.getMediaSections().get(index).getOriginalAudioWavPath(), vidDuration / 1000, sectionDuration / 1000);
            }

            vidDuration += sectionDuration;
        }

        // Nanoseconds to microseconds; the example above gives 6033333 µs.
        long disVidDuration = vidDuration / 1000;
        genWavByVidDuration(disVidDuration, mBgmPath, mAudioOutputPath);
    }

    public void genEmptyFileByVidDuration(long disVidDuration, String desWavPath) {

    }

    /**
     * 根据视频长度生成WAV文件
     *
     * @param vidDuration 视频长度
     */
    public void genWavByVidDuration(long vidDuration, String src, String desWavPath) {
        WavFileReader bgmReader = new WavFileReader();
        long bgmLen = 0;
        WavFileHeader wavFileHeader = null;

        try {
            bgmReader.openFile(src);
            wavFileHeader = bgmReader.getWavFileHeader();
            bgmLen = wavFileHeader.mSubChunk2Size;
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "wavPath : " + src;
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, msg, e);
        }

        if (wavFileHeader == null) {
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "wavFileHeader null", null);
            return;
        }

        // 视频长度需要的wav音频数据byte数
        long needAudioLen = wavFileHeader.getAudLenByDuration(vidDuration);

        // 为2的整数倍
        if (bgmLen % 2 != 0) {
            bgmLen += 1;
        }

        if (needAudioLen % 2 != 0) {
            needAudioLen += 1;
        }

        WavFileWriter writer = new WavFileWriter();

        try {
            writer.openFile(desWavPath, mRecordConfig.getAudioSampleRate(),
                    16, mRecordConfig.getAudioChannel());
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "audio path : " + desWavPath;
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, msg, e);
        }

        // The lengths are compared in bytes after both were made even; equal lengths take the loop
        // path, which copies the file once.
        if (needAudioLen < bgmLen) {
            // 当前背景音乐时长大于视频时长，只截取需要视频长度音乐
            cutOutBgm((int) needAudioLen, bgmReader, writer);
        } else {
            // 背景音乐时长小于等于视频时长，重复循环向原文件中持续写数据
            loopBgm((int) bgmLen, (int) needAudioLen, bgmReader, writer);
        }

        try {
            bgmReader.closeFile();
            writer.closeFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses one buffer of exactly the needed size and stops after a read that fills it, or at end
     * of data.
     */
    private void cutOutBgm(int needAudioLen, WavFileReader bgmReader,
                           WavFileWriter writer) {
        byte[] buf = new byte[needAudioLen];
        int read = 0;

        while (true) {
            read = bgmReader.readData(buf, 0, needAudioLen);

            if (read == -1) {
                break;
            }

            writer.writeData(buf, 0, read);

            if (read == needAudioLen) {
                break;
            }
        }
    }

    /**
     * loopCount counts full passes over the music and lastCount the bytes of the final partial
     * pass. Example: bgmLen 1000000 and need 2500000 give two full passes and a last pass of
     * 500000 bytes.
     */
    private void loopBgm(int bgmLen, int needAudioLen, WavFileReader bgmReader,
                         WavFileWriter writer) {
        // 持续整循环写数据的次数
        int loopCount = needAudioLen / bgmLen;
        // 最后一次循环的byte数
        int lastCount = needAudioLen % bgmLen;

        for (int i = 0; i <= loopCount; ++i) {
            boolean isLast = i == loopCount;
            // Full passes read in 1 MiB chunks until end of data; only the last pass uses a buffer
            // sized to the remainder and stops after one full read.
            byte[] buf = new byte[isLast ? lastCount : 1024 * 1024];
            int read = 0;

            while (true) {
                read = bgmReader.readData(buf, 0, buf.length);

                if (read == -1) {
                    break;
                }

                writer.writeData(buf, 0, read);

                if (isLast && read == lastCount) {
                    break;
                }
            }

            // 回到文件起始位置-向后偏移wav头文件长度
            try {
                // Skipping the header keeps the next pass from copying header bytes into the audio
                // data.
                bgmReader.seek(bgmReader.getWavFileHeader().mHeaderSize);
            } catch (IOException e) {
                e.printStackTrace();
                reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "seek", e);
            }
        }
    }

    /**
     * Silently writes nothing without an output path or slices. With a known total video duration
     * each slice is fitted to its section's video length, with WAV slices handled by
     * regularizeWAVAudio; otherwise slices are appended as they are.
     */
    private void generateAudio() {
        if (TextUtils.isEmpty(mAudioOutputPath)) {
            return;
        }

        if (mAudioSlices == null) {
            return;
        }

        if (mAudioSlices.size() == 0) {
            return;
        }

        WavFileWriter writer = new WavFileWriter();

        try {
            writer.openFile(mAudioOutputPath, mRecordConfig.getAudioSampleRate(),
                    16, mRecordConfig.getAudioChannel());
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "audio path : " + mAudioOutputPath;
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, msg, e);
        }

        // Sum of the source file sizes, used only for the log line below.
        long size = 0;

        for (int i = 0; i < mAudioSlices.size(); ++i) {
            String srcAudioPath = mAudioSlices.get(i).path;
            boolean isMute = mAudioSlices.get(i).isMute;
            File srcAudioFile = new File(srcAudioPath);
            LogHelper.d(TAG, i + " audio section file size : "
                    + srcAudioFile.length() + "bytes");

            size += srcAudioFile.length();
            if (mMediaRecHelper.getVideoDurationNanoSec() != 0) {
                if (srcAudioPath.endsWith(".wav")) {
                    regularizeWAVAudio(i, srcAudioFile, writer, isMute);
                } else {
                    regularizeAudio(i, srcAudioFile, writer, isMute);
                }
            } else {
                writeAudioDirect(srcAudioFile, writer);
            }
        }

        try {
            // The combined writer stays open across all slices and is closed once, after the last
            // one.
            writer.closeFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogHelper.d(TAG, " audio all file size : " + size + "bytes");

        // 记录音频合并是否成功
        File resultFile = new File(mAudioOutputPath);
        LogHelper.d(TAG, "generate audio final file size : "
                + resultFile.length() + "bytes");
    }

    /**
     * Fits one non-WAV audio slice to its section's video duration and writes it to the combined
     * file, and also to a standalone WAV whose path replaces ".tmp" with ".wav".
     */
    private void regularizeAudio(int i, File srcAudioFile, WavFileWriter writer, boolean isMute) {
        WavFileWriter tmpWriter = new WavFileWriter();
        String replaceAll = mAudioSlices.get(i).path.replaceAll("\\.tmp", ".wav");
        File wav = new File(replaceAll);

        // The standalone copy is rebuilt from scratch, so any file already at that path is removed
        // first.
        if (wav.exists()) {
            wav.delete();
        }

        try {
            wav.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            tmpWriter.openFile(replaceAll, mRecordConfig.getAudioSampleRate(),
                    16, mRecordConfig.getAudioChannel());
        } catch (IOException e) {

            e.printStackTrace();
        }

        long audioLen = srcAudioFile.length();
        KsyRecordClientConfig recordConfig = mMediaRecHelper.getRecordConfig();
        long vidDuration = mMediaRecHelper.getMediaSections().get(mAudioSlices.get(i).index).getVideoNanoSec();

        // 剔除最后一个视频片段的帧间隔时间
        if (i != (mAudioSlices.size() - 1)) {
            // Every section but the last gets one more frame interval in nanoseconds, matching the
            // offset added between video slices.
            vidDuration += 1000 * 1000 * 1000 / recordConfig.getVideoFrameRate();
        }

        // 视频总时长所对应的音频wav数据byte数
        long needAudioLen = (recordConfig.getAudioSampleRate() * vidDuration * recordConfig.getAudioChannel() * 2) / (1000 * 1000 * 1000);

        if (audioLen % 2 != 0) {
            audioLen += 1;
        }

        if (needAudioLen % 2 != 0) {
            needAudioLen += 1;
        }

        // 两个音频文件写数据误差允许范围 128 个byte数
        long diffVal = audioLen < (needAudioLen - THRESHOLD_AUDIO_FILE) ? (needAudioLen - audioLen) : 0;

        // Sized to the needed length, so a longer source stops after one full read and is trimmed
        // to the section's duration.
        byte[] buf = new byte[(int) needAudioLen];
        InputStream inStream = null;
        BufferedInputStream bufferedInStream = null;

        try {
            inStream = new FileInputStream(srcAudioFile);
            bufferedInStream = new BufferedInputStream(inStream);

            // A muted slice becomes a fresh all-zero buffer of the needed length, ignoring the
            // source bytes and any padding.
            if (isMute) {
                writer.writeData(buf, 0, buf.length);
                tmpWriter.writeData(buf, 0, buf.length);
            } else {
                while (true) {
                    int len = bufferedInStream.read(buf);

                    if (len == -1) {
                        break;
                    }

                    writer.writeData(buf, 0, len);
                    tmpWriter.writeData(buf, 0, len);

                    if (len == needAudioLen) {
                        break;
                    }
                }

                if (diffVal > 0) {
                    byte[] diffByte = new byte[(int) diffVal];
                    writer.writeData(diffByte, 0, diffByte.length);
                    tmpWriter.writeData(diffByte, 0, diffByte.length);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "----- generate audio fail -----", e);
        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "----- generate audio fail -----", e);
        } finally {
            try {
                if (bufferedInStream != null) {
                    bufferedInStream.close();
                }

                if (inStream != null) {
                    inStream.close();
                }

                try {
                    // Only the per-slice writer is closed here; the combined writer belongs to
                    // generateAudio.
                    tmpWriter.closeFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Appends every byte of the file unchanged, in 1 MiB chunks, including a header if the file
     * has one. Read errors are reported.
     */
    private void writeAudioDirect(File srcAudioFile, WavFileWriter writer) {
        InputStream inStream = null;
        BufferedInputStream bufferedInStream = null;
        int bufLen = 1024 * 1024;
        byte[] buf = new byte[bufLen];

        try {
            inStream = new FileInputStream(srcAudioFile);
            bufferedInStream = new BufferedInputStream(inStream);

            // Stops only at end of stream, so the whole file is copied regardless of any section
            // duration.
            while (true) {
                int len = bufferedInStream.read(buf);

                if (len == -1) {
                    break;
                }

                writer.writeData(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "----- generate audio fail -----", e);
        } finally {
            try {
                if (bufferedInStream != null) {
                    bufferedInStream.close();
                }

                if (inStream != null) {
                    inStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "----- generate audio fail -----", e);
            }
        }

    }

    /**
     * The mode 1 counterpart of generateVideo: each slice must have both a video and an audio
     * track, and per slice all video samples are written, then all audio samples. mWrittenVideoNum
     * is left untouched, so afterSlice stores the field's existing value.
     */
    private void generateMedia() {
        MediaExtractor extractor = new MediaExtractor();

        if (mVideoSlices.size() == 0) {
            extractor.release();
            return;
        }


        // A single slice is copied with no size check or frame count, unlike generateVideo.
        if (mVideoSlices.size() == 1) {
            // 拷贝视频文件
            File sourceFile = new File(mVideoSlices.get(0).path);
            File dstFile = new File(mVideoOutputPath);
            FileUtils.copyFile(sourceFile, dstFile);
            extractor.release();
            return;
        }

        MediaMuxer muxer = null;

        try {
            muxer = new MediaMuxer(mVideoOutputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.MUXER_CREATE_ERROR, "----- create muxer fail -----, path" +
                    " : " + mVideoOutputPath, e);
            extractor.release();
            return;
        }

        try {
            extractor.setDataSource(mVideoSlices.get(0).path);
        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.EXTRACTOR_SET_DATA_RESOURCE_ERROR, "setDataSource fail", e);
            extractor.release();
            muxer.release();
            return;
        }

        int vtrackIndex = -1;
        int atrackIndex = -1;
        int trackCount = extractor.getTrackCount();

        int dstVideoTrackIndex = -1;
        int dstAudioTrackIndex = -1;

        for (int i = 0; i < trackCount; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);

            // As in generateVideo, the last matching track of each kind from the first slice
            // becomes the output track.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                // 视频通道
                dstVideoTrackIndex = muxer.addTrack(format);
            }

            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                // 音频通道
                dstAudioTrackIndex = muxer.addTrack(format);
            }
        }

        if (dstVideoTrackIndex < 0 || dstAudioTrackIndex < 0) {
            reportBug(SplicerEnum.MUXER_ADD_TRACK_ERROR, "----- no video or audio track -----, path : " + mVideoSlices.get(0).path, null);
            extractor.release();
            muxer.release();
            return;
        }

        //启动写入
        muxer.start();

        long[] lastPtsArray = new long[mVideoSlices.size()];
        long[] lastAudioPtsArray = new long[mVideoSlices.size()];

        for (int i = 0; i < mVideoSlices.size(); i++) {
            String srcVideoPath = mVideoSlices.get(i).path;
            extractor.release();
            extractor = new MediaExtractor();

            try {
                extractor.setDataSource(srcVideoPath);
            } catch (IOException e) {
                e.printStackTrace();
                reportBug(SplicerEnum.EXTRACTOR_SET_DATA_RESOURCE_ERROR, "setDataSource fail", e);
                extractor.release();
                muxer.release();
                return;
            }

            int srcVideoTrackIndex = -1;
            int srcAudioTrackIndex = -1;
            int bufferSize = 1024 * 100;

            for (int idx = 0; idx < extractor.getTrackCount(); ++idx) {
                MediaFormat format = extractor.getTrackFormat(idx);

                // The buffer grows to the largest KEY_MAX_INPUT_SIZE of any track that declares
                // one, so a single buffer serves both passes.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        && format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) > bufferSize) {
                    bufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                }

                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    // 视频通道
                    srcVideoTrackIndex = idx;
                }

                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    // 音频通道
                    srcAudioTrackIndex = idx;
                }
            }

            vtrackIndex = srcVideoTrackIndex;
            atrackIndex = srcAudioTrackIndex;

            // The muxer is already started, so it is stopped before release; the output keeps
            // whatever earlier slices wrote.
            if (atrackIndex < 0) {
                reportBug(SplicerEnum.MUXER_ADD_TRACK_ERROR, "----- no audio track -----, path : " + srcVideoPath, null);
                extractor.release();
                muxer.stop();
                muxer.release();
                return;
            }

            if (vtrackIndex < 0) {
                reportBug(SplicerEnum.MUXER_ADD_TRACK_ERROR, "----- no video track -----, path : " + srcVideoPath, null);
                extractor.release();
                muxer.stop();
                muxer.release();
                return;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            // 选择所拼接的源视频流
            extractor.selectTrack(vtrackIndex);
            lastPtsArray[i] = 0;

            while (true) {
                byteBuffer.clear();
                int byteLen = extractor.readSampleData(byteBuffer, 0);

                if (byteLen < 0) {
                    break;
                }

                byteBuffer.position(0);
                byteBuffer.limit(byteLen);

                if (lastPtsArray[i] == 0 && i != 0) {
                    // 解决视频拼接时出现的刚开始出现同一帧的问题(需要将前一个视频流的时间戳增加一帧的间隔)
                    lastPtsArray[i - 1] += (1000 * 1000 / mVideoFps);
                }

                long pts = extractor.getSampleTime() + getOffsetTime(lastPtsArray, i);
                bufferInfo.set(0, byteLen, pts, extractor.getSampleFlags());
                // 存储时间戳，供下一个视频流拼接使用
                lastPtsArray[i] = pts;

                //写入视频数据
                muxer.writeSampleData(dstVideoTrackIndex, byteBuffer, bufferInfo);
                //移动到下一个IPB帧
                extractor.advance();
            }


            // The audio pass reuses this extractor and buffer, but keeps its own timestamp history
            // so audio offsets come from audio samples only.
            extractor.selectTrack(atrackIndex);
            lastAudioPtsArray[i] = 0;

            while (true) {
                byteBuffer.clear();
                int byteLen = extractor.readSampleData(byteBuffer, 0);

                if (byteLen < 0) {
                    break;
                }

                byteBuffer.position(0);
                byteBuffer.limit(byteLen);

                // Same gap rule as for video, using one AAC frame: at 43 frames per second the
                // previous audio slice's end moves forward 23255 µs.
                if (lastAudioPtsArray[i] == 0 && i != 0) {
                    // 解决音频拼接时出现的刚开始出现同一帧的问题(需要将前一个音频流的时间戳增加一帧的间隔)
                    /*
                     * audio pts = 1000 * 1000 / (sample_rate / 1024)(AAC编码采样个数为 1024 个)
                     */
                    lastAudioPtsArray[i - 1] += (1000 * 1000 / mAudioFps);
                }

                long pts = extractor.getSampleTime() + getOffsetTime(lastAudioPtsArray, i);
                bufferInfo.set(0, byteLen, pts, extractor.getSampleFlags());
                // 存储时间戳，供下一个音频流拼接使用
                lastAudioPtsArray[i] = pts;

                //写入音频数据
                muxer.writeSampleData(dstAudioTrackIndex, byteBuffer, bufferInfo);
                //移动到下一个IPB帧
                extractor.advance();
            }
        }

        extractor.release();
        //停止写入
        muxer.stop();
        // 关闭输出流
        muxer.release();

    }

    /**
     * Returns 0 for the first slice or a null array, otherwise the previous slice's last timestamp
     * including any gap already added to it.
     */
    private long getOffsetTime(long[] lastPtsArray, int i) {
        if (null == lastPtsArray) {
            return 0;
        }
        if (i == 0) {
            return 0;
        } else {
            return lastPtsArray[i - 1];

        }
    }

    /**
     * Returns -1 for empty paths or negative times, -2 on an I/O failure, 0 otherwise. The output
     * copies the source's sample rate, bit depth and channel count; the start and length are
     * microseconds, and the length is made even before reading.
     */
    public static int cutWavFile(String path, String desPath,
                                 long startTsUs, long periodUs) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(desPath)) {
            return -1;
        }

        if (startTsUs < 0 || periodUs < 0) {
            return -1;
        }

        WavFileReader reader = null;
        WavFileWriter writer = null;

        try {

            reader = new WavFileReader();

            reader.openFile(path);
            WavFileHeader header = reader.getWavFileHeader();

            writer = new WavFileWriter();
            // 采样率，采样精度，通道数
            writer.openFile(desPath, header.mSampleRate, header.mBitsPerSample,
                    header.mNumChannel);

            reader.seekToPos(startTsUs);
            // 该时长所对应的wav数据的byte长度要2的整数倍
            int lenByteArr = (int) (header.getAudLenByDuration(periodUs));

            if (lenByteArr % 2 != 0) {
                ++lenByteArr;
            }

            // One buffer of the wanted length; the copy ends after a read that fills it, or at end
            // of data.
            byte[] bytes = new byte[lenByteArr];
            int len = 0;

            while (true) {
                len = reader.readData(bytes, 0, bytes.length);

                if (len == -1) {
                    break;
                }

                writer.writeData(bytes, 0, len);

                if (len == bytes.length) {
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        } finally {
            try {
                if (reader != null) {
                    reader.closeFile();
                }

                if (writer != null) {
                    writer.closeFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns -1 for bad arguments, -2 if the source cannot be opened, -3 for a muxer failure, no
     * tracks, any exception or a failed stop, and 0 otherwise. Video is copied first, then audio;
     * timestamps keep their source values.
     */
    public static int cutMp4File(String path, String desPath, long startTsUs, long periodUs) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(desPath)) {
            return -1;
        }

        if (startTsUs < 0 || periodUs < 0) {
            return -1;
        }
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }

            try {
                muxer = new MediaMuxer(desPath,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
                return -3;
            }

            int vtrackIndex = -1;
            int atrackIndex = -1;
            int dstVideoTrackIndex = -1;
            int dstAudioTrackIndex = -1;
            int index;

            // Every audio and video track is added to the muxer, but only the last of each kind is
            // copied.
            for (index = 0; index < extractor.getTrackCount(); ++index) {
                MediaFormat format = extractor.getTrackFormat(index);

                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    // 视频通道
                    dstVideoTrackIndex = muxer.addTrack(format);
                    vtrackIndex = index;
                }

                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    // 音频通道
                    dstAudioTrackIndex = muxer.addTrack(format);
                    atrackIndex = index;
                }
            }

            if (vtrackIndex < 0 && atrackIndex < 0) {
                return -3;
            }

            //启动写入
            muxer.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A fixed 100 KiB buffer, unlike the splicing methods, which size it from
            // KEY_MAX_INPUT_SIZE.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 100);
            int[] tracks = new int[]{vtrackIndex, atrackIndex};

            // 目标时间区间需要对视频流和音频流同时剪裁
            for (int i = 0; i < tracks.length; ++i) {
                int track = tracks[i];

                if (track < 0) {
                    continue;
                }

                extractor.selectTrack(track);
                // 定位到裁剪起始点
                extractor.seekTo(startTsUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                long startPtsUs = 0;

                while (true) {
                    byteBuffer.clear();
                    int byteLen = extractor.readSampleData(byteBuffer, 0);

                    if (byteLen < 0) {
                        break;
                    }

                    byteBuffer.position(0);
                    byteBuffer.limit(byteLen);
                    long presentationTimeUs = extractor.getSampleTime();

                    if (startPtsUs == 0) {
                        // 记录第一帧的pts
                        startPtsUs = presentationTimeUs;
                    } else {
                        // 与第一帧的差值超出时间区间，停止循环写入
                        long cVal = presentationTimeUs - startPtsUs;

                        // Copies samples while they are within periodUs of the first one copied.
                        // Example: first sample at 1900000 µs and period 3000000 µs; samples up to
                        // 4900000 µs are written.
                        if (cVal > periodUs) {
                            break;
                        }
                    }

                    bufferInfo.set(0, byteLen, presentationTimeUs,
                            extractor.getSampleFlags());
                    int dstTrack = -1;

                    // The position in tracks picks the muxer track: slot 0 is video, slot 1 audio.
                    if (i == 0) {
                        dstTrack = dstVideoTrackIndex;
                    }

                    if (i == 1) {
                        dstTrack = dstAudioTrackIndex;
                    }

                    //写入数据
                    muxer.writeSampleData(dstTrack, byteBuffer, bufferInfo);
                    //移动到下一个IPB帧
                    extractor.advance();

                }

                // 取消当前通道，避免下一个通道读到本通道的数据
                extractor.unselectTrack(track);
            }

        } catch (Exception ex) {
            return -3;
        } finally {

            if (extractor != null) {
                extractor.release();
            }

            // A return inside this finally replaces any code returned from the try, so a failed
            // stop yields -3 even after another code was chosen.
            if (muxer != null) {

                try {
                    //停止写入
                    muxer.stop();
                    // 关闭输出流
                    muxer.release();
                } catch (RuntimeException e) {
                    muxer.release();
                    return -3;
                }

            }
        }

        return 0;
    }

    /***
     * 上报bug
     */
    private void reportBug(SplicerEnum type, String msg, Exception ex) {
        String reportMsg = getLogPrefix() + "\n"
                        + msg + "\n" + Log.getStackTraceString(new Throwable()) +
                (ex == null ? "" : ("\n" + ex.getMessage()));

        LogHelper.d(TAG, reportMsg);
        ApplicationDelegate.dispatchTrace(BUG_MAIN_CODE_301, type.ordinal(),
                reportMsg);

        if (mListener != null) {
            mListener.onSpiceError(type, msg);
        }

        occurErr = true;
    }

    /**
     * This is the WAV counterpart of regularizeAudio and writes only to the combined writer. The
     * length comes from the header's data size, and the section is looked up by the slice's index.
     * vidDuration / 1000 is passed to getAudLenByDuration, which elsewhere takes microseconds.
     */
    private void regularizeWAVAudio(int i, File srcAudioFile, WavFileWriter writer, boolean isMute) {
        WavFileReader reader = null;

        try {
            reader = new WavFileReader();

            reader.openFile(srcAudioFile.getAbsolutePath());
            KsyRecordClientConfig recordConfig = mMediaRecHelper.getRecordConfig();
            // 剔除最后一个视频片段的帧间隔时间
            long vidDuration = mMediaRecHelper.getMediaSections().get(mAudioSlices.get(i).index).getVideoMaxTime();

            if (i != (mAudioSlices.size() - 1)) {
                vidDuration += ((1000 * 1000 * 1000 / recordConfig.getVideoFrameRate()));
            }

            WavFileHeader header = reader.getWavFileHeader();
            // 音频数据byte数
            long audioLen = header.mSubChunk2Size;
            // 视频总时长所对应的音频wav数据byte数
            long needAudioLen = header.getAudLenByDuration(vidDuration / 1000);
            if (audioLen % 2 != 0) {
                audioLen += 1;
            }

            if (needAudioLen % 2 != 0) {
                needAudioLen += 1;
            }

            // 需要补充写入的空白音频数据，两个音频文件写数据误差允许范围 128 个byte数
            long diffVal = audioLen < needAudioLen - THRESHOLD_AUDIO_FILE ? (needAudioLen - audioLen) : 0;

            // Same trim, mute and pad rules as regularizeAudio, applied to the reader's data after
            // the WAV header.
            byte[] buf = new byte[(int) needAudioLen];
            int len = 0;

            if (isMute) {
                writer.writeData(buf, 0, buf.length);
            } else {
                while (true) {
                    len = reader.readData(buf, 0, buf.length);

                    if (len == -1) {
                        break;
                    }

                    writer.writeData(buf, 0, len);


                    if (len == needAudioLen) {
                        break;
                    }

                }

                if (diffVal > 0) {
                    byte[] diffByte = new byte[(int) diffVal];
                    writer.writeData(diffByte, 0, diffByte.length);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            reportBug(SplicerEnum.WRITE_AUDIO_DATA_ERROR, "----- generate audio fail -----", e);
        } finally {

            if (reader != null) {

                try {
                    reader.closeFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * One input file: path, index into the helper's section list, and whether its audio is written
     * as silence.
     */
    public static class SliceInfo {
        public String path = "";
        public int index;
        public boolean isMute = false;

        public SliceInfo() {
        }

        /**
         * Leaves index at 0, so a caller whose slices map to sections other than the first must
         * set index before handing the list to the setters.
         */
        public SliceInfo(String p, boolean mute) {
            path = p;
            isMute = mute;
        }
    }

    /**
     * Called synchronously from startMux; onSpiceError can fire several times in one run, and
     * onSpiceFinish fires exactly once at the end.
     */
    public interface OnSplicerListener {
        public void onSpiceStarted();

        public void onSpiceSuccess();

        public void onSpiceFinish();

        public void onSpiceError(SplicerEnum type, String msg);

        public void onCheckMediaFailed();
    }

    /**
     * Error kinds passed to the listener; their ordinal is the sub code in reportBug's trace.
     */
    public static enum SplicerEnum {
        COPY_VIDEO_ERROR("COPY VIDEO FILE ERROR"),
        MUXER_CREATE_ERROR("CREATE MUXER ERROR"),
        MUXER_ADD_TRACK_ERROR("MUXER ADD TRACK ERROR"),
        MUXER_START_ERROR("START MUXER ERROR"),
        MUXER_WRITE_DATA_ERROR("MUXER WRITE DATA ERROR"),
        MUXER_STOP_ERROR("STOP MUXER ERROR"),
        MUXER_RELEASE_ERROR("RELEASE MUXER ERROR"),
        EXTRACTOR_SET_DATA_RESOURCE_ERROR("EXTRACTOR SET DATA RESOURCE ERROR"),
        EXTRACTOR_READ_DATA_ERROR("EXTRACTOR READ DATA ERROR"),
        EXTRACTOR_RELEASE_ERROR("RELEASE EXTRACTOR ERROR"),
        WRITE_AUDIO_DATA_ERROR("AUDIO WRITE DATA ERROR"),
        DELETE_EXISTED_VIDEO_FILE("DELETE EXISTED VIDEO FILE"),
        DELETE_EXISTED_AUDIO_FILE("DELETE EXISTED AUDIO FILE"),
        ERROR_UNKNOWN("ERROR UNKNOWN");

        /**
         * Readable label for each constant, set by the constructor.
         */
        String msg = "";

        private SplicerEnum(String msg) {
            this.msg = msg;
        }

    }

}
