/*
 * Feeds a looping strip of balance cells. With two or more FinaInfo entries, getItemCount reports
 * Integer.MAX_VALUE, and each position maps to an entry by position modulo list size. A cell shows
 * the unit text, a trimmed amount and the entry's logo, and cells up to centerPosition fade when
 * more than one entry is visible. Every touch on a cell is consumed, and touches on its balance
 * row are reported through Callback. The update methods rewrite amounts by unit text and then
 * rebind every item.
 */
package com.cmcm.pullnew.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.pullnew.bean.FinaInfo;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class WheelBalanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Callback callback;
    /**
     * Set from outside as the fade threshold; a change shows on the next bind.
     */
    public int centerPosition = 0;
    /**
     * Public and changed in place by the update methods; callers that change it directly should
     * notify the adapter themselves.
     */
    public List<FinaInfo> finaInfos = new ArrayList<>();
    private Context context;


    public WheelBalanceAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_turnplate_property, viewGroup, false);
        RecyclerView.ViewHolder holder = new BalanceViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (finaInfos == null || finaInfos.size() == 0) {
            return;
        }
        // Example: with 3 entries, position 7 shows entry 7 % 3 = 1.
        int index = i % finaInfos.size();
        FinaInfo bean = finaInfos.get(index);
        BalanceViewHolder holder = (BalanceViewHolder) viewHolder;
        String text = bean.money_unit_text + " " + StringUtil.formatTrimmedDecimal(bean.money);
        holder.tvBalance.setText(text);
        int resId = bean.logoId;
        holder.ivIcon.setImageResource(resId);

        // With one entry nothing fades. With more, e.g. centerPosition 5, positions 0 to 5 are
        // drawn at 0.2 and 6 onward at full alpha.
        if (getVisibleCount() > 1) {
            if (i <= centerPosition) {
                holder.itemView.setAlpha(0.2f);
            } else {
                holder.itemView.setAlpha(1.0f);
            }
        } else {
            holder.itemView.setAlpha(1.0f);
        }

        // The listener is replaced on each bind, so a recycled holder never keeps an old one. The
        // callback fires for every touch event, down, move and up, not once per tap.
        holder.llBalance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (callback != null) {
                    callback.onItemTouched();
                }
                return true;
            }
        });

        // Consumes touches on the rest of the cell without reporting them.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Caps at 2: 0 with no entries, otherwise the list size up to two.
     */
    public final int getVisibleCount() {
        if (finaInfos != null && finaInfos.size() > 0) {
            if (finaInfos.size() > 2) {
                return 2;
            } else {
                return finaInfos.size();
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        if (finaInfos == null || finaInfos.size() == 0) {
            return 0;
        } else if (finaInfos.size() > 1) {
            // Lets the strip scroll as if endless; onBindViewHolder wraps each position back with
            // modulo.
            return Integer.MAX_VALUE;
        } else {
            return 1;
        }
    }

    /**
     * Empty or null amounts become "0". Entries are matched on the exact unit text COS, BTC or
     * ETH, every match is updated, and others are left untouched.
     */
    public final void updateAllBalances(String cos, String btc, String eth) {
        if(TextUtils.isEmpty(cos)){
            cos = "0";
        }
        if(TextUtils.isEmpty(btc)){
            btc = "0";
        }
        if(TextUtils.isEmpty(eth)){
            eth = "0";
        }
        for (int i = 0; i < finaInfos.size(); i++) {
            if ("COS".equals(finaInfos.get(i).money_unit_text)) {
                finaInfos.get(i).money = cos;
            } else if ("BTC".equals(finaInfos.get(i).money_unit_text)) {
                finaInfos.get(i).money = btc;
            } else if ("ETH".equals(finaInfos.get(i).money_unit_text)) {
                finaInfos.get(i).money = eth;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the first BTC entry, then rebinds all items.
     */
    public final void updateBtcBalance(String balance) {
        if(TextUtils.isEmpty(balance)){
            balance = "0";
        }
        for (int i = 0; i < finaInfos.size(); i++) {
            if ("BTC".equals(finaInfos.get(i).money_unit_text)) {
                finaInfos.get(i).money = balance;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the first ETH entry, then rebinds all items.
     */
    public final void updateEthBalance(String balance) {
        if(TextUtils.isEmpty(balance)){
            balance = "0";
        }
        for (int i = 0; i < finaInfos.size(); i++) {
            if ("ETH".equals(finaInfos.get(i).money_unit_text)) {
                finaInfos.get(i).money = balance;
                break;
            }
        }
        notifyDataSetChanged();
    }

    static final class BalanceViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout llBalance;
        final ImageView ivIcon;
        final TextView tvBalance;

        BalanceViewHolder(View itemView) {
            super(itemView);
            llBalance = (LinearLayout) itemView.findViewById(R.id.ll_balance);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvBalance = (TextView) itemView.findViewById(R.id.tv_balance);
        }
    }

    /**
     * Receives each touch event on a cell's balance row.
     */
    public interface Callback {
        void onItemTouched();
    }


}
