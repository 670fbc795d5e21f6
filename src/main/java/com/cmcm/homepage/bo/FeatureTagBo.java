/*
 * Holds one feature tag's name, type, description, url, icon, area and navigation page;
 * isKnownType accepts only type codes 1 through 6.
 */
package com.cmcm.homepage.bo;

/**
 * 特色标签结构
 */

public class FeatureTagBo {
    public String name;
    public int type;
    public String description;
    public String url;
    public String icon;
    public String area;
    /** The navigation page the tag opens. */
    public String navigationId;

    final public boolean isKnownType()
    {
        return type == 1 || type == 2 ||
                type == 3 || type == 4
                || type == 5 || type == 6;
    }
}
