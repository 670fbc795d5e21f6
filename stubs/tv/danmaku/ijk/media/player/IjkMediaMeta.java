// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, a native player, not served by any registry): the stream facts of what is playing.
package tv.danmaku.ijk.media.player;

public class IjkMediaMeta {
    public IjkStreamMeta mAudioStream = new IjkStreamMeta();

    public static class IjkStreamMeta {
        public int mSampleRate;
        public long mChannelLayout;
    }
}
