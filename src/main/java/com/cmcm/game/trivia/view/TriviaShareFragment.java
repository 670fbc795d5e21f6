/*
 * Shows a share screen that reads "share_url" and "share_code" from its arguments, displays the
 * code, and registers itself as the click listener for the share button, the back button and the
 * root view. It also forwards activity results to shareDialog while that dialog fragment has a
 * live dialog.
 */
package com.cmcm.game.trivia.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;

public class TriviaShareFragment extends BaseFra implements View.OnClickListener{

    public interface TriviaShareFrCallBack{

    }

    private View rootView;

    private View backButton;

    private TextView shareButton;
    private TextView showCodeView;

    private TriviaShareFrCallBack callBack = null;

    private String shareUrl = "";
    private String shareCode = "";
    private ShareDialogFragment shareDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept, so recreating the view reuses it instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_trivia_share, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showCodeView = (TextView)rootView.findViewById(R.id.share_show_code);
        shareButton = (TextView)rootView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        rootView.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both values stay empty strings when no arguments are given.
            shareUrl = bundle.getString("share_url");
            shareCode = bundle.getString("share_code");
        }
        showCodeView.setText(""+shareCode);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareDialog != null) {
            // Forwards only while the dialog fragment still has a dialog.
            if (shareDialog.getDialog() != null) {
                shareDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
