/*
 * Binds dance props to item rows and runs the tap flow for each one. A bound row shows the price
 * or the owned label, and it is marked selected when it is the owned prop whose gid matches the
 * in-use gid kept by ConfigManager. Tapping an owned prop stores its gid and rebinds the rows. For
 * any other prop, the price is checked against balance and one of two dialogs is shown.
 * access$5900 sends the purchase through HttpManager, and reportBuyAction logs each step.
 */
package com.cmcm.bodydance.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.msg.DancePropsBuyMsg;
import com.cmcm.bodydance.msg.bean.DancePropsBean;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The dance props row: each prop with its picture, name and price. A bought prop (status 1) is
 * put to use with a tap; another is bought after a confirm, when the coin balance covers it, and
 * otherwise the daily tasks page is offered to earn coins.
 */
public class DancePropsViewAdapter extends RecyclerView.Adapter<DancePropsViewAdapter.PropsHolder> {

    final Context context;
    private final List<DancePropsBean> propsList;
    /**
     * The code here only reads this public field. At its default of 0.0, any prop priced above
     * zero leads to the not-enough-coins dialog.
     */
    public double balance;

    public DancePropsViewAdapter(Context context, List<DancePropsBean> propsList) {
        this.context = context;
        this.propsList = propsList;
    }

    @Override
    public PropsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PropsHolder(LayoutInflater.from(context).inflate(R.layout.item_dance_props, parent, false));
    }

    @Override
    public void onBindViewHolder(PropsHolder holder, int position) {
        // Final so the click listener below captures the record for this position.
        final DancePropsBean bean = propsList.get(position);
        ImageLoader.getInstance().displayImage(bean.getImg(), holder.image);
        holder.name.setText(bean.getName());
        // getStatus is a boxed Integer, so null is checked first, because the == 1 comparison
        // unboxes it and would throw on null.
        boolean owned = bean.getStatus() != null && bean.getStatus() == 1;
        // Only an owned prop can show as selected, even when the stored in-use gid matches a prop
        // that is not bought.
        boolean used = owned && bean.getGid() != null
                && bean.getGid().equals(ConfigManager.getInstance().getDancePropsUsedGid());
        holder.price.setText(owned ? context.getString(R.string.danceprops_owned) : String.valueOf(bean.getCoc()));
        holder.itemView.setSelected(used);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPropsClick(bean);
            }
        });
    }

    @Override
    public int getItemCount() {
        return propsList == null ? 0 : propsList.size();
    }

    private void onPropsClick(DancePropsBean bean) {
        if (bean.getStatus() != null && bean.getStatus() == 1) {
            ConfigManager.getInstance().setDancePropsUsedGid(bean.getGid());
            // Every row is rebound because the prop previously in use, elsewhere in the list, must
            // lose its selection too.
            notifyDataSetChanged();
            return;
        }
        // A null price counts as 0. Example: balance 5 with coc 8 leads to the not-enough dialog,
        // while balance 8 with coc 8 passes and leads to the confirm dialog.
        int price = bean.getCoc() == null ? 0 : bean.getCoc();
        if (balance < price) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.danceprops_not_enough)
                    .setNegativeButton(R.string.cancel, new DancePropsViewAdapter$1(this))
                    .setPositiveButton(R.string.danceprops_get_coins, new DancePropsViewAdapter$2(this))
                    .show();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.danceprops_buy_confirm, price, bean.getName()))
                .setNegativeButton(R.string.cancel, new DancePropsViewAdapter$3(this))
                .setPositiveButton(R.string.ok, new DancePropsViewAdapter$4(this, bean))
                .show();
    }

    /** From the not-enough-coins dialog: go earn coins. */
    final void onDialogConfirmed() {
        onDailyTasksClick();
    }

    public final void onDailyTasksClick() {
        DayTaskActivity.Companion.start(context, DayTaskActivity.Companion.getSOURCE_FEED());
    }

    /** action: 1 buy confirmed, 3 bought, 4 buying failed; status is the server status, if any. */
    static void reportBuyAction(int action, DancePropsBean bean, String status) {
        // When no prop is given, an empty gid is sent, so the report still goes out.
        new BaseTracerImpl("shorts_bodydance_props").put("action", action)
                .put("gid", bean == null ? "" : bean.getGid()).put("status", status).report();
    }

    /** Buys the prop; the result comes to DancePropsViewAdapter$5. */
    static void access$5900(DancePropsViewAdapter adapter, DancePropsBean bean) {
        // The buy request is handed to the shared HttpManager with the prop's gid.
        HttpManager.getInstance().add(new DancePropsBuyMsg(bean.getGid(), new DancePropsViewAdapter$5(adapter, bean)));
    }

    /** After a purchase, the bought prop is the one in use: the others drop their selection. */
    static void access$6000(DancePropsViewAdapter adapter) {
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    static class PropsHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;

        PropsHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.props_image);
            name = (TextView) itemView.findViewById(R.id.props_name);
            price = (TextView) itemView.findViewById(R.id.props_price);
        }
    }
}
