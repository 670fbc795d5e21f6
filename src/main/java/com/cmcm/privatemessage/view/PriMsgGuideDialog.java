/*
 * Shows a paged guide in a dialog: a ViewPager of image-and-title pages built from
 * PriMsgGuideBean, with a dot indicator that slides as pages scroll, a next button, and a start
 * button on the last page. Scroll callbacks turn the pager position into a pixel offset using
 * moveWidth, which onCreate copies from the indicator. Leaving through the start button clears the
 * "show_msg_guide" setting, posts a report event and calls the callback. Any other dismissal while
 * that setting is still true also finishes the hosting activity. Report events go out on the
 * default EventBus: action 1 on the first page change and action 2 on start.
 */
package com.cmcm.privatemessage.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.privatemessage.bean.PriMsgGuideBean;
import com.cmcm.privatemessage.presenter.PrivateChatPresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;

import de.greenrobot.event.EventBus;

public class PriMsgGuideDialog extends Dialog {
    ViewPager viewPager;
    PriMsgGuideIndicatorView indicator;
    TextView startButton;
    TextView nextButton;
    /**
     * Set by the caller; invoked only after the start button has dismissed the dialog.
     */
    public Callback callback;
    /**
     * Finished by dismiss() while the guide setting is still true; stays null when the themed
     * constructor gets a non-activity context.
     */
    private Activity activity;

    /**
     * Pixels the indicator moves per page, read from the indicator at the end of onCreate; zero
     * until then.
     */
    int moveWidth = 0;
    /**
     * Page index last reported by onPageSelected, used to tell a forward swipe from a backward
     * one.
     */
    int currentIndex = 0;
    int scrollOffset = 0;
    /**
     * Makes the action-1 report fire only once per dialog instance.
     */
    boolean reported = false;


    /**
     * Creates the guide dialog; the context must be the hosting activity.
     *
     * @param context The activity that shows the dialog
     */
    private PriMsgGuideDialog(@NonNull Context context) {
        super(context);
        // The cast throws ClassCastException if the context is not an Activity; showGuide only
        // passes activities.
        activity = (Activity) context;
    }

    /**
     * Creates the guide dialog with the guide theme.
     *
     * @param context The context to use for creating the dialog
     */
    public PriMsgGuideDialog(@NonNull Context context, byte type) {
        // The byte argument only selects this overload with the guide theme; a non-activity
        // context leaves activity null, so dismiss then finishes nothing.
        super(context, R.style.primsgguide);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_guide_viewpager);

        indicator = (PriMsgGuideIndicatorView) findViewById(R.id.msgguide_indicator);
        startButton = (TextView) findViewById(R.id.msgguide_start);
        nextButton = (TextView) findViewById(R.id.msgguide_next);
        viewPager = (ViewPager) findViewById(R.id.vp);

        GuideAdapter adapter = new GuideAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Swiping back: position is one below currentIndex. With moveWidth 20,
                // currentIndex 2 and offset 0.25, the offset is -0.75*20 + 40 = 25.
                if(currentIndex > position && currentIndex-position == 1) {
                    scrollOffset = (int) (-(1.0F - positionOffset) * moveWidth + currentIndex * moveWidth);
                    indicator.updateScroll(scrollOffset, position);
                }

                // Swiping forward from the current page: with moveWidth 20, currentIndex 1 and
                // offset 0.5, the offset is 20 + 10 = 30.
                if(currentIndex == position) {
                    scrollOffset = (int) (currentIndex*moveWidth + (positionOffset*(moveWidth*1.0)));
                    indicator.updateScroll(scrollOffset, position);
                }

            }

            @Override
            public void onPageSelected(int position) {

                // The last page swaps the indicator and next button for the start button; any
                // other page restores them.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                } else {
                    startButton.setVisibility(View.GONE);
                    indicator.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }

                indicator.setCurrentIndex(position);
                // Updated after the indicator so later scroll callbacks measure from the newly
                // selected page.
                currentIndex = position;
                if (!reported) {
                    PrivateChatPresenter.ReportChatActionEvent event = new PrivateChatPresenter.ReportChatActionEvent();
                    event.action = 1;
                    EventBus.getDefault().post(event);
                    reported = true;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before dismiss(), because dismiss finishes the activity while this value
                // is still true.
                ConfigManager.getInstance().saveBoolean("show_msg_guide", false);

                PrivateChatPresenter.ReportChatActionEvent event = new PrivateChatPresenter.ReportChatActionEvent();
                event.action = 2;
                EventBus.getDefault().post(event);

                dismiss();
                if (callback != null) {
                    callback.onGuideFinished();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next is hidden on the last page, so this normally never asks for an index past
                // the end; ViewPager clamps the index anyway.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        // Read here because the indicator loads its drawables when the layout inflates it; the
        // selected dot's width becomes the distance for one page.
        moveWidth = indicator.getMoveWidth();

    }

    public static PriMsgGuideDialog showGuide(Activity activity) {
        PriMsgGuideDialog dialog = new PriMsgGuideDialog(activity);
        // Must run before show(), which calls onCreate and its setContentView; a window feature
        // can't be requested once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside don't close the guide; the back key still can, through cancel, which calls
        // dismiss.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A dismissal that skipped the start button leaves the setting true (the default when
        // unset), so the host activity closes too.
        if (activity != null && ConfigManager.getInstance().getBoolean("show_msg_guide", true)) {
            activity.finish();
        }
    }

    public interface Callback {
        void onGuideFinished();
    }

    final class GuideAdapter extends PagerAdapter {
        int count;

        private PriMsgGuideBean bean = new PriMsgGuideBean();
        public GuideAdapter() {
            // The page count is fixed here from the image list; instantiateItem also indexes the
            // title and second-title lists by position, so they need at least as many entries.
            count = bean.getImgs().size();
        }

        @Override
        public final int getCount() {
            return count;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Inflated with a null root and added to the pager's container below, then removed
            // again in destroyItem.
            View view = View.inflate(getContext(), R.layout.item_privatemsg_msgguide, null);
            ImageView imageView = (ImageView)view.findViewById(R.id.msgguide_guideImg);
            TextView titleTv = (TextView) view.findViewById(R.id.msgguide_title);
            TextView secondTitleTv = (TextView) view.findViewById(R.id.msgguide_secondTitle);
            imageView.setImageResource(bean.getImgs().get(position));
            titleTv.setText(bean.getTitles().get(position));
            secondTitleTv.setText(bean.getSecondTitls().get(position));

            container.addView(view);
            return view;
        }

    }

}
