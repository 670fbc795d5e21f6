/*
 * Shows a user's avatar from a URL in a square, centered dialog fragment that closes on any tap.
 * showForUrl stores the URL and adds the fragment if it is not already attached. onCreateView then
 * sizes the window and passes the URL to Universal Image Loader. The loader shows a default avatar
 * while loading, for an empty URL and on failure. The URL is saved in the instance state, so a
 * recreated fragment reloads the same image.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserHeaderDialog extends DialogFragment {
    private View contentView;
    private ImageView headerImage;
    private DisplayImageOptions displayOptions;

    private String imageUrl;

    private static final String KEY_IMAGE_URL = "image_url";

    /**
     * Options are built once per instance and cache loaded images in memory and on disk.
     */
    public UserHeaderDialog() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.user_header_big_default);
        builder.showImageForEmptyUri(R.drawable.user_header_big_default);
        builder.showImageOnFail(R.drawable.user_header_big_default);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, so imageUrl keeps the value showForUrl
        // set.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMAGE_URL, imageUrl);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.UserHeaderDialogStyle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_user_header, container, false);
        Window window = getDialog().getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // The side length is the shorter screen side. A 1080 by 1920 screen gives a 1080 by
            // 1080 window, and so does 1920 by 1080.
            int width = DimenUtils.getScreenWidth(getContext());
            int height = DimenUtils.getScreenHeight(getContext());
            if (width > height) {
                params.width = height;
                params.height = height;
            } else {
                params.width = width;
                params.height = width;
            }
            window.setAttributes(params);
        }
        headerImage = (ImageView) contentView.findViewById(R.id.iv_header);
        // The image is loaded only here, when the view is created.
        ImageLoader.getInstance().displayImage(imageUrl, headerImage, displayOptions);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // A retained fragment outlives its dialog when the view is torn down. Clearing the dismiss
        // message keeps that teardown from running the fragment's dismiss handling.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public final void showForUrl(FragmentActivity activity, String url) {
        imageUrl = url;
        // If the fragment is already added, only the stored URL changes. The shown image is not
        // reloaded, because loading happens in onCreateView.
        if (!isAdded()) {
            this.show(activity.getSupportFragmentManager(), "UserHeaderDialog");
            // Running the transaction at once makes isAdded true right away, so a second call just
            // after does not add the fragment twice.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
