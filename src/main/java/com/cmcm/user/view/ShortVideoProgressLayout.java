/*
 * Shows the current user's avatar over one of three upload states (uploading with a progress bar,
 * succeeded, or failed with a retry option) and reports taps to a registered listener.
 * setViewForType swaps the visible child views for a state; it runs at construction, on retry, and
 * from uiHandler, which maps message codes 8, 5 and 6 to uploading, success and failure.
 * setProgress only moves the bar and never changes the state itself.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.view.RoundRectImageView;

/**
 * 显示上传
 */
public class ShortVideoProgressLayout extends FrameLayout implements View.OnClickListener {
    //进度进度条
    private View progressView;
    //用户头像
    private RoundRectImageView userFaceImage;
    //正在上传视频
    private LinearLayout uploadingLayout;
    //错误
    private LinearLayout errorUploadLayout;
    //成功
    private LinearLayout successUploadLayout;
    //重试
    private LinearLayout retryLayout;
    //进度条
    private ProgressBar progressBar;
    //退出
    private ImageView closeImage;
    //点击区域
    private LinearLayout clickArea;

    /**
     * Optional receiver of tap events; while it is null, close and click-area taps do nothing and
     * a retry tap only resets the view.
     */
    private ShortVideoProgressLayout.OnclickInterface listener;

    public ShortVideoProgressLayout(Context context) {
        super(context);
        init();
    }

    public ShortVideoProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShortVideoProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with a null parent, so the layout root's own params are dropped and addView
        // gives it FrameLayout's default of filling this view.
        progressView = LayoutInflater.from(getContext()).inflate(R.layout.progress_short_video, null);
        userFaceImage = progressView.findViewById(R.id.user_face_img);
        uploadingLayout = progressView.findViewById(R.id.uploading_layout);
        errorUploadLayout = progressView.findViewById(R.id.error_upload_layout);
        successUploadLayout = progressView.findViewById(R.id.success_upload_layout);
        retryLayout = progressView.findViewById(R.id.retry_layout);
        progressBar = progressView.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        closeImage = progressView.findViewById(R.id.close_image);
        // The close, click-area and retry views share this class's onClick, which tells them apart
        // by id.
        closeImage.setOnClickListener(this);
        clickArea = progressView.findViewById(R.id.click_area);
        clickArea.setOnClickListener(this);
        addView(progressView);
        retryLayout.setOnClickListener(this);
        setViewForType(1);
    }

    /**
     * Types 1, 2 and 3 are uploading, success and failure; any other value only reloads the
     * avatar. Only type 1 resets the bar to zero, so a hidden bar keeps its last value until the
     * next uploading state.
     */
    private void setViewForType(int type) {
        // Reloaded on every state change, with the default chat head as placeholder.
        userFaceImage.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.chat_msg_head_default);
        switch (type) {
            case 1://上传中
                uploadingLayout.setVisibility(VISIBLE);
                errorUploadLayout.setVisibility(GONE);
                successUploadLayout.setVisibility(GONE);
                retryLayout.setVisibility(GONE);
                closeImage.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                clickArea.setVisibility(GONE);
                progressBar.setProgress(0);
                break;
            case 2://上传成功
                uploadingLayout.setVisibility(GONE);
                errorUploadLayout.setVisibility(GONE);
                successUploadLayout.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                retryLayout.setVisibility(GONE);
                clickArea.setVisibility(VISIBLE);
                closeImage.setVisibility(VISIBLE);
                break;
            case 3://上传失败
                uploadingLayout.setVisibility(GONE);
                errorUploadLayout.setVisibility(VISIBLE);
                successUploadLayout.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                retryLayout.setVisibility(VISIBLE);
                clickArea.setVisibility(GONE);
                closeImage.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_image:
                notifyClose();
                break;
            case R.id.retry_layout:
                // Returns to uploading with an empty bar before the listener is told, so this
                // happens even without a listener.
                setViewForType(1);
                if (listener != null) {
                    listener.onRetry();
                }
                break;
            case R.id.click_area:
                // Unlike the close button, this reports onClickArea and then onClose, and only
                // when a listener is set.
                if (listener != null){
                    listener.onClickArea();
                    notifyClose();
                }
                break;
        }
    }

    public void setProgress(int progress) {
        // Out-of-range values are ignored and 98 to 100 are held at 98, so the bar never looks
        // full: setProgress(100) shows 98, setProgress(-5) changes nothing. Completion shows only
        // through the success state, message code 5.
        if (progress < 0 || progress > 100) return;
        if (progress >= 98) {
            progressBar.setProgress(98);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public void setOnclickInterface(ShortVideoProgressLayout.OnclickInterface listener) {
        this.listener = listener;
    }

    private void notifyClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * 重启进度条
     */
    public final void restartProgress(){
        // Goes through uiHandler, so the reset runs on the handler's thread in order with the
        // success and failure messages.
        Message msg = uiHandler.obtainMessage();
        msg.what = 8;
        uiHandler.sendMessage(msg);
    }

    //定义一个UI更新Handler
    public Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Codes other than 8, 6 and 5 are ignored.
            switch (msg.what) {
                case 8://重新显示进度条
                    setViewForType(1);
                    break;
                case 6://显示出错
                    setViewForType(3);
                    break;
                case 5://显示上传成功
                    setViewForType(2);
                    break;
            }
        }
    };
    public interface OnclickInterface {
        void onRetry();

        void onClose();

        void onClickArea();
    }
}
