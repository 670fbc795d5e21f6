/*
 * Shows the gift picker for a one-to-one chat. It asks ChatGiftsListManager for the gift list of
 * the partner in userInfo and splits that list into pages of pageSize gifts. Each page is a
 * GiftGridFragment inside a ViewPager, with one indicator dot per page, and the current account's
 * gold is displayed beside them. A tapped gift is checked against the local balance and handed to
 * keyboardCallBack for sending, and the result callbacks either update the balance text or show a
 * toast. userInfo and keyboardCallBack are assigned from outside, and userInfo must be present
 * before the view is created for a query to start.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendChatGiftMessage;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.ui.FrameRotateAnimationView;
import com.cmcm.view.CustomViewPager;
import com.torrovex.cmvideo.chat.activity.GiftGridFragment;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.TrickyLog;
import com.torrovex.money.util.Gift;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LetterChatChooseGiftFragment extends Fragment implements View.OnClickListener, ChatGiftsListManager.QueryGiftsListener {

    private CustomViewPager viewPager;
    private LinearLayout dotGroup;
    TextView coinsText;
    private TextView rechargeText;
    private ImageView rechargeImage;
    private FrameLayout rechargeProgress;
    private FrameRotateAnimationView progressView;
    private GiftPagerAdapter adapter;
    /**
     * Last list applied by onGiftsLoaded, or null when no list was found for the partner or the
     * list was empty.
     */
    private List<Gift> gifts;
    /**
     * Index of the page whose dot is enabled; onPageSelected reads it to switch the previous dot
     * off before storing the new page.
     */
    private int currentPage = 0;

    UserInfo userInfo;
    /**
     * True between onResume and onPause; recharge taps and send-failure toasts are ignored while
     * it is false.
     */
    boolean resumed;
    LetterChatKeyboardView.ILetterChatKeyboardViewCallBack keyboardCallBack;

    private String countryCode = "";
    /**
     * Gifts per page; with the value 8, a list of 19 gifts is split into pages of 8, 8 and 3.
     */
    private int pageSize = 8;

    private RechargeDialog rechargeDialog = null;
    private long lastTimestamp = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // layout's root.
        return View.inflate(getActivity(), R.layout.letter_chat_choose_gift, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recharge:
            case R.id.im_recharge:
                TrickyLog.trace();
                // The recharge screen is only started while resumed, so a tap arriving while
                // paused does nothing.
                if (resumed) {
                    RechargActivity.startRechargeActivity(getActivity(), 301, 1);
                    ConfigManager.getInstance().resetFreeMineShow();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        TrickyLog.trace();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // The balance is re-read on every resume, so a change made while paused, such as on the
        // recharge screen, is shown; the check skips this when no view has been bound yet.
        if (coinsText != null) {
            coinsText.setText("" + AccountManager.getInstance().getCurrentAccount().gold);
        }

        if (rechargeDialog != null) {
            rechargeDialog.refreshCoins();
        }
        TrickyLog.trace();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so the fragment no longer holds the keyboard
        // callback once its view is gone.
        keyboardCallBack = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (CustomViewPager) view.findViewById(R.id.vp_gift_pager);
        dotGroup = (LinearLayout) view.findViewById(R.id.ll_dot_group);
        coinsText = (TextView) view.findViewById(R.id.tv_my_coins);
        rechargeText = (TextView) view.findViewById(R.id.tv_recharge);
        rechargeImage = (ImageView) view.findViewById(R.id.im_recharge);

        rechargeProgress = (FrameLayout) view.findViewById(R.id.fl_recharge_progress);
        progressView = (FrameRotateAnimationView) view.findViewById(R.id.img_progress);

        viewPager.addOnPageChangeListener(pageChangeListener);
        rechargeText.setOnClickListener(this);
        rechargeImage.setOnClickListener(this);

        // The progress overlay stays up until onGiftsLoaded hides it; when userInfo is null no
        // query is made and it stays visible.
        rechargeProgress.setVisibility(View.VISIBLE);
        countryCode = AccountManager.getInstance().getCurrentAccount().countryCode;

        coinsText.setText(""+ AccountManager.getInstance().getCurrentAccount().gold);
        if(userInfo != null) {
            // Results arrive through onGiftsLoaded on this fragment as listener.
            ChatGiftsListManager.getInstance().queryGifts(userInfo.userId, this, false);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Dots use a selector background driven by the enabled state: the old page's dot is
            // disabled and the newly selected one enabled.
            dotGroup.getChildAt(currentPage).setEnabled(false);
            dotGroup.getChildAt(position).setEnabled(true);
            currentPage = position;
        }
    };

    @Override
    public final void onGiftsLoaded(Map<String, List<Gift>> map) {
        // Hidden first, so the spinner goes away on every outcome, including a failed load or an
        // empty list.
        rechargeProgress.setVisibility(View.GONE);

        // A null map is treated as a network failure. Beyond that null check the map is not read:
        // the list comes from the manager's giftsByKey cache, keyed by the partner's user id
        // passed through nullToEmpty.
        if (map == null) {
            Toast.makeText(BloodEyeApplication.getInstance(), BloodEyeApplication.getInstance().getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userInfo == null) {
            return;
        }
        ChatGiftsListManager manager = ChatGiftsListManager.getInstance();
        String key = ChatGiftsListManager.nullToEmpty(userInfo.userId);
        List<Gift> gifts = null;
        if (manager.giftsByKey != null && manager.giftsByKey.size() > 0 && manager.giftsByKey.containsKey(key)) {
            gifts = manager.giftsByKey.get(key);
            // An empty list is handled like a missing one: no pages are built, and the pager keeps
            // whatever it showed before.
            if (gifts != null && gifts.size() <= 0) {
                gifts = null;
            }
        }
        this.gifts = gifts;
        if (gifts != null) {
            int fragmentCount = 0;
            // Ceiling division: 16 gifts give 16 / 8 = 2 pages, and 17 gifts give 17 / 8 + 1 = 3.
            if (gifts.size() % pageSize == 0) {
                fragmentCount = gifts.size() / pageSize;
            } else {
                fragmentCount = gifts.size() / pageSize + 1;
            }

            // Old dots are removed before the activity check, so an early return below leaves the
            // dot row empty while the old pages remain.
            dotGroup.removeAllViews();

            if (getActivity() != null && !getActivity().isFinishing()) {
                // getChildFragmentManager, used for the adapter below, needs the fragment to be
                // attached.
                if (!isAdded()) {
                    return;
                }
                List<GiftGridFragment> giftFragments = new ArrayList<>();
                for (int i = 0; i < fragmentCount; i++) {
                    View view = new View(getActivity());
                    view.setBackgroundResource(R.drawable.letter_chat_bg_selector);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DimenUtils.dpToPx(5.0f), DimenUtils.dpToPx(5.0f));
                    params.rightMargin = DimenUtils.dpToPx(8.0f);
                    view.setEnabled(false);
                    view.setLayoutParams(params);
                    dotGroup.addView(view);

                    List<Gift> list = null;
                    // Page i covers indices i * pageSize up to (i + 1) * pageSize, clipped to the
                    // list size; with 19 gifts, page 2 gets indices 16 to 18.
                    if (gifts.size() > (i + 1) * pageSize) {
                        list = gifts.subList(i * pageSize, (i + 1) * pageSize);
                    } else {
                        list = gifts.subList(i * pageSize, gifts.size());
                    }
                    ArrayList<Gift> giftsList = null;
                    // newChatInstance takes an ArrayList, and a subList view is usually not one.
                    // In that case the page's items are copied into a new list.
                    if(list instanceof ArrayList){
                        giftsList = (ArrayList<Gift>) list;
                    }else{
                        giftsList = new ArrayList<>();
                        giftsList.addAll(list);
                    }
                    // The last argument is 4 when pageSize is 8 and 7 otherwise.
                    giftFragments.add(GiftGridFragment.newChatInstance(giftsList, giftGridListener, (pageSize == 8 ? 4 : 7)));
                }

                // A single page disables swiping and hides the dots. Several pages enable swiping
                // and keep every page alive offscreen through a limit of fragmentCount - 1.
                if(fragmentCount <= 1){
                    if(viewPager != null){
                        viewPager.setPagingEnabled(false);
                    }
                    if(dotGroup != null){
                        dotGroup.setVisibility(View.GONE);
                    }
                }else {
                    if(viewPager != null) {
                        viewPager.setPagingEnabled(true);
                        viewPager.setOffscreenPageLimit(fragmentCount - 1);
                    }

                    if(dotGroup != null){
                        dotGroup.setVisibility(View.VISIBLE);
                    }

                }

                // The list is non-empty here, so at least one dot exists; the first is lit to
                // match page 0.
                dotGroup.getChildAt(0).setEnabled(true);

                // The adapter is created once and afterwards reused by swapping its page list.
                // Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the
                // ViewPager drop and rebuild every page from the new list.
                if (adapter == null) {
                    adapter = new GiftPagerAdapter(getChildFragmentManager(), giftFragments);
                    viewPager.setAdapter(adapter);
                } else {
                    adapter.gridFragments = giftFragments;
                    if (viewPager.getAdapter() != adapter) {
                        viewPager.setAdapter(adapter);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Progress and unlock queries are answered with 0 or false; gift taps are the only events this
     * listener acts on.
     */
    GiftGridFragment.GiftGridInterface giftGridListener = new GiftGridFragment.GiftGridInterface() {
        @Override
        public int getCycleSize() {
            return 0;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public boolean isUnlocked() {
            return false;
        }

        @Override
        public boolean isProgressVisible() {
            return false;
        }

        @Override
        public void onGiftClicked(GiftGridFragment.GiftClickedEvent event, Rect button) {
            final Gift gift = event.gift;
            if (gift == null || userInfo == null) {
                return;
            }

            // gift.gold is a decimal string and empty means a price of 0; a non-numeric value
            // makes Integer.parseInt throw NumberFormatException.
            final int price = TextUtils.isEmpty(gift.gold) ? 0 : Integer.parseInt(gift.gold);

            // The balance check is local: with 50 gold and a price of 60, no send is attempted and
            // the not-enough-money toast is shown.
            if (AccountManager.getInstance().getCurrentAccount().gold >= price) {
                keyboardCallBack.sendGift(gift, new LetterChatMessageHandler.ISendMsgResultCallback() {
                    @Override
                    public void onSendSuccess(Object result) {
                        SendChatGiftMessage.Result giftResult = (SendChatGiftMessage.Result) result;
                        //charge the successfully purchased num goldcoins
                        AccountManager.getInstance().setGold(AccountManager.getInstance().getCurrentAccount().gold - price);
                        AccountManager.getInstance().setExp((int) (AccountManager.getInstance().getCurrentAccount().mUserExp + giftResult.remainGold));

                        coinsText.setText("" + giftResult.remainGold);
                    }

                    @Override
                    public void onSendFailure(Object result) {
                        if (result != null && result instanceof SendChatGiftMessage.Result) {
                            SendChatGiftMessage.Result giftResult = (SendChatGiftMessage.Result) result;
                            // Failure toasts are dropped while the fragment is paused.
                            if (resumed == false) {
                                return;
                            }

                            // Each status code selects a toast string; 50006 and 50007 share one,
                            // and any other code falls back to the generic failure text.
                            if (giftResult.status == 0) {
                                CustomToast.show(getActivity(), getString(R.string.gift_no_souch_money), 1000);
                            } else if (giftResult.status == 50005) {
                                CustomToast.show(getActivity(), getString(R.string.letter_chat_send_fail_block_self), 1000);
                            } else if (giftResult.status == 50006) {
                                CustomToast.show(getActivity(), getString(R.string.letter_chat_send_fail_block_others), 1000);
                            } else if (giftResult.status == 50007) {
                                CustomToast.show(getActivity(), getString(R.string.letter_chat_send_fail_block_others), 1000);
                            } else {
                                CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                            }
                        } else {
                            if (resumed == false) {
                                return;
                            }
                            CustomToast.show(getActivity(), getString(R.string.chat_gift_send_failure), 1000);
                        }
                    }
                });
            } else {
                CustomToast.show(getActivity(), getString(R.string.gift_no_souch_money), 1000);
            }


        }
    };

    /**
     * Serves the pre-built GiftGridFragment pages; onGiftsLoaded replaces gridFragments in place
     * when a new list arrives.
     */
    final class GiftPagerAdapter extends FragmentStatePagerAdapter {

        private List<GiftGridFragment> gridFragments;

        public GiftPagerAdapter(FragmentManager fm, List<GiftGridFragment> gridFragment) {
            super(fm);
            this.gridFragments = gridFragment;
        }

        @Override
        public int getCount() {
            return gridFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the end of the list yield null instead of an exception.
            if (position>=gridFragments.size())
                return null;
            return gridFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
