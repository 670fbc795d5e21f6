/*
 * Holds one tag's id, text, hex color and selection; getHexColor turns "ff00ff" into "#ff00ff".
 */
package com.cmcm.user.hostTag.model;

public class TagModel {
    public String tagId;
    public String tagName;//标签内容
    public String tagColor;//格式是 ff00ff 字符串
    public boolean selected;//是否是选中状态

    public final String getHexColor() {
        return "#" + this.tagColor;
    }
}
