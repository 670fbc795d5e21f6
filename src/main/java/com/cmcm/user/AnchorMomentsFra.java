/*
 * Fragment that inflates a layout and tracks whether it is resumed; its click handler and
 * onViewCreated do nothing.
 */
package com.cmcm.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class AnchorMomentsFra extends Fragment implements View.OnClickListener {
    /**
     * True between onResume and onPause; each of those calls sets it.
     */
    private boolean resumed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View v = View.inflate(getActivity(), R.layout.letter_chat_choose_gift, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
