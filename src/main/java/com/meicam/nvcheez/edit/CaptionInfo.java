/*
 * Plain holder for one caption's text and placement (scale factor, anchor, rotation, translation),
 * with a getter and setter for each and no other logic.
 */
package com.meicam.nvcheez.edit;

import android.graphics.PointF;

public class CaptionInfo {

    /**
     * Defaults are scale -1, null points and rotation 0. setAnchor and setTranslation keep the
     * caller's PointF itself, so later changes to that object show here.
     */
    public CaptionInfo() {
        m_text = null;
        m_scaleFactor = -1;
        m_anchor = null;
        m_rotation = 0.0f;
        m_translation = null;
    }

    public void setText(String text) { m_text = text; }
    public String getText() { return m_text; }

    public void setScaleFactor(float scaleFactor) { m_scaleFactor = scaleFactor; }
    public float getScaleFactor() { return m_scaleFactor; }

    public void setAnchor(PointF pointF) { m_anchor = pointF; }
    public PointF getAnchor() {return m_anchor;}

    public void setRotation(float rotation) { m_rotation = rotation; }
    public float getRotation() { return m_rotation; }

    public void setTranslation(PointF pointF) {m_translation = pointF;}
    public PointF getTranslation() {return m_translation;}


    private String m_text;
    private float m_scaleFactor;
    private PointF  m_anchor;
    private float m_rotation;
    private PointF m_translation;
}
