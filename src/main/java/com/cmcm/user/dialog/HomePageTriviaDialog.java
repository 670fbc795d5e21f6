/*
 * Borderless, transparent, full-screen dialog that shows the home-page trivia image and a guide
 * text layout. Touches on the image view come back to this dialog. It passes them on to whatever
 * touchCallback the caller has set.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.cmcm.user.view.HomePageTriviaImageView;

public class HomePageTriviaDialog extends Dialog implements HomePageTriviaImageView.TouchCallback {
    private Context context;
    private HomePageTriviaImageView triviaImageView;
    /**
     * Set by the caller after construction; while it is null, every touch reports false.
     */
    public HomePageTriviaImageView.TouchCallback touchCallback;
    /**
     * Public so callers can show, hide or change the guide text themselves.
     */
    public RelativeLayout guideTextLayout;

    public HomePageTriviaDialog(@NonNull Context context) {
        super(context, R.style.HomeTriviaGuid);
        this.context = context;
        // It has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Zero decor padding plus MATCH_PARENT size lets the content cover the whole screen.
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        setContentView(R.layout.dialog_home_page_trivia);
        this.triviaImageView = (HomePageTriviaImageView) findViewById(R.id.homePageTriviaImageView);
        this.guideTextLayout = (RelativeLayout) findViewById(R.id.guid_text);
        // Registers the dialog itself, so the image view only needs to know this one listener.
        this.triviaImageView.setTouchCallback(this);
    }

    @Override
    public final boolean handleTouch(MotionEvent motionEvent) {
        // The delegate's return value is passed straight back to the image view, so the delegate
        // decides whether the touch is consumed.
        return this.touchCallback != null ? this.touchCallback.handleTouch(motionEvent) : false;
    }
}
