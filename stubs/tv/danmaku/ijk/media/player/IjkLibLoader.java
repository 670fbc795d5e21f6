// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, a native player, not served by any registry): loads the native libraries.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
