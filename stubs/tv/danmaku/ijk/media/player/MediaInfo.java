// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, a native player, not served by any registry): what the player tells of its media (nothing is
// playing here, so it is all empty).
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public IjkMediaMeta mMeta = new IjkMediaMeta();
}
