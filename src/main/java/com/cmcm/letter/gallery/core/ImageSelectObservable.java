/*
 * Process-wide holder for the gallery's selection state: one lazily created instance owns four
 * lists of image beans that different screens read and change directly. getInstance creates it
 * under a class lock on first use and returns that same object afterwards.
 */
package com.cmcm.letter.gallery.core;

import com.cmcm.letter.gallery.bean.ImageFolderBean;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectObservable {
    public static Object lock = new Object();
    private static ImageSelectObservable instance = null;
    /**
     * 已经选中的图片文件夹
     */
    public List<ImageFolderBean> selectedFolders;
    /**
     * 已经选中的图片
     */
    public List<ImageFolderBean> selectedImages;
    /**
     * 要预览的图片
     */
    public List<ImageFolderBean> previewImages;
    /**
     * 所有的图片
     */
    public List<ImageFolderBean> allImages;

    /**
     * Each list starts empty rather than null, so callers can add to it without checks.
     */
    private ImageSelectObservable() {
        selectedFolders = new ArrayList<ImageFolderBean>();
        selectedImages = new ArrayList<ImageFolderBean>();
        previewImages = new ArrayList<ImageFolderBean>();
        allImages = new ArrayList<ImageFolderBean>();
    }

    // 单例方法
    public static ImageSelectObservable getInstance() {
        if (instance == null) {
            synchronized (ImageSelectObservable.class) {
                if (instance == null) {
                    instance = new ImageSelectObservable();
                }
            }
        }
        return instance;
    }

}
