/*
 * Hosts a tabbed pager with one GameVideoFra per game type, preceded by an "all" tab at index 0,
 * under a collapsible app bar. In onCreate the type list comes from GameTypeListManager's cache
 * or, when that is empty, from a server request whose callback is moved onto the main thread;
 * initPager then builds the adapter and binds the tabs. offsetListener stores the app bar's
 * vertical offset and enables pull-to-refresh on the current page only when the bar is fully
 * expanded. snapAppBar uses that stored offset to settle the bar fully open or fully closed after
 * a touch ends or while a page scrolls.
 */
package com.cmcm.record.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.behavior.FlingBehavior;
import com.cmcm.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class GameVideoListActivity extends BaseActivity {
    ViewPager viewPager;
    List<GameType> gameTypes;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private FlingBehavior flingBehavior;
    private ImageView backButton;
    /**
     * Last offset reported by offsetListener: 0 when the app bar is fully expanded and negative as
     * it collapses.
     */
    private int verticalOffset;
    private MyPagerAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    private int source;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_video_list);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(offsetListener);
        // Requires the app bar's layout behavior to be a FlingBehavior; any other behavior throws
        // ClassCastException here.
        flingBehavior = (FlingBehavior) ((CoordinatorLayout.LayoutParams)
                appBarLayout.getLayoutParams()).getBehavior();
        flingBehavior.setOnMotionEventListener(new FlingBehavior.OnMotionEventListener() {
            @Override
            public void onMotionEvent(MotionEvent event) {
                switch (event.getAction()) {
                    // When a drag on the app bar ends or is cancelled, the bar snaps to a resting
                    // state and paging is switched back on. viewPager must be a CustomViewPager
                    // for that cast to succeed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        snapAppBar();
                        ((CustomViewPager) viewPager).setPagingEnabled(true);
                        break;
                    }
                }
            }
        });
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.game_view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called over and over while a page swipe moves, so the app bar keeps being
                // snapped during tab changes.
                snapAppBar();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout = (SmartTabLayout) findViewById(R.id.tabs);

        // If checkNetwork() returns false, gameTypes stays null and initPager is never called, so
        // no tabs appear.
        if (checkNetwork()) {
            gameTypes = new ArrayList<>();
            GameTypeListManager manager = GameTypeListManager.getInstance();
            ArrayList<GameType> cachedTypes = manager.gameTypes;
            // Use the cached type list if present, otherwise request it from the server
            if (cachedTypes != null && cachedTypes.size() > 0) {
                gameTypes.addAll(cachedTypes);
                // The cached list is copied into a new list, so inserting the "all" tab leaves the
                // manager's list unchanged.
                gameTypes.add(0, new GameType(getResources().getString(R.string.live_game_game_type_all)));
                initPager();
            } else {
                manager.getGameTypes(new AsyncActionCallback() {
                    @Override
                    public void onResult(final int code, final Object extra) {
                        // Posting runs the list update and initPager on the main thread, where the
                        // pager and tab views are touched.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The "all" tab and initPager run whatever the result. A failed or
                                // empty request still yields a pager with the single "all" tab,
                                // and a reply with 3 types gives 4 tabs.
                                if (code == 1) {
                                    if (extra != null && extra instanceof GameTypeListMessage.Result) {
                                        GameTypeListMessage.Result result = (GameTypeListMessage.Result) extra;
                                        if (result.types != null && result.types.size() > 0) {
                                            gameTypes.addAll(result.types);
                                        }
                                    }
                                }
                                gameTypes.add(0, new GameType(getResources().getString(R.string.live_game_game_type_all)));
                                initPager();
                            }
                        });

                    }
                });
            }
        }

        Intent callerIntent = getIntent();
        if (null != callerIntent) {
            // Defaults to 1 when the extra is absent. start passes its argument through, and
            // createIntent uses 4.
            source = callerIntent.getIntExtra("source", 1);
        }
        // The page-view report is sent only while the activity is neither finishing nor destroyed.
        if (!this.isFinishing()) {
            if (isDestroyed()) {
                return;
            }
            new BaseTracerImpl("shorts_game_page").putInt("source", source).report();
        }

    }

    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            GameVideoListActivity.this.verticalOffset = verticalOffset;
            if (pagerAdapter != null) {
                MyPagerAdapter adapter = pagerAdapter;
                int position = viewPager.getCurrentItem();
                GameVideoFra fragment = null;
                // Skips the update when the current position has no stored fragment, since
                // SparseArray.get returns null for positions getItem has not stored.
                if (adapter.fragments != null && adapter.fragments.size() != 0 && position >= 0 && position <= adapter.fragments.size() - 1) {
                    fragment = adapter.fragments.get(position);
                }
                if (fragment != null) {
                    // Only the current page's fragment is updated, and its refresh is enabled only
                    // at offset 0, so a refresh can start only while the bar is fully expanded.
                    boolean isTop = verticalOffset == 0;
                    if (fragment.refreshLayout != null) {
                        fragment.refreshLayout.setEnabled(isTop);
                    }
                }
            }
        }
    };



    public final void snapAppBar() {
        // With height 144 px, half is 72: an offset of -100 (abs 100 ≥ 72) animates to -144,
        // closing the bar, and -30 (abs 30 < 72) animates to 0, opening it. An offset of 0 also
        // takes the open branch.
        final int height = DimenUtils.dpToPx(48.0F);
        if (verticalOffset != 0 && Math.abs(verticalOffset) >= height / 2) {
            //close
            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, -height);
        } else if (Math.abs(verticalOffset) != height && Math.abs(verticalOffset) < height / 2){
            //open
            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, 0);
        }
    }



    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled by getItem with each fragment it creates, keyed by position, and a later getItem
         * for the same position replaces the entry.
         */
        SparseArray<GameVideoFra> fragments = new SparseArray<>();
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return gameTypes.get(position).name;
        }

        @Override
        public int getCount() {
            return gameTypes.size();
        }

        @Override
        public final Fragment getItem(int position) {
            GameVideoFra fragment = GameVideoFra.newInstance(gameTypes.get(position).typeId);
            fragments.put(position, fragment);
            return fragment;
        }
    }

    final void initPager() {
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, along with their fragments
        // and loaded lists.
        viewPager.setOffscreenPageLimit(2);
        // 4 dp converted to pixels for the current screen density.
        final int pageMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        tabLayout.setViewPager(viewPager);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void start(Context context, int source) {
        Intent intent = new Intent(context, GameVideoListActivity.class);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context) {
        Intent intent = getBaseIntent(context, GameVideoListActivity.class);
        intent.putExtra("source", 4);
        return intent;
    }
}
