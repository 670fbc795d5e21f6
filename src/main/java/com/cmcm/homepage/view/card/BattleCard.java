/*
 * Shows one battle entry in a RecyclerView row: its title, join count, gold and background images.
 * bindViewHolder picks the background by how many images the entry has: a palette color when it
 * has none, one still image, or two images cycled by a ViewFlipper. It also sets the image aspect
 * ratio, opens the battle detail on tap and reports view and click tracer events. The context and
 * the two slide animations are loaded in createViewHolder and shared by every row this card binds.
 * getView returns null, so only the holder path is supported.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.net.Uri;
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
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.util.UserUtils;
import com.cmcm.view.AsImageView;

import java.util.List;

public class BattleCard extends BaseCard {
    private Context context;
    /**
     * Reloaded on every createViewHolder call, so all holders use the animations from the latest
     * call.
     */
    private Animation inAnimation;
    private Animation outAnimation;
    /**
     * Fallback background palette of six colors, chosen by position modulo its length: position 8
     * gives 8 % 6 = 2, the third color.
     */
    private int[] bgColors = new int[]{R.color.search_battle_color1, R.color.search_battle_color2, R.color.search_battle_color3,
            R.color.search_battle_color4, R.color.search_battle_color5, R.color.search_battle_color6};

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageKey) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_battle,parent,false);
        itemView.setTag(R.id.card_id, this);
        this.context = context;
        inAnimation = AnimationUtils.loadAnimation(this.context,R.anim.push_right_in); //向右滑动左入动画
        outAnimation = AnimationUtils.loadAnimation(this.context,R.anim.push_right_out);
        return new BattleViewHolder(itemView);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String pageKey) {
        if(holder instanceof BattleViewHolder){
            final BattleViewHolder viewHolder = (BattleViewHolder) holder;
            List<?> datas = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
            // The position is not range-checked, so an index outside the list makes get throw.
            CardDataBO dataBO = (CardDataBO) datas.get(position);
            final FeedBO data = (FeedBO) dataBO.data;
            viewHolder.titleTv.setText(data.battleName);
            viewHolder.countTv.setText(String.format(context.getResources().getString(R.string.battle_join), UserUtils.formatCountCompact(Integer.valueOf(data.battleCount))));
            viewHolder.goldTv.setText(UserUtils.formatCountCompact(Integer.valueOf(data.battleGold)));

            // Stopping the flipper and turning off autostart on every bind keeps a recycled holder
            // from cycling the previous entry's images; only the two-image branch starts it again.
            viewHolder.flipper.setAutoStart(false);
            viewHolder.flipper.stopFlipping();
            // With no images, only the background color changes; the image views keep whatever the
            // holder showed before.
            if(TextUtils.isEmpty(data.battleImage1) && TextUtils.isEmpty(data.battleImage2)){ //直接背景颜色
                viewHolder.bgView.setVisibility(View.VISIBLE);
                viewHolder.bgView.setBackgroundResource(bgColors[position%bgColors.length]);
            }else if(TextUtils.isEmpty(data.battleImage2)){ //显示img1
                viewHolder.bgView.setVisibility(View.VISIBLE);
                viewHolder.bgView.setBackgroundResource(R.color.black_transsparent_40);
                viewHolder.img1.setImageURI(Uri.parse(data.battleImage1));
                viewHolder.img2.setVisibility(View.GONE);
                viewHolder.flipper.setDisplayedChild(0);
            }else{ //通过flipper显示图片
                viewHolder.bgView.setVisibility(View.VISIBLE);
                viewHolder.bgView.setBackgroundResource(R.color.black_transsparent_40);
                viewHolder.img1.setImageURI(Uri.parse(data.battleImage1));
                viewHolder.img2.setImageURI(Uri.parse(data.battleImage2));
                viewHolder.img2.setVisibility(View.VISIBLE);
                viewHolder.flipper.setFlipInterval(2500);
                viewHolder.flipper.setInAnimation(inAnimation);
                viewHolder.flipper.setOutAnimation(outAnimation);
                viewHolder.flipper.startFlipping();
            }

            // If either dimension is 0 the ratio defaults to 0.75. Otherwise width times 1f forces
            // float division: 720 wide by 960 high gives 0.75, where plain int division would give
            // 0.
            if(data.operateHeight == 0 || data.operateWidth == 0){ //设置默认值
                viewHolder.img1.setAspectRatio(0.75f);
                viewHolder.img2.setAspectRatio(0.75f);
            }else{ //设置图片比例
                viewHolder.img1.setAspectRatio(data.operateWidth*1f/data.operateHeight);
                viewHolder.img2.setAspectRatio(data.operateWidth*1f/data.operateHeight);
            }

            // A new listener replaces the last one on each bind and captures this entry's data, so
            // a tap always opens the currently bound battle.
            viewHolder.flipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //数据上报
                    new BaseTracerImpl("shorts_battle_view").put("battleid",data.battleId).put("action",2).put("source",1).put("types",1).report();
                    BattleDetailActivity.start(BattleCard.this.context,data.battleId);
                }
            });
            //投票主页展示上报
            new BaseTracerImpl("shorts_battle_view").put("battleid",data.battleId).put("action",1).put("source",1).put("types",1).report();
        }

    }

    @Override
    public final View getView(int position, View convertView, String pageKey, Context context) {
        return null;
    }
    /**
     * Holds the row's views, looked up once in the constructor; the enclosing card also reads the
     * private bgView.
     */
    public static class BattleViewHolder extends RecyclerView.ViewHolder{
        private View root;
        public TextView goldTv;
        public TextView countTv;//参与人
        public TextView titleTv;//活动标题

        public AsImageView img1;
        public AsImageView img2;
        public ViewFlipper flipper;
        private View bgView;

        public BattleViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            goldTv = (TextView) itemView.findViewById(R.id.tv_battle_gold);
            countTv = (TextView) itemView.findViewById(R.id.tv_battle_count);
            titleTv = (TextView) itemView.findViewById(R.id.tv_battle_title);

            img1 = (AsImageView) itemView.findViewById(R.id.home_battle_img1);
            img2 = (AsImageView) itemView.findViewById(R.id.home_battle_img2);
            flipper = (ViewFlipper) itemView.findViewById(R.id.home_battle_flipper);

            bgView = itemView.findViewById(R.id.home_battle_bg);
        }
    }
}
