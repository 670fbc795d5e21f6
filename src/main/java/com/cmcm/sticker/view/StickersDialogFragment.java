/*
 * Shows a bottom dialog that splits a sticker list into pages of 15, each page a grid fragment in
 * a swipeable pager with one dot indicator per page. newInstance sets the group, items and grid
 * listener, and onCreateView rebuilds the pages, dots and adapter each time the view is created.
 * The page change listener moves the enabled dot, and updatePages sends a new group to every page.
 * A dismiss listener, if one is set, is called after the dialog is dismissed.
 */
package com.cmcm.sticker.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class StickersDialogFragment extends DialogFragment {

    /**
     * Sets the group, items and listener straight onto the new fragment; onCreateView reads them
     * to build the pages.
     */
    public static StickersDialogFragment newInstance(String groupId, List<StickersItem> items, StickersGridFragment.StickerGridInterface listener) {
        StickersDialogFragment dialogFragment = new StickersDialogFragment();
        dialogFragment.groupId = groupId;
        dialogFragment.items = items;
        dialogFragment.gridListener = listener;
        return dialogFragment;
    }

    public OnDismissListener dismissListener;

    private View rootView;
    private BaseActivity activity;

    private CustomViewPager viewPager;
    private StickerPagerAdapter pagerAdapter;
    /** The pages shown, one grid fragment each. */
    public List<StickersGridFragment> gridFragments;
    private LinearLayout dotGroup;

    private String groupId;
    private List<StickersItem> items;
    /**
     * Lives on the fragment rather than the view, so it keeps its contents across view recreations
     * until onCreateView clears it.
     */
    public ArrayList<StickersGridFragment> pages = new ArrayList<StickersGridFragment>();
    private StickersGridFragment.StickerGridInterface gridListener;

    /**
     * Index of the page whose dot is enabled; the listener disables that dot before it enables the
     * new one.
     */
    private int currentPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.recordShareDialog);
        activity = (BaseActivity) getActivity();
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.getDialog().setCanceledOnTouchOutside(true);

        rootView = inflater.inflate(R.layout.sticker_dialog_fragment, container, false);

        // The window is made transparent, without padding, full width, aligned to the bottom and
        // 206 dp high, so the dialog sits as a strip at the bottom of the screen.
        Window dlgWindow = this.getDialog().getWindow();
        dlgWindow.setBackgroundDrawableResource(R.color.transparent);
        dlgWindow.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams wmlp = dlgWindow.getAttributes();

        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = DimenUtils.dpToPx(206);
        dlgWindow.setAttributes(wmlp);

        viewPager = (CustomViewPager) rootView.findViewById(R.id.sticker_view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        dotGroup = (LinearLayout) rootView.findViewById(R.id.sticker_dot_group);

        // Pages are built only when items exist and the activity is still alive; otherwise the
        // view is shown with no adapter.
        if (items != null && null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
            // Rounds size/15 up: 31 items give 3 pages, 30 give 2, and an empty list gives 0.
            int pageCount = (items.size() % 15 == 0) ? (items.size() / 15) : (items.size() / 15 + 1);

            // Cleared first so that dots and fragments from an earlier view do not stay alongside
            // the new ones.
            dotGroup.removeAllViews();
            pages.clear();
            for (int page = 0; page < pageCount; page++) {
                View dot = new View(activity);
                dot.setBackgroundResource(R.drawable.dot_bg_selector);
                LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(5), DimenUtils.dpToPx(5));
                dotLayoutParams.rightMargin = DimenUtils.dpToPx(8);
                dot.setEnabled(false);
                dot.setLayoutParams(dotLayoutParams);
                dotGroup.addView(dot);
                // Page p covers items p*15 up to (p+1)*15, capped at the list size; with 31 items,
                // page 2 holds only item 30.
                List<StickersItem> itemses = items.subList(page * 15, ((page + 1) * 15) > items.size() ? items.size() : ((page + 1) * 15));
                ArrayList<StickersItem> arrayList;
                // A slice from subList is usually not an ArrayList, so it is then copied into a
                // new one for the grid fragment.
                if (itemses instanceof ArrayList) {
                    arrayList = (ArrayList<StickersItem>) itemses;
                } else {
                    arrayList = new ArrayList<>();
                    arrayList.addAll(itemses);
                }
                pages.add(StickersGridFragment.newInstance(groupId, arrayList, gridListener));
            }

            // With one page or none, swiping is turned off and the dots are hidden. With more, the
            // offscreen limit of pageCount - 1 keeps every page alive, so no page is rebuilt while
            // swiping.
            if (pageCount <= 1) {
                if (viewPager != null) {
                    viewPager.setPagingEnabled(false);
                }
                if (dotGroup != null) {
                    dotGroup.setVisibility(View.GONE);
                }
            } else {
                if (viewPager != null) {
                    viewPager.setPagingEnabled(true);
                    viewPager.setOffscreenPageLimit(pageCount - 1);
                }
                if (dotGroup != null) {
                    dotGroup.setVisibility(View.VISIBLE);
                }
            }

            // The first dot starts enabled as the selected page.
            if (dotGroup.getChildCount() > 0) {
                dotGroup.getChildAt(0).setEnabled(true);
            }

            // Each view gets its own adapter on the current child fragment manager, which is new
            // after a dismissal. The pager saves no state, which would name a dismissed view's pages.
            pagerAdapter = new StickerPagerAdapter(getChildFragmentManager(), pages);
            viewPager.setSaveEnabled(false);
            viewPager.setAdapter(pagerAdapter);
            // gridFragments and the adapter both refer to the same pages list object.
            gridFragments = pages;
            pagerAdapter.notifyDataSetChanged();
        }

        Animation animation = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(), R.anim.chat_giftbar_show);
        rootView.startAnimation(animation);

        return rootView;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Both indices must be valid dots; one dot is built per page, so the dot count matches
            // the pager's page count.
            dotGroup.getChildAt(currentPage).setEnabled(false);
            dotGroup.getChildAt(position).setEnabled(true);
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Changes the category of the fragments already built; the pages themselves are not rebuilt.
     */
    public void updatePages(String groupId) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setCategory(groupId);
        }
    }

    final class StickerPagerAdapter extends FragmentStatePagerAdapter {

        private List<StickersGridFragment> gridFragments;

        public StickerPagerAdapter(final FragmentManager fm, List<StickersGridFragment> gridFragments) {
            super(fm);
            this.gridFragments = gridFragments;
        }

        @Override
        public final Fragment getItem(final int position) {
            // An out-of-range position gets null instead of an exception.
            if (position >= gridFragments.size()) {
                return null;
            }
            return gridFragments.get(position);
        }

        @Override
        public final int getCount() {
            return gridFragments.size();
        }

        @Override
        public final int getItemPosition(final Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and re-add every page instead of
            // keeping the existing ones.
            return POSITION_NONE;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is called after the base dismissal handling has run.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface OnDismissListener {
        void onDismissed();
    }

}
