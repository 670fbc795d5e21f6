/*
 * Body point data; nothing here keeps pointCount equal to points.length.
 */
package com.cmcm.bodydance.utils.model;

public class STMobileBodyInfo {
    public int pointCount;
    public STPoint[] points;
}
