/*
 * Plain data holders: DiscoverTopicData pairs one VideoTopicInfo with a list of VideoDataInfo
 * videos, and DiscoverTopRank declares no members.
 */
package com.cmcm.user.adapter;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;

import java.util.List;

public class DiscoverInfo {
    public static class DiscoverTopicData {
        public VideoTopicInfo topic;
        public List<VideoDataInfo> videos;
    }


    public static class DiscoverTopRank{
    }
}
