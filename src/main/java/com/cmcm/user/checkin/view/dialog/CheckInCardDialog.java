/*
 * Builds the seven-day check-in dialog from a status object and per-day coin strings. The factory
 * sizes the window, marks each of the seven cards from the streak, and wires two buttons. The
 * check-in button asks CheckInPresenter to check in and reacts to its result codes. The close
 * button dismisses the dialog and reports code 5. The caller's callback receives only result 1 and
 * the close code.
 */
package com.cmcm.user.checkin.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.checkin.presenter.CheckInPresenter;
import com.cmcm.user.checkin.presenter.bo.StatusBO;
import com.cmcm.user.checkin.view.CheckCard;

/**
 * Display checkin popup window
 */
public class CheckInCardDialog extends CheckInBaseDialog {
    private CheckInCardDialog(Context context) {
        super(context);
    }

    /**
     * Changes the status object the caller passed: when continuousDays is 7 and checkedIn is 0,
     * continuousDays is set to 0. coinSArray is read at keys 1 to 7, one key per card.
     */
    public static Dialog createDialog(final Context context, StatusBO status, SparseArray<String> coinSArray, final AsyncActionCallback callback) {
        final CheckInCardDialog dialog = new CheckInCardDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_check_homepage);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.x = 0;
        attributes.y = 0;
        // Width is a fixed 288 dp converted to pixels; height follows the content.
        attributes.width = DimenUtils.dpToPx(288.0F);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(attributes);

        //checkin continuous day 7，display not  check in status when show dialog
        if(status.checkedIn == 0 && status.continuousDays == 7){
            // Resetting here makes the card loop below treat a finished week as a fresh one: card
            // 0 gets state 3 and cards 1 to 6 get state 4.
            status.continuousDays = 0;
        }

        TextView btnCheck = (TextView) dialog.findViewById(R.id.check_in_homepage_check);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckInPresenter.getInstance().checkIn(new AsyncActionCallback() {
                    @Override
                    public void onResult(final int type, final Object obj) {
                        // Code 1 is passed to the caller before the dialog closes. Code 2 hides
                        // loading and shows the server error toast without telling the caller.
                        // Code 3 starts the loading indicator. Other codes are ignored. Dialog
                        // work is posted through MainThreadHandler rather than done inline.
                        switch (type) {
                            case 1:
                                callback.onResult(type, obj);
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        dialog.dismissLoading();
                                    }
                                });
                                break;
                            case 2:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismissLoading();
                                        dialog.showServerErrorToast();
                                    }
                                });
                                break;
                            case 3:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.showLoading();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        final CheckCard[] cards = new CheckCard[7];
        // ids[i] fills cards[i]; both arrays must keep length 7 for the loop below, which indexes
        // 0 to 6.
        int ids[] = new int[] {R.id.check_card_1, R.id.check_card_2, R.id.check_card_3, R.id.check_card_4, R.id.check_card_5, R.id.check_card_6, R.id.check_card_7};
        for (int i = 0; i < cards.length; i++) {
            cards[i] = (CheckCard) dialog.findViewById(ids[i]);
        }

        // Days before the streak get state 1. Today's card gets state 2 if checkedIn is 1, else
        // state 3. Later days get state 4. Example: continuousDays 3 and checkedIn 0 give cards 0
        // to 2 state 1, card 3 state 3, and cards 4 to 6 state 4. With continuousDays 7 and
        // checkedIn 1, every card is state 1.
        for (int i = 0; i <= 6; i++){
            cards[i].setExpNumber(coinSArray.get(i+1));
            if (i < status.continuousDays) {
                cards[i].setState(1);
            }else {
                if (i == status.continuousDays) {
                    if (status.checkedIn == 1) {
                        cards[i].setState(2);
                    } else {
                        cards[i].setState(3);
                    }
                }else {
                    cards[i].setState(4);
                }
            }
        }

        ImageView close = (ImageView) dialog.findViewById(R.id.check_in_dismiss);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onResult(5, null);
            }
        });

        return dialog;
    }
}
