/*
 * Shows one of four notice fragments inside a single activity, chosen by the "type" string extra
 * that startNoticeList puts on the intent. The type is compared with the toString values of four
 * VideoShortActivity.TAG constants, and the same string is used as the fragment's tag. On first
 * creation the fragment is added under that tag. After a restore, the fragment manager already
 * holds the old fragment, so it is looked up by tag instead.
 */
package com.cmcm.dynamic.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.view.fragment.NoticeAtFra;
import com.cmcm.dynamic.view.fragment.NoticeCommentFra;
import com.cmcm.dynamic.view.fragment.NoticeFollowFra;
import com.cmcm.dynamic.view.fragment.NoticeLikeFra;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;

public class NoticeListActivity extends BaseActivity {
    private String fragmentType = "";
    private Fragment currentFragment = null;

    /**
     * The type passed here must equal one of the four TAG strings that onCreate checks, or
     * onCreate throws IllegalArgumentException.
     */
    public static void startNoticeList(Context context, String type) {
        Intent intent = new Intent();
        intent.setClass(context, NoticeListActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticelist);
        Intent intent = getIntent();
        // The "type" extra must be present, because equals is called on it directly.
        this.fragmentType = intent.getStringExtra("type");
        if (this.fragmentType.equals(VideoShortActivity.TAG.MESSAGE_FANS.toString())) {
            this.currentFragment = new NoticeFollowFra();
        } else if (this.fragmentType.equals(VideoShortActivity.TAG.MESSAGE_LIKES.toString())) {
            this.currentFragment = new NoticeLikeFra();
        } else if (this.fragmentType.equals(VideoShortActivity.TAG.MESSAGE_COMMENT.toString())) {
            this.currentFragment = new NoticeCommentFra();
        } else if (this.fragmentType.equals(VideoShortActivity.TAG.MESSAGE_AT.toString())) {
            this.currentFragment = new NoticeAtFra();
        } else {
            throw new IllegalArgumentException("wrong fragment type");
        }
        // With no saved state, the new fragment is added under the type tag. After recreation the
        // fragment manager has already restored the old one, so the instance built above is not
        // added. That avoids a second copy on top of the first, and currentFragment points at the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, this.currentFragment, this.fragmentType).commit();
        } else {
            this.currentFragment = getSupportFragmentManager().findFragmentByTag(this.fragmentType);
        }
    }
}
