/*
 * Wraps a Bitmap with the geometry needed to place, scale and rotate it on screen. A new instance
 * starts centered on the screen. Each setLoc call recomputes the touch rectangle as the image
 * rectangle padded by mPlus pixels on every side. Scale and rotation keep both a current and a
 * last value, and setLastScale accumulates by multiplication. The object travels through a Parcel
 * with its fields written and read back in one fixed order, and copy() builds a new instance
 * around a snapshot-derived bitmap with its own Rect objects.
 */
package com.ralviria.recordlib.service.model.base;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.cm.common.runtime.ApplicationDelegate;
import com.cm.common.util.bitmap.BitmapUtil;
import com.ralviria.recordlib.service.util.DimenUtils;

import java.io.Serializable;

public class WrapBitmap implements Parcelable, Serializable {
    private Bitmap bitmap;  //图片

    private Rect loc; //图片左上角和右下角坐标

    private Rect oldLoc; //上次操作图片左上角和右下角坐标

    private Rect touchRec;  //图片触发范围（缩放，旋转，移动）

    private String url;

    private String name;

    private int index; //叠加顺序

    private int minWidth; //缩放最小宽度

    private int minHeight; //缩放最小高度

    private float scale = 1f; //当前缩放

    private float rotate = 0f; //当前旋转

    private static final float DEFAULT_MIN_SCALE = 0.5f;

    /**
     * The Bitmap constructor replaces this with DEFAULT_MIN_SCALE, and the Parcel constructor
     * replaces it with the parcelled value.
     */
    private float minScale = 1f; //最小缩放

    private float lastRotate = 0f; //上一次旋转

    private float lastScale = 1f; //上一次缩放

    private float oldCenterX;

    private float oldCenterY;

    private boolean isFromText;

    private boolean isUpdate = false;

    private String stickerIndex;

    /**
     * Touch padding of 15 dp in pixels. As a field initializer it is computed before either
     * constructor body runs, so the Bitmap constructor can use it; the Parcel constructor then
     * overwrites it with the sent value.
     */
    public int mPlus = DimenUtils.dp2px(ApplicationDelegate.getContext(), 15f);


    public WrapBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.minScale = DEFAULT_MIN_SCALE;
        // Half the bitmap's size, for example 100 by 60 for a 200 by 120 bitmap.
        this.minWidth = (int) (bitmap.getWidth() * minScale);
        this.minHeight = (int) (bitmap.getHeight() * minScale);
        // Centers the image: on a 1080-pixel-wide screen, a 200-pixel-wide bitmap gets x = 540 -
        // 100 = 440 and spans 440 to 640; y is found the same way from the heights.
        int x = DimenUtils.getScreenWidth(ApplicationDelegate.getContext()) / 2 - bitmap.getWidth() / 2;
        int y = DimenUtils.getScreenHeight(ApplicationDelegate.getContext()) / 2 - bitmap.getHeight() / 2;
        this.loc = new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
        this.touchRec = new Rect(loc.left - mPlus, loc.top - mPlus, loc.right + mPlus, loc.bottom + mPlus);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field.
     */
    protected WrapBitmap(Parcel in) {
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        loc = in.readParcelable(Rect.class.getClassLoader());
        oldLoc = in.readParcelable(Rect.class.getClassLoader());
        touchRec = in.readParcelable(Rect.class.getClassLoader());
        url = in.readString();
        name = in.readString();
        index = in.readInt();
        minWidth = in.readInt();
        minHeight = in.readInt();
        scale = in.readFloat();
        rotate = in.readFloat();
        minScale = in.readFloat();
        lastRotate = in.readFloat();
        lastScale = in.readFloat();
        oldCenterX = in.readFloat();
        oldCenterY = in.readFloat();
        isFromText = in.readInt() == 1 ? true : false;
        isUpdate = in.readInt() == 1 ? true : false;
        mPlus = in.readInt();
        stickerIndex = in.readString();
    }

