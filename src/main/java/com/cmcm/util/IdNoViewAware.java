package com.cmcm.util;

import android.text.TextUtils;

import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

public class IdNoViewAware extends NonViewAware {
    public int cacheKeyId;

    /**
     * Returns cacheKeyId when it is set, otherwise an id derived from the image uri.
     */
    @Override
    public final int getId() {
        // A cacheKeyId of 0 counts as unset. With no uri either, super.hashCode() is used instead.
        return this.cacheKeyId != 0 ? this.cacheKeyId : (TextUtils.isEmpty(this.imageUri) ? super.hashCode() : this.imageUri
                .hashCode());
    }

    protected IdNoViewAware() {
        super(null, null);
    }
}
