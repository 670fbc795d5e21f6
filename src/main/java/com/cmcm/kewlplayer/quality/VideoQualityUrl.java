/*
 * Stores the playable URL for each quality level of one video and decides which URL to play.
 * Callers fill qualityUrls through addUrl and then call select, which writes the chosen level into
 * quality and its address into url. The "first" entry is whichever one the HashMap iterator
 * returns first.
 */
package com.cmcm.kewlplayer.quality;

import java.util.HashMap;

/**
 * 一个视频有多个清晰度，每个清晰度有对应的url，记录这些url以及当前选中的url和清晰度
 */

public class VideoQualityUrl {
    public String url;
    public HashMap<QualityLevel, String> qualityUrls = new HashMap<QualityLevel, String>();
    public QualityLevel quality = QualityLevel.Unknown;

    /**
     * 是否自动选择清晰度的URL, 默认是自动选择。 为false则选用第一个URL
     */
    public boolean autoSelect = true;

    public final void addUrl(String url, QualityLevel q) {
        // Adding a second URL for the same level replaces the earlier one.
        qualityUrls.put(q, url);
    }

    private String getUrl(QualityLevel q) {
        return qualityUrls.get(q);
    }

    /**
     * 选择使用哪一个url <br/>
     * 默认使用 qualityUrls 中的第一个url；自动选择时由 VideoQualityManager 决定清晰度，
     * 没有该清晰度的url时使用第一个清晰度
     */
    public final void select() {
        // Resets both fields first. With autoSelect off, quality stays Unknown and url is the
        // first URL, or "" when the map is empty.
        quality = QualityLevel.Unknown;
        url = firstUrl();

        if (!autoSelect) {
            return;
        }

        // 自动选择清晰度
        if (qualityUrls.size() > 0) {
            quality = VideoQualityManager.getInstance().getQualityLevel(this);
            if (!qualityUrls.containsKey(quality)) {
                // The manager may pick a level that has no URL here. In that case the level falls
                // back to the first key in the map, so getUrl returns a non-null entry.
                quality = defaultLevel();
            }
            url = getUrl(quality);
        }
    }


    /**
     * 清晰度
     */
    public enum QualityLevel {
        Unknown(0, "unk"),

        Low(1, "low"), High(2, "high");

        private int value = 0;
        public String desc;

        QualityLevel(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }
    }


    private QualityLevel defaultLevel() {
        QualityLevel q = QualityLevel.Low;
        if (qualityUrls.size() > 0) {
            // 默认采用第一个
            q = qualityUrls.keySet().iterator().next();
        }
        return q;
    }

    private String firstUrl() {
        // An empty map yields "" rather than null.
        String url = "";
        if (qualityUrls.size() > 0) {
            url = qualityUrls.values().iterator().next();
        }
        return url;
    }
}
