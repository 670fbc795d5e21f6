/*
 * Dialog click listener tied to one props bean. A press first reports buy action 1 with an empty
 * status for that bean, then passes the adapter and the bean to access$5900.
 */
package com.cmcm.bodydance.adapter;

import android.content.DialogInterface;

import com.cmcm.bodydance.msg.bean.DancePropsBean;

final class DancePropsViewAdapter$4 implements DialogInterface.OnClickListener {
    final DancePropsBean bean;
    final DancePropsViewAdapter adapter;

    DancePropsViewAdapter$4(DancePropsViewAdapter dancePropsViewAdapter, DancePropsBean dancePropsBean) {
        this.adapter = dancePropsViewAdapter;
        this.bean = dancePropsBean;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        DancePropsViewAdapter.reportBuyAction(1, this.bean, "");
        DancePropsViewAdapter.access$5900(this.adapter, this.bean);
    }
}
