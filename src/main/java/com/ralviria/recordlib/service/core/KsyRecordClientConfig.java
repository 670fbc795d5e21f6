/*
 * Holds the recorder's settings, filled in by the nested Builder. The Builder writes straight into
 * one private instance and build returns that same object, so setters called on the Builder after
 * build still change the built config. Getters only read. Width, height and camera type also have
 * plain setters, so they can change after build. configMediaCodec pushes the stored video bit rate
 * into a running codec. Until set, each int is 0 and each boolean false, except the audio sample
 * rate (44100), channel count (1) and encoder (AAC).
 */
package com.ralviria.recordlib.service.core;

import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Bundle;

/**
 * The recorder's settings: mode, video size, rates and profile, audio rates, camera. Made by its
 * Builder.
 */
public class KsyRecordClientConfig {
    private int mMode;
    private int mVideoProfile;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoBitRate;
    private int mVideoFrameRate;
    private int mVideoKeyframeInterval;
    private int mAudioBitRate;
    /**
     * The Builder has no setters for sample rate, channel count or encoder, so every config
     * carries these three defaults.
     */
    private int mAudioSampleRate = 44100;
    private int mAudioChannel = 1;
    private int mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
    private int mCameraType;
    private boolean mMediaCodecEnabled;
    private boolean mRotateByCodec;

    /**
     * Private, so instances come only from Builder.
     */
    private KsyRecordClientConfig() {
    }

    public int getMode() {
        return mMode;
    }

    public int getVideoProfile() {
        return mVideoProfile;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * One of only three fields that can change after build; everything else is fixed once the
     * Builder is done with it.
     */
    public void setmVideoWidth(int width) {
        mVideoWidth = width;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setmVideoHeight(int height) {
        mVideoHeight = height;
    }

    public int getVideoBitRate() {
        return mVideoBitRate;
    }

    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public int getVideoKeyframeInterval() {
        return mVideoKeyframeInterval;
    }

    public int getAudioBitRate() {
        return mAudioBitRate;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public int getAudioChannel() {
        return mAudioChannel;
    }

    public int getAudioEncoder() {
        return mAudioEncoder;
    }

    public int getCameraType() {
        return mCameraType;
    }

    public void setmCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    public boolean isMediaCodecEnabled() {
        return mMediaCodecEnabled;
    }

    public boolean isRotateByCodec() {
        return mRotateByCodec;
    }

    /**
     * Hands the configured video bit rate to a started encoder.
     */
    public void configMediaCodec(MediaCodec codec) {
        // A fresh Bundle each call holds only the bit-rate key, so setParameters changes nothing
        // else on the codec.
        Bundle params = new Bundle();
        // MediaCodec reads this key as bits per second, so mVideoBitRate must be in that unit; a
        // config whose bit rate was never set sends 0.
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mVideoBitRate);
        codec.setParameters(params);
    }

    public static class Builder {
        /**
         * Made together with the Builder and never copied, so one Builder yields exactly one
         * config object however often build is called.
         */
        private final KsyRecordClientConfig mConfig = new KsyRecordClientConfig();

        public Builder setMode(int mode) {
            mConfig.mMode = mode;
            return this;
        }

        public Builder setVideoProfile(int profile) {
            mConfig.mVideoProfile = profile;
            return this;
        }

        public Builder setVideoWidth(int width) {
            mConfig.mVideoWidth = width;
            return this;
        }

        /**
         * Sets the height despite the spelling of the method name.
         */
        public Builder setVideoHeigh(int height) {
            mConfig.mVideoHeight = height;
            return this;
        }

        public Builder setVideoBitRate(int bitRate) {
            mConfig.mVideoBitRate = bitRate;
            return this;
        }

        public Builder setVideoFrameRate(int frameRate) {
            mConfig.mVideoFrameRate = frameRate;
            return this;
        }

        public Builder setVideoKeyframeInterval(int interval) {
            mConfig.mVideoKeyframeInterval = interval;
            return this;
        }

        public Builder setAudioBitRate(int bitRate) {
            mConfig.mAudioBitRate = bitRate;
            return this;
        }

        public Builder setCameraType(int cameraType) {
            mConfig.mCameraType = cameraType;
            return this;
        }

        public Builder setMediaCodecEnabled(boolean enabled) {
            mConfig.mMediaCodecEnabled = enabled;
            return this;
        }

        public Builder setRotateByCodec(boolean rotateByCodec) {
            mConfig.mRotateByCodec = rotateByCodec;
            return this;
        }

        /**
         * No checks here: unset width, height, rates or mode stay 0 in the returned object.
         */
        public KsyRecordClientConfig build() {
            return mConfig;
        }
    }
}
