/*
 * Turns a card type into a new card object through one switch, and for list rows reuses the card
 * already tagged on a recycled view. The convertView form always builds the fresh card first and
 * uses only its runtime class to decide whether the tagged card matches. Types that share a class,
 * such as the two battle types or the personal fixed and record top types, can therefore reuse
 * each other's card.
 */
package com.cmcm.homepage.view.card;

import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.user.discovery.DiscoveryDetailsCard;

/**
 * Makes the card for a card type. Given a convertView, the card that view was made by (tagged
 * under card_id) is used again when it is of the class the type asks for.
 */
public class CardFactory {

    /**
     * Every call returns a new instance and nothing is cached. Any type without its own case falls
     * through to default and gets a DraftCard, so a newly added CardType that is not listed here
     * is shown as a draft card. A null type throws NullPointerException, because Java switches on
     * an enum cannot take null.
     */
    public static BaseCard createCard(BaseCard.CardType type) {
        switch (type) {
            case CARD_VIDEO_LAST:
                return new VideoLastCard();
            case CARD_VIDEO_FEATURE:
                return new VideoFeatureCard();
            case CARD_VIDEO_FOLLOW:
                return new VideoFollowCard();
            case CARD_VIDEO_NEARBY:
                return new VideoNearbyCard();
            case CARD_VIDEO_NEW:
                return new VideoNewCard();
            case CARD_FOLLOW_REC_HORIZONTAL:
                return new FollowRecHorizontalCard();
            case CARD_FOLLOW_REC_HORIZONTAL_NEW:
                return new FollowRecHorizontalCardNew();
            case CARD_FOLLOW_REC_LIST:
                return new FollowRecListCard();
            case CARD_LIVE_REC:
                return new LiveRecCard();
            case CARD_FOLLOW_REC_BIND_ITEM:
                return new FollowRecBindCard();
            case CARD_FOLLOW_REC_LIST_TOP_ITEM:
                return new FollowRecListTopItem();
            case CARD_FOLLOW_FEED_UPDATE_ITEM:
                return new FollowFeedUpdateCard();
            case CARD_INS_IMG:
                return new InsImgCard();
            case CARD_INS_VIDEO:
                return new InsVideoCard();
            case CARD_FEED_REPLAY:
                return new FeedReplayCard();
            case CARD_FEED_TOP_ITEM:
                return new FeedTopItemCard();
            // Both personal types are drawn by the same class, so a row made for one can be reused
            // for the other.
            case CARD_PERSONAL_FIXED_ITEM:
            case CARD_PERSONAL_RECORD_TOP_ITEM:
                return new PersonalRecordTopItemCard();
            case CARD_PERSONAL_INS_TOKEN_ERROR:
                return new PersonalInsTokenErrorCard();
            case CARD_PERSONAL_INS_NOT_BIND:
                return new PersonalInsNotBindCard();
            case CARD_PERSONAL_INS_EMPTY:
                return new PersonalInsEmptyCard();
            case CARD_PERSONAL_LIVING_ITEM:
                return new PersonalLivingItemCard();
            case CARD_PERSONAL_SHOP_ITEM:
                return new PersonalShopItemCard();
            case CARD_PERSONAL_FOOTPRINT_ITEM:
                return new PersonalFootprintItemCard();
            case CARD_PERSONAL_EMPTY_ITEM:
                return new PersonalEmptyItemCard();
            case CARD_PERSONAL_RECORD_BOTTOM_ITEM:
                return new PersonalRecordBottomItemCard();
            case CARD_FEATURE_BANNER_ITEM:
                return new FeatureBannerCard();
            case CARD_NEARBY_LOCATION_ITEM:
                return new VideoNearbyHeaderCard();
            case CARD_PERSONAL_GROUP_ITEM:
                return new PersonalGroupItemCard();
            case CARD_VIDEO_GAME:
                return new VideoGameCard();
            case CARD_FOLLOW_SHORT_VIDEO:
                return new ShortVideoCard();
            case CARD_PERSONAL_SHORT_VIDEO:
                return new PersonalShortVideoCard();
            case CARD_ANCHOR_SHORT_VIDEO:
                return new AnchorShortVideoCard();
            case CARD_VIDEO_FEATURE_DOUBLE:
                return new VideoFeatureDoubleCard();
            case CARD_FEATURE_SELECT:
                return new VideoFeatureSelectCard();
            case CARD_HEADER_SELECT_ITEM:
                return new VideoSelectGenderCard();
            case CARD_VIDEO_SHORT:
                return new HomeVideoShortCard();
            case CARD_PERSONAL_INFORMATION_ITEM:
                return new PersonalInformationCard();
            case CARD_HOME_GAME_VIDEO:
                return new HomeGameVideoCard();
            case CARD_UPLOAD_SHORT_VIDEO:
                return new VideoShortCard();
            case CARD_FEATURE_BIND_FB_CONTACT_ITEM:
                return new FeatureBindCard();
            case CARD_FEATURE_SUB_TAG_ITEM:
                return new FeatureTagCard();
            case CARD_PROFILE_FEED_ITEM:
                return new AnchorFeedCard();
            case CARD_GLOBAL_ITEM:
                return new VideoGlobalCard();
            case CARD_PERSONAL_TOP_FANS_ITEM:
                return new PersonalTopFansCard();
            case CARD_SHORT_ACTIVITY_HEADER:
                return new VideoActivityHeaderCard();
            // CARD_BATTLE and CARD_BATTLE_START share BattleCard, and the class check below lets
            // their rows swap cards.
            case CARD_BATTLE:
            case CARD_BATTLE_START:
                return new BattleCard();
            case CARD_DISCOVERY_DETAILS_ITEM:
                return new DiscoveryDetailsCard();
            case CARD_EXCELLENT_ACTIVITY:
                return new ActivityCard();
            // DRAFT_HAS_DATA sits with default, so it and every unmatched type produce a
            // DraftCard.
            case DRAFT_HAS_DATA:
            default:
                return new DraftCard();
        }
    }

    /**
     * Cards put themselves on their row view under card_id, as DraftCard and FeatureBannerCard do.
     * That tag is read here to hand back the card that made the view.
     */
    public static BaseCard createCard(BaseCard.CardType type, View convertView) {
        // The new card is built even when the tagged one wins, because only its class is needed
        // for the comparison. In that case it is thrown away.
        BaseCard card = createCard(type);
        // A null convertView has no tag, so the fresh card is returned.
        Object tag = convertView == null ? null : convertView.getTag(R.id.card_id);
        // The match is exact class equality, not instanceof, so a subclass never counts as a
        // match. For example, a view tagged with a BattleCard and asked for CARD_BATTLE_START
        // returns that tagged card. A view tagged with a DraftCard and asked for CARD_INS_IMG
        // returns the new InsImgCard.
        return tag != null && tag.getClass() == card.getClass() ? (BaseCard) tag : card;
    }
}
