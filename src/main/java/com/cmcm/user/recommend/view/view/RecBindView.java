/*
 * Shows a bind prompt card inflated in the constructor and passes taps on its small card container
 * to an optional OnBindClickListener.
 */
package com.cmcm.user.recommend.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cmcm.shorts.R;

/**
 * 绑定提示
 */
public class RecBindView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private View cardContainer;

    private OnBindClickListener listener;

    /**
     * Only a Context constructor exists, so LayoutInflater cannot create this view from XML, which
     * needs a Context and AttributeSet constructor; it must be built in code.
     */
    public RecBindView(Context context) {
        super(context, null, 0);

        this.context = context;
        
        LayoutInflater.from(context).inflate(R.layout.view_recommend_bind, this);

        cardContainer = findViewById(R.id.small_card_container);
        cardContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.small_card_container:
                if (listener != null) {
                    listener.onBindClick();
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes taps do nothing.
     */
    public void setOnBindClickListener(OnBindClickListener listener) {
        this.listener = listener;
    }

    public interface OnBindClickListener {
        void onBindClick();
    }
}
