/*
 * Abstract base for home-page cards: it keeps the data a card last bound and an optional
 * OnCardListener for card events. It lists card kinds in CardType and declares two ways to build a
 * row: createViewHolder then bindViewHolder for a RecyclerView, or getView for an adapter view.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.homepage.presenter.bo.CardDataBO;

public abstract class BaseCard implements ICardConfig {

    /**
     * AnchorShortVideoCard sets this in bindView and its onClick reads it; BattleCard never
     * assigns it.
     */
    public CardDataBO cardData = null; //当前卡片的数据
    /**
     * Stays null until setListener is called; AnchorShortVideoCard checks for null before each
     * callback.
     */
    public OnCardListener listener;

    public enum CardType {
        CARD_VIDEO_LAST,
        CARD_VIDEO_FEATURE,
        CARD_VIDEO_FOLLOW,
        CARD_VIDEO_NEARBY, //附近的短视频卡片
        CARD_VIDEO_NEW,
        CARD_FOLLOW_REC_HORIZONTAL,
        CARD_FOLLOW_REC_HORIZONTAL_NEW,
        CARD_FOLLOW_REC_LIST,
        CARD_LIVE_REC,
        CARD_FOLLOW_REC_BIND_ITEM,
        CARD_FOLLOW_REC_LIST_TOP_ITEM,
        CARD_FOLLOW_FEED_UPDATE_ITEM, //关注 feed 流动态更新提示
        CARD_INS_IMG,
        CARD_INS_VIDEO,
        CARD_FEED_REPLAY, //回放
        CARD_FEED_TOP_ITEM,
        CARD_PERSONAL_FIXED_ITEM, //个人中心 顶部置顶 item
        CARD_PERSONAL_INS_TOKEN_ERROR, //Ins token 过期
        CARD_PERSONAL_INS_NOT_BIND, //Ins 未绑定 提示
        CARD_PERSONAL_INS_EMPTY, //Ins 没有数据
        CARD_PERSONAL_LIVING_ITEM, //个人中心，直播卡片 item
        CARD_PERSONAL_SHOP_ITEM,
        CARD_PERSONAL_FOOTPRINT_ITEM,
        CARD_PERSONAL_EMPTY_ITEM,
        CARD_PERSONAL_RECORD_TOP_ITEM, //个人详情页 顶部模块 item
        CARD_PERSONAL_RECORD_BOTTOM_ITEM, //个人详情页  底部模块 item
        CARD_FEATURE_BANNER_ITEM, //精选轮播卡片
        CARD_NEARBY_LOCATION_ITEM, //附近顶部的 地址卡片
        CARD_PERSONAL_GROUP_ITEM,//个人中心 功能分组 item
        CARD_VIDEO_GAME,
        CARD_FOLLOW_SHORT_VIDEO,
        CARD_PERSONAL_SHORT_VIDEO, //个人中心的短视频卡片
        CARD_ANCHOR_SHORT_VIDEO,//关注主播短视频
        CARD_VIDEO_FEATURE_DOUBLE,//精选中的两列模式
        CARD_FEATURE_SELECT,//精选筛选 Item
        CARD_HEADER_SELECT_ITEM,//顶部筛选方向item
        CARD_VIDEO_SHORT,
        CARD_PERSONAL_INFORMATION_ITEM,
        CARD_HOME_GAME_VIDEO,
        CARD_UPLOAD_SHORT_VIDEO,
        CARD_FEATURE_BIND_FB_CONTACT_ITEM,
        CARD_FEATURE_SUB_TAG_ITEM,
        CARD_PROFILE_FEED_ITEM,
        CARD_GLOBAL_ITEM, //国家地区卡片
        CARD_PERSONAL_TOP_FANS_ITEM,
        CARD_SHORT_ACTIVITY_HEADER,//专题列表头部
        CARD_BATTLE,
        CARD_BATTLE_START,
        CARD_DISCOVERY_DETAILS_ITEM,
        CARD_EXCELLENT_ACTIVITY,

        /** 草稿箱相关card **/
        DRAFT_HAS_DATA,
    }

    /**
     * Declares no members.
     */
    public static class Source {

    }

    /**
     * Replaces any earlier listener; passing null turns off AnchorShortVideoCard's callbacks,
     * which are skipped while the field is null.
     */
    public void setListener(OnCardListener listener) {
        this.listener = listener;
    }

    /**
     * RecyclerView path. The shown subclasses also store the context here and tag the row with the
     * card under R.id.card_id.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageKey);

    /**
     * Adapter-view path, which may reuse convertView; BattleCard returns null from it.
     */
    public abstract View getView(int position, View convertView, String pageKey, Context context);

    /**
     * Fills the holder from the card at position in HomePageDataMgr's home-page list for pageKey.
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String pageKey);
}
