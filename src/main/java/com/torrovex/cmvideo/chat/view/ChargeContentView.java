/*
 * Shows one recharge item: the coin amount, an optional free-coin bonus and a money description,
 * all filled from a Commodity by setupView. The constructor inflates the layout and adds a touch
 * listener that dims the coin image while pressed. setupView may recolor the texts, hides the
 * bonus when there is none, and subtracts the bonus from the displayed coin amount.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.torrovex.money.util.Commodity;

public class ChargeContentView extends RelativeLayout {

    private TextView moneyText;
    private TextView vainCoinsText;
    private TextView vainMoneyText;
    private ImageView coinsImage;

    public ChargeContentView(Context context) {
        this(context, null);
    }

    public ChargeContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChargeContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_recharge_content, this);

        moneyText = (TextView) findViewById(R.id.recharge_money_text);
        vainCoinsText = (TextView) findViewById(R.id.first_vain_coins);
        vainMoneyText = (TextView) findViewById(R.id.recharge_vain_money_text);
        coinsImage = (ImageView) findViewById(R.id.recharge_coins_img);

        // Alpha drops to 0.6 on press and returns to 1 on release or cancel. Returning false
        // leaves the event free for the view's other handlers, such as a click listener.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        coinsImage.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        coinsImage.setAlpha(1f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    public void setupView(Commodity commodity) {
        if(commodity == null) {
            return ;
        }

        if (!TextUtils.isEmpty(commodity.extra)) {
            // An extra of "1" switches all three texts to a color list whose pressed state is the
            // same color at alpha 0x99. Any other extra keeps the layout's colors.
            if ("1".equals(commodity.extra)) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                };
                int[] colors = new int[]{Color.parseColor("#99FF42FF"), Color.parseColor("#FF42FF")};
                ColorStateList colorList = new ColorStateList(states, colors);
                vainCoinsText.setTextColor(colorList);
                vainMoneyText.setTextColor(colorList);
                moneyText.setTextColor(colorList);
            }
        }

        int containFree = 0;
        // An empty containFree and one that fails to parse both leave containFree at 0 and hide
        // the bonus text. A nonzero value shows as "+" followed by the original string.
        if(TextUtils.isEmpty(commodity.containFree)) {
            containFree = 0;
            vainCoinsText.setVisibility(View.GONE);
        } else {
            try {
                containFree = Integer.parseInt(commodity.containFree);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if(containFree == 0) {
                vainCoinsText.setVisibility(View.GONE);
            }else {
                vainCoinsText.setText("+" + commodity.containFree);
            }

        }

        int gold = 0;
        // A null or non-numeric gold also throws NumberFormatException, which leaves gold at 0.
        try {
            gold = Integer.parseInt(commodity.gold);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The bonus is subtracted only when gold exceeds it. Gold "120" with containFree "20"
        // shows 100 and +20, while gold 20 with containFree 20 shows 20.
        if(gold > containFree) {
            gold = gold - containFree;
        }

        moneyText.setText(String.valueOf(gold));
        vainMoneyText.setText(commodity.moneyDesc);
    }
}
