/*
 * Holds the state for drawing one animation: the parsed avatar and nickname frame lists and style
 * blocks, plus the nickname strings, their text paints and the pixel sizes of the avatar bitmaps.
 * The constructor copies in the host and sender data. The bitmaps themselves are not kept, only
 * their width and height. addSubAnimation registers each extra sprite by name in parallel maps.
 * The getters look up the frame for a given frame number, and the nickname getter also measures
 * the rendered text size.
 */
package com.torrovex.cmvideo.chat.frame;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrameAnimationContext {
    // avatar
    FrameAnimationConfig.FrameConfig[] hostAvatarFrames;
    private FrameAnimationConfig.FrameConfig[] senderAvatarFrames;
    FrameAnimationConfig.SpriteConfig hostAvatarConfig;
    FrameAnimationConfig.SpriteConfig senderAvatarConfig;
    // nickname
    FrameAnimationConfig.FrameConfig[] hostNicknameFrames;
    private FrameAnimationConfig.FrameConfig[] senderNicknameFrames;
    int hostAvatarWidth;
    int hostAvatarHeight;
    int senderAvatarWidth;
    int senderAvatarHeight;
    TextPaint hostPaint;
    TextPaint senderPaint;
    String hostNickname;
    String senderNickname;

    FrameAnimationConfig.NicknameConfig hostNicknameConfig;
    FrameAnimationConfig.NicknameConfig senderNicknameConfig;

    /**
     * Records names in the order addSubAnimation is called. Unlike the maps, it keeps duplicates.
     */
    List<String> nicknameList = new ArrayList<>();
    Map<String, FrameAnimationConfig.SubAnimationConfig> subConfigs = new HashMap<>();
    Map<String, Integer> widths = new HashMap<>();
    Map<String, Integer> heights = new HashMap<>();

    public FrameAnimationContext(FrameAnimationConfig.FrameConfig[] hostAvatarFrames, FrameAnimationConfig.FrameConfig[] senderAvatarFrames,
                                 FrameAnimationConfig.SpriteConfig hostAvatarConfig, FrameAnimationConfig.SpriteConfig senderAvatarConfig,
                                 FrameAnimationConfig.FrameConfig[] hostNicknameFrames, FrameAnimationConfig.FrameConfig[] senderNicknameFrames,
                                 Bitmap hostAvatarBitmap, Bitmap senderAvatarBitmap,
                                 TextPaint hostPaint, TextPaint senderPaint,
                                 String hostNickName, String senderNickName,
                                 FrameAnimationConfig.NicknameConfig hostNicknameConfig,
                                 FrameAnimationConfig.NicknameConfig senderNicknameConfig) {
        this.hostAvatarFrames = hostAvatarFrames;
        this.senderAvatarFrames = senderAvatarFrames;
        this.hostAvatarConfig = hostAvatarConfig;
        this.senderAvatarConfig = senderAvatarConfig;
        this.hostNicknameFrames = hostNicknameFrames;
        this.senderNicknameFrames = senderNicknameFrames;
        // A null bitmap leaves that avatar's width and height at 0.
        if (hostAvatarBitmap != null) {
            this.hostAvatarWidth = hostAvatarBitmap.getWidth();
            this.hostAvatarHeight = hostAvatarBitmap.getHeight();
        }
        if (senderAvatarBitmap != null) {
            this.senderAvatarWidth = senderAvatarBitmap.getWidth();
            this.senderAvatarHeight = senderAvatarBitmap.getHeight();
        }
        this.hostPaint = hostPaint;
        this.senderPaint = senderPaint;
        this.hostNickname = hostNickName;
        this.senderNickname = senderNickName;
        this.hostNicknameConfig = hostNicknameConfig;
        this.senderNicknameConfig = senderNicknameConfig;
    }

    /**
     * bitmap must be non-null, because its size is read at once. Calling again with the same name
     * replaces the map entries but appends the name a second time to nicknameList.
     */
    public final void addSubAnimation(String name, Bitmap bitmap, FrameAnimationConfig.SubAnimationConfig config) {
        nicknameList.add(name);
        widths.put(name, bitmap.getWidth());
        heights.put(name, bitmap.getHeight());
        subConfigs.put(name, config);
    }

    /**
     * Returns null when the config had no sender avatar frames. Otherwise frame must lie within
     * the array, or the access throws ArrayIndexOutOfBoundsException.
     */
    public final FrameAnimationConfig.FrameConfig getSenderAvatarFrame(int frame) {
        if (senderAvatarFrames == null) return null;
        return senderAvatarFrames[frame];
    }

    /**
     * rect is an output parameter. Only its right and bottom are written, so it gives the text
     * size only if the caller's left and top are 0.
     */
    public final FrameAnimationConfig.FrameConfig getSenderNicknameFrame(int frame, RectF rect) {
        if (senderNicknameFrames == null) return null;
        FrameAnimationConfig.FrameConfig config = senderNicknameFrames[frame];
        // If the frame has zero width, height, scale or alpha, it is returned without measuring
        // the text, and rect is left unchanged.
        if (config.width == 0 || config.height == 0 || config.scale == 0 || config.alpha == 0) {
            return config;
        }
        float width = senderPaint.measureText(senderNickname);
        Paint.FontMetrics metrics = senderPaint.getFontMetrics();
        // The text height is the full font extent rather than the height of these particular
        // glyphs. For example, top = -20 and bottom = 5 give 25.
        float height = metrics.bottom - metrics.top;
        rect.right = width;
        rect.bottom = height;
        return config;
    }
}
