/*
 * Payload of one visitor-list reply: a page of visitor entries, the total visit count and a
 * next-page flag.
 */
package com.cmcm.visitorlist.msg;

import java.io.Serializable;
import java.util.List;

/**
 *  访客列表的主要数据
 */
public class VisitorListData implements Serializable {
    public List<VisitorListBean> list;
    private int access_count_add;
    public int access_count_total;
    public int hasnext;
}
