/*
 * Drives a RecyclerView that mixes title rows (String entries) with battle cards (BattleBo
 * entries) held in the public items list, which callers fill directly. getItemViewType,
 * onCreateViewHolder and the grid span lookup all choose the row kind from the runtime class of
 * each item. Binding a battle card sizes its image flipper from the screen width and picks one of
 * three looks depending on how many image URIs the battle has. It also alternates left/right side
 * views by position parity and reports a tracking event, again on each click before opening the
 * battle detail screen.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.BO.BattleBo;
import com.cmcm.util.UserUtils;
import com.cmcm.view.AsImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchBattleListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    private LayoutInflater inflater;
    /**
     * Entries are either String (view type 1, title row) or BattleBo (view type 2); any other
     * object is given type 2 and fails the BattleBo cast in onBindViewHolder.
     */
    public List<Object> items = new ArrayList<>();
    private String title;
    public boolean animating = false;
    /** Whether the list starts with its title row (a title was given). */
    public boolean showTitle;

    /**
     * Background used whenever at least one battle image is shown.
     */
    private int defaultBackgroundRes = R.color.black_transsparent_40;
    /**
     * Fallback colours for battles with no images, picked by position modulo 6, so position 7 gets
     * index 1 (search_battle_color2).
     */
    private int[] colorResIds = {
            R.color.search_battle_color1,
            R.color.search_battle_color2,
            R.color.search_battle_color3,
            R.color.search_battle_color4,
            R.color.search_battle_color5,
            R.color.search_battle_color6
    };

    public SearchBattleListAdapter(Context context, String title) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.title = title;
        this.showTitle = !TextUtils.isEmpty(title);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Type 2 is returned by getItemViewType for every non-String item; every other type
       // inflates the title layout.
       if (viewType == 2) {
           View view = inflater.inflate(R.layout.item_battle,null);
           BattleViewHolder holder = new BattleViewHolder(context, view);
           // Auto start is off so flipping only begins in onBindViewHolder when a battle has two
           // images; each image then stays 2500 ms before the push-right animations swap them.
           holder.flipper.setAutoStart(false);
           holder.flipper.setFlipInterval(2500);
           holder.flipper.setInAnimation(holder.inAnimation);
           holder.flipper.setOutAnimation(holder.outAnimation);

           return holder;
       } else {
           View view = inflater.inflate(R.layout.item_search_battle_title,null);
           TitleViewHolder holder = new TitleViewHolder(view);
           return holder;
       }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder == null)
            return;
        if (holder.itemView == null)
            return;

        if (holder instanceof BattleViewHolder) {
            final BattleBo battle = (BattleBo) items.get(position);
            BattleViewHolder battleHolder = (BattleViewHolder) holder;
            battleHolder.contentText.setText(battle.opponentName);
            battleHolder.numberText.setText(String.format(context.getResources().getString(R.string.battle_join), UserUtils.formatCountCompact(battle.battleCount)));

            // Holders are recycled, so the flipper is stopped and reset to its first child before
            // binding; otherwise a reused view could keep flipping or show the previous battle's
            // second image.
            battleHolder.flipper.stopFlipping();
            battleHolder.flipper.setDisplayedChild(0);
            ViewGroup.LayoutParams imagLP = battleHolder.flipper.getLayoutParams();
            // With a 1080 px wide screen the flipper becomes 540 px wide and 372 px high (1080 /
            // 2.9 = 372.4, truncated).
            imagLP.height = (int) (DimenUtils.getScreenWidth() / 2.9);
            imagLP.width = DimenUtils.getScreenWidth() / 2;
            battleHolder.flipper.setLayoutParams(imagLP);

            // Three looks: no title and no description gives no images on a palette colour; only a
            // title gives one static image; otherwise both images are shown and the flipper runs.
            if (TextUtils.isEmpty(battle.title) && TextUtils.isEmpty(battle.description)) {
                battleHolder.image1.setVisibility(View.GONE);
                battleHolder.image2.setVisibility(View.GONE);
                battleHolder.backgroundView.setBackgroundResource(colorResIds[position % colorResIds.length]);
            } else if (TextUtils.isEmpty(battle.description)) {
                battleHolder.image1.setVisibility(View.VISIBLE);
                battleHolder.image2.setVisibility(View.GONE);
                battleHolder.backgroundView.setBackgroundResource(defaultBackgroundRes);
                // Here title and description are used as image URIs, not as text.
                battleHolder.image1.setImageURI(Uri.parse(battle.title));
            } else {
                battleHolder.image1.setVisibility(View.VISIBLE);
                battleHolder.image2.setVisibility(View.VISIBLE);
                battleHolder.backgroundView.setBackgroundResource(defaultBackgroundRes);
                battleHolder.image1.setImageURI(Uri.parse(battle.title));
                battleHolder.image2.setImageURI(Uri.parse(battle.description));
                battleHolder.flipper.startFlipping();
            }

            // Even positions show the right view and odd positions the left one; title rows count
            // toward the position too.
            if (position % 2 == 0) {
                battleHolder.leftView.setVisibility(View.GONE);
                battleHolder.rightView.setVisibility(View.VISIBLE);
            } else {
               battleHolder.rightView.setVisibility(View.GONE);
                battleHolder.leftView.setVisibility(View.VISIBLE);            }

            // A click reports action 2 with opponentAvatar as the battle id, then opens the detail
            // screen with that same value.
            battleHolder.flipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    new BaseTracerImpl("shorts_battle_view").
                            set("battleid", battle.opponentAvatar).
                            set("action", 2).
                            set("source", 2).
                            set("types", 1).
                            report();
                    BattleDetailActivity.launch(context ,battle.opponentAvatar);
                }
            });

            // Action 1 is reported on every bind, so a card scrolled back into view is reported
            // again.
            new BaseTracerImpl("shorts_battle_view").
                    set("battleid", battle.opponentAvatar).
                    set("action", 1).
                    set("source", 2).
                    set("types", 1).
                    report();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
         return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the span lookup; title rows take 2 spans and battles 1, so
        // in a two-span grid a title fills its row and battles sit two per row.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int pos) {
                    if (items.get(pos) instanceof String) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        public TitleViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up the battle row's views once and loads the in and out animations per holder, so each
     * flipper has its own Animation objects.
     */
    public static class BattleViewHolder extends RecyclerView.ViewHolder {
        public View leftView;
        public View rightView;
        public View backgroundView;
        public ViewFlipper flipper;
        public TextView contentText;
        public TextView numberText;
        public AsImageView image1;
        public AsImageView image2;

        public Animation inAnimation;
        public Animation outAnimation;

        public BattleViewHolder(Context context, View view) {
            super(view);

            numberText = (TextView) view.findViewById(R.id.search_battle_number);
            contentText = (TextView) view.findViewById(R.id.search_battle_txt);
            image1 = (AsImageView) view.findViewById(R.id.search_battle_img1);
            image2 = (AsImageView) view.findViewById(R.id.search_battle_img2);
            flipper = (ViewFlipper) view.findViewById(R.id.search_battle_flipper);
            leftView = view.findViewById(R.id.search_battle_left);
            rightView = view.findViewById(R.id.search_battle_right);
            backgroundView = view.findViewById(R.id.search_battle_bg);

            inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        }
    }
}
