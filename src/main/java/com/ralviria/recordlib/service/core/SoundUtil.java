/*
 * Changes playback speed for 16-bit PCM bytes by repeating or skipping samples, and for video by
 * scaling timestamps.
 */
package com.ralviria.recordlib.service.core;

public class SoundUtil {

    /**
     * 倍速
     */
    public static byte[] toSpeed(byte[] pcmdata, float speed){
        byte[] result = pcmdata;
        // Example: 4 input bytes, 2 samples, become 8 bytes; speeds other than 0.5 and 2.0 return
        // the input array itself.
        if (speed == 0.5f){
            result = new byte[pcmdata.length*2];
            for (int i = 0, j = 0; i < pcmdata.length; i += 2, j += 4) {
                // 每个 16 位采样写两次
                result[j] = pcmdata[i];
                result[j+1] = pcmdata[i+1];
                result[j+2] = pcmdata[i];
                result[j+3] = pcmdata[i+1];
            }
        } else if (speed == 2.0f) {
            // Keeps the first sample of each pair, for example 8 bytes give (8+2)/4*2 = 4 bytes.
            result = new byte[(pcmdata.length + 2) / 4 * 2];
            for (int i = 0; i < pcmdata.length; i += 4) {
                // 每两个 16 位采样保留一个
                result[i/2] = pcmdata[i];
                result[i/2 + 1] = pcmdata[i+1];
            }
        }
        return result;
    }

    /**
     * 视频倍速
     */
    public static long toSpeedVideo(long presentationTimeUs, float speed){
        if (speed == 1)
            return presentationTimeUs;
        // Example: 1,000,000 µs at speed 2.0 becomes 500,000 µs.
        long timestamp = (long)(presentationTimeUs / speed);
        return timestamp;
    }

}
