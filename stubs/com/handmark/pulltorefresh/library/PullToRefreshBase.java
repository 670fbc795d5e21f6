// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library; served only as an apklib of
// sources that need their own R, so not usable here): a small working pull-to-refresh container. It
// stacks a header label, the refreshable view and a footer label; dragging the view down past its top (or up
// past its end) by a threshold starts a refresh and calls the listener, onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private final int touchSlop;
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private boolean dragging;
    private float initialY;
    private float lastY;
    private boolean pullingFromStart;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 64dp pull starts a refresh here; the library takes the threshold from the size
        // of its header loading layout.
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        headerView = makeLabel(context);
        footerView = makeLabel(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView makeLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first item at its top edge. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its last item at its bottom edge. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void setRefreshing() {
        // Unlike the library, which does nothing when already refreshing, this runs startRefresh
        // again and calls the listener a second time.
        startRefresh(true);
    }

    /**
     * Resets at once, with no check of the refreshing flag and no scroll back; the library resets
     * only while refreshing and animates the return.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
        headerView.setPadding(0, 0, 0, 0);
        footerView.setPadding(0, 0, 0, 0);
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        TextView label = fromStart ? headerView : footerView;
        label.setText("Loading...");
        label.setPadding(0, 0, 0, 0);
        label.setVisibility(VISIBLE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private boolean canPull(float dy) {
        if (refreshing || mode == Mode.DISABLED || mode == Mode.MANUAL_REFRESH_ONLY) {
            return false;
        }
        if (dy > 0) {
            return mode.permitsPullFromStart() && isReadyForPullStart();
        }
        return dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                if (Math.abs(dy) > touchSlop && canPull(dy)) {
                    dragging = true;
                    pullingFromStart = dy > 0;
                    lastY = event.getY();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        float distance = (event.getY() - initialY) / FRICTION;
        TextView label = pullingFromStart ? headerView : footerView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                int pulled = (int) Math.max(0, pullingFromStart ? distance : -distance);
                label.setVisibility(VISIBLE);
                label.setText(pulled >= threshold ? "Release to refresh" : "Pull to refresh");
                label.setPadding(0, pulled / 2, 0, pulled / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                int total = (int) Math.max(0, pullingFromStart ? distance : -distance);
                // The library refreshes on release only when a refresh listener is set; here a
                // long enough release enters the refreshing state even with none.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && total >= threshold) {
                    startRefresh(pullingFromStart);
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return true;
        }
    }
}
