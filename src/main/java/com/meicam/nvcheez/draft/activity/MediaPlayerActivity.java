/*
 * Full-screen player page that takes a video path from its launch intent and plays it in a
 * MediaPlayerFragment placed in fl_container. launchActivity stores the path under key_video_path,
 * parseIntent reads it back, and showPlayerFragment passes it to the fragment under the same key.
 * A tap on the player surface comes back through clickOnSurface and closes the page.
 */
package com.meicam.nvcheez.draft.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.meicam.nvcheez.draft.fragment.MediaPlayerFragment;

public class MediaPlayerActivity extends BaseActivity implements MediaPlayerFragment.ClickListener{

    private String mVideoPath;
    private MediaPlayerFragment mPlayerFragment;


    public static void launchActivity(Context context,String videoPath) {
        Intent intent = new Intent(context,MediaPlayerActivity.class);
        intent.putExtra("key_video_path",videoPath);
        context.startActivity(intent);
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediaplayer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
        // Keeps the screen on while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // parseIntent must run first so that mVideoPath is set before the fragment is built; if
        // the extra is missing, the fragment receives a null path.
        parseIntent();
        showPlayerFragment(mVideoPath);
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            mVideoPath = intent.getStringExtra("key_video_path");
        }
        return super.parseIntent();
    }

    public void showPlayerFragment(String videoPath) {
        mPlayerFragment = new MediaPlayerFragment();
        mPlayerFragment.setClickListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("key_video_path", videoPath);
        mPlayerFragment.setArguments(bundle);

        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so calling this again swaps the
        // player instead of stacking a second one.
        mFragmentTransaction.replace(R.id.fl_container, mPlayerFragment);
        mFragmentTransaction.commit();
    }


    /**
     * 点击player
     * */
    @Override
    public void clickOnSurface() {
        finishActWithAnim();
    }


}
