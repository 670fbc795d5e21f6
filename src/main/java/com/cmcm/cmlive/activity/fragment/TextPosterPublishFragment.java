/*
 * Reuses the title-editing panel unchanged and only paints its root view the standard black colour
 * after the parent has built it.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class TextPosterPublishFragment extends TextPosterFragment
{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.standard_black));
        return rootView;
    }

    /**
     * Plain factory; as with the parent, the caller supplies the config arguments that
     * onCreateView reads.
     */
    public static TextPosterPublishFragment newPublishInstance() {
        return new TextPosterPublishFragment();
    }
}
