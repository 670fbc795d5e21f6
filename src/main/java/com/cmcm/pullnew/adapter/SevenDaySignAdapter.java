/*
 * Binds a seven-day sign-in grid from a SevenDaySignBean. Each cell is a quarter of the parent
 * width less 32 dp, and position 4 spans two columns through spanSizeLookup. Positions 4 and 6
 * show list entries 6 and 4, so their sign states are swapped through the shared savedState and
 * lastState fields. For that swap to hold, updateLastState must run before binding, and position 4
 * must bind before position 6. getSignState compares each position with the bean's sign index to
 * choose a display state. The context must be a SignDialogActivity, because binding reads its
 * signed flag, calls markSignedDone and posts to its handler.
 */
package com.cmcm.pullnew.adapter;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.pullnew.Rotate3dAnimation;
import com.cmcm.pullnew.activity.SignDialogActivity;
import com.cmcm.pullnew.bean.SevenDaySignBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class SevenDaySignAdapter extends RecyclerView.Adapter {

    public SevenDaySignBean signBean;
    /**
     * Display states from getSignState: stateLocked is for positions before the sign index and is
     * drawn highlighted. stateCurrent is for the index itself while the done flag is "0".
     * stateSigned is for later positions, and for the index once the flag is "1", and is drawn in
     * default style.
     */
    private final int stateLocked = 100;
    private final int stateCurrent = 101;
    private final int stateSigned = 102;
    /**
     * State computed for position 4 while binding it, kept so that position 6 (which shows list
     * entry 4) can take it over; 0 means nothing saved yet.
     */
    public int savedState;;
    private int currentState;
    /**
     * State of the last position as stored by updateLastState, shown on position 4, which displays
     * the last list entry; 0 means unset.
     */
    private int lastState;
    /**
     * Width of one grid column in pixels, fixed at construction; position 4 uses twice this.
     */
    private int itemWidth;
    Context context;

    public SevenDaySignAdapter(Context context, int parentWidth) {
        this.context = context;
        // Example: parentWidth 1080 px at density 3 gives (1080 - 96) / 4 = 246.
        itemWidth = (parentWidth - DimenUtils.dpToPx(32.0f)) / 4;
    }

    /**
     * Must be set on the GridLayoutManager that hosts this adapter; the two spans at position 4
     * match the double-width cell built in onBindViewHolder.
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {
            if (position == 4) {
                return 2;
            } else {
                return 1;
            }
        }
    };

    /**
     * Holds the cell's views; their layout params are changed on every bind, so each bind must
     * rewrite every value it alters.
     */
    final class SignViewHolder extends RecyclerView.ViewHolder {

        private TextView valueText;
        private TextView dayText;
        private TextView sortText;
        private FrameLayout sevenSignContainer;
        private FrameLayout iconBgContainer;
        private View iconBg;
        private View iconBgShadow;
        View signIndexView;
        View progressHor;
        private View progressVer;

        public SignViewHolder(View itemView) {
            super(itemView);
            valueText = (TextView) itemView.findViewById(R.id.itemValue);
            dayText = (TextView) itemView.findViewById(R.id.itemDay);
            sortText = (TextView) itemView.findViewById(R.id.itemSort);
            sevenSignContainer = (FrameLayout) itemView.findViewById(R.id.itemSevenSignContainer);
            iconBgContainer = (FrameLayout) itemView.findViewById(R.id.itemIconBgContanier);
            iconBg = itemView.findViewById(R.id.itemIconBg);
            progressHor = itemView.findViewById(R.id.itemSevenSignProgress);
            progressVer = itemView.findViewById(R.id.itemSevenSignProgressVer);
            signIndexView = itemView.findViewById(R.id.itemSignIndex);
            iconBgShadow = itemView.findViewById(R.id.itemIconBgShadow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SignViewHolder holder = new SignViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.zzproject_item_seven_day_sign_dialog, parent, false));
        return holder;
    }

    /**
     * Call after signBean is set and before position 4 binds. It expects a done flag and a sign
     * index that parses as an integer.
     */
    public void updateLastState(){
        lastState = getSignState(getItemCount() - 1);
    }

    /**
     * Assumes onBindViewHolder has just reset progressHor's width to itemWidth; calling this twice
     * in one bind would remove the 5 dp twice. It trims the bar on the right, mirroring the left
     * trim that position 0 gets.
     */
    private static void applyDefaultStyle(SignViewHolder holder) {
        holder.progressHor.getLayoutParams().width = holder.progressHor
                .getLayoutParams().width - DimenUtils.dpToPx(5.0f);
        ((ViewGroup.MarginLayoutParams) holder.progressHor
                .getLayoutParams()).rightMargin = DimenUtils.dpToPx(5.0f);
        holder.iconBg.setBackgroundResource(R.drawable.signin_cos_default_bg);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderParams, int position) {
        final SignViewHolder holder = (SignViewHolder) holderParams;
        // update item layout prams
        // item content container width
        holder.sevenSignContainer.getLayoutParams().width = itemWidth;
        // progress hor
        holder.progressHor.getLayoutParams().width = itemWidth;
        // icon
        holder.iconBg.getLayoutParams().height = ((itemWidth - DimenUtils.dpToPx(10.0f)) * 19) / 14 ;
        // Example: itemWidth 246 at density 3 gives an icon height of (246 - 30) * 19 / 14 = 293,
        // a day text height of 293 * 5 / 19 = 77 and a sort text height of 293 * 5 / 18 = 81, all
        // by integer division.
        holder.dayText.getLayoutParams().height = holder.iconBg.getLayoutParams().height * 5 / 19;
        holder.sortText.getLayoutParams().height = holder.iconBg.getLayoutParams().height * 5 / 18;
        // Clear decorations a recycled holder may carry from another position.
        ((ViewGroup.MarginLayoutParams) holder.progressHor.getLayoutParams()).leftMargin = 0;
        ((ViewGroup.MarginLayoutParams) holder.progressHor.getLayoutParams()).rightMargin = 0;
        ((ViewGroup.MarginLayoutParams) holder.progressVer.getLayoutParams()).topMargin = 0;
        ((ViewGroup.MarginLayoutParams) holder.progressVer.getLayoutParams()).bottomMargin = 0;
        // Optional decorations start hidden: only positions 3 and 6 show the vertical bar again,
        // and only the state logic shows the shadow and index marker.
        holder.progressVer.setVisibility(View.GONE);
        holder.iconBgShadow.setVisibility(View.GONE);
        holder.signIndexView.setVisibility(View.GONE);
        // Position 0 trims the bar on the left. Positions 3 and 6 trim it on the right and show a
        // vertical bar 10 dp taller than the icon, offset by a top margin at 3 and a bottom margin
        // at 6. Position 4 doubles the cell and bar widths.
        if (position == 0) {
            holder.progressHor.getLayoutParams().width = holder.progressHor
                    .getLayoutParams().width - DimenUtils.dpToPx(5.0f);
            ((ViewGroup.MarginLayoutParams) holder.progressHor
                    .getLayoutParams()).leftMargin = DimenUtils.dpToPx(5.0f);
            holder.iconBg.setBackgroundResource(R.drawable.signin_cos_default_bg);
        } else if (position == 3) {
            applyDefaultStyle(holder);
            // show ver progress
            holder.progressVer.setVisibility(View.VISIBLE);
            holder.progressVer.getLayoutParams().height = holder.iconBg
                    .getLayoutParams().height + DimenUtils.dpToPx(10.0f);
            ((ViewGroup.MarginLayoutParams) holder.progressVer
                    .getLayoutParams()).topMargin = DimenUtils.dpToPx(10.0f);
        } else if (position == 4) { // the seventh day layout
            // item content container width
            holder.sevenSignContainer.getLayoutParams().width = 2 * itemWidth;
            // progress hor
            holder.progressHor.getLayoutParams().width = itemWidth * 2;
            ((ViewGroup.MarginLayoutParams) holder.progressHor
                    .getLayoutParams()).leftMargin = DimenUtils.dpToPx(5.0f);
            holder.iconBg.setBackgroundResource(R.drawable.signin_eth_default_bg);
        } else if (position == 6) {
            applyDefaultStyle(holder);
            // show ver progress
            holder.progressVer.setVisibility(View.VISIBLE);
            holder.progressVer.getLayoutParams().height = holder.iconBg
                    .getLayoutParams().height + DimenUtils.dpToPx(10.0f);
            ((ViewGroup.MarginLayoutParams) holder.progressVer
                    .getLayoutParams()).bottomMargin = DimenUtils.dpToPx(10.0f);
        } else {
            holder.iconBg.setBackgroundResource(R.drawable.signin_cos_default_bg);
        }

        // Without list data only the layout above is applied; text is left as the recycled holder
        // had it.
        if (signBean == null || signBean.getSignListBean() == null || signBean.getSignListBean().get(position).getmSignInfoMoneyBeanList() == null) {
            return;
        }
        // An unparseable or out-of-range sign index skips all text and state styling.
        if (isSignIndexValid()) {
            currentState = getSignState(position);
            // -1 comes from a done flag that is neither "0" nor "1", or from flag "0" with an
            // index that is not below the item count, such as 7 of 7. The activity is then told
            // signing is done, and this item keeps only its layout.
            if (currentState==-1){
                ((SignDialogActivity)context).markSignedDone();
                return;
            }else if (position == 4) { // the seventh day layout
                holder.dayText.setText(String.format(
                        context.getString(R.string.sign_seven_day), "7"));
                holder.sortText.setText(signBean.getSignListBean()
                            .get(6).getmSignInfoMoneyBeanList().get(0).getMoneyUnitText());
                holder.valueText.setText(signBean.getSignListBean()
                            .get(6).getmSignInfoMoneyBeanList().get(0).getMoney());
                if (currentState != stateSigned) {
                    savedState = currentState;
                    currentState = stateSigned;
                }
                if (lastState != 0 && lastState != stateSigned) {
                    currentState = lastState;
                }
            } else if (position == 6) {
                holder.dayText.setText(String.format(
                        context.getString(R.string.sign_seven_day), "5"));
                holder.sortText.setText(signBean.getSignListBean()
                        .get(4).getmSignInfoMoneyBeanList().get(0).getMoneyUnitText());
                holder.valueText.setText(signBean.getSignListBean()
                         .get(4).getmSignInfoMoneyBeanList().get(0).getMoney());
                if (currentState != stateSigned) {
                    lastState = currentState;
                }
                if (savedState != 0) {
                    currentState = savedState;
                }
            } else {
                holder.dayText.setText(String.format(
                        context.getString(R.string.sign_seven_day), String.valueOf(position + 1)));
                holder.sortText.setText(signBean.getSignListBean()
                         .get(position).getmSignInfoMoneyBeanList().get(0).getMoneyUnitText());
                holder.valueText.setText(signBean.getSignListBean()
                           .get(position).getmSignInfoMoneyBeanList().get(0).getMoney());
            }

            switch (currentState) {
                // Positions before the sign index are drawn with the selected colours, the
                // selected day label, a filled progress bar and the index marker.
                case stateLocked:
                    // While the activity's signed flag is set, the filled bar and marker appear
                    // only after a 600 ms rotation about the Y axis. Each rotation that finishes
                    // clears the flag and posts message 100 to the activity's handler after 500
                    // ms. Items bound after that are drawn filled at once.
                    if (context != null && ((SignDialogActivity) context).signed) {
                        int w = position == 4 ? itemWidth * 2 : itemWidth;
                        // Pivot is half the content width without 10 dp. Integer division
                        // truncates first: w 251 with 30 px gives 110.
                        float centerX = (w - DimenUtils.dpToPx(10.0f)) / 2;
                        Rotate3dAnimation mRotate3d = new Rotate3dAnimation(centerX, Rotate3dAnimation.DIRECTION.Y);
                        mRotate3d.setDuration(600);
                        holder.iconBgContainer.setAnimation(mRotate3d);
                        mRotate3d.start();
                        mRotate3d.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.progressHor.setBackgroundColor(context.getResources()
                                        .getColor(R.color.sign_sevenday_progress_selected));
                                holder.signIndexView.setVisibility(View.VISIBLE);
                                ((SignDialogActivity) context).signed = false;
                                ((SignDialogActivity) context).handler.sendEmptyMessageDelayed(100, 500);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } else {
                        holder.progressHor.setBackgroundColor(context.getResources()
                                .getColor(R.color.sign_sevenday_progress_selected));
                        holder.signIndexView.setVisibility(View.VISIBLE);
                    }
                    holder.valueText.setTextColor(AppCompatResources.getColorStateList(context,
                            R.color.sign_sevenday_itemvalue_selected));
                    holder.sortText.setTextColor(AppCompatResources.getColorStateList(context,
                            R.color.sign_sevenday_itemsort_selected));
                    holder.dayText.setTextColor(AppCompatResources.getColorStateList(context,
                            R.color.sign_sevenday_itemsort_selected));
                    holder.dayText.setText(context.getString(R.string.sign_sevenday_itemday_selected));
                    if (position == 3 || position == 6) {
                        holder.progressVer.setBackgroundColor(context.getResources()
                                .getColor(R.color.sign_sevenday_progress_selected));
                    }
                    if (position == 4) {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_eth_selected_bg);
                    } else {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_cos_selected_bg);
                    }
                    break;
                // The current, unsigned day keeps its normal labels but gets the selected value
                // colour, the shadow and the selected icon.
                case stateCurrent:
                    holder.valueText.setTextColor(AppCompatResources.getColorStateList(context,
                            R.color.sign_sevenday_itemvalue_selected));
                    holder.iconBgShadow.setVisibility(View.VISIBLE);
                    if (position == 4) {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_eth_selected_bg);
                    } else {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_cos_selected_bg);
                    }
                    break;
                case stateSigned:
                    if (position == 4) {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_eth_default_bg);
                    } else {
                        holder.iconBg.setBackgroundResource(R.drawable.signin_cos_default_bg);
                    }
                    break;
            }
        }

    }


    /**
     * True only when the sign index parses as an integer from 0 to 7. A null index, an empty index
     * and a parse failure each return false. A null bean also returns false, through the catch.
     */
    public boolean isSignIndexValid() {
        boolean result = false;
        try {
            if (signBean.getSignIndex() == null) {
                return result;
            }
            if (signBean.getSignIndex().equals("")) {
                return result;
            }
            if (Integer.valueOf(signBean.getSignIndex()) < 0){
                return result;
            }
            if (Integer.valueOf(signBean.getSignIndex())>7){
                return false;
            }


        } catch (Exception e) {
            return false;
        }
        result = true;
        return result;
    }

    /**
     * With done flag "1", positions below the parsed index are stateLocked and the rest are
     * stateSigned. With "0" and an index below getItemCount, the index itself is stateCurrent.
     * Example: flag "0" and index 2 of 7 give 100, 100, 101, 102, 102, 102, 102. Any other flag,
     * or "0" with an index of getItemCount or more, gives -1.
     */
    public int getSignState(int position) {
        if (signBean.getSignHasDone().equals("1")) {
            if (Integer.valueOf(signBean.getSignIndex()) > position) {
                return stateLocked;
            }
            if (Integer.valueOf(signBean.getSignIndex()) <= position) {
                return stateSigned;
            }else {
                return -1;
            }
        }else if (signBean.getSignHasDone().equals("0")) {
            if (Integer.valueOf(signBean.getSignIndex()) <getItemCount()) {
                if (Integer.valueOf(signBean.getSignIndex()) > position) {
                    return stateLocked;
                }
                if (Integer.valueOf(signBean.getSignIndex()) == position) {
                    return stateCurrent;
                }
                if (Integer.valueOf(signBean.getSignIndex()) < position) {
                    return stateSigned;
                }
            }
        }else {
            return -1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Zero until signBean is set; once it is set, the bean's list must be non-null.
        return signBean !=null?signBean.getSignListBean().size():0;
    }
}
