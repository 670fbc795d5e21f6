package com.cmcm.dynamic.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.NoticePresenter;
import com.cmcm.dynamic.view.fragment.NoticeCommentFra;
import com.cmcm.dynamic.view.fragment.NoticeFollowFra;
import com.cmcm.dynamic.view.fragment.NoticeGiftFra;
import com.cmcm.dynamic.view.fragment.NoticeLikeFra;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.view.BO.MomentEntryMsgBO;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
    private List<Fragment> fragments = new ArrayList<>();
    private NoticePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private NoticeCommentFra commentFragment;
    private NoticeLikeFra likeFragment;
    private NoticeGiftFra giftFragment;
    private NoticeFollowFra followFragment;
    int currentTab = 0;
    long unreadCommentCount;
    long unreadLikeCount;
    long unreadGiftCount = 0;
    private long unreadFollowCount;
    private TextView commentUnreadNum;
    private TextView likeUnreadNum;
    private TextView followUnreadNum;
    private TextView giftUnreadNum;
    private View commentLine;
    private View likeLine;
    private View giftLine;
    private View followLine;

    private TextView commentTv;
    private TextView likeTv;
    private TextView followTv;
    private TextView giftTv;
    private boolean shouldClearUnread = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        fragments.clear();
        commentFragment = new NoticeCommentFra();
        fragments.add(commentFragment);
        likeFragment = new NoticeLikeFra();
        fragments.add(likeFragment);
        giftFragment = new NoticeGiftFra();
        fragments.add(giftFragment);
        followFragment = new NoticeFollowFra();
        fragments.add(followFragment);

        parseIntent();
        findViewById(R.id.titlebar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        ((TextView) findViewById(R.id.titlebar_right_tv)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.titlebar_title)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.reply_from_moment);
        ((TextView) findViewById(R.id.titlebar_right_iv)).setVisibility(View.GONE);

        commentUnreadNum = findViewById(R.id.comment_unread_num);
        likeUnreadNum = findViewById(R.id.like_unread_num);
        giftUnreadNum = findViewById(R.id.gift_unread_num);
        followUnreadNum = findViewById(R.id.follow_unread_num);
        commentLine = findViewById(R.id.comment_line);
        likeLine = findViewById(R.id.like_line);
        giftLine = findViewById(R.id.gift_line);
        followLine = findViewById(R.id.follow_line);

        findViewById(R.id.comment_layout).setOnClickListener(this);
        commentTv = findViewById(R.id.comment_tv);
        findViewById(R.id.like_layout).setOnClickListener(this);
        likeTv = findViewById(R.id.like_tv);
        findViewById(R.id.follow_layout).setOnClickListener(this);
        giftTv = findViewById(R.id.gift_tv);
        findViewById(R.id.gift_layout).setOnClickListener(this);
        followTv = findViewById(R.id.follow_tv);

        viewPager = findViewById(R.id.notice_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                currentTab = i;
                selectTab(i);
                if ((unreadCommentCount + unreadLikeCount + unreadGiftCount) > 0) {
                    MomentEntryMsgBO momentEntryMsgBO = new MomentEntryMsgBO();
                    momentEntryMsgBO.unreadCommentCount = unreadCommentCount;
                    momentEntryMsgBO.unreadLikeCount = unreadLikeCount;
                    momentEntryMsgBO.unreadGiftCount = unreadGiftCount;
                    NoticePresenter.getInstance().saveUnreadCount(momentEntryMsgBO);
                }
                if (i % 3 == 2) {
                    clearUnread();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        pagerAdapter = new NoticePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        switchTab(currentTab);
    }

    @Override
    public boolean parseIntent() {
        Intent i = getIntent();
        if (i != null) {
            currentTab = i.getIntExtra("open_tab", 0);
            unreadCommentCount = i.getLongExtra("unread_comment_count", 0);
            unreadLikeCount = i.getLongExtra("unread_like_count", 0);
            unreadGiftCount = i.getLongExtra("unread_gift_count", 0);

        }

        int followUnreadNumTemp = 0;
        if (MsgPresenter.getInstance().greetData != null && MsgPresenter.getInstance().greetData
                .size() > 0) {
            for (int j = 0; j < MsgPresenter.getInstance().greetData.size(); j++) {
                if (MsgPresenter.getInstance().greetData.getMsgAt(j).unreadCount > 0) {
                    followUnreadNumTemp++;
                }
            }
        }

        unreadFollowCount = followUnreadNumTemp;
        Bundle bundle = new Bundle();
        bundle.putString("unread_gift_count", "" + unreadGiftCount);
        giftFragment.setArguments(bundle);
        return super.parseIntent();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    final void finishWithResult() {
        setResult(RESULT_OK);
        finishActWithAnim();
    }

    public static final int SELECTED_COLOR = Color.parseColor("#FFFF42FF");
    public static final int UNSELECTED_COLOR = Color.parseColor("#80333333");

    final void selectTab(int index) {
        if (index < 0) {
            index = 0;
        } else if (index > 3) {
            index = 3;
        }

        if (index == 0) {
            commentTv.setTextColor(SELECTED_COLOR);
            likeTv.setTextColor(UNSELECTED_COLOR);
            followTv.setTextColor(UNSELECTED_COLOR);
            giftTv.setTextColor(UNSELECTED_COLOR);
            commentLine.setVisibility(View.VISIBLE);
            likeLine.setVisibility(View.GONE);
            followLine.setVisibility(View.GONE);
            giftLine.setVisibility(View.GONE);

            if (unreadLikeCount > 0) {
                likeUnreadNum.setVisibility(View.VISIBLE);
                likeUnreadNum.setText(unreadLikeCount < 100 ? String.valueOf(unreadLikeCount) : "...");
            } else {
                likeUnreadNum.setVisibility(View.GONE);
            }

            if (unreadGiftCount > 0) {
                giftUnreadNum.setVisibility(View.VISIBLE);
                giftUnreadNum.setText(unreadGiftCount < 100 ? String.valueOf(unreadGiftCount) : "...");
            } else {
                giftUnreadNum.setVisibility(View.GONE);
            }
            if (unreadFollowCount > 0) {
                followUnreadNum.setVisibility(View.VISIBLE);
                followUnreadNum.setText(unreadFollowCount < 100 ? String.valueOf(unreadFollowCount) : "...");
            } else {
                followUnreadNum.setVisibility(View.GONE);
            }
            commentUnreadNum.setVisibility(View.GONE);
            unreadCommentCount = 0;
        } else if (index == 1) {
            likeTv.setTextColor(SELECTED_COLOR);
            commentTv.setTextColor(UNSELECTED_COLOR);
            followTv.setTextColor(UNSELECTED_COLOR);
            giftTv.setTextColor(UNSELECTED_COLOR);
            commentLine.setVisibility(View.GONE);
            likeLine.setVisibility(View.VISIBLE);
            giftLine.setVisibility(View.GONE);
            followLine.setVisibility(View.GONE);
            if (unreadCommentCount > 0) {
                commentUnreadNum.setVisibility(View.VISIBLE);
                commentUnreadNum.setText(unreadCommentCount < 100 ? String.valueOf(unreadCommentCount) : "...");
            } else {
                commentUnreadNum.setVisibility(View.GONE);
            }
            if (unreadGiftCount > 0) {
                giftUnreadNum.setVisibility(View.VISIBLE);
                giftUnreadNum.setText(unreadGiftCount < 100 ? String.valueOf(unreadGiftCount) : "...");
            } else {
                giftUnreadNum.setVisibility(View.GONE);
            }
            if (unreadFollowCount > 0) {
                followUnreadNum.setVisibility(View.VISIBLE);
                followUnreadNum.setText(unreadFollowCount < 100 ? String.valueOf(unreadFollowCount) : "...");
            } else {
                followUnreadNum.setVisibility(View.GONE);
            }
            likeUnreadNum.setVisibility(View.GONE);
            unreadLikeCount = 0;
        } else if (index == 2) {
            followTv.setTextColor(UNSELECTED_COLOR);
            likeTv.setTextColor(UNSELECTED_COLOR);
            commentTv.setTextColor(UNSELECTED_COLOR);
            giftTv.setTextColor(SELECTED_COLOR);
            followLine.setVisibility(View.GONE);
            commentLine.setVisibility(View.GONE);
            likeLine.setVisibility(View.GONE);
            giftLine.setVisibility(View.VISIBLE);
            if (unreadCommentCount > 0) {
                commentUnreadNum.setVisibility(View.VISIBLE);
                commentUnreadNum.setText(unreadCommentCount < 100 ? String.valueOf(unreadCommentCount) : "...");
            } else {
                commentUnreadNum.setVisibility(View.GONE);
            }
            if (unreadLikeCount > 0) {
                likeUnreadNum.setVisibility(View.VISIBLE);
                likeUnreadNum.setText(unreadLikeCount < 100 ? String.valueOf(unreadLikeCount) : "...");
            } else {
                likeUnreadNum.setVisibility(View.GONE);
            }
            if (unreadFollowCount > 0) {
                followUnreadNum.setVisibility(View.VISIBLE);
                followUnreadNum.setText(unreadFollowCount < 100 ? String.valueOf(unreadFollowCount) : "...");
            } else {
                followUnreadNum.setVisibility(View.GONE);
            }
            giftUnreadNum.setVisibility(View.GONE);
            unreadGiftCount = 0;
        } else if (index == 3) {
            followTv.setTextColor(SELECTED_COLOR);
            likeTv.setTextColor(UNSELECTED_COLOR);
            commentTv.setTextColor(UNSELECTED_COLOR);
            giftTv.setTextColor(UNSELECTED_COLOR);
            followLine.setVisibility(View.VISIBLE);
            commentLine.setVisibility(View.GONE);
            likeLine.setVisibility(View.GONE);
            giftLine.setVisibility(View.GONE);
            if (unreadCommentCount > 0) {
                commentUnreadNum.setVisibility(View.VISIBLE);
                commentUnreadNum.setText(unreadCommentCount < 100 ? String.valueOf(unreadCommentCount) : "...");
            } else {
                commentUnreadNum.setVisibility(View.GONE);
            }
            if (unreadLikeCount > 0) {
                likeUnreadNum.setVisibility(View.VISIBLE);
                likeUnreadNum.setText(unreadLikeCount < 100 ? String.valueOf(unreadLikeCount) : "...");
            } else {
                likeUnreadNum.setVisibility(View.GONE);
            }
            if (unreadGiftCount > 0) {
                giftUnreadNum.setVisibility(View.VISIBLE);
                giftUnreadNum.setText(unreadGiftCount < 100 ? String.valueOf(unreadGiftCount) : "...");
            } else {
                giftUnreadNum.setVisibility(View.GONE);
            }
            followUnreadNum.setVisibility(View.GONE);
            unreadFollowCount = 0;
            shouldClearUnread = true;
        }
    }

    private void switchTab(int index) {
        if (pagerAdapter.getCount() > index) {
            viewPager.setCurrentItem(index);
            selectTab(index);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_layout:
                if (currentTab != 0) {
                    selectTab(0);
                    switchTab(0);
                }
                break;
            case R.id.like_layout:
                if (currentTab != 1) {
                    selectTab(1);
                    switchTab(1);
                }
                break;
            case R.id.gift_layout:
                if (currentTab != 2) {
                    selectTab(2);
                    switchTab(2);
                }
                break;
            case R.id.follow_layout:
                if (currentTab != 3) {
                    selectTab(3);
                    switchTab(3);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // 清除掉newfollower的未读标记
        clearUnread();
        super.finish();
    }

    final void clearUnread() {
        if (shouldClearUnread) {
            MsgPresenter.getInstance().loadMomentMessages();
            if (MsgPresenter.getInstance().greetData != null && MsgPresenter.getInstance().greetData
                    .size() > 0) {
                for (int j = 0; j < MsgPresenter.getInstance().greetData.size(); j++) {
                    //将所有的newfollower的角标都抹掉
                    MsgPresenter.getInstance().greetData.getMsgAt(j).unreadCount = 0;
                }
            }
            followFragment.refresh();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            boolean isShouldHideInput = false;
            if (v != null && (v instanceof EditText)) {
                int[] leftTop = {0, 0};
                v.getLocationInWindow(leftTop);
                int left = leftTop[0];
                int top = leftTop[1];
                int bottom = top + v.getHeight();
                int right = DimenUtils.getScreenWidth(this);
                if (ev.getX() > left && ev.getX() < right
                        && ev.getY() > top && ev.getY() < bottom) {
                    isShouldHideInput = false;
                } else {
                    isShouldHideInput = true;
                }
            }
            if (isShouldHideInput && giftFragment != null) {
                giftFragment.resetSelection();
                giftFragment.onVideoOpened();
            }
            return super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
            return onTouchEvent(ev);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (giftFragment != null && giftFragment.onBack()) {
                return true;
            }
            finish();
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    static final class NoticePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        public NoticePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public final Fragment getItem(int position) {
            if (fragments == null || fragments.isEmpty() || position < 0) {
                return null;
            }
            if (position >= getCount()) {
                return null;
            }
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments == null ? 0 : (fragments.isEmpty() ? 0 : fragments.size());
        }

        @Override
        public final void restoreState(Parcelable state, ClassLoader loader) {
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {
            }
        }
    }
}
