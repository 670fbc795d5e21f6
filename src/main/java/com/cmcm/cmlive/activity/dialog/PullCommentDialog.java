/*
 * Asks the user to rate the app. "Like" opens the app market and closes the dialog, "don't like"
 * opens an email composer for feedback, and close only dismisses. The first two also report a
 * click event. The layout and listeners are set up in the constructor, so the views exist before
 * show is called.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;

public class PullCommentDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView likeView, noLikeView;
    private ImageView closeView;

    public PullCommentDialog(@NonNull Context context) {
        super(context, R.style.pull_comment_dialog);
        this.context = context;
        setContentView(R.layout.layout_pull_comment_dialog);
        likeView = (TextView) findViewById(R.id.like_it);
        noLikeView = (TextView) findViewById(R.id.no_like_it);
        closeView = (ImageView) findViewById(R.id.close);
        likeView.setOnClickListener(this);
        noLikeView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_it:
                // Action code 3 marks the like path; the dialog is dismissed right after the
                // market is launched.
                Commons.openAppMarket(BloodEyeApplication.getInstance(), context.getPackageName());
                trackClick(3);
                dismiss();
                break;
            case R.id.no_like_it:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String email = "feedback@app.example";
                String[] senders = {email};
                intent.setData(Uri.parse(String.format("mailto:%s", email)));
                intent.putExtra(Intent.EXTRA_EMAIL, senders);
                // The email intent is started only if some activity can handle mailto, which
                // avoids ActivityNotFoundException. The dialog stays open either way, and code 2
                // is still reported.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
                trackClick(2);
                break;
            // Closing reports no event.
            case R.id.close:
                dismiss();
                break;
            default:
                return;
        }
    }

    /**
     * Reports one "shorts_star_click" event with the action code as a string, so 3 becomes "3".
     */
    private static void trackClick(int action) {
        new BaseTracerImpl("shorts_star_click")
                .put("action", String.valueOf(action))
                .report();

    }
}
