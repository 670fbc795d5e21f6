/*
 * One visitor entry in the list reply, filled from the server's JSON data.
 */
package com.cmcm.visitorlist.msg;

import java.io.Serializable;

/**
 *  访客列表的Bean
 */

public class VisitorListBean implements Serializable {
    public String uid;
    public long access_time;
    public String face;
    public String nickname;
    public int high_light_type;
    public int isFollower;

    /**
     * True only when the server flag equals 1; any other value counts as not following.
     */
    public final boolean isFollower() {
        return isFollower == 1;
    }
}
