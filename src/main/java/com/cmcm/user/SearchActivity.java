/*
 * Hosts a discover fragment and, on request, a search fragment layered over it in the same
 * container. showSearchFragment adds a fresh search fragment and hides the discover one. Back
 * press or showDiscoverFragment removes the search fragment and shows discover again, so
 * currentFragment decides what back does. On destroy it drops several HomePageDataMgr config
 * entries and reports the stay time. A touch-down outside a focused EditText hides the soft
 * keyboard.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.discovery.fragment.DiscoverFra;
import com.cmcm.discovery.fragment.DiscoverySearchFra;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;

public class SearchActivity extends BaseActivity {

    private Fragment currentFragment;
    private DiscoverFra discoverFragment;
    private DiscoverySearchFra searchFragment;
    private long openTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search);
        // Start time for the stay-time report sent in onDestroy.
        openTime = System.currentTimeMillis();

        discoverFragment = DiscoverFra.newInstance();
        currentFragment = discoverFragment;
        // Each onCreate adds a new DiscoverFra instance to the container.
        getSupportFragmentManager().beginTransaction().add(R.id.discover_fra_container, discoverFragment).show(discoverFragment).commit();
    }

    public static void start(Context context){
        Intent intent = new Intent();
        intent.setClass(context, SearchActivity.class);
        intent.putExtra("extra_override_pending_transition_oncreate_left", true);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears HomePageDataMgr config entries, two by exact key and three by key prefix.
        HomePageDataMgr.getInstance().removeConfig("49");
        HomePageDataMgr.getInstance().removeConfig("50");
        HomePageDataMgr.getInstance().removeConfigsByPrefix("52");
        HomePageDataMgr.getInstance().removeConfigsByPrefix("53");
        HomePageDataMgr.getInstance().removeConfigsByPrefix("54");
        // Stay time is reported in whole seconds by integer division, so 2500 ms is reported as 2.
        new BaseTracerImpl("shorts_discover_staytime").putLong("staytime", (System.currentTimeMillis() - openTime) / 1000).report();
    }

    @Override
    public void onBackPressed() {
        // From discover, back press does the default activity back. From search, it returns to
        // discover instead. With no current fragment, the press is ignored.
        if(currentFragment != null){
            if(currentFragment instanceof DiscoverFra){
                super.onBackPressed();
            } else if (currentFragment instanceof DiscoverySearchFra){
                showDiscoverFragment();
            }
        }
    }

    public final void showSearchFragment(){
        // A new search fragment is created on every call. The discover fragment is hidden rather
        // than removed, so its state stays in place.
        searchFragment = DiscoverySearchFra.newInstance();
        currentFragment = searchFragment;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.discover_fra_container, searchFragment)
                .show(searchFragment)
                .hide(discoverFragment)
                .commit();
    }

    public final void showDiscoverFragment(){
        currentFragment = discoverFragment;
        // The search fragment is removed, not just hidden, so the next showSearchFragment starts
        // from a fresh one.
        getSupportFragmentManager().beginTransaction()
                .show(discoverFragment)
                .hide(searchFragment)
                .remove(searchFragment)
                .commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();       // 得到当前页面的焦点,ps:有输入框的页面焦点一般会被输入框占据
            boolean isShouldHide = false;       // 判断用户点击的是否是输入框以外的区域
            // The hit test uses the focused EditText's bounds in window coordinates. The
            // comparisons are strict, so a touch exactly on an edge counts as outside and hides
            // the keyboard.
            if (v != null && v instanceof EditText) {
                int[] l = {0, 0};
                v.getLocationInWindow(l);
                int left = l[0],
                        top = l[1],
                        bottom = top + v.getHeight(),
                        right = left + v.getWidth();
                if (!(ev.getX() > left && ev.getX() < right
                        && ev.getY() > top && ev.getY() < bottom)) {
                    // 点击位置如果是EditText的区域，忽略它，不收起键盘。
                    isShouldHide = true;
                }
            }else{
                isShouldHide = false;
            }
            if(isShouldHide) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0); //隐藏键盘
                }
            }
            // 必不可少，否则所有的组件都不会有TouchEvent了
            return super.dispatchTouchEvent(ev);
        }
        // Events other than touch-down skip super.dispatchTouchEvent. They go straight to the
        // window, and fall back to onTouchEvent when nothing there handles them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
}
