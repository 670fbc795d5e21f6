/*
 * Holds one gallery entry's file metadata so images can be passed between screens through
 * serialization, sorted newest-first by modification date, and matched by path.
 */
package com.cmcm.letter.gallery.bean;

import java.io.Serializable;

public class ImageFolderBean
        implements Serializable, Comparable {
    private static final long serialVersionUID = 6645873496414509455L;
    public int _id;
    public long duration;
    /**
     * 图片名称
     */
    public String fileName;
    /**
     * 是否最近照片
     */
    public boolean isRecentPhotos;
    /**
     * 编辑日期
     */
    public long modifiedDate;
    public String path;
    public int pisNum = 0;

    public int position;
    public int selectPosition;
    /**
     * 大小
     */
    public long size;
    /**
     * 缩略图
     */
    public String thumbnails;
    /**
     * 类型
     */
    public int type;

    /**
     * Subtracts this bean's date from the other's, so larger dates sort first: with this at 100
     * and other at 300 the result is 200, placing other ahead.
     */
    @Override
    public int compareTo(Object other) {
        return (int) (((ImageFolderBean) other).modifiedDate - modifiedDate);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        // Two beans of the same class match when their paths are equal, and other's path must not
        // be null here. Anything else falls to Object's identity test, which is already false at
        // this point.
        if (((ImageFolderBean) other).path.equals(path)) {
            return true;
        }
        return super.equals(other);
    }
}
