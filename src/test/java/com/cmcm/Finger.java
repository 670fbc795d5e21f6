package com.cmcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.letter.MsgTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * Pressing as a finger does, and looking at a screen as a user sees it: a pressed view must be shown, have a size and lie
 * inside its window (a scrolling parent brings it in), and take the touch sent at its centre to the window's root; a
 * checked screen or dialog may hold no shown control or list with items that is 0 px or outside its window (outside a
 * scrolling parent), no shown control with a click that shows neither a word nor a picture (its own or a shown child's;
 * a flat colour fill is no picture, a shape is), and no text that is a view id's or a string resource's own name.
 */
public final class Finger {
    private Finger() {
    }

    /** Lets the main looper run until the window is laid out. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A drag from (x, y) in the activity's window: DOWN, three moves of dy each, then UP, sent to its window's root. */
    public static void drag(Activity activity, float x, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 4; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 10 * step, action, x, y + dy * Math.min(step, 3), 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A touch, DOWN then UP, at the centre of the view's shown part, sent to its window's root. */
    public static void press(View view) {
        idle();
        String name = name(view);
        assertTrue(name + " is not shown", view.isShown());
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown) && inScroller(view)) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            idle();
        }
        assertTrue(name + " has no size (" + view.getWidth() + "x" + view.getHeight() + ")",
                view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " lies outside its window", view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        boolean[] took = {false};
        String taker = "";
        try {
            Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfo.setAccessible(true);
            Object info = getListenerInfo.invoke(view);
            Field touchListener = info.getClass().getDeclaredField("mOnTouchListener");
            touchListener.setAccessible(true);
            View.OnTouchListener own = (View.OnTouchListener) touchListener.get(info);
            view.setOnTouchListener((v, event) -> {
                took[0] = true;
                return own != null && own.onTouch(v, event);
            });
            try {
                View root = view.getRootView();
                long now = SystemClock.uptimeMillis();
                float x = shown.exactCenterX();
                float y = shown.exactCenterY();
                root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                Field target = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
                target.setAccessible(true);
                for (View at = root; !took[0]; ) { // the view that took the touch instead, to name it
                    Object next = at instanceof ViewGroup ? target.get(at) : null;
                    if (next == null) {
                        taker = at == root ? "no view" : name(at);
                        break;
                    }
                    Field child = next.getClass().getDeclaredField("child");
                    child.setAccessible(true);
                    at = (View) child.get(next);
                }
                root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            } finally {
                touchListener.set(info, own);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        assertTrue(name + " did not take the touch at its centre (" + taker + " took it)",
                took[0] || !view.isEnabled());
        // a list turns the tap into an item click once its pressed state has shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        idle();
    }

    /** meantBlank: the ids of tap areas that the code keeps blank on purpose (hidden debug taps). */
    public static void check(Activity activity, int... meantBlank) {
        check(activity.getWindow().getDecorView(), meantBlank);
    }

    public static void check(Dialog dialog) {
        assertTrue("the dialog is not showing", dialog.isShowing());
        check(dialog.getWindow().getDecorView());
    }

    /** Fails on the shown controls and filled lists under root that a finger can't reach, and on name-texts. */
    public static void check(View root, int... meantBlank) {
        List<String> problems = new ArrayList<>();
        for (int wait = 0; wait < 30 && (wait == 0 || !problems.isEmpty()); wait++) { // pictures load on other threads
            if (wait > 0) {
                LockSupport.parkNanos(100_000_000L);
            }
            idle();
            problems.clear();
            collect(root, problems, meantBlank);
            for (String text : MsgTestSupport.idNames(root)) {
                problems.add("a text that is a name: \"" + text + "\"");
            }
        }
        assertEquals("what the user can't see or press", new ArrayList<String>(), problems);
    }

    private static void collect(View view, List<String> problems, int[] meantBlank) {
        if (!view.isShown()) {
            return;
        }
        if (view.hasOnClickListeners() || items(view) > 0) {
            Rect shown = new Rect();
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                problems.add(name(view) + " is " + view.getWidth() + "x" + view.getHeight() + " px");
            } else if (!(view.getGlobalVisibleRect(shown) && !shown.isEmpty()) && !inScroller(view)) {
                problems.add(name(view) + " lies outside its window");
            } else if (view.hasOnClickListeners() && !showsWordOrPicture(view)
                    && !Arrays.stream(meantBlank).anyMatch(id -> id == view.getId())) {
                problems.add(name(view) + " shows neither a word nor a picture");
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), problems, meantBlank);
        }
    }

    private static boolean showsWordOrPicture(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        if (picture(view.getBackground())) {
            return true;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            for (Drawable drawable : text.getCompoundDrawables()) {
                if (picture(drawable)) {
                    return true;
                }
            }
            return text.getText().toString().trim().length() > 0
                    || (text.getHint() != null && text.getHint().toString().trim().length() > 0);
        }
        if (view instanceof ImageView) {
            return picture(((ImageView) view).getDrawable());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsWordOrPicture(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean picture(Drawable drawable) {
        Drawable current = drawable == null ? null : drawable.getCurrent();
        return current != null && !(current instanceof ColorDrawable)
                && (!(current instanceof BitmapDrawable) || ((BitmapDrawable) current).getBitmap() != null);
    }

    private static int items(View view) {
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            return adapter == null ? 0 : adapter.getCount();
        }
        if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView.Adapter<?> adapter =
                    ((android.support.v7.widget.RecyclerView) view).getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
        return 0;
    }

    private static boolean inScroller(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            String kind = parent.getClass().getName();
            if (parent instanceof AdapterView || parent instanceof android.support.v7.widget.RecyclerView
                    || parent instanceof android.support.v4.view.ViewPager || kind.contains("ScrollView")
                    || parent instanceof android.widget.ScrollView || parent instanceof android.widget.HorizontalScrollView
                    || parent instanceof android.support.v4.widget.NestedScrollView) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        try {
            return view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return view.getClass().getSimpleName();
        }
    }
}
