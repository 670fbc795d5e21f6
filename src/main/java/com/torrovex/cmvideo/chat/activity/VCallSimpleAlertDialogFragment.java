/*
 * Shows an alert panel as a plain fragment rather than a dialog window, with two layout groups.
 * One holds a message, an image, a main button and a small text button; the other holds a host's
 * face, badge, nickname, level icon, a second message, and left and right buttons. The root
 * swallows touches so content beneath it does not react. Each button forwards its clicks to a
 * listener field.
 */
package com.torrovex.cmvideo.chat.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.shorts.R;

public class VCallSimpleAlertDialogFragment extends Fragment {

    private View rootView;
    private ViewGroup styleOneLayout;
    private TextView messageText;
    private Button mainButton;
    private TextView smallButton;
    private ImageView dialogImage;
    private ViewGroup styleTwoLayout;
    private AsyncCircleImageView hostFace;
    private ImageView hostVTag;
    private TextView hostNick;
    private ImageView hostLevel;
    private TextView secondMessageText;
    private TextView rightButton;
    private TextView leftButton;
    /**
     * These start null, and a click with no listener set does nothing. Each wrapper reads its
     * field at click time, so a listener takes effect whether it is set before or after the view
     * exists.
     */
    private View.OnClickListener mainButtonListener = null;
    private View.OnClickListener smallButtonListener = null;
    private View.OnClickListener rightButtonListener = null;
    private View.OnClickListener leftButtonListener = null;
    private boolean showing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container supplies layout params, but the view is not attached to it here.
        return inflater.inflate(R.layout.dialog_vcall_simple_alert, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        rootView = view;

        // swallow all touches so nothing underneath the dialog reacts
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, down included, so touches never reach the
                // views below. The child buttons are dispatched to first, so they still get their
                // own taps.
                return true;
            }
        });

        // Both groups are looked up here, but their visibility is not changed, so the layout file
        // decides which one shows first.
        styleOneLayout = (ViewGroup) view.findViewById(R.id.style_1);
        messageText = (TextView) view.findViewById(R.id.dlg_text);
        dialogImage = (ImageView) view.findViewById(R.id.dlg_img);
        // The views in the layout must match these cast types, or the cast throws when the view is
        // created.
        mainButton = (Button) view.findViewById(R.id.dlg_btn);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mainButtonListener != null) {
                    mainButtonListener.onClick(v);
                }
            }
        });
        smallButton = (TextView) view.findViewById(R.id.dlg_small_btn);
        smallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (smallButtonListener != null) {
                    smallButtonListener.onClick(v);
                }
            }
        });

        styleTwoLayout = (ViewGroup) view.findViewById(R.id.style_2);
        hostFace = (AsyncCircleImageView) view.findViewById(R.id.host_face);
        hostVTag = (ImageView) view.findViewById(R.id.host_vtag);
        hostNick = (TextView) view.findViewById(R.id.host_nick);
        hostLevel = (ImageView) view.findViewById(R.id.host_level);
        secondMessageText = (TextView) view.findViewById(R.id.dlg_text2);
        rightButton = (TextView) view.findViewById(R.id.btn_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (rightButtonListener != null) {
                    rightButtonListener.onClick(v);
                }
            }
        });
        leftButton = (TextView) view.findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (leftButtonListener != null) {
                    leftButtonListener.onClick(v);
                }
            }
        });
    }
}
