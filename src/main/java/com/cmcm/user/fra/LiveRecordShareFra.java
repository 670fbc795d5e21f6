/*
 * Share screen built on ShareBaseFragment. It only supplies its own layout, and the rest of its
 * behavior comes from the base class.
 */
package com.cmcm.user.fra;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.fragment.ShareBaseFragment;
import com.cmcm.shorts.R;

public class LiveRecordShareFra extends ShareBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container.
        return inflater.inflate(R.layout.fra_live_record_share, container, false);
    }
}
