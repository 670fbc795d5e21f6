/*
 * Screen for streaming from a computer: it shows the push address passed in by launch, offers to
 * mail it and links to a help page. launch stores the address under the upliveUrl extra, and
 * onCreate reads it back before building the views, so the address view is filled once, at
 * creation.
 */
package com.cmcm.record.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.util.AccountUtil;
import com.cmcm.view.LowMemImageView;

/**
 * Function:
 * 使用电脑直播时展示使用说明及需要的推流地址
 */

public class GamePcInstrutionsAct extends BaseActivity implements View.OnClickListener {
    private View pcTipRoot; // 电脑开播引导布局
    private View backButton;
    private TextView pushUrlView;
    private LowMemImageView shareButton;
    private TextView startLiveView;
    private String upliveUrl;//推流地址
    private TextView detailUrlView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uplive_prepare_pc_layout);
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the field stays null and the address view shows no text.
            upliveUrl = intent.getStringExtra("upliveUrl");
        }
        initViews();
    }

    private void initViews() {
        pcTipRoot = findViewById(R.id.pc_tip_root);
        pcTipRoot.setVisibility(View.VISIBLE);
        backButton = findViewById(R.id.pc_back);
        pushUrlView = (TextView) findViewById(R.id.tv_push_url);
        pushUrlView.setText(upliveUrl);
        shareButton = (LowMemImageView) findViewById(R.id.iv_pc_share);

        startLiveView = (TextView) findViewById(R.id.txt_pc_video_start_live);
        // The start-live control is hidden, because this screen only explains the setup.
        startLiveView.setVisibility(View.GONE);
        detailUrlView = (TextView)findViewById(R.id.tv_detail_url);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and underlines the help
        // text so it reads as a link.
        detailUrlView.setPaintFlags(detailUrlView.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

        backButton.setOnClickListener(GamePcInstrutionsAct.this);
        shareButton.setOnClickListener(GamePcInstrutionsAct.this);
        detailUrlView.setOnClickListener(GamePcInstrutionsAct.this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == shareButton) {
            // The mail goes to the user's own preferred address, with the push address in the
            // body, so it can be opened on the computer; ACTION_SENDTO with a mailto URI limits
            // the choice to mail apps.
            String[] sendTo = {AccountUtil.getPreferredEmail(this)};
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"
                    + AccountUtil.getPreferredEmail(this)));
            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
            intent.putExtra(Intent.EXTRA_SUBJECT, "URL address");
            intent.putExtra(Intent.EXTRA_TEXT, "URL address : " + upliveUrl);

            startActivity(intent);
        } else if(v == detailUrlView) {
            // Opens the help page in the in-app page viewer with an empty title.
            ActivityAct.openPageWithTitle(this, "http://www.streaming.example/app/faq/game.html", "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void launch(Context context, String upliveUrl) {
        Intent intent = new Intent(context, GamePcInstrutionsAct.class);
        intent.putExtra("upliveUrl", upliveUrl);
        context.startActivity(intent);
    }
}
