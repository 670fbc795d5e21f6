/*
 * Builds its whole view in code: a NestedScrollView holding one AncPersonalHeaderLayout for the
 * uid that newInstance wrote into the arguments.
 */
package com.cmcm.user;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.AncPersonalHeaderLayout;

/**
 * The "personal" page of a profile beside its moments: the user's counts, top fans, guardian and
 * recommendations (AncPersonalHeaderLayout), scrolling inside the profile's pager.
 */
public class AncPersonalFragment extends BaseFra {
    private String uid;

    public static AncPersonalFragment newInstance(String uid, int pageCode) {
        AncPersonalFragment fragment = new AncPersonalFragment();
        Bundle args = new Bundle();
        args.putString("mUid", uid);
        args.putInt("dataCode", pageCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // uid stays null when the fragment was made without arguments, and the header is then
            // built with null.
            uid = getArguments().getString("mUid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // NestedScrollView lets the header scroll vertically and take part in nested scrolling
        // with the profile's pager around it.
        NestedScrollView scrollView = new NestedScrollView(inflater.getContext());
        // Full width with wrap-content height, so the header's own content decides how far the
        // page scrolls.
        scrollView.addView(new AncPersonalHeaderLayout(inflater.getContext(), uid),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }
}
