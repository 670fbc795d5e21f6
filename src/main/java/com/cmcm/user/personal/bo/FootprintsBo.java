/*
 * Plain data holder for one footprint record; two instances are equal exactly when their
 * footprintId strings match, and two null ids also count as equal.
 */
package com.cmcm.user.personal.bo;

import android.text.TextUtils;

public class FootprintsBo {

    public String footprintId;
    public int type;
    public String content;
    public long timestamp;
    public String location;
    public String remark;
    public long duration;
    public int count;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FootprintsBo) {
            return TextUtils.equals(this.footprintId, ((FootprintsBo) obj).footprintId);
        }
        return false;
    }
}
