/*
 * Plain holder pairing a text string with an int colour; it has no behaviour beyond its getters
 * and setters.
 */
package com.meicam.nvcheez.edit;

public class EditTextInfo 
{
    private String      m_text;
    private int         m_color;

    public void setText(String text)
    {
        m_text = text;
    }

    public String getText()
    {
        return m_text;
    }

    public void setColor(int colorId)
    {
        m_color = colorId;
    }

    public int getColor()
    {
        return m_color;
    }
}
