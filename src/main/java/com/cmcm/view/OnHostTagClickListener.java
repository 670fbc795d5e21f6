package com.cmcm.view;

/**
 * Listener kept by FlowHostTagLayout for taps on its tags.
 */
public interface OnHostTagClickListener {
}