    public WrapBitmap copy() {
        // Returns null instead of a copy when there is no usable bitmap.
        if(getBitmap() == null || getBitmap().isRecycled()) return null;
        Bitmap bitmapClone = BitmapUtil.fromSnapshot(BitmapUtil.toSnapshot(getBitmap()));
        WrapBitmap wrapBitmap = new WrapBitmap(bitmapClone);
        // Each Rect is duplicated so the copy's geometry does not move with the source's. setLoc
        // also rebuilds touchRec, which the next call then replaces with a copy of the source's
        // touch rectangle.
        wrapBitmap.setLoc(new Rect(getLoc()));
        wrapBitmap.setTouchLoc(new Rect(getTouchLoc()));
        // setLastScale multiplies into the new instance's starting value of 1, so the copy ends
        // with the source's lastScale.
        wrapBitmap.setLastScale(getLastScale());
        wrapBitmap.setLastRotate(getLastRotate());
        wrapBitmap.setOldCenterX(getOldCenterX());
        wrapBitmap.setOldCenterY(getOldCenterY());
        wrapBitmap.setFromText(isFromText());
        wrapBitmap.setUpdate(isUpdate());
        wrapBitmap.setUrl(getUrl());
        wrapBitmap.setName(getName());
        wrapBitmap.setScale(getScale());
        wrapBitmap.setRotate(getRotate());
        wrapBitmap.setIndex(getIndex());
        wrapBitmap.setStickerIndex(getStickerIndex());
        return wrapBitmap;
    }
    public Bitmap copyBitmap() {
        return BitmapUtil.fromSnapshot(BitmapUtil.toSnapshot(getBitmap()));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Copies the coordinates into the existing Rect instead of keeping the argument, so any Rect
     * obtained from getLoc() moves with it; the caller's Rect is adopted only when loc is null.
     */
    public void setLoc(Rect loc) {
        if (this.loc == null) {
            this.loc = loc;
        } else {
            this.loc.left = loc.left;
            this.loc.top = loc.top;
            this.loc.right = loc.right;
            this.loc.bottom = loc.bottom;
        }
        // The touch area is recomputed from the new location: a loc of (100,100,300,300) with
        // mPlus 45 gives (55,55,345,345).
        if (this.touchRec == null) {
            this.touchRec = new Rect(loc.left - mPlus, loc.top - mPlus, loc.right + mPlus, loc.bottom + mPlus);
        } else {
            this.touchRec.left = loc.left - mPlus;
            this.touchRec.top = loc.top - mPlus;
            this.touchRec.right = loc.right + mPlus;
            this.touchRec.bottom = loc.bottom + mPlus;
        }

    }

    public Rect getLoc() {
        return loc;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public float getRotate() {
        return rotate;
    }

    public void setLastRotate(float lastRotate) {
        this.lastRotate = lastRotate;
    }

    public float getLastRotate() {
        return lastRotate;
    }


    public void setLastScale(float lastScale) {
        // Multiplies instead of assigning: starting from 1, calls with 2 and then 1.5 leave 3.0;
        // reSetLastScale is the way to assign directly.
        this.lastScale *= lastScale;
    }

    public void reSetLastScale(float lastScale) {
        this.lastScale = lastScale;
    }

    public float getLastScale() {
        return this.lastScale;
    }

    public void setTouchLoc(Rect touchRec) {
        // Stores the caller's Rect as it is, without padding or copying, until the next setLoc
        // overwrites its fields.
        this.touchRec = touchRec;
    }

    public Rect getTouchLoc() {
        return touchRec;
    }

    public float getCenterX() {
        // Uses the bitmap's width rather than loc's, with integer halving: a loc.left of 440 and a
        // width of 201 give 540. It needs a bitmap, so it cannot run after recycle().
        return loc.left + bitmap.getWidth() / 2;
    }

    public float getCenterY() {
        return loc.top + bitmap.getHeight() / 2;
    }

    public void setOldCenterX(float x) {
        this.oldCenterX = x;
    }

    public float getOldCenterX() {
        return this.oldCenterX;
    }

    public void setOldCenterY(float y) {
        this.oldCenterY = y;
    }

    public float getOldCenterY() {
        return this.oldCenterY;
    }

    public void setFromText(boolean flag) {
        this.isFromText = flag;
    }

    public boolean isFromText() {
        return this.isFromText;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isUpdate() {
        return this.isUpdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Keeps its own Rect and copies the coordinates into it, so later changes to rec do not reach
     * oldLoc.
     */
    public void setOldLoc(Rect rec) {
        if (oldLoc == null) {
            oldLoc = new Rect();
        }
        oldLoc.left = rec.left;
        oldLoc.right = rec.right;
        oldLoc.top = rec.top;
        oldLoc.bottom = rec.bottom;
    }

    public String getStickerIndex() {
        return stickerIndex;
    }

    public void setStickerIndex(String stickerIndex) {
        this.stickerIndex = stickerIndex;
    }

    public Rect getOldLoc() {
        return oldLoc;
    }


    public void recycle() {
        // Afterwards bitmap is null, so getCenterX, getCenterY and a second recycle() cannot be
        // used, and copy() returns null.
        bitmap.recycle();
        bitmap = null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0 ints, and the read side maps 1 back to true; the order must
        // match the Parcel constructor.
        dest.writeParcelable(bitmap, flags);
        dest.writeParcelable(loc, flags);
        dest.writeParcelable(oldLoc, flags);
        dest.writeParcelable(touchRec, flags);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeInt(index);
        dest.writeInt(minWidth);
        dest.writeInt(minHeight);
        dest.writeFloat(scale);
        dest.writeFloat(rotate);
        dest.writeFloat(minScale);
        dest.writeFloat(lastRotate);
        dest.writeFloat(lastScale);
        dest.writeFloat(oldCenterX);
        dest.writeFloat(oldCenterY);
        dest.writeInt(isFromText ? 1 : 0);
        dest.writeInt(isUpdate ? 1 : 0);
        dest.writeInt(mPlus);
        dest.writeString(stickerIndex);
    }

    public static final Creator<WrapBitmap> CREATOR = new Creator<WrapBitmap>() {
        @Override
        public WrapBitmap createFromParcel(Parcel in) {
            return new WrapBitmap(in);
        }

        @Override
        public WrapBitmap[] newArray(int size) {
            return new WrapBitmap[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WrapBitmap)) return false;

        WrapBitmap bitmap1 = (WrapBitmap) o;

        // Equality looks only at bitmap, loc and url; scale, rotation and the other state are
        // ignored.
        if (bitmap != null ? !bitmap.equals(bitmap1.bitmap) : bitmap1.bitmap != null) return false;
        if (loc != null ? !loc.equals(bitmap1.loc) : bitmap1.loc != null) return false;
        return url != null ? url.equals(bitmap1.url) : bitmap1.url == null;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals. Because setLoc edits loc in place, moving an
        // instance changes its hash, so it must not be moved while it sits in a hash-based
        // collection.
        int result = bitmap != null ? bitmap.hashCode() : 0;
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
