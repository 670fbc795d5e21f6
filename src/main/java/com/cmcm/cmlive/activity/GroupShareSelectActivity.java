/*
 * Hosts a GroupShareSelectFragment as the whole content of a group-share screen. start() packs a
 * VideoDataInfo, a share type and a source into the launching intent. onCreate reads them back
 * under the same keys and hands them to the fragment.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.fragment.GroupShareSelectFragment;
import com.cmcm.shorts.R;

public class GroupShareSelectActivity extends BaseActivity{

    private int shareType;
    private VideoDataInfo videoInfo;
    private int source;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_share_select);
        // A missing "type" extra defaults to 8, and a missing "source" extra defaults to 0. These
        // keys must match the ones written in start().
        shareType = getIntent().getIntExtra("type", 8);
        videoInfo = getIntent().getParcelableExtra("data");
        source = getIntent().getIntExtra("source", 0);
        GroupShareSelectFragment groupShareSelectFragment = GroupShareSelectFragment.newInstance(videoInfo, shareType, source);
        // Replacing rather than adding the fragment leaves a single fragment in R.id.content.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, groupShareSelectFragment).commit();
    }

    /**
     * This is the intended entry point, because it writes exactly the extras that onCreate
     * expects.
     */
    public static void start(Context context, VideoDataInfo videoInfo, int type, int source) {
        Intent intent = new Intent();
        intent.setClass(context, GroupShareSelectActivity.class);
        intent.putExtra("data", videoInfo);
        intent.putExtra("type", type);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * Calls finish() after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
