/*
 * A single tappable tag tile on the home page. It inflates an image and a text label. On click it
 * opens a list screen chosen by tagInfo.type and reports a "shorts_function_click" event. The
 * fields are public and are filled in by the caller; onClick reads tagInfo only at tap time.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.homepage.bo.FeatureTagBo;
import com.cmcm.homepage.view.card.activity.GenderVideoListActivity;
import com.cmcm.homepage.view.card.activity.TalentVideoListActivity;
import com.cmcm.record.game.GameVideoListActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.global.view.GlobalListNewActivity;

/**
 * 首页功能标签区域，每个Item的封装
 */
public class FeatureTagItemView extends LinearLayout implements View.OnClickListener {

    private Context context;
    /**
     * Must be set before a tap does anything; while it is null, taps are ignored.
     */
    public FeatureTagBo tagInfo;
    public RoundImageView tagImage;
    public TextView tagDesc;


    public FeatureTagItemView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_feature_tag_item, this);
        this.tagImage = findViewById(R.id.tag_img);
        this.tagDesc = findViewById(R.id.tag_desc);
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (tagInfo == null) {
                return;
            }
            // The tracked click code is not the same as the type, e.g. type 2 reports 3 and type 6
            // reports 2. Types 5 and 6 open the same screen with 25 or 26. Any type outside 1–6
            // opens nothing and reports nothing.
            switch (tagInfo.type) {
                case 1:
                    VideoShortActivity.startWithType(context, (byte) 1);
                    trackClick(1);
                    break;
                case 2:
                    GlobalListNewActivity.start(context, System.currentTimeMillis());
                    trackClick(3);
                    break;
                case 3:
                    GameVideoListActivity.start(context, 5);
                    trackClick(5);
                    break;
                case 4:
                    TalentVideoListActivity.start(context);
                    trackClick(4);
                    break;
                case 5:
                    GenderVideoListActivity.start(context, 25);
                    trackClick(6);
                    break;
                case 6:
                    GenderVideoListActivity.start(context, 26);
                    trackClick(2);
                    break;
            }
        }
    }

    /**
     * Builds a new tracer for each click, with page always 1 and click set to the code passed in.
     */
    private static void trackClick(int click) {
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_function_click");
        tracer.putInt("page", 1).putInt("click", click).report();
    }
}
