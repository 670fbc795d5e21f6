/*
 * Bottom-anchored voting dialog. Candidates from gameDataList are split into pages of eight, each
 * shown by a VoiceVoteGridFragemnt inside a ViewPager with one indicator dot per page. Tapping a
 * candidate calls back onVoteClick, which toggles selectedGame and with it the enabled look of the
 * ticket and send controls. The ticket popup lists tickets and reports the choice through
 * onTicketClick. Send passes the captured candidate and ticket to RankGameSender; on a success
 * status it updates the shown gold and, through sendVoteMsg, posts a GiftMsgContent on EventBus.
 * The coin bar and a no-money result both open recharge, throttled by lastClickTime.
 */
package com.cmcm.game.voice.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.game.voice.VoiceGame;
import com.cmcm.game.voice.adapter.VoiceRankTicketAdapter;
import com.cmcm.game.voice.message.SendVoteMessage;
import com.cmcm.game.voice.model.Ticket;
import com.cmcm.game.voice.util.RankGameSender;
import com.cmcm.game.voice.util.VoiceRankAndVoteDialogHelper;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.CustomViewPager;
import com.torrovex.cmvideo.chat.activity.ChatGiftFragment;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.TrickyLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VoiceVoteDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, VoiceRankTicketAdapter.OnVoiceTicketItemClick, VoiceVoteGridFragemnt.OnVoteItemClickListener {
    private CustomViewPager viewPager;
    /**
     * True only while a candidate is selected. It gates both the ticket popup and sending, and
     * switches the controls between their full and dimmed look.
     */
    private boolean ticketEnabled;
    private String roomId;
    private LinearLayout dotGroup;
    private VoteGridPagerAdapter pagerAdapter;
    /**
     * Index of the indicator dot that is currently enabled, so onPageSelected can switch it off
     * before enabling the new one.
     */
    private int currentPage = 0;
    private PopupWindow ticketPopup;
    private ArrayList<Ticket> tickets;
    private ArrayList<VoiceGame.VoiceGameData> gameDataList;
    /**
     * Time in milliseconds of the last recharge action that actually ran; openRecharge ignores
     * calls that come within 1000 ms of it.
     */
    private long lastClickTime = 0;
    Context context;
    View voteDialogRoot, coinInfoLayout, ticketButton;
    TextView coinInfoText, ticketNumText, goldNumText, sendButton;
    ImageView rankArrow, goldIcon;

    /**
     * Combo tracker for sendVoteMsg. It holds the last gift id, the click count, the last click
     * time and the time text that becomes comboId.
     */
    ChatGiftFragment.GiftClickBean giftClick;
    /**
     * Candidate picked in the grid, or null. onVoteClick compares it by reference.
     */
    VoiceGame.VoiceGameData selectedGame;
    /**
     * Ticket used for sending. It is preset to the first ticket when the view is created and
     * replaced by onTicketClick.
     */
    Ticket selectedTicket;
    /**
     * Candidate of the last successful vote; sendVoteMsg reads its logo and user name for the
     * message.
     */
    private VoiceGame.VoiceGameData votedGame;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getContext();
        Window window = getDialog().getWindow();
        this.getDialog().setCanceledOnTouchOutside(true);
        // requestWindowFeature only takes effect before content is set, so it runs here, before
        // the inflated view is returned as the dialog content.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setWindowAnimations(R.style.recharge_dialog_anim);
        window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
        View rootView = inflater.inflate(R.layout.dialog_voice_vote, container);

        // A new combo tracker is made each time the view is created, so vote combos start over
        // when the dialog is rebuilt.
        giftClick = new ChatGiftFragment.GiftClickBean();

        voteDialogRoot = rootView.findViewById(R.id.rl_voice_vote_dialog);

        viewPager = (CustomViewPager) rootView.findViewById(R.id.vote_view_pager);
        viewPager.addOnPageChangeListener(this);
        dotGroup = (LinearLayout) rootView.findViewById(R.id.ll_dot_group);

        // balance bar
        coinInfoLayout = rootView.findViewById(R.id.coin_info_layout);
        coinInfoText = (TextView) rootView.findViewById(R.id.coin_info_tv);
        // The balance is read from the current account when the dialog opens. It is refreshed
        // after a successful vote or when the recharge dialog closes.
        coinInfoText.setText(String.valueOf(AccountManager.getInstance().getCurrentAccount().gold));
        coinInfoLayout.setOnClickListener(this);

        // ticket info area
        ticketButton = rootView.findViewById(R.id.rl_voice_rank_buttom_ticket);
        ticketButton.setOnClickListener(this);
        ticketNumText = (TextView) rootView.findViewById(R.id.tv_voice_ticket_num);
        goldNumText = (TextView) rootView.findViewById(R.id.tv_voice_gold_num);
        rankArrow = (ImageView) rootView.findViewById(R.id.iv_voice_rank_arrow);
        sendButton = (TextView) rootView.findViewById(R.id.tv_voice_send);
        sendButton.setOnClickListener(this);
        goldIcon = (ImageView) rootView.findViewById(R.id.iv_voice_vote_gold);

        // The first ticket is preselected so Send has a ticket even if the popup is never opened.
        // With no tickets, selectedTicket stays null and Send returns without doing anything.
        if (tickets != null && tickets.size() > 0) {
            Ticket t = tickets.get(0);
            selectedTicket = t;
            setTicketInfo(t.getVoteCount() + "", t.gold);
        }

        setVoteGames(gameDataList);
        // Controls start disabled until a candidate is tapped in the grid.
        setTicketEnabled(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getActivity()).getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            // Stretches the dialog window to the full width of the activity's default display and
            // keeps the height wrapped to its content; by onStart the dialog window exists.
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Stores the flag and restyles the ticket button, send button, texts and icons. 0xffffffff is
     * opaque white and 0x80ffffff is the same white at about half alpha. Clicks are not blocked
     * here; onClick checks ticketEnabled itself.
     */
    private void setTicketEnabled(boolean enabled) {
        ticketEnabled = enabled;
        if (ticketEnabled) {
            ticketButton.setBackground(getResources().getDrawable(R.drawable.dialog_voice_rank_ticket_bg));
            sendButton.setBackground(getResources().getDrawable(R.drawable.dialog_voice_rank_ticket_send_bg));
            ticketNumText.setTextColor(0xffffffff);
            goldNumText.setTextColor(0xffffffff);
            sendButton.setTextColor(0xffffffff);
            goldIcon.setImageResource(R.drawable.coins);
            rankArrow.setImageResource(R.drawable.live_vocie_ranking_arrow_enable_ico);
        } else {
            ticketButton.setBackground(getResources().getDrawable(R.drawable.dialog_voice_rank_ticket_disable_bg));
            sendButton.setBackground(getResources().getDrawable(R.drawable.dialog_voice_rank_ticket_send_disable_bg));
            ticketNumText.setTextColor(0x80ffffff);
            goldNumText.setTextColor(0x80ffffff);
            sendButton.setTextColor(0x80ffffff);
            goldIcon.setImageResource(R.drawable.live_voice_gold_unable);
            rankArrow.setImageResource(R.drawable.live_vocie_ranking_arrow_ico);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating: at
     * density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
     */
    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (density * dp + 0.5f);
    }

    /**
     * Rebuilds the pages and dots from the list; a null list leaves the pager untouched. Page
     * count is the ceiling of size / 8: 17 items give 17 / 8 + 1 = 3 pages, holding items 0–7,
     * 8–15 and 16.
     */
    private void setVoteGames(ArrayList<VoiceGame.VoiceGameData> datas) {
        if (datas == null) return;
        int pageCount;
        if (datas.size() % 8 == 0) {
            pageCount = datas.size() / 8;
        } else {
            pageCount = datas.size() / 8 + 1;
        }

        // Old dots are cleared so the dot count equals the new page count, which onPageSelected
        // indexes by page.
        dotGroup.removeAllViews();
        List<VoiceVoteGridFragemnt> fragments = new ArrayList<VoiceVoteGridFragemnt>();
        // 生成pageCount个GridView显示奖品
        for (int i = 0; i < pageCount; i++) {
            // dot view start
            View dotView = new View(context);
            dotView.setBackgroundResource(R.drawable.dot_bg_selector);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    DimenUtils.dpToPx(5.0f),
                    DimenUtils.dpToPx(5.0f));
            lp.rightMargin = DimenUtils.dpToPx(8.0f);
            dotView.setEnabled(false);
            dotView.setLayoutParams(lp);
            dotGroup.addView(dotView);

            // dot view end
            ArrayList<VoiceGame.VoiceGameData> gifts = null;
            // The end index is capped at the list size, so the last page takes only the remainder.
            List<VoiceGame.VoiceGameData> subList = datas.subList(i * 8, (datas.size() > (i + 1) * 8) ? (i + 1) * 8 : datas.size());
            // A subList view is not necessarily an ArrayList, and newInstance takes an ArrayList,
            // so any other view is copied into a new list.
            if (subList instanceof ArrayList) {
                gifts = (ArrayList<VoiceGame.VoiceGameData>) subList;
            } else {
                gifts = new ArrayList<VoiceGame.VoiceGameData>();
                gifts.addAll(subList);
            }
            VoiceVoteGridFragemnt fragment = VoiceVoteGridFragemnt.newInstance(gifts, this);
            fragments.add(fragment);
        }
        // Swiping and the dot row are enabled only when there are at least two pages.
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
            }
            if (dotGroup != null) {
                dotGroup.setVisibility(View.VISIBLE);
            }
        }
        // an empty list leaves no dot to select
        if (dotGroup.getChildAt(0) != null) {
            dotGroup.getChildAt(0).setEnabled(true);
        }

        // The first call creates the adapter with the child fragment manager. Later calls swap its
        // fragment list and notify it, keeping the same adapter on the ViewPager.
        if (pagerAdapter == null) {
            pagerAdapter = new VoteGridPagerAdapter(getChildFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.fragments = fragments;
        }
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int i) {
        dotGroup.getChildAt(currentPage).setEnabled(false);
        dotGroup.getChildAt(i).setEnabled(true);
        currentPage = i;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {

    }

    /**
     * Serves the prebuilt grid fragments by position. setVoteGames replaces the list and then
     * calls notifyDataSetChanged.
     */
    final class VoteGridPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * 页卡集合
         */
        private List<VoiceVoteGridFragemnt> fragments;

        public VoteGridPagerAdapter(FragmentManager fm, List<VoiceVoteGridFragemnt> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public final Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * Called by the ticket popup's adapter. It records the ticket, updates the vote count and gold
     * text, and closes the popup, whose dismiss listener restores the arrow icon.
     */
    @Override
    public final void onTicketClick(Ticket t) {
        selectedTicket = t;
        setTicketInfo(t.getVoteCount() + "", t.gold);
        if (ticketPopup != null) {
            ticketPopup.dismiss();
        }
    }

    @Override
    public final void onVoteClick(VoiceGame.VoiceGameData data) {
        if (selectedGame == null) {
            selectedGame = data;
            setTicketEnabled(true);
        } else if (selectedGame == data) {
            selectedGame = null;
            setTicketEnabled(false);
        } else {
            selectedGame = data;
            setTicketEnabled(true);
        }
    }

    /**
     * Shows the vote count with a fixed suffix, and the ticket's gold price exactly as given.
     */
    private void setTicketInfo(String ticketNum, String goldNum) {
        ticketNumText.setText(ticketNum + "票");
        goldNumText.setText(goldNum);
    }

    /**
     * Runs at most once per 1000 ms: a call 600 ms after the last run is ignored and does not move
     * lastClickTime. Cloud config value 1 shows the in-app RechargeDialog; any other value starts
     * RechargActivity.
     */
    final void openRecharge() {
        TrickyLog.trace();
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 1000) {
            if (CloudConfigDefine.getLiveRechargePage() == 1) {
                rechargeDialog = new RechargeDialog((Activity) context, roomId ,true);
                rechargeDialog.show2();
                // When the recharge dialog closes, the coin text is read again from the account so
                // new gold shows.
                rechargeDialog.dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (coinInfoText != null) {
                            coinInfoText.setText(AccountManager.getInstance().getCurrentAccount().gold + "");
                        }
                    }
                };
            } else {
                RechargActivity.startRechargeActivity((Activity) context, -1, 2);
            }
            lastClickTime = currentTime;
        }
    }

    private RechargeDialog rechargeDialog = null;

    /**
     * One handler serves the coin bar, the ticket button and the send button, matched by
     * reference.
     */
    @Override
    public void onClick(View v) {
        if (v == coinInfoLayout) {
            openRecharge();
        } else if (v == ticketButton) {
            // The popup is built fresh on each tap, using the tickets list and this fragment as
            // its item listener.
            if (ticketEnabled) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View rankPopup = inflater.inflate(R.layout.dialog_voice_rank_popup_ticket, null);
                ListView list = ((ListView) rankPopup.findViewById(R.id.lv_voice_rank));
                list.setDivider(null);
                VoiceRankTicketAdapter adapter = new VoiceRankTicketAdapter(context, tickets);
                adapter.listener = this;
                list.setAdapter(adapter);
                // The popup has a fixed size of 136 × 102 dp. Being focusable and
                // outside-touchable, it is dismissed by a tap elsewhere.
                ticketPopup = new PopupWindow(rankPopup, dpToPx(136), dpToPx(102));
                ticketPopup.setTouchable(true);
                ticketPopup.setFocusable(true);
                ticketPopup.setOutsideTouchable(true);
                ticketPopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.voice_vote_ticket_pop_bg));
                ticketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public final void onDismiss() {
                        rankArrow.setImageResource(R.drawable.live_vocie_ranking_arrow_enable_ico);
                    }
                });
                int[] xy = new int[2];
                ticketButton.getLocationOnScreen(xy);
                int[] xy1 = new int[2];
                voteDialogRoot.getLocationOnScreen(xy1);
                System.out.println("location x: " + xy[0] + " y: " + xy[1] + " location1 x: " + xy1[0] + " y: " + xy1[1]);
                // x is the button's screen x. y is the button's screen y minus the dialog root's
                // screen y, the popup height and a 2 dp gap: at density 2, with button y 1800 and
                // root y 1500, y = 1800 − 1500 − 204 − 4 = 92.
                ticketPopup.showAtLocation(ticketButton, Gravity.NO_GRAVITY,
                        xy[0], xy[1] - xy1[1] - dpToPx(102) - dpToPx(2));
                // The arrow points up while the popup is open; the popup's dismiss listener sets
                // the enabled arrow back.
                rankArrow.setImageResource(R.drawable.live_vocie_ranking_arrow_up_ico);
            } else {
                CustomToast.show(context, context.getString(R.string.voice_vote_ticket_error_tip), 1000);
            }
        } else if (v == sendButton) {
            if (ticketEnabled) {
                // The selection is captured into finals so the result callback uses the candidate
                // and ticket chosen at send time, even if the selection changes while the request
                // is pending.
                final VoiceGame.VoiceGameData data = selectedGame;
                String rid = roomId;
                final Ticket ticket = selectedTicket;

                // A missing ticket or candidate ends the tap silently, with no toast.
                if (ticket == null) {
                    return;
                }
                if (data == null) {
                    return;
                }
                // A vote for oneself is refused locally, by comparing the candidate's uid with the
                // current account's uid.
                if (data.uid.equals(AccountManager.getInstance().getUid())) {
                    CustomToast.show(context,
                            context.getString(R.string.voice_vote_ticket_isme_error_tip), 1000);
                } else {
                    VoiceRankAndVoteDialogHelper.moveToTop(data);
                    RankGameSender sender = new RankGameSender();
                    // Gives the ticket a millisecond-timestamp comboId before sending; sendVoteMsg
                    // overwrites it on success.
                    ticket.comboId = System.currentTimeMillis() + "";
                    sender.sendVote(data.uid, rid, selectedTicket.getVoteCount(), selectedTicket.giftId,
                            new RankGameSender.IVoteResult() {
                                @Override
                                public final void onVoteResult(SendVoteMessage.Result result) {
                                    // Status 1 is the only branch that updates the balance and
                                    // posts the gift message. Status 2 shows a toast and opens
                                    // recharge. Statuses 0 and 50001–50003 only show a toast, and
                                    // any other status does nothing. A null result shows a generic
                                    // failure toast.
                                    if (result != null) {
                                        switch (result.status) {
                                            case 0:
                                                CustomToast.show(context,
                                                        context.getString(R.string.voice_vote_ticket_vote_error_tip), 1000);
                                                break;
                                            case 1:
                                                // The stored gold and the coin text take the
                                                // server's remainGold. votedGame is set before
                                                // sendVoteMsg because that method reads it.
                                                AccountManager.getInstance().setGold(result.remainGold);
                                                coinInfoText.setText("" + result.remainGold);
                                                votedGame = data;
                                                sendVoteMsg(ticket, result);
                                                break;
                                            case 2:
                                                CustomToast.show(context, context.getString(R.string.chat_gift_send_no_money), 1000);
                                                openRecharge();
                                                break;
                                            case 50001:
                                                CustomToast.show(context,
                                                        context.getString(R.string.voice_vote_ticket_end_tip), 1000);
                                                break;
                                            case 50002:
                                                CustomToast.show(context,
                                                        context.getString(R.string.voice_vote_ticket_limit_tip), 1000);
                                                break;
                                            case 50003:
                                                CustomToast.show(context,
                                                        context.getString(R.string.voice_vote_ticket_limit_1_tip), 1000);
                                                break;
                                        }
                                    } else {
                                        CustomToast.show(context,
                                                context.getString(R.string.vote_failed), 1000);
                                    }
                                }
                            });
                }
            } else {
                CustomToast.show(context, context.getString(R.string.voice_vote_ticket_error_tip), 1000);
            }
        }
    }

    /**
     * Builds and posts the chat gift message for a successful vote. It returns early when there is
     * no gift id or no result.
     */
    private void sendVoteMsg(Ticket ticket, SendVoteMessage.Result result) {
        if (ticket == null || TextUtils.isEmpty(ticket.giftId)) {
            return;
        }
        int clickCount = 0;

        if (result == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A different gift id, or a ticket worth more or less than one vote, resets the combo
        // tracker to this gift.
        if(giftClick == null || !ticket.giftId.equals(giftClick.giftId) || ticket.getVoteCount() != 1 ){
            giftClick.reset();
            giftClick.giftId = ticket.giftId;

        }
        // The combo window is 5000 ms from the previous vote, not from the first. After a vote at
        // 10000 ms, votes at 13000 and 17000 each add one and keep the same timeText. A next vote
        // at 23000 starts over at 1 with timeText 23000.
        if(currentTime - giftClick.lastClickTime < 5000){
            giftClick.clickCount += 1;
        }else{
            giftClick.clickCount = 1;
            giftClick.timeText = Long.toString(currentTime);
        }
        giftClick.lastClickTime = currentTime;
        // All votes in one combo share a comboId: the timeText of the combo's first vote.
        ticket.comboId = giftClick.timeText;
        clickCount = giftClick.clickCount;

        // votedGame and ticket hold the candidate and ticket captured at send time.
        GiftMsgContent giftMsg = new GiftMsgContent(
                AccountManager.getInstance().getCurrentAccount().nickName,
                AccountManager.getInstance().getCurrentAccount().headImgUrl,
                AccountManager.getInstance().getCurrentAccount().uid,
                votedGame.logoUrl, ticket.giftName,
                1, ticket.gold,
                ticket.comboId, ticket.getVoteCount(),
                AccountManager.getInstance().getCurrentAccount().is_verified,
                0, ticket.giftIcon, "", ticket.giftExtra);
        // Marked as the user's own message, and filled with the server's vote id and the anchor's
        // gap, rank and vote figures.
        giftMsg.setIsMine(true);
        giftMsg.setVoteid(result.voteId);
        giftMsg.setAnchorGap(result.anchorGap);
        giftMsg.setAnchorRank(result.anchorRank);
        giftMsg.setAnchorVote(result.anchorVote);
        // Only single-vote tickets show the running combo count as the gift count.
        if (ticket.getVoteCount() == 1) {
            giftMsg.setGiftCount(clickCount);
        }
        giftMsg.setVoteCnt(ticket.getVoteCount());
        giftMsg.setReceiverName(votedGame.userName);
        giftMsg.setDisplay(1);

        // Posted on the default EventBus for its subscribers; nothing is returned here.
        EventBus.getDefault().post(giftMsg);

    }

    public static interface OnVoteDialogDismissListener {
    }


}
