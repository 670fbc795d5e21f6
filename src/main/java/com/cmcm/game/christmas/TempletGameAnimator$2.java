/*
 * Click handler that opens the event web page, with the device country code appended as a query
 * parameter, but only while the owning animator is expanded and its delegate can supply an
 * activity.
 */
package com.cmcm.game.christmas;

import android.view.View;

import com.cmcm.GlobalEnv;
import com.cmcm.notification.ActivityAct;

public final class TempletGameAnimator$2 implements View.OnClickListener {
    final TempletGameAnimator animator;

    public TempletGameAnimator$2(TempletGameAnimator gameAnimator) {
        this.animator = gameAnimator;
    }

    @Override
    public final void onClick(View v) {
        if (this.animator.isCollapsed == false && this.animator.delegate != null && this.animator.delegate.getActivity2() != null) {
            ActivityAct.openPage(this.animator.delegate.getActivity2(),"http://www.app.example/activity/2017/ramadan/index.html?country_code=" + GlobalEnv.getCountryCode(), false);
        }
    }
}
