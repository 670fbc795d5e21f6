/*
 * Extends ListView with a footer row holding a progress bar, a way to swap that footer for a
 * protocol text footer with tappable links, and detection of flings at either end of the list.
 * setOnPullToRefreshListener adds a scroll listener that caches the first visible position,
 * visible count and total count. It also adds a touch listener that feeds a GestureDetector, whose
 * fling callback reads that cache to call onTop or onBottom. The host calls onRefresh(true) or
 * onRefresh(false) to show or hide the footer spinner.
 */
package com.meicam.nvcheez.utils.pageView;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class PullListView extends ListView {
    /**
     * These hold the latest values from onScroll, so the fling callback, which gets no list
     * position, can tell whether the list is at its top or bottom.
     */
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private LinearLayout m_progressFooter;
    private LinearLayout  m_protocolFooter;
    private TextView m_protocolTextView;
    private ProgressBar m_footProgressBar;
    private OnPullToRefreshListener mOnPullToRefreshListener = null;
    private Context context;
    public PullListView(Context context) {
        super(context);
        this.context = context;
        addListViewFooterView();

    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addListViewFooterView();

    }

    /**
     * Sets both a scroll and a touch listener, replacing any set earlier on this list; end
     * detection only starts after this call.
     */
    public void setOnPullToRefreshListener(OnPullToRefreshListener onPullToRefreshListener){
        mOnPullToRefreshListener = onPullToRefreshListener;

        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                PullListView.this.firstVisibleItem = firstVisibleItem;
                PullListView.this.visibleItemCount = visibleItemCount;
                PullListView.this.totalItemCount = totalItemCount;
            }
        });

        //listView手势监听
        GestureDetector mGestureDetector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        //滑动（view被fling后的视图）到达顶部
                        if (velocityY > 0 && firstVisibleItem == 0) {
                            // A downward fling (positive velocityY) while row 0 is the first
                            // visible row counts as reaching the top.
                            mOnPullToRefreshListener.onTop();
                        }

                        //滑动（view被fling后的视图）到达底部
                        if (velocityY < 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                            // An upward fling counts as reaching the bottom when the visible
                            // window ends at the total; for example, first 7, visible 3 and total
                            // 10 gives 7 + 3 == 10.
                            mOnPullToRefreshListener.onBottom();
                        }

                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener's callbacks all return false, so the detector never consumes the
                // touch and ListView still scrolls normally.
                return mGestureDetector.onTouchEvent(event);
            }
        });


    }

    private void addListViewFooterView()
    {
        // The footer is inflated without a parent, so layout parameters on the XML root element
        // are dropped.
        m_progressFooter = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.nv_progress_foot_view,null);
        m_footProgressBar = m_progressFooter.findViewById(R.id.listview_footview_progressBar);
        this.addFooterView(m_progressFooter);
    }

    public void showProtocol()
    {
        // The spinner footer is removed first so the protocol text is the only footer;
        // LinkMovementMethod makes links in that text respond to taps.
        this.removeFooterView(m_progressFooter);
        m_protocolFooter = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.nv_protocol_foot_view,null);
        m_protocolTextView =  m_protocolFooter.findViewById(R.id.protocolTextView);
        m_protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        this.addFooterView(m_protocolFooter);
    }

    /**
     * true shows the spinner; false hides it as INVISIBLE, which keeps the footer's height so rows
     * do not shift.
     */
    public void onRefresh(boolean onRefreshState)
    {
        if(onRefreshState)
        {
            showProgress();
        }
        else
        {
            closeProgress();
        }
    }

    private void showProgress(){
        if(m_footProgressBar != null){
            m_footProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void closeProgress(){
        if(m_footProgressBar != null){
            m_footProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnPullToRefreshListener {
        void onTop();
        void onBottom();
    }
}
