/*
 * Keeps a rendered bitmap together with the text, color, size and name it was drawn from, on top
 * of WrapBitmap's placement state. copy() rebuilds an independent item field by field.
 * updateBitmap swaps in a freshly drawn bitmap, scaling it by the last scale and recomputing loc
 * and the touch area around the old center. The Parcel constructor must read fields in the order
 * writeToParcel writes them: superclass fields first, then text, color, size, name. Equality and
 * hashing look only at text, color and size.
 */
package com.ralviria.recordlib.service.model.base;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;

import com.cm.common.util.bitmap.BitmapUtil;

public class WrapText extends WrapBitmap {
    private String text;
    private int color;
    private int size;
    private String name;


    /**
     * Leaves text null and color and size at 0, and does not set the from-text flag. copy() uses
     * it and sets every field afterwards.
     */
    public WrapText(Bitmap sources) {
        super(sources);
    }

    public WrapText(String text, int color, int size, Bitmap sources) {
        super(sources);
        this.text = text;
        this.color = color;
        this.size = size;
        // The flag is carried over by copy(), so a copied item is still marked as built from text.
        setFromText(true);
    }

    @Override
    public WrapText copy() {
        WrapText wrapTextItem = null;
        // Null comes back both when there is no bitmap and when it is recycled, so callers of
        // copy() must check for it.
        if (getBitmap() != null) {
            // A recycled bitmap cannot be read, so no partial item is built from it.
            if (getBitmap().isRecycled()) {
                return null;
            }
            // The new item's bitmap is built by passing the current one through
            // BitmapUtil.fromBitmap and then toBitmap.
            Bitmap b = BitmapUtil.toBitmap(BitmapUtil.fromBitmap(getBitmap()));
            wrapTextItem = new WrapText(b);
            // The Rects are wrapped in new Rect objects so the copy's loc and touch loc can move
            // without moving this item's.
            wrapTextItem.setLoc(new Rect(getLoc()));
            wrapTextItem.setTouchLoc(new Rect(getTouchLoc()));
            wrapTextItem.setLastScale(getLastScale());
            wrapTextItem.setLastRotate(getLastRotate());
            wrapTextItem.setOldCenterX(getOldCenterX());
            wrapTextItem.setOldCenterY(getOldCenterY());
            wrapTextItem.setFromText(isFromText());
            wrapTextItem.setUpdate(isUpdate());
            wrapTextItem.setUrl(getUrl());
            wrapTextItem.setName(getName());
            wrapTextItem.setScale(getScale());
            wrapTextItem.setRotate(getRotate());
            wrapTextItem.setIndex(getIndex());
            wrapTextItem.setSize(getSize());
            wrapTextItem.setText(getText());
            wrapTextItem.setColor(getColor());
        }
        return wrapTextItem;
    }


    /**
     * Reads in the order writeToParcel writes: superclass fields, then text, color, size, name.
     * Changing one side without the other shifts every later field.
     */
    public WrapText(Parcel in) {
        super(in);
        text = in.readString();
        color = in.readInt();
        size = in.readInt();
        name = in.readString();
    }


    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Stores into this class's own field without calling the superclass setter, so getName returns
     * this value.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Recycles both the bitmap passed in and the current bitmap, unless one of them is the new
     * bitmap itself, so the caller must not use the argument afterwards. The new bitmap is scaled
     * by the last scale and centered on the old center. For example, with center (100, 50) and a
     * scaled size of 40x20, loc becomes (80, 40, 120, 60).
     */
    public WrapText updateBitmap(Bitmap bitmap) {
        // loc.set further down writes into the Rect object that getLoc returned.
        Rect loc = this.getLoc();
        float centerX = getOldCenterX();
        float centerY = getOldCenterY();

        Matrix matrix = new Matrix();
        matrix.postScale(getLastScale(), getLastScale());
        Bitmap target = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back its source when the matrix changes nothing, for example at
        // scale 1. Recycling only a distinct source keeps target usable.
        if (target != bitmap) {
            bitmap.recycle();
        }

        // Skips the old bitmap if it is the new target or already recycled.
        if (getBitmap() != null && getBitmap() != target && !getBitmap().isRecycled()) {
            getBitmap().recycle();
        }

        setBitmap(target);
        // The same matrix is reused for rotation below, so the scale must be cleared first.
        // Otherwise the touch bounds would be measured on a bitmap scaled twice.
        matrix.reset();

        // Half sizes use integer division. A target 41 wide centered at x 100 gives 100 - 20 = 80.
        int l = (int) (centerX - target.getWidth() / 2);
        int t = (int) (centerY - target.getHeight() / 2);
        loc.set(l, t, l + getBitmap().getWidth(), t
                + getBitmap().getHeight());

        matrix.postRotate(getRotate());
        // This rotated bitmap only measures the rotated bounds for the touch area, which is
        // widened by mPlus on every side. It is recycled right after, unless it is target itself.
        Bitmap bSouAlphaA2 = Bitmap.createBitmap(target, 0, 0, target.getWidth(),
                target.getHeight(), matrix, true);
        // With rotated bounds of 60x40 and center (100, 50), this is (70 - mPlus, 30 - mPlus, 130
        // + mPlus, 70 + mPlus).
        setTouchLoc(new Rect((int) (centerX - bSouAlphaA2.getWidth() / 2)
                - mPlus, (int) (centerY - bSouAlphaA2.getHeight() / 2)
                - mPlus, (int) (centerX + bSouAlphaA2.getWidth() / 2)
                + mPlus, (int) (centerY + bSouAlphaA2.getHeight() / 2)
                + mPlus));
        if (bSouAlphaA2 != target) {
            bSouAlphaA2.recycle();
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Name, bitmap and placement are ignored, so two items with the same text, color and size
        // compare equal.
        if(this == o) return true;
        if(!(o instanceof WrapText)) return false;

        WrapText textItem = (WrapText) o;

        if(color != textItem.color) {
            return false;
        }

        if(size != textItem.size) {
            return false;
        }

        return this.text.equals(textItem.text);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items hash alike.
        int result = text.hashCode();
        result = 31 * result + color;
        result = 31 * result + size;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads.
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(color);
        dest.writeInt(size);
        dest.writeString(name);
    }
}
