/*
 * Holds the data for one sticker: its id, index, image and package paths, file URL, alternate
 * image text, and its transform as scale factor, rotation and translation point. Every member is a
 * plain getter or setter, with no checks on what is stored.
 */
package com.meicam.nvcheez.edit;

import android.graphics.PointF;

public class StickerInfo
{
    private String m_id;
    private String m_index;
    private String m_imagePath;
    private String m_fileUrl;
    private String m_packagePath;
    private String m_image_alt;
    private float m_scaleFactor;
    private float m_rotation;
    private PointF m_translation;

    public StickerInfo()
    {
        // A new object reports scale factor -1, rotation 0 and null paths, URL and translation
        // until the setters run. The id, index and alternate text start at Java's default of null.
        m_scaleFactor = -1;
        m_rotation = 0;
        m_translation = null;
        m_imagePath = null;
        m_fileUrl = null;
        m_packagePath = null;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }

    public void setPackagePath(String packagePath)
    {
        m_packagePath = packagePath;
    }

    public String getPackagePath()
    {
        return m_packagePath;
    }

    public void setImagePath(String imagePath)
    {
        m_imagePath = imagePath;
    }

    public String getImagePath()
    {
        return m_imagePath;
    }

    public void setFileUrl(String fileUrl)
    {
        m_fileUrl = fileUrl;
    }

    public String getFileUrl()
    {
        return m_fileUrl;
    }

    public void setScaleFactor(float scaleFactor)
    {
        m_scaleFactor = scaleFactor;
    }

    public float getScaleFactor()
    {
        return m_scaleFactor;
    }

    public void setRotation(float rotation)
    {
        m_rotation = rotation;
    }

    public float getRotation()
    {
        return m_rotation;
    }

    public void setTranslation(PointF translation)
    {
        // Stores the caller's PointF itself, so later changes to that point are also seen through
        // getTranslation.
        m_translation = translation;
    }

    public PointF getTranslation()
    {
        return m_translation;
    }

    public void setImageAlt(String mImageAlt) { this.m_image_alt = mImageAlt; }

    public String getImageAlt() { return this.m_image_alt; }

    public void setIndex(String index) {
        m_index = index;
    }

    public String getIndex() {
        return m_index;
    }
}
