/*
 * Holds the settings of one timeline effect: in and out points, a float position, a name, a mode,
 * a color and a reverse flag. copy builds a new instance field by field, so a caller can change
 * the copy without touching the original.
 */
package com.meicam.nvcheez.edit;

public class TimeLineFxInfo {

    private long fxInPoint;
    private long fxOutPoint;
    /**
     * Starts at -1 until setTimelineFxPosition stores a value.
     */
    private float m_fxPosition = -1;
    private String m_name;
    private int m_fxmode;
    private int m_color;
    private boolean m_add_with_reverse;

    /**
     * Every field is a primitive or an immutable String, so this field-by-field copy shares no
     * mutable state with the source.
     */
    public TimeLineFxInfo copy() {
        TimeLineFxInfo timeLineFxInfo = new TimeLineFxInfo();
        timeLineFxInfo.m_fxmode = this.m_fxmode;
        timeLineFxInfo.m_fxPosition = m_fxPosition;
        timeLineFxInfo.m_name = this.m_name;
        timeLineFxInfo.fxInPoint = this.fxInPoint;
        timeLineFxInfo.fxOutPoint = this.fxOutPoint;
        timeLineFxInfo.m_color = this.m_color;
        timeLineFxInfo.m_add_with_reverse = this.m_add_with_reverse;
        return timeLineFxInfo;
    }

    public void setTimeFxMode(int fxmode)
    {
        m_fxmode = fxmode;
    }

    public int getTimeFxMode()
    {
        return m_fxmode;
    }

    public float getTimelineFxPosition()
    {
        return m_fxPosition;
    }

    public void setTimelineFxPosition(float position)
    {
        m_fxPosition = position;
    }

    public void setName(String _name)
    {
        m_name = _name;
    }

    public String getName() {
        return m_name;
    }

    public long getInPoint() {
        return fxInPoint;
    }

    public void setInPoint(long fxInPoint) {
        this.fxInPoint = fxInPoint;
    }

    public long getOutPoint() {
        return fxOutPoint;
    }

    public void setOutPoint(long fxOutPoint) {
        this.fxOutPoint = fxOutPoint;
    }

    public void setColor(int color){
        this.m_color = color;
    }

    public int getColor() {
        return this.m_color;
    }

    public boolean isAddWithReverse() {
        return m_add_with_reverse;
    }

    /**
     * Despite its name, this is the setter for m_add_with_reverse; the no-argument overload above
     * reads it.
     */
    public void isAddWithReverse(boolean addReverse) {
        this.m_add_with_reverse = addReverse;
    }
}
