/*
 * An activity-detail header held inside a FrameLayout: it inflates its child layout, shows the
 * user's follow state, styles links in the content text and draws a blurred background. A follow
 * tap flips the followed field and calls FollowCommonManager. On success, followed is set to the
 * server's answer on the main thread before the two follow icons are refreshed. followPending
 * keeps a second tap from starting another request while one is running. Follow changes made
 * elsewhere arrive through EventBus, to which the constructor registers the view.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.bitmap.BitmapUtil;
import com.cmcm.cmlive.activity.ActDetailUserInfo;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Blur;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.util.AccountUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityHeaderLayout extends FrameLayout {
    /**
     * Kept for LinkSpan and the click listeners, which open pages with it.
     */
    Context context = null;
    public ViewGroup headerView = null;
    public RoundImageView headImage;
    public ImageView followImage, followAddImage;
    public TextView nameText;
    public TextView joinText;
    public TextView contentText;
    public boolean followed;
    /**
     * Both stay 0 until a pre-draw listener records the header's size.
     */
    int headerWidth;
    int headerHeight;
    public ActDetailUserInfo userInfo;
    /**
     * Reloaded on every successful follow, so these hold the last pair of animations started.
     */
    Animation followInAnim, followOutAnim;
    public TextView createNameText;
    private RelativeLayout heartLayout;
    private ImageView heartImage1;
    private ImageView heartImage2;


    public ActivityHeaderLayout(Context context) {
        super(context);

        this.context = context;
        // Registering here is what lets onEventMainThread receive follow events.
        EventBus.getDefault().register(this);

        // With a null parent, the root's XML layout params are dropped, so addView gives it
        // FrameLayout's default match-parent params.
        headerView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.layout_activity_detail_header_view, null);
        this.addView(headerView);

        headImage = (RoundImageView) headerView.findViewById(R.id.img_user_head);
        followImage = (ImageView) headerView.findViewById(R.id.img_user_follow);
        followAddImage = (ImageView) headerView.findViewById(R.id.img_user_follow_add);
        nameText = (TextView) headerView
                .findViewById(R.id.user_name);
        joinText = (TextView) headerView
                .findViewById(R.id.act_join);
        contentText = (TextView) headerView.findViewById(R.id.act_content1);
        createNameText = (TextView) headerView.findViewById(R.id.create_name);

        heartLayout = (RelativeLayout) headerView.findViewById(R.id.hear_layout);
        heartImage1 = (ImageView) headerView.findViewById(R.id.img1);
        heartImage2 = (ImageView) headerView.findViewById(R.id.img2);

        followImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing without userInfo, or when the relation equals the literal
                // checked here.
                if (userInfo != null
                        && !userInfo.data.user.relation.equals("50001")) {
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(getContext(), 0, 1);
                        return;
                    }
                    // followPending blocks a second request until success or failure clears it.
                    if (!followPending) {
                        if (userInfo.data.user.uid == null) {
                            return;
                        }
                        if (AccountManager.getInstance().isLoggedIn()) {
                            followPending = true;
                            AccountUtil.reportFollowAction(true, 1, userInfo.data.user.uid);
                            // The field is flipped before the request, but the icons are not
                            // redrawn until onSuccess, so a failed request only needs to restore
                            // the field.
                            final boolean newFollowValue = !followed;
                            if (followed != newFollowValue) {
                                followed = newFollowValue;
                            }

                            FollowCommonManager.follow(userInfo.data.user.uid, followed, new FollowCommonManager.FollowCommonCallBack() {

                                @Override
                                public void onSuccess(final Object object, final boolean objectFollow) {
                                    // View work is posted to the main thread so it does not depend
                                    // on the thread the callback runs on.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateFollowView();
                                            // The animations run only when the server reports the
                                            // user as followed, and only while the view still has
                                            // a context.
                                            if (objectFollow) {
                                                if (getContext() != null) {
                                                    followInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.chat_fra_follow_anim_start);
                                                    followOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.chat_fra_follow_anim_end);
                                                    followImage.startAnimation(followInAnim);
                                                    followAddImage.startAnimation(followOutAnim);
                                                }
                                            }
                                            followPending = false;
                                            // The server's answer replaces the flipped value, and
                                            // the icons are then redrawn to match it.
                                            followed = objectFollow;
                                            updateFollowView();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    // !newFollowValue is the value followed had before the tap, so
                                    // this undoes the flip.
                                    followed = !newFollowValue;
                                    followPending = false;
                                }
                            });
                        } else {
                            followPending = false;
                        }
                    }
                }
            }
        });

    }

    /**
     * Exactly one of the two icons is visible: followAddImage when followed is true, followImage
     * otherwise.
     */
    protected final void updateFollowView() {
        if (followed) {
            followImage.setVisibility(View.GONE);
            followAddImage.setVisibility(View.VISIBLE);
        } else {
            followImage.setVisibility(View.VISIBLE);
            followAddImage.setVisibility(View.GONE);
        }
    }

    /**
     * 设置背景图片
     */
    public void setBackGround(final String image) {
        // Posting defers the work so that heartLayout's measured size is read after layout; read
        // before layout, both sizes would be 0.
        contentText.post(new Runnable() {
            @Override
            public void run() {

                int width = heartLayout.getMeasuredWidth();
                int height = heartLayout.getMeasuredHeight();

                // The same params object goes to both images, so they share heartLayout's size.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) heartImage1.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                heartImage1.setLayoutParams(layoutParams);

                // The given string is passed to Universal Image Loader as the URI of the front
                // image.
                ImageLoader.getInstance().displayImage(image, heartImage1);

                // The back image is a blurred copy of a bundled drawable, not of the loaded image,
                // passed through Blur.blur with the arguments 50 and false.
                Bitmap backBitmap = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.activity_detail_header_bg));
                heartImage2.setLayoutParams(layoutParams);
                Bitmap blurBitmap = Blur.blur(backBitmap, 50, false);
                heartImage2.setBackground(BitmapUtil.bitmapToDrawable(blurBitmap));
            }
        });
    }


    /**
     * EventBus calls this on the main thread for each AnchorActdoFavorEvent, which keeps the icons
     * in step with follows made elsewhere.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent evt) {
        if (evt != null) {
            followed = evt.getFavored();
            updateFollowView();
        }
    }

    public void setContentHttpPattern(String tagname) {
        SpannableString sp = new SpannableString(tagname);

        // Matches http, https or ftp URLs and bare www hosts, case-insensitively, each with an
        // optional port and path.
        Pattern pattern = Pattern
                .compile(
                        "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)",
                        Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(tagname);
        int index = 0;
        while (matcher.find(index)) {
            index = matcher.end();
            String url = matcher.group();
            sp.setSpan(new LinkSpan(url), index - url.length(), index,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentText.setText(sp);
        // Without LinkMovementMethod the spans would be drawn, but taps on them would not reach
        // LinkSpan.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Draws a link in blue with an underline and opens its URL through ActivityAct when tapped.
     */
    final class LinkSpan extends ClickableSpan {
        String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            ActivityAct.openPageHideShare(context, url, false);
        }
    }


    /**
     * Set when a follow request starts and cleared by either callback.
     */
    boolean followPending;

    /**
     * Opens the profile of the activity's creator.
     */
    public static class CreatorClickListener implements OnClickListener {
        final ActivityHeaderLayout layout;
        final ActDetailUserInfo info;

        public CreatorClickListener(ActivityHeaderLayout layout, ActDetailUserInfo info) {
            this.layout = layout;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Unlike the header's other click handlers, this one also checks data.user, skips the
            // login check, and always opens the profile with launch and -1.
            if (info != null && info.data != null && info.data.user != null) {
                AnchorAct.launch(layout.getContext(), info.data.user.uid, -1);
            }
        }
    }

    /**
     * The creator's avatar opens the same profile as the name.
     */
    public static class AvatarClickListener extends CreatorClickListener {
        public AvatarClickListener(ActivityHeaderLayout layout, ActDetailUserInfo info) {
            super(layout, info);
        }
    }

    /**
     * Records the header's laid-out size in headerWidth/headerHeight once, then stops listening.
     */
    public static class HeaderPreDrawListener implements android.view.ViewTreeObserver.OnPreDrawListener {
        final ActivityHeaderLayout layout;

        public HeaderPreDrawListener(ActivityHeaderLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onPreDraw() {
            // Uses the laid-out getWidth and getHeight, whereas ActivityHeaderLayout$3 records the
            // measured sizes.
            layout.headerWidth = layout.headerView.getWidth();
            layout.headerHeight = layout.headerView.getHeight();
            layout.headerView.getViewTreeObserver().removeOnPreDrawListener(this);
            // Returning true lets the current frame draw.
            return true;
        }
    }
}
