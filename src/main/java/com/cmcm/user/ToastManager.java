/*
 * Shows a toast-like PopupWindow near the bottom of an Activity and dismisses it after five
 * seconds or when its button is tapped. A lazily created singleton caches the screen size to size
 * and place the popup. show moves the work onto the main thread through MainThreadHandler when
 * needed. createPopup builds and displays the window, and DismissRunnable, used both by the timer
 * and by the button, closes it.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

public class ToastManager {
    /**
     * Read once in the constructor, so later size changes are not picked up.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;


    private ToastManager() {
        WindowManager wm = (WindowManager) BloodEyeApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    public static void prepare() {

    }

    private static volatile ToastManager instance;
    /**
     * Double-checked locking on a volatile field builds the single instance once, even under
     * concurrent first calls.
     */
    public static ToastManager getInstance() {
        if(instance ==null) {
            synchronized (ToastManager.class) {
                if(instance ==null) {
                    instance = new ToastManager();
                }
            }
        }
        return instance;
    }

    public final void show(final Context context, final CharSequence content, final View.OnClickListener listener) {
        // Must be an Activity because createPopup and DismissRunnable cast to Activity to check
        // isFinishing.
        if(!(context instanceof Activity)) {
            throw new IllegalArgumentException("your context maybe not instance of Activity");
        }
        if(MainThreadHandler.isMainThread()) {
            PopupWindow pop = createPopup(context, content, listener);
            // A null popup means the activity was finishing or showing failed, so no dismiss timer
            // is posted.
            if(pop==null) return;
            DismissRunnable pr = new DismissRunnable(context, pop);
            MainThreadHandler.postDelayed(pr, 5000);
        } else {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    PopupWindow popup = createPopup(context, content, listener);
                    if(popup==null) return;
                    DismissRunnable pr = new DismissRunnable(context, popup);
                    MainThreadHandler.postDelayed(pr, 5000);
                }
            });
        }

    }


    final PopupWindow createPopup(final Context context, CharSequence content, final View.OnClickListener listener)
    {
        PopupWindow window = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View contentView = inflater.inflate(R.layout.pop_window, null);
        TextView tv_content = (TextView) contentView.findViewById(R.id.content);
        tv_content.setText(content);
        // Width is four fifths of the screen; a 1080 px screen gives 864 px. The final false makes
        // the window non-focusable.
        final PopupWindow popup = new PopupWindow(contentView, screenWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setAnimationStyle(R.style.MyPopupWindow_anim_style);

        RelativeLayout button = (RelativeLayout) contentView
                .findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    listener.onClick(contentView);
                }
                // A tap calls the listener with the popup's content view, not the button, then
                // dismisses at once. The timer posted later finds it not showing and does nothing.
                DismissRunnable dismiss = new DismissRunnable(context, popup);
                dismiss.run();
            }
        });

        // Any exception while showing is swallowed and null returned. The offset is one seventh of
        // the height above the bottom; 1920 px gives 274.
        try {
            if(((Activity)context).isFinishing()) {
                return null;
            }
            popup.showAtLocation(contentView, Gravity.BOTTOM, 0, screenHeight * 1 / 7);
            popup.setTouchable(true);
            popup.setOutsideTouchable(true);
            window = popup;
        } catch (Exception e) {
        }
        return window;
    }

    public static class DismissRunnable implements Runnable {
        private Context context = null;
        PopupWindow popup = null;

        public DismissRunnable(Context context, PopupWindow popup) {
            this.context = context;
            this.popup = popup;
        }

        /**
         * A null context makes this a no-op, and any exception is only printed.
         */
        @Override
        public void run() {
            try {
                if(context!=null) {
                    // Dismisses only a showing popup, also while the activity is finishing, so
                    // running twice is harmless.
                    if(((Activity)context).isFinishing() && !popup.isShowing()) {
                        return;
                    }
                    if(popup.isShowing()) {
                        popup.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds two lines, "Err: <code>" and "msg: <msg>". Example: ("404", "Not found") gives "Err:
     * 404\nmsg: Not found".
     */
    public static SpannableStringBuilder buildErrorText(String errCode, String errMsg) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Err: ");
        builder.append(errCode);
        builder.append("\n");
        builder.append("msg: ");
        builder.append(errMsg);
        return builder;
    }
}
