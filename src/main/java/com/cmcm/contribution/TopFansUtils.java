/*
 * Shows up to three top-fan avatars for a user inside a given root view. loadTopFans requests the
 * list through AccountActionUtil, and its callback posts the result code and payload to a Handler.
 * The Handler's handleMessage then calls updateIcons, so the views change on the Handler's thread
 * and not on the thread that runs the callback. updateIcons chooses how many avatar slots to show
 * from the list size. When an alignTarget is given, it also switches that view's right-alignment
 * rule depending on whether icons are shown.
 */
package com.cmcm.contribution;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.request.result.IconListResult;

import java.util.List;

/**
 * Top fans 的业务代码类
 */
public class TopFansUtils {

    /**
     * With value 1 the top fan text is hidden when there are no top fans;
     * any other value keeps it visible.
     */
    public int fanDisplayMode = 1;

    public interface CallBack {
    }

    public View rootView;
    public View iconLayout;
    public View personalTopFanText;
    /**
     * Optional view whose ALIGN_PARENT_RIGHT rule is switched; when non-null its layout params
     * must be RelativeLayout.LayoutParams, or the cast in updateIcons fails.
     */
    public View alignTarget;
    RoundImageView firstAvatar;
    RoundImageView secondAvatar;
    RoundImageView thirdAvatar;

    /**
     * iconLayout and personalTopFanText are looked up by id inside root, so root must contain
     * top_icon_layout and personal_top_fan_tv; the three avatars are passed in instead.
     */
    public TopFansUtils(View root,
                        RoundImageView firstAvatar, RoundImageView secondAvatar,
                        RoundImageView thirdAvatar,
                        View alignTarget) {
        rootView = root;
        this.alignTarget = alignTarget;
        iconLayout = root.findViewById(R.id.top_icon_layout);
        personalTopFanText = root.findViewById(R.id.personal_top_fan_tv);
        this.firstAvatar = firstAvatar;
        this.secondAvatar = secondAvatar;
        this.thirdAvatar = thirdAvatar;
    }

    /**
     * A non-empty list shows everything and picks slots by size: with 2 items the first two
     * parents are shown and the third hidden, and with 5 items the else branch runs and only items
     * 0 to 2 are used. Each avatar's tag gets that fan's uid, and default_icon is the placeholder
     * given to loadImage.
     */
    public final void updateIcons(List<IconListResult.Data> list) {
        if (null != list && list.size() > 0) {
            rootView.setVisibility(View.VISIBLE);
            iconLayout.setVisibility(View.VISIBLE);
            personalTopFanText.setVisibility(View.VISIBLE);
            // Passing 0 as the rule's subject removes ALIGN_PARENT_RIGHT, so the target no longer
            // sits at the right edge while icons are present.
            if (alignTarget != null) {
                ((RelativeLayout.LayoutParams) alignTarget.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }
            int n = list.size();
            if (n == 1) {
                setParentVisible(firstAvatar, true);
                setParentVisible(secondAvatar, false);
                setParentVisible(thirdAvatar, false);
                firstAvatar.loadImage(list.get(0).face, R.drawable.default_icon);
                firstAvatar.setTag(list.get(0).uid);
            } else if (n == 2) {
                setParentVisible(firstAvatar, true);
                setParentVisible(secondAvatar, true);
                setParentVisible(thirdAvatar, false);
                firstAvatar.setTag(list.get(0).uid);
                firstAvatar.loadImage(list.get(0).face, R.drawable.default_icon);
                secondAvatar.setTag(list.get(1).uid);
                secondAvatar.loadImage(list.get(1).face, R.drawable.default_icon);
            } else {
                setParentVisible(firstAvatar, true);
                setParentVisible(secondAvatar, true);
                setParentVisible(thirdAvatar, true);
                firstAvatar.setTag(list.get(0).uid);
                firstAvatar.loadImage(list.get(0).face, R.drawable.default_icon);
                secondAvatar.setTag(list.get(1).uid);
                secondAvatar.loadImage(list.get(1).face, R.drawable.default_icon);
                thirdAvatar.setTag(list.get(2).uid);
                thirdAvatar.loadImage(list.get(2).face, R.drawable.default_icon);
            }
        } else {
            // A null or empty list hides only the icons; the root stays visible, and the text is
            // shown or hidden according to fanDisplayMode.
            iconLayout.setVisibility(View.GONE);
            personalTopFanText.setVisibility(fanDisplayMode == 1 ? View.GONE : View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            // With no icons on the right, the target is pinned to the parent's right edge again.
            if (alignTarget != null) {
                ((RelativeLayout.LayoutParams) alignTarget.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }
        }
    }

    /**
     * Shows or hides the avatar's parent container rather than the avatar, so everything else in
     * that container changes with it. A null view or a view with no parent is ignored, and the
     * parent is cast to ViewGroup.
     */
    private static void setParentVisible(View view, boolean visible) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static final int MSG_UPDATE_TOP_FAN_ICON = 201;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * TopFansUtils, so instances must be created on the UI thread for updateIcons to touch views
     * from handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TOP_FAN_ICON:
                    // arg1 holds the request's resultCode. Only 1 counts as success, and any other
                    // code or a null result clears the icons through updateIcons(null).
                    if (msg.arg1 == 1) {
                        IconListResult iconInfo = (IconListResult) msg.obj;
                        if (null != iconInfo) {
                            List<IconListResult.Data> iconList = iconInfo.data;
                            updateIcons(iconList);
                        } else {
                            updateIcons(null);
                        }
                    } else {
                        List<IconListResult.Data> iconList = null;
                        updateIcons(iconList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each call posts its own message when it completes, so overlapping requests both update the
     * views and the message handled last decides what is shown.
     */
    public final void loadTopFans(String uid) {
        AccountActionUtil.getTopContributeList(uid, new AsyncActionCallback() {
            @Override
            public final void onResult(int resultCode, Object result) {
                // obtainMessage takes a pooled Message whose target is already this handler.
                Message message = handler.obtainMessage();
                message.what = MSG_UPDATE_TOP_FAN_ICON;
                message.arg1 = resultCode;
                message.obj = result;
                handler.sendMessage(message);
            }
        });
    }
}
