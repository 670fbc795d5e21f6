/*
 * Holds the layout of a video poster: a main text block, a sub text block, a working copy of each,
 * one image placement and an index string. The same object can be filled by Gson from JSON, sent
 * between Android components as a Parcel, or stored by Java serialization. Parceling writes the
 * five nested parts in a fixed order, each through its own CREATOR, and the Parcel constructor
 * reads them back in that same order. copy(), copyMain() and copySub() rely on the nested clone()
 * methods, which give independent objects because every nested field is a primitive or an
 * immutable String.
 */
package com.cmcm.shortvideo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VideoPosterConfig implements Parcelable, Serializable {
    /**
     * Text block as parsed; copyMain() sets mainCopy to a clone of it, so later changes to one do
     * not reach the other.
     */
    public MainTitle mainTitle;
    public MainTitle mainCopy;
    public SubTitle subTitle;
    public SubTitle subCopy;
    public Image images;
    public String index;

    /**
     * Used by copy(), which sets each field itself; any part that is null in the source stays null
     * here.
     */
    private VideoPosterConfig() {

    }

    /**
     * Reads in the order writeToParcel writes (mainTitle, subTitle, mainCopy, subCopy, images,
     * index), not in field order; changing the order on only one side shifts every later read. A
     * part written as null comes back as null.
     */
    protected VideoPosterConfig(Parcel in) {
        mainTitle = in.readParcelable(MainTitle.class.getClassLoader());
        subTitle = in.readParcelable(SubTitle.class.getClassLoader());
        mainCopy = in.readParcelable(MainTitle.class.getClassLoader());
        subCopy = in.readParcelable(SubTitle.class.getClassLoader());
        images = in.readParcelable(Image.class.getClassLoader());
        index = in.readString();
    }

    /**
     * Style and placement of one text block. The parser overwrites textColorInt and shaderColorInt
     * with values parsed from the textColor and shaderColor hex strings.
     */
    public static class MainTitle implements Parcelable, Serializable, Cloneable {
        public String text;
        public float textSize;
        public String textColor;
        public int textColorInt;
        public String textStyle;
        public String shaderColor;
        public int shaderColorInt;
        public float shaderWidth;
        public float leftX;
        public float leftY;
        public float centerX;
        public float centerY;
        public float angel;
        public int totalLimit;
        public int singleLineLimit;
        public int lineCount;

        /**
         * Sixteen values of mixed types; the order here must match writeToParcel below exactly.
         */
        protected MainTitle(Parcel in) {
            text = in.readString();
            textSize = in.readFloat();
            textColor = in.readString();
            textColorInt = in.readInt();
            textStyle = in.readString();
            shaderColor = in.readString();
            shaderColorInt = in.readInt();
            shaderWidth = in.readFloat();
            leftX = in.readFloat();
            leftY = in.readFloat();
            centerX = in.readFloat();
            centerY = in.readFloat();
            angel = in.readFloat();
            totalLimit = in.readInt();
            singleLineLimit = in.readInt();
            lineCount = in.readInt();
        }

        public static final Creator<MainTitle> CREATOR = new Creator<MainTitle>() {
            @Override
            public MainTitle createFromParcel(Parcel in) {
                return new MainTitle(in);
            }

            @Override
            public MainTitle[] newArray(int size) {
                return new MainTitle[size];
            }
        };

        /**
         * Field-by-field copy from Object.clone; sharing the String references is harmless because
         * Strings are immutable. The class implements Cloneable, so the catch branch is not
         * reached and the result is non-null.
         */
        @Override
        public MainTitle clone() {
            MainTitle mainTitle = null;
            try {
                mainTitle = (MainTitle)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return mainTitle;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no content flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeFloat(textSize);
            dest.writeString(textColor);
            dest.writeInt(textColorInt);
            dest.writeString(textStyle);
            dest.writeString(shaderColor);
            dest.writeInt(shaderColorInt);
            dest.writeFloat(shaderWidth);
            dest.writeFloat(leftX);
            dest.writeFloat(leftY);
            dest.writeFloat(centerX);
            dest.writeFloat(centerY);
            dest.writeFloat(angel);
            dest.writeInt(totalLimit);
            dest.writeInt(singleLineLimit);
            dest.writeInt(lineCount);
        }
    }

    /**
     * Same fields, parcel layout and cloning as MainTitle; a layout change here must be made in
     * both its reader and its writer.
     */
    public static class SubTitle implements Parcelable, Serializable, Cloneable {
        public String text;
        public float textSize;
        public String textColor;
        public int textColorInt;
        public String textStyle;
        public String shaderColor;
        public int shaderColorInt;
        public float shaderWidth;
        public float leftX;
        public float leftY;
        public float centerX;
        public float centerY;
        public float angel;
        public int totalLimit;
        public int singleLineLimit;
        public int lineCount;

        protected SubTitle(Parcel in) {
            text = in.readString();
            textSize = in.readFloat();
            textColor = in.readString();
            textColorInt = in.readInt();
            textStyle = in.readString();
            shaderColor = in.readString();
            shaderColorInt = in.readInt();
            shaderWidth = in.readFloat();
            leftX = in.readFloat();
            leftY = in.readFloat();
            centerX = in.readFloat();
            centerY = in.readFloat();
            angel = in.readFloat();
            totalLimit = in.readInt();
            singleLineLimit = in.readInt();
            lineCount = in.readInt();
        }

        public static final Creator<SubTitle> CREATOR = new Creator<SubTitle>() {
            @Override
            public SubTitle createFromParcel(Parcel in) {
                return new SubTitle(in);
            }

            @Override
            public SubTitle[] newArray(int size) {
                return new SubTitle[size];
            }
        };

        @Override
        public SubTitle clone() {
            SubTitle subTitle = null;
            try {
                subTitle = (SubTitle)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return subTitle;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeFloat(textSize);
            dest.writeString(textColor);
            dest.writeInt(textColorInt);
            dest.writeString(textStyle);
            dest.writeString(shaderColor);
            dest.writeInt(shaderColorInt);
            dest.writeFloat(shaderWidth);
            dest.writeFloat(leftX);
            dest.writeFloat(leftY);
            dest.writeFloat(centerX);
            dest.writeFloat(centerY);
            dest.writeFloat(angel);
            dest.writeInt(totalLimit);
            dest.writeInt(singleLineLimit);
            dest.writeInt(lineCount);
        }
    }

    /**
     * Image placement: a centre point and a width, parceled as three floats in the order centerX,
     * centerY, imgWidth.
     */
    public static class Image implements Parcelable, Serializable, Cloneable {
        public float centerX;
        public float centerY;
        public float imgWidth;

        protected Image(Parcel in) {
            centerX = in.readFloat();
            centerY = in.readFloat();
            imgWidth = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(centerX);
            dest.writeFloat(centerY);
            dest.writeFloat(imgWidth);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        @Override
        public Image clone() {
            Image image = null;
            try {
                image = (Image)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return image;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nested part is written with its class name, and a null part as a null marker, so
        // readParcelable in the constructor restores both cases.
        dest.writeParcelable(mainTitle, flags);
        dest.writeParcelable(subTitle, flags);
        dest.writeParcelable(mainCopy, flags);
        dest.writeParcelable(subCopy, flags);
        dest.writeParcelable(images, flags);
        dest.writeString(index);
    }

    /**
     * Android uses this to rebuild objects from a Parcel; it delegates to the protected
     * constructor.
     */
    public static final Creator<VideoPosterConfig> CREATOR = new Creator<VideoPosterConfig>() {
        @Override
        public VideoPosterConfig createFromParcel(Parcel in) {
            return new VideoPosterConfig(in);
        }

        @Override
        public VideoPosterConfig[] newArray(int size) {
            return new VideoPosterConfig[size];
        }
    };


    /**
     * Returns a new config whose non-null parts are fresh clones, so changing the copy's title
     * fields leaves this one untouched. Null parts stay null, and index, an immutable String, is
     * shared.
     */
    public VideoPosterConfig copy() {
        VideoPosterConfig videoPosterConfig = new VideoPosterConfig();
        if (mainTitle != null) {
            videoPosterConfig.mainTitle = mainTitle.clone();
        }
        if (subTitle != null) {
            videoPosterConfig.subTitle = subTitle.clone();
        }
        if (mainCopy != null) {
            videoPosterConfig.mainCopy = mainCopy.clone();
        }
        if (subCopy != null) {
            videoPosterConfig.subCopy = subCopy.clone();
        }
        if (images != null) {
            videoPosterConfig.images = images.clone();
        }
        videoPosterConfig.index = index;
        return videoPosterConfig;
    }

    /**
     * Replaces mainCopy with a new clone of mainTitle and returns it. If mainTitle is null,
     * mainCopy is left as it was, possibly null, and that value is returned.
     */
    public MainTitle copyMain() {
        if (mainTitle != null) {
            mainCopy = mainTitle.clone();
        }
        return mainCopy;
    }

    /**
     * Same as copyMain for the sub text block: subCopy is reset from subTitle only when subTitle
     * is non-null.
     */
    public SubTitle copySub() {
            if (subTitle != null) {
                subCopy = subTitle.clone();
            }
            return subCopy;
        }
}
