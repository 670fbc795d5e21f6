/*
 * Keeps the card lists that home page channels show, in one process-wide instance reached through
 * getInstance. Each category id maps to a BaseDataConfig in homeConfigs, whose cardList a channel
 * shows. liveRoomConfigs holds second lists: video cards under the same id, and short videos
 * mirrored from feed cards under getShortVideoDataKey(id), so adding or clearing feeds usually
 * touches both maps. Cards are CardDataBO objects told apart by a numeric cardType, and the video
 * lists built here end in an empty placeholder card that the next video fills. Locking uses two
 * monitors, the instance and homeConfigs, while some accessors take neither.
 */
package com.cmcm.homepage.presenter;

import android.text.TextUtils;

import com.cmcm.battle.message.bean.BattleVideoBean;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.bo.BaseDataConfig;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.presenter.bo.follow.FolPageFolBO;
import com.cmcm.homepage.view.card.PersonalInformationCard;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.meicam.nvcheez.draft.model.DraftListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据管理类
 */
public class HomePageDataMgr {
    /**
     * Maps a category id to the config whose cardList a channel shows. Most accessors create
     * entries lazily, and the map object is also the monitor that most card edits here synchronize
     * on.
     */
    public final HashMap<String, BaseDataConfig> homeConfigs = new HashMap<>();
    /**
     * Holds video lists per category id, filled through insertVideoInfo, and short-video lists
     * under getShortVideoDataKey(id) keys, mirrored from feed cards. Column counts for these lists
     * still come from homeConfigs.
     */
    private final HashMap<String, BaseDataConfig> liveRoomConfigs = new HashMap<>();
    public boolean refreshing = false;
    /**
     * FIFO of cache states: addCacheState appends and pollCacheState takes index 0. The 20 is only
     * the initial capacity, not a limit.
     */
    private List<UserShortVideoCacheState> cacheStates = new ArrayList<>(20);
    /**
     * Per-key counters that the ref-count methods set, read and decrement; a key with no entry
     * reads as 0.
     */
    private final HashMap<String, Integer> refCounts = new HashMap<>();
    public boolean enabled = true;
    public boolean paused = false;
    public boolean showEffectGuide = true;
    /**
     * Per-category flag that markInsValid sets to false and markInsExpired sets to true; a
     * category never marked has no entry.
     */
    private final HashMap<String, Boolean> insExpired = new HashMap<>();
    /**
     * Per-category feed id from setPinnedFeedId; a later call for the same category replaces the
     * earlier id.
     */
    private final HashMap<String, String> pinnedFeedIds = new HashMap<>();
    /**
     * Nesting depth of beginUpdate and endUpdate per category; a category whose depth falls back
     * to 0 has no entry at all.
     */
    private final HashMap<String, Integer> updateDepths = new HashMap<>();

    /**
     * Private, so the one instance InstanceHolder creates is the only one.
     */
    private HomePageDataMgr() {
    }

    /**
     * InstanceHolder is initialized on the first call, and the JVM runs that initialization once
     * even when threads call at the same time.
     */
    public static HomePageDataMgr getInstance() {
        return InstanceHolder.instance;
    }

    public final synchronized int getCacheStateCount() {
        return cacheStates.size();
    }

    public final synchronized void addCacheState(
            UserShortVideoCacheState state) {
        cacheStates.add(state);
    }

    /**
     * Removes the oldest entry. On an empty queue ArrayList.remove(0) throws
     * IndexOutOfBoundsException, so check getCacheStateCount first.
     */
    public final synchronized UserShortVideoCacheState pollCacheState() {
        return cacheStates.remove(0);
    }

    /**
     * Matches on userId alone and ignores type, so a state for the same user with any type counts.
     * A null or empty id never matches.
     */
    public final synchronized boolean containsCacheState(
            String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        Iterator<UserShortVideoCacheState> it = cacheStates
                .iterator();
        while (it.hasNext()) {
            UserShortVideoCacheState state = it.next();
            if (userId.equals(state.userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops everything kept for the category: its home config, its live-room video list and its
     * short-video list under the prefixed key. removeShortVideoData takes the homeConfigs monitor
     * while this method already holds the instance lock.
     */
    public final synchronized void removeConfig(String categoryId) {
        homeConfigs.remove(categoryId);
        liveRoomConfigs.remove(categoryId);
        removeShortVideoData(categoryId);
    }

    /**
     * Removes every home config whose key starts with the prefix, plus the matching live-room and
     * short-video entries. Removal goes through the iterator so the walk over the entry set stays
     * valid. An empty prefix matches every key.
     */
    public final synchronized void removeConfigsByPrefix(String shortPrefixKey) {
        Iterator<Map.Entry<String, BaseDataConfig>> i =
                homeConfigs.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, BaseDataConfig> entry = i.next();
            String key = entry.getKey();
            if (key.startsWith(shortPrefixKey)) {
                i.remove();
                liveRoomConfigs.remove(key);
                removeShortVideoData(key);
            }
        }
    }

    /**
     * Example: "5" gives "28_5".
     */
    public static String getHomeKey(String key) {
        return "28_" + key;
    }

    /**
     * Removes the card types 1, 2, 1001 and 1027 from both lists of the category and keeps every
     * other type. Neither lock is taken here.
     */
    public final void removeRemovableCards(String categoryId) {
        removeCardsOfType(DataType.HOME_PAGE, categoryId);
        removeCardsOfType(DataType.LIVE_ROOM, categoryId);
    }

    private void removeCardsOfType(DataType type, String categoryId) {
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
            if (config == null) {
                return;
            }
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
            if (config == null) {
                return;
            }
        }
        if (config == null) {
            return;
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards == null) {
            return;
        }
        if (cards.isEmpty()) {
            return;
        }
        // Walking from the end keeps the indices of cards not yet visited valid while cards are
        // removed. Example: types [1, 1008, 1] lose index 2, then index 0, leaving [1008].
        for (int i = cards.size() - 1; i >= 0; i--) {
            final CardDataBO card = cards.get(i);
            if (card != null && (card.cardType == 1
                    || card.cardType == 2
                    || card.cardType == 1001 || card.cardType == 1027)) {
                cards.remove(i);
            }
        }
    }

    /**
     * Turns a flat position into a card and a slot, using the column count from homeConfigs for
     * LIVE_ROOM lists too. With 2 columns, position 5 gives card 2, slot 1. Returns null when no
     * config exists; a position beyond the stored videos throws from ArrayList.get.
     */
    public final synchronized VideoDataInfo getVideoInfo(
            DataType type, String categoryId, int postion) {
        VideoDataInfo result = null;
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
        }
        if (config != null) {
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards != null) {
                int columnCount = getColumnCount(categoryId);
                int pos = postion / columnCount;
                int index = postion % columnCount;
                result = cards.get(pos).videos.get(index);
            }
        }
        return result;
    }

    /**
     * Counts videos, not cards. Every card before the second-to-last is a full row, and the last
     * card is taken to be the trailing placeholder. Example: 4 cards, 2 columns and 1 video in
     * card 2 give (4 - 2) * 2 + 1 = 5. A list with fewer than 2 cards, or whose first card has no
     * videos, counts as 0.
     */
    public final synchronized int getVideoCount(DataType type, String categoryId) {
        int result = 0;
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
        }
        if (config != null) {
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards != null && cards.size() >= 2) {
                if (!cards.get(0).videos.isEmpty()) {
                    result = (cards.size() - 2) * getColumnCount(categoryId)
                            + cards.get(cards.size() - 2).videos.size();
                }
            }
        }
        return result;
    }

    /**
     * Matches a feed by feedId, ignoring case, and removes every matching card, not just the
     * first. Only the home list changes; liveRoomConfigs is not touched.
     */
    public final synchronized void removeFeedCard(String categoryId, String feedId) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            return;
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards.isEmpty()) {
            return;
        }
        // This block holds the homeConfigs monitor inside the instance lock, in the same order as
        // the synchronized methods. Iterator removal keeps the loop valid while cards are dropped.
        synchronized (homeConfigs) {
            Iterator<CardDataBO> iterator = cards.iterator();
            while (iterator.hasNext()) {
                final CardDataBO card = iterator.next();
                if (card.data != null && card.data instanceof FeedBO && ((FeedBO) card.data).feedId.equalsIgnoreCase(feedId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Matches a card by the videoId of its first video, ignoring case, in the category's live-room
     * list, and removes each match. This method takes only the homeConfigs monitor, not the
     * instance lock, although the list belongs to liveRoomConfigs.
     */
    public final void removeVideoCard (String categoryId, String videoId) {
        BaseDataConfig config = liveRoomConfigs.get(categoryId);
        if (config == null) {
            return;
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards.isEmpty()) {
            return;
        }
        synchronized (homeConfigs) {
            Iterator<CardDataBO> iterator = cards.iterator();
            while (iterator.hasNext()) {
                final CardDataBO card = iterator.next();
                if (card.videos != null && card.videos.size() > 0 && card.videos.get(0).videoId.equalsIgnoreCase(videoId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reads category "10" and creates its empty config when it is missing, so this check can also
     * add a map entry.
     */
    public final boolean isAnchorListEmpty() {
        BaseDataConfig config = homeConfigs.get("10");
        if (config == null) {
            config = new BaseDataConfig("10");
            homeConfigs.put("10", config);
        }
        return config.cardList.isEmpty();
    }

    /**
     * Stores the friend list on a type-1019 card that opens expanded. An existing 1019 card only
     * has its data replaced. A null or empty list changes nothing.
     */
    public final synchronized void setAnchorFriends(String categoryId,
                                                    List<AccountActionUtil.AnchorFriend> anchorFriends) {

        if (anchorFriends == null || anchorFriends.isEmpty()) {
            return;
        }

        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards == null) {
            return;
        }
        // With no 1019 card and at least one type-1 card, the new card goes before the first card
        // of another type. Example: types [1, 1, 1006] receive it at index 2, and [1024, 1] at
        // index 0. With no type-1 card it goes to the top.
        int index = findCardIndex(categoryId, 1019);
        if (index == -1) {
            final int anchorIndex = findCardIndex(categoryId, 1);
            if (anchorIndex != -1) {
                for (int i = 0; i < cards.size(); i++) {
                    CardDataBO card = cards.get(i);
                    if (card.cardType == 1) {
                        continue;
                    } else {
                        CardDataBO newCard = new CardDataBO();
                        newCard.cardType = 1019;
                        newCard.isExpanded = true;//默认展开
                        newCard.data = anchorFriends;
                        cards.add(i, newCard);
                        break;
                    }
                }
            } else {
                CardDataBO newCard = new CardDataBO();
                newCard.cardType = 1019;
                newCard.isExpanded = true;//默认展开
                newCard.data = anchorFriends;
                cards.add(0, newCard);
            }
        } else {
            CardDataBO card = cards.get(index);
            card.isExpanded = true;//默认展开
            card.data = anchorFriends;
        }
    }

    /**
     * Follows the same pattern as setAnchorFriends with card type 1028, except that a new card
     * always goes to index 0.
     */
    public final synchronized void setFollowCards(String categoryId,
                                                  List<AccountActionUtil.AnchorFriend> anchorFriends) {

        if (anchorFriends == null || anchorFriends.isEmpty()) {
            return;
        }

        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards == null) {
            return;
        }

        int index = findCardIndex(categoryId, 1028);
        if (index == -1) {
            CardDataBO newCard = new CardDataBO();
            newCard.cardType = 1028;
            newCard.isExpanded = true;//默认展开
            newCard.data = anchorFriends;
            cards.add(0, newCard);
        } else {
            CardDataBO card = cards.get(index);
            card.isExpanded = true;//默认展开
            card.data = anchorFriends;
        }
    }

    /**
     * True only when position is the index of the first type-1 card in category "10". With no
     * type-1 card, every position gives false. Like isAnchorListEmpty, this creates the category's
     * config when it is missing.
     */
    public final boolean isSelectedAt(int position) {
        BaseDataConfig config = homeConfigs.get("10");
        if (config == null) {
            config = new BaseDataConfig("10");
            homeConfigs.put("10", config);
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO cardDataBO = cards.get(i);
                if (cardDataBO.cardType == 1) {
                    return i == position;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Adds the video to both the home and live-room lists of the category and returns the flat
     * position in the list that type names, or -1. The signed-in user's default-status videos are
     * skipped. A video already listed keeps its position, so repeated calls add no duplicates.
     */
    public final synchronized int insertVideoInfo(DataType type, String categoryId,
                                                  VideoDataInfo info) {
        int result = -1;
        if (info == null) {
            return result;
        }

        if (info.isStatusDefault() && TextUtils.equals(info.userId, AccountManager
                .getInstance().getUid())) {
            return result;
        }

        int pos1 = addVideoToCards(DataType.HOME_PAGE, categoryId, info);
        int pos2 = addVideoToCards(DataType.LIVE_ROOM, categoryId, info);
        if (type == DataType.HOME_PAGE) {
            result = pos1;
        } else if (type == DataType.LIVE_ROOM) {
            result = pos2;
        }
        return result;
    }

    /**
     * Each call appends a new type-1002 card holding one friend in a fresh FolPageFolBO. Friends
     * already listed are not checked; resetFriendList is what clears earlier ones.
     */
    public final synchronized void addAnchorFriend(String categoryId,
                                                   AccountActionUtil.AnchorFriend anchorFriend) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        ArrayList<CardDataBO> cards = config.cardList;
        CardDataBO card = new CardDataBO();
        card.cardType = 1002;
        FolPageFolBO fol = new FolPageFolBO();
        fol.friends.add(anchorFriend);
        card.data = fol;
        cards.add(card);
    }

    /**
     * From both lists, removes each non-placeholder card whose first columnCount videos include
     * one that is not in default status. A card can be queued once per such video; removeAll still
     * removes it, because it removes by membership.
     */
    public final synchronized void removeUnwatchedCards(String categoryId) {
        List<BaseDataConfig> configs = new ArrayList<>();
        configs.add(homeConfigs.get(categoryId));
        configs.add(liveRoomConfigs.get(categoryId));
        for (BaseDataConfig config : configs) {
            if (config == null) {
                continue;
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards == null) {
                continue;
            }
            List<CardDataBO> removeCardList = new ArrayList<>();
            for (CardDataBO card : cards) {
                for (int j = 0; j < getColumnCount(categoryId) && j < card.videos.size(); j++) {
                    if (!card.isPlaceholder) {
                        if (!card.videos.get(j).isStatusDefault()) {
                            removeCardList.add(card);
                        }
                    }
                }
            }
            cards.removeAll(removeCardList);
        }
    }

    /**
     * Returns the index of the card that holds the video, not a flat position as findVideoPosition
     * does. Matching uses VideoDataInfo.isSameVideo, and -1 means the video is absent.
     */
    public final synchronized int indexOfVideo(DataType type, String categoryId, VideoDataInfo info) {
        int result = -1;
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
        }
        if (config != null) {
            ArrayList<CardDataBO> cards = config.cardList;
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO card = cards.get(i);
                for (int j = 0; j < card.videos.size(); j++) {
                    VideoDataInfo t = card.videos.get(j);
                    if (t.isSameVideo(info)) {
                        result = i;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the flat position of the first matching video: card index * columns + slot. Example:
     * with 2 columns, a match in card 3, slot 1 gives 7. getCards creates an empty config for an
     * unknown category, so a lookup can add one.
     */
    public final synchronized int findVideoPosition(DataType type, String categoryId,
            VideoDataInfo info) {
        int index = -1;
        ArrayList<CardDataBO> cards = getCards(type, categoryId);
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO card = cards.get(i);
                for (int j = 0; j < card.videos.size(); j++) {
                    VideoDataInfo item = card.videos.get(j);
                    if (item.isSameVideo(info)) {
                        index = i * getColumnCount(categoryId) + j;
                        return index;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Returns the config's own list object, creating the category's config in the chosen map when
     * it is missing; callers edit cards through it. A null type is the only case that yields null.
     */
    public final synchronized ArrayList<CardDataBO> getCards(DataType type, String categoryId) {
        ArrayList<CardDataBO> cards = null;
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                liveRoomConfigs.put(categoryId, config);
            }
        }
        if (config != null) {
            cards = config.cardList;
        }
        return cards;
    }


    /**
     * Only insertVideoInfo calls this, so the instance lock is already held and findVideoPosition
     * re-enters it. Status-3 videos never enter the live-room list. The home list of the category
     * that StringUtil.isEqual matches to 10 takes only default-status videos. Both cases return
     * -1.
     */
    private int addVideoToCards(DataType type, String categoryId,
                                VideoDataInfo info) {
        if (info.status == 3
                && (type == DataType.LIVE_ROOM)) {
            return -1;
        } else {
            if (type == DataType.HOME_PAGE
                    && StringUtil.isEqual(categoryId, 10)) {
                // this category only takes videos with the default status
                if (!info.isStatusDefault()) {
                    return -1;
                }
            }
        }
        BaseDataConfig config = null;
        if (type == DataType.HOME_PAGE) {
            config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
        } else if (type == DataType.LIVE_ROOM) {
            config = liveRoomConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                liveRoomConfigs.put(categoryId, config);
            }
        }
        if (config == null) {
            return -1;
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards == null) {
            return -1;
        }
        int exsitPos = -1;
        if (type == DataType.HOME_PAGE) {
            exsitPos = findVideoPosition(DataType.HOME_PAGE, categoryId, info);
        } else if (type == DataType.LIVE_ROOM) {
            exsitPos = findVideoPosition(DataType.LIVE_ROOM, categoryId, info);
        }
        // A video that is already present keeps its place, and its existing flat position is
        // returned.
        if (exsitPos >= 0) {
            return exsitPos;
        }
        int lastCard = 0;
        CardDataBO card = null;
        // Both branches below place the video the same way. The first card that is a placeholder,
        // or a type-1 card with a free slot, receives it; a placeholder becomes a video card, type
        // 2 for category 15 and type 1 otherwise. If the loop reaches a last card that has free
        // slots but is not type 1, a new video card is appended.
        for (int i = 0; i < cards.size(); i++) {
            card = cards.get(i);
            lastCard = i;
            if (info.isStatusDefault() || info.status == 3) {
                if (card.isPlaceholder) {
                    if (StringUtil.isEqual(categoryId, 15)) {
                        card.cardType = 2;
                    } else {
                        card.cardType = 1;
                    }
                    card.isPlaceholder = false;
                    card.videos.add(info);
                    lastCard = i;
                    break;
                } else {
                    if (card.videos.size() < getColumnCount(categoryId) && card.cardType == 1) {
                        card.videos.add(info);
                        lastCard = i;
                        break;
                    } else {
                        if (card.videos.size() < getColumnCount(categoryId) && i == cards.size() - 1) {
                            CardDataBO newCard = new CardDataBO();
                            newCard.isPlaceholder = false;
                            if (StringUtil.isEqual(categoryId, 15)) {
                                newCard.cardType = 2;
                            } else {
                                newCard.cardType = 1;
                            }
                            newCard.videos.add(info);
                            cards.add(newCard);
                            card = newCard;
                            lastCard = cards.size() - 1;
                            break;
                        }
                    }
                }
            } else {
                if (card.isPlaceholder) {
                    if (StringUtil.isEqual(categoryId, 15)) {
                        card.cardType = 2;
                    } else {
                        card.cardType = 1;
                    }
                    card.isPlaceholder = false;
                    card.videos.add(info);
                    lastCard = i;
                    break;
                } else {
                    if (card.videos.size() < getColumnCount(categoryId) && card.cardType == 1) {
                        card.videos.add(info);
                        lastCard = i;
                        break;
                    } else {
                        if (card.videos.size() < getColumnCount(categoryId) && i == cards.size() - 1) {
                            CardDataBO newCard = new CardDataBO();
                            newCard.isPlaceholder = false;
                            if (StringUtil.isEqual(categoryId, 15)) {
                                newCard.cardType = 2;
                            } else {
                                newCard.cardType = 1;
                            }
                            newCard.videos.add(info);
                            cards.add(newCard);
                            card = newCard;
                            lastCard = cards.size() - 1;
                            break;
                        }
                    }
                }
            }
        }
        // An empty list gets its first video card at index 0, because lastCard is still 0.
        if (cards.size() == 0) {
            CardDataBO newCard = new CardDataBO();
            if (StringUtil.isEqual(categoryId, 15)) {
                newCard.cardType = 2;
            } else {
                newCard.cardType = 1;
            }
            newCard.isPlaceholder = false;
            newCard.videos.add(info);
            card = newCard;
            cards.add(lastCard, card);
        }

        // Puts the trailing placeholder back, so the next insert has a slot to fill and
        // getVideoCount can discount the last card.
        appendEndMarker(cards);

        if (lastCard >= 0) {
            // Counts the full rows before the receiving card plus its slot. Example: with 2
            // columns and cards [type 1 with 2 videos, placeholder], the placeholder at index 1
            // takes the video, giving 1 * 2 + 0 = 2.
            exsitPos = lastCard * getColumnCount(categoryId) + (card.videos.size() - 1);
        }
        return exsitPos;
    }

    // keeps an empty placeholder card at the end of a non-empty list
    private static void appendEndMarker(ArrayList<CardDataBO> cards) {
        // An empty list stays empty. A list only gets a new placeholder when its last card is not
        // one already, so repeated calls add at most one.
        if (cards.size() > 0) {
            if (cards.get(cards.size() - 1).isPlaceholder) {
                return;
            } else {
                CardDataBO newCard = new CardDataBO();
                newCard.isPlaceholder = true;
                cards.add(newCard);
            }
        }
    }

    /**
     * The column count comes from the home config, even for live-room lists. A category with no
     * home config counts as 1 column, which makes flat positions equal card indices.
     */
    private int getColumnCount(String categoryId) {
        BaseDataConfig config = homeConfigs.get(categoryId);

        if (null != config) {
            return config.getColumnCount();
        }
        return 1;
    }

    /**
     * Counts the type-1 cards in category "10", creating its config when it is missing.
     */
    public final int countTypeOneCards() {
        BaseDataConfig config = homeConfigs.get("10");
        if (config == null) {
            config = new BaseDataConfig("10");
            homeConfigs.put("10", config);
        }
        ArrayList<CardDataBO> cards = config.cardList;
        if (cards == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < cards.size(); i++) {
            CardDataBO cardDataBO = cards.get(i);
            if (cardDataBO.cardType == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Page index and title live on the category's home config. These accessors create an empty
     * config when none exists, so a new category returns BaseDataConfig's initial values.
     */
    public final int getPageIndex(String categoryId) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        return config.pageIndex;
    }

    public final void setPageIndex(String categoryId, int pageIndex) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        config.pageIndex = pageIndex;
    }

    public final String getPageTitle(String categoryId) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        return config.pageTitle;
    }

    /**
     * Keeps at most one type-1026 card at the end: a 1026 card already there is replaced by the
     * new one. The short-video mirror is added after the homeConfigs block; addFeedVideoWithType
     * takes that monitor again on its own.
     */
    public final void addFeedCard(String categoryId, FeedBO feedBO) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            CardDataBO card = new CardDataBO();
            card.cardType = 1026;
            card.data = feedBO;
            if (!cards.isEmpty() && cards.get(cards.size() - 1).cardType == 1026) {
                cards.remove(cards.size() - 1);
            }
            cards.add(card);
        }
        addFeedVideoWithType(categoryId, feedBO, false, 1026);
    }

    /**
     * Removes the last card only when it is type 1026 and its feed id equals preResourceId; any
     * other last card stays.
     */
    public final void removeLastFeedCard(String categoryId, String preResourceId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards.isEmpty()) {
                return;
            }
            CardDataBO card = cards.get(cards.size() - 1);
            if (card != null) {
                FeedBO feedBO = card.data instanceof FeedBO ? (FeedBO) card.data : null;
                if (feedBO != null && preResourceId.equals(feedBO.feedId) && card.cardType == 1026) {
                    cards.remove(cards.size() - 1);
                }
            }
        }
    }

    /**
     * Puts the feed on a type-1026 card at the top, or after a leading type-1020 card, and removes
     * the first 1026 card that was there before. addFeedVideo with isFirst set gives the
     * short-video list a matching 1026 card at index 0.
     */
    public final void addFirstFeedCard(String categoryId, FeedBO feedBO) {
        String.format("addFirstShortVideo: ");
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            CardDataBO card = new CardDataBO();
            card.cardType = 1026;
            card.data = feedBO;
            if (!cards.isEmpty()) {
                // The old card must be removed before the new one is inserted; otherwise
                // findCardIndex would find the new card first and remove it instead.
                int index = findCardIndex(categoryId, 1026);
                if (index >= 0 && index < cards.size()) {
                    cards.remove(index);
                }
            }
            // This check runs after the removal, so a list whose only card was the old 1026 gets
            // the new card at index 0.
            if (!cards.isEmpty() && cards.get(0).cardType == 1020) {
                cards.add(1, card);
            } else {
                cards.add(0, card);
            }
        }
        addFeedVideo(categoryId, feedBO, true);
    }

    /**
     * Works on category "22" only and removes the first type-1026 card from its home list. The
     * short-video list under getShortVideoDataKey("22") is left as it is.
     */
    public final void deleteFirstShortVideo() {
        String.format("deleteFirstShortVideo: ");
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get("22");
            if (config == null) {
                config = new BaseDataConfig("22");
                homeConfigs.put("22", config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (!cards.isEmpty()) {
                int index = findCardIndex("22",
                        1026);
                if (index >= 0 && index < cards.size()) {
                    cards.remove(index);
                }
            }
        }
    }


    /**
     * Appends a card for the feed unless a card with the same feedId already exists, choosing the
     * card type from the feed type. Feeds that carry a video are also mirrored into the
     * short-video list.
     */
    public final void addFeedIfAbsent(String categoryId, FeedBO feedBO) {
        if (feedBO == null) {
            return;
        }
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            int position = -1;
            // Scanning from the end finds the most recent matching card first; only whether a
            // match exists matters here.
            for (int i = cards.size() - 1; i >= 0; i--) {
                final CardDataBO card = cards.get(i);
                // Matching is by feedId. TextUtils.equals lets a null feedId match another null
                // feedId. The just-uploaded card (1026) does not count: a refresh deletes it.
                if (card.cardType != 1026 && card.data instanceof FeedBO && TextUtils.equals(feedBO.feedId, ((FeedBO) card.data).feedId)) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                return;// feed already present
            }

            CardDataBO card = new CardDataBO();
            // INS_IMAGE feeds, and feed types not handled below, are not added at all.
            if (feedBO.type == FeedBO.FeedType.INS_IMAGE) {
                card.cardType = 1003;
                return;
            } else if (feedBO.type == FeedBO.FeedType.INS_VIDEO) {
                card.cardType = 1004;
                addFeedVideo(categoryId, feedBO, false);
            } else if (feedBO.type == FeedBO.FeedType.REPLAY) {
                card.cardType = 3;
            } else if (feedBO.type == FeedBO.FeedType.SHORT_VIDEO) {
                // In category "22", battleType 1 maps to 1035, battleType 2 to 1034 and mAdSubType
                // 11 to 1036, checked in that order. Any other short video is type 4. Only a feed
                // whose feedStyle is not "image" gets a mirrored video.
                if (categoryId.equals("22") && feedBO.battleType == 1) {
                    card.cardType = 1035;
                } else if (categoryId.equals("22") && feedBO.battleType == 2) {
                    card.cardType = 1034;
                } else if (categoryId.equals("22") && feedBO.mAdSubType == 11) {
                    card.cardType = 1036;
                } else {
                    card.cardType = 4;
                }
                if (!TextUtils.equals(feedBO.feedStyle, "image")) {
                    addFeedVideo(categoryId, feedBO, false);
                }
            } else {
                return;
            }
            card.data = feedBO;
            cards.add(card);
        }
    }

    private void addFeedVideo(String categoryId, FeedBO feedBO, boolean isFirst) {
        addFeedVideoWithType(categoryId, feedBO, isFirst, -1);
    }

    /**
     * Adds a card holding one video for the feed to the short-video list stored in liveRoomConfigs
     * under getShortVideoDataKey(categoryId): at the end, or at the top with isFirst. Then it puts
     * the trailing placeholder back.
     */
    private void addFeedVideoWithType(String categoryId, FeedBO feedBO, boolean isFirst, int videoViewType) {
        synchronized (homeConfigs) {
            String key = getShortVideoDataKey(categoryId);
            BaseDataConfig config = liveRoomConfigs.get(key);
            if (config == null) {
                config = new BaseDataConfig(key);
                liveRoomConfigs.put(key, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            // The trailing placeholder is taken out first so the new card lands before it;
            // appendEndMarker adds a fresh one at the end.
            if (cards != null && cards.size() > 0) {
                CardDataBO card = cards.get(cards.size() - 1);
                if (card != null) {
                    if (card.isPlaceholder) {
                        cards.remove(card);
                    }
                }
            }
            CardDataBO card = new CardDataBO();

            // Starts from feedBO.toVideoDataInfo() and marks the result as a short video with
            // status 1. It copies in the like, comment and share counts, music, belongToType,
            // isRelation and isLiked, and vid takes the feed's resourceId.
            VideoDataInfo videoDataInfo = feedBO.toVideoDataInfo();
            videoDataInfo.vid = feedBO.resourceId;

            videoDataInfo.status = 1;
            videoDataInfo.isShortVideo = true;
            videoDataInfo.likeNum = (int) feedBO.likeCount;
            videoDataInfo.commentCount = (int) feedBO.commentCount;
            videoDataInfo.shareNum = feedBO.shareNum;
            videoDataInfo.musicBean = feedBO.gatherMusicBean;
            videoDataInfo.belongToType = feedBO.belongToType;
            videoDataInfo.isRelation = feedBO.isRelation;
            videoDataInfo.isLiked = feedBO.isLiked;

            // A videoViewType of -1 means the type comes from the feed: 1026 for a first card,
            // 1004 for INS_VIDEO (also flagged isInsVideo), and 4 otherwise. Any other value is
            // used as the card type directly.
            if (videoViewType == -1) {
                if (isFirst) {
                    card.cardType = 1026;
                } else if (feedBO.type == FeedBO.FeedType.INS_VIDEO) {
                    card.cardType = 1004;
                    videoDataInfo.isInsVideo = true;
                } else {
                    card.cardType = 4;
                }
            } else {
                card.cardType = videoViewType;
            }
            card.videos.add(videoDataInfo);
            // A first card replaces the 1026 card that findShortVideoIndex finds under the already
            // prefixed key, so only one such top card remains.
            if (isFirst) {
                if (!cards.isEmpty()) {
                    int index = findShortVideoIndex(key);
                    if (index >= 0 && index < cards.size()) {
                        cards.remove(index);
                    }
                }
                cards.add(0, card);
            } else {
                cards.add(card);
            }

            appendEndMarker(cards);
        }
    }

    /**
     * Pairs a user id with an integer type. Equality and hashing use both fields, so it works as a
     * set or map key.
     */
    public static class UserShortVideoCacheState {

        public String userId;
        public int type;

        public UserShortVideoCacheState(String userId, int type) {
            super();
            this.userId = userId;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiplier 31, and a null userId counts as 0.
            // Example: userId null and type 2 give 2.
            int result = userId != null ? userId.hashCode() : 0;
            result = 31 * result + type;
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof UserShortVideoCacheState)) {
                return false;
            }

            UserShortVideoCacheState that = (UserShortVideoCacheState) o;

            if (type != that.type) {
                return false;
            }
            // Two states with a null userId and the same type are equal.
            if (userId != null) {
                return userId.equals(that.userId);
            } else if (that.userId != null) {
                return false;
            }
            return true;
        }
    }//end of UserShortVideoCacheState class

    /**
     * 清除短视频卡片数据
     */
    private void removeShortVideoData(String categoryId) {
        // Removes only the short-video list; the category's plain live-room entry stays.
        synchronized (homeConfigs) {
            liveRoomConfigs.remove(getShortVideoDataKey(categoryId));
        }
    }

    /**
     * Appends one type-1009 card unless the last card is already 1009, 1003, 1004 or 3. With
     * mStatusType 2 and a status card (1010 or 1011) at the end, the 1009 card goes to index 1
     * instead. An empty list simply gets it appended.
     */
    public final void addSpecialCard(String categoryId, int mStatusType) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;

            if (cards.size() > 0) {
                CardDataBO card = cards.get(cards.size() - 1);
                if (mStatusType == 2 && (card.cardType == 1010 || card.cardType == 1011)) {
                    CardDataBO newcard = new CardDataBO();
                    newcard.cardType = 1009;
                    cards.add(1, newcard);
                    return;
                } else {
                    if (card.cardType == 1009 || card.cardType == 1003 || card.cardType == 1004 || card.cardType == 3) {
                        return;
                    }
                }
            }

            CardDataBO card = new CardDataBO();
            card.cardType = 1009;
            cards.add(card);
        }
    }

    /**
     * Removes the short-video list and, from the home list, the content card types named below and
     * every placeholder. Cards of other types, such as the 1024 top card or the 1006 footer, stay.
     */
    public final void clearDisplayCards(String categoryId) {
        synchronized (homeConfigs) {
            removeShortVideoData(categoryId);

            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                return;
            }

            ArrayList<CardDataBO> cards = config.cardList;
            if (cards.isEmpty()) {
                return;
            }

            for (int i = cards.size() - 1; i >= 0; i--) {
                final CardDataBO card = cards.get(i);
                if (card != null) {
                    if (card.cardType == 1009
                            || card.cardType == 1003
                            || card.cardType == 1004
                            || card.cardType == 3
                            || card.cardType == 4
                            || card.cardType == 1010
                            || card.cardType == 1011
                            || card.cardType == 1012
                            || card.cardType == 1016
                            || card.cardType == 1034
                            || card.cardType == 1035
                            || card.cardType == 1036
                            || card.cardType == 1037
                            || card.isPlaceholder) {
                        cards.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Appends a type-1006 footer unless the last card already is one, so repeated calls leave a
     * single footer at the end.
     */
    public final void addMoreFooter(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;

            if (cards.size() > 0) {
                final CardDataBO last = cards.get(cards.size() - 1);
                if (last.cardType == 1006) {
                    return;
                }
            }
            CardDataBO card = new CardDataBO();
            card.cardType = 1006;
            cards.add(card);
        }
    }

    /**
     * Skips only when the first card is already type 1008; otherwise the 1008 card is appended at
     * the end of the list.
     */
    public final void addTopHeader(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards.size() > 0) {
                CardDataBO card = cards.get(0);
                if (card != null && card.cardType == 1008) {
                    return;
                }
            }
            CardDataBO card = new CardDataBO();
            card.cardType = 1008;
            cards.add(card);
        }
    }

    /**
     * For each bean, appends a type-4 home card holding the bean, plus a type-4 short-video card.
     * That card's one video takes its feed id, user id and activity fields from the bean. The
     * inner block re-enters the monitor already held, and the placeholder is removed and added
     * again per bean so it stays last. Null or empty input changes nothing.
     */
    public final void addBattleVideos(String categoryId, List<BattleVideoBean> battleVideoBeen) {
        if (battleVideoBeen == null) {
            return;
        }
        if (battleVideoBeen.isEmpty()) {
            return;
        }
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            for (BattleVideoBean battleVideoBean : battleVideoBeen) {
                CardDataBO card = new CardDataBO();
                card.cardType = 4;
                card.data = battleVideoBean;
                cards.add(card);

                synchronized (homeConfigs) {
                    String key = getShortVideoDataKey(categoryId);
                    BaseDataConfig config1 = liveRoomConfigs.get(key);
                    if (config1 == null) {
                        config1 = new BaseDataConfig(key);
                        liveRoomConfigs.put(key, config1);
                    }
                    ArrayList<CardDataBO> cards1 = config1.cardList;
                    if (cards1 != null && cards1.size() > 0) {
                        CardDataBO card2 = cards1.get(cards1.size() - 1);
                        if (card2 != null) {
                            if (card2.isPlaceholder) {
                                cards1.remove(card2);
                            }
                        }
                    }
                    CardDataBO card3 = new CardDataBO();

                    VideoDataInfo videoDataInfo = new VideoDataInfo();
                    videoDataInfo.videoId = battleVideoBean.feedId;
                    videoDataInfo.userId =battleVideoBean.uid;
                    videoDataInfo.status = 1;

                    videoDataInfo.activity_id = battleVideoBean.activityId;
                    videoDataInfo.activity_name = battleVideoBean.activityName;
                    videoDataInfo.activity_option_id = battleVideoBean.optionId;
                    videoDataInfo.activity_option_name = battleVideoBean.optionName;
                    videoDataInfo.activity_option_select = battleVideoBean.optionSelect;
                    videoDataInfo.activity_type = battleVideoBean.type;
                    videoDataInfo.isShortVideo = true;

                    card3.cardType = 4;
                    card3.videos.add(videoDataInfo);
                    cards1.add(card3);

                    appendEndMarker(cards1);
                }
            }
        }
    }

    /**
     * Only an existing type-1025 card is changed: its data becomes personalInfo.
     */
    public final void setPersonalInfo(String categoryId, PersonalInformationCard.Information personalInfo) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            int index = findCardIndex(categoryId, 1025);
            if (index == -1) {
                if (cards.size() > 0) {
                    boolean skip = true;
                    for (CardDataBO card : cards) {
                        if (card.cardType == 1013 || card.cardType == 1030) {
                            skip = false;
                            continue;
                        } else {
                            break;
                        }
                    }
                    if (skip) {
                        return;
                    }
                }
            } else {
                CardDataBO card = cards.get(index);
                card.data = personalInfo;
            }
        }
    }

    /**
     * Searches the category's home list, synchronizing on homeConfigs.
     */
    private int findCardIndex(String categoryId, int targetType) {
        return findCardIndexIn(homeConfigs, categoryId, targetType);
    }

    /**
     * Expects a key already built with getShortVideoDataKey, and always looks for type 1026 in
     * liveRoomConfigs.
     */
    private int findShortVideoIndex(String categoryId) {
        return findCardIndexIn(liveRoomConfigs, categoryId, 1026);
    }

    /**
     * Returns the index of the first non-null card of targetType. It returns -1 when the config,
     * its list or a matching card is missing, and for an empty list.
     */
    private static int findCardIndexIn(HashMap<String, BaseDataConfig> configMap,
            String categoryId, int targetType) {
        synchronized (configMap) {
            BaseDataConfig config = configMap.get(categoryId);
            if (config == null) {
                return -1;
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards == null) {
                return -1;
            }
            if (cards.isEmpty()) {
                return -1;
            }
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO card = cards.get(i);
                if (card != null && card.cardType == targetType) {
                    return i;
                }
            }

            return -1;
        }
    }


    /**
     * Appends a type-1010 card. The duplicate check only looks at index 1, so a 1010 card anywhere
     * else does not stop another from being added.
     */
    public final void addLiveStatusCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (1 < cards.size()) {
                if (cards.get(1).cardType == 1010) {
                    return;
                }
            }

            CardDataBO card = new CardDataBO();
            card.cardType = 1010;
            cards.add(card);
        }
    }

    /**
     * Works like addLiveStatusCard, with type 1011.
     */
    public final void addReplayStatusCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (1 < cards.size()) {
                if (cards.get(1).cardType == 1011) {
                    return;
                }
            }

            CardDataBO card = new CardDataBO();
            card.cardType = 1011;
            cards.add(card);
        }
    }

    /**
     * Appends a type-1016 end card unless the last card is one already.
     */
    public final void addEndCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards.size() > 0) {
                final CardDataBO card = cards.get(cards.size() - 1);
                if (card.cardType == 1016) {
                    return;
                }
            }

            CardDataBO newCard = new CardDataBO();
            newCard.cardType = 1016;
            cards.add(newCard);
        }
    }

    /**
     * Puts a type-1024 card at index 0 unless one is already there; removeTopCard takes it out
     * again.
     */
    public final void addTopCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards.size() > 0) {
                final CardDataBO card = cards.get(0);
                if (card.cardType == 1024) {
                    return;
                } else {
                    CardDataBO newCard = new CardDataBO();
                    newCard.cardType = 1024;
                    cards.add(0, newCard);
                }
            } else {
                CardDataBO newCard = new CardDataBO();
                newCard.cardType = 1024;
                cards.add(newCard);
            }
        }
    }

    /**
     * Appends a placeholder card as a separator; removeSeparatorCard takes out the one nearest the
     * end.
     */
    public final void addSeparatorCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }

            ArrayList<CardDataBO> cards = config.cardList;
            if (cards == null) {
                cards = new ArrayList<>();
            }

            CardDataBO newCard = new CardDataBO();
            newCard.isPlaceholder = true;
            cards.add(newCard);
        }
    }

    /**
     * Removes only the last placeholder in the list, so separators added earlier stay.
     */
    public final void removeSeparatorCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                return;
            }

            ArrayList<CardDataBO> cards = config.cardList;
            for (int i = cards.size() - 1; i >= 0; i--) {
                final CardDataBO card = cards.get(i);
                if (card != null && card.isPlaceholder) {
                    cards.remove(card);
                    break;
                }
            }
        }
    }


    /**
     * Chooses the map a query reads: HOME_PAGE for homeConfigs, LIVE_ROOM for liveRoomConfigs.
     */
    public enum DataType {HOME_PAGE, LIVE_ROOM}

    /**
     * Adds a type-1029 card holding extraBO only when none exists: at index 0, or at index 1 after
     * a leading type-1020 card. An existing 1029 card keeps its data; addExtraCardOnce, which does
     * replace the data, uses type 1033.
     */
    public final void addExtraCard(String categoryId, Object extraBO) {
        if (extraBO == null) {
            return;
        }
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;

            final int index = findCardIndex(categoryId, 1029);

            if (cards.size() == 0) {
                CardDataBO card = new CardDataBO();
                card.cardType = 1029;
                card.data = extraBO;
                cards.add(card);
            } else if (index == -1) {
                if (cards.get(0).cardType == 1020) {
                    CardDataBO card = new CardDataBO();
                    card.cardType = 1029;
                    card.data = extraBO;
                    cards.add(1, card);
                } else {
                    CardDataBO card = new CardDataBO();
                    card.cardType = 1029;
                    card.data = extraBO;
                    cards.add(0, card);
                }
            }

        }
    }

    /**
     * Example: uid "u1" and category 3 give "type_anchor_page_data_u1_3".
     */
    public static String getAnchorPageDataKey(String uid, int category) {
        return "type_anchor_page_data_" + uid + "_" + category;
    }

    /**
     * The data key of one user's short videos. Example: uid "u1" gives "type_user_video_data_u1".
     */
    public static String getUserVideoKey(String uid) {
        return "type_user_video_data_" + uid;
    }

    /**
     * Cuts the first 22 characters without checking that they are the prefix; a shorter key throws
     * StringIndexOutOfBoundsException. Example: "type_short_video_data_22" gives "22".
     */
    public static String removeShortVideoPrefix(String key) {
        // 22 is the length of "type_short_video_data_"
        return key.substring(22, key.length());
    }

    /**
     * The inverse of the two strip methods, e.g. "22" gives "type_short_video_data_22".
     */
    public static String getShortVideoDataKey(String key) {
        return "type_short_video_data_" + key;
    }

    /**
     * Unlike removeShortVideoPrefix, this removes every occurrence of the prefix anywhere in the
     * key, and a key without the prefix comes back unchanged. Null or empty keys are returned as
     * given.
     */
    public static String stripShortVideoKeyPrefix(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        return key.replace("type_short_video_data_", "");
    }

    /**
     * Keeps one type-1033 card: the first call adds it at index 0, and later calls give it the new
     * extraBO.
     */
    public final void addExtraCardOnce(String categoryId, Object extraBO) {
        if (extraBO == null) {
            return;
        }
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null) {
                config = new BaseDataConfig(categoryId);
                homeConfigs.put(categoryId, config);
            }
            ArrayList<CardDataBO> cards = config.cardList;

            final int indexOfCard = findCardIndex(categoryId, 1033);
            if (indexOfCard == -1) {
                CardDataBO card = new CardDataBO();
                card.cardType = 1033;
                card.data = extraBO;
                cards.add(0, card);
            } else {
                CardDataBO card = cards.get(findCardIndex(categoryId, 1033));
                card.data = extraBO;
            }
        }
    }

    /**
     * Creates the category's home config lazily and returns its list. It takes no lock itself;
     * every caller here calls it inside the homeConfigs block.
     */
    private ArrayList<CardDataBO> obtainCards(String categoryId) {
        BaseDataConfig config = homeConfigs.get(categoryId);
        if (config == null) {
            config = new BaseDataConfig(categoryId);
            homeConfigs.put(categoryId, config);
        }
        return config.cardList;
    }

    /**
     * Drops the channel's cards and short-video list but keeps its config (page index, title).
     */
    public final void resetPageData(String categoryId) {
        synchronized (homeConfigs) {
            removeShortVideoData(categoryId);
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config != null && config.cardList != null) {
                // clear() empties the list in place, so a list already obtained through getCards
                // is emptied, not replaced.
                config.cardList.clear();
            }
        }
    }

    /**
     * Clears and refills under both monitors, so no other locked method sees the emptied list
     * between the two steps.
     */
    public final synchronized void replaceList(String categoryId, ArrayList list) {
        synchronized (homeConfigs) {
            obtainCards(categoryId).clear();
            appendList(categoryId, list);
        }
    }

    /**
     * Friends become type-1002 cards (as addAnchorFriend), videos type-1 cards, anything else a card
     * holding the item.
     */
    public final synchronized void appendList(String categoryId, ArrayList list) {
        synchronized (homeConfigs) {
            // Every item other than a friend becomes a type-1 card. A VideoDataInfo item is both
            // the card's data and its first video. An empty list adds nothing.
            for (Object item : list) {
                if (item instanceof AccountActionUtil.AnchorFriend) {
                    addAnchorFriend(categoryId, (AccountActionUtil.AnchorFriend) item);
                    continue;
                }
                CardDataBO card = new CardDataBO();
                card.cardType = 1;
                card.data = item;
                if (item instanceof VideoDataInfo) {
                    card.videos.add((VideoDataInfo) item);
                }
                obtainCards(categoryId).add(card);
            }
        }
    }

    /**
     * Appends ready-made items: a CardDataBO as it is, anything else as the data of a new card.
     */
    public final void addItems(String categoryId, List<Object> items) {
        // Keeps the order of the items and removes no duplicates. A null element becomes a card
        // with null data.
        synchronized (homeConfigs) {
            ArrayList<CardDataBO> cards = obtainCards(categoryId);
            for (Object item : items) {
                if (item instanceof CardDataBO) {
                    cards.add((CardDataBO) item);
                } else {
                    CardDataBO card = new CardDataBO();
                    card.data = item;
                    cards.add(card);
                }
            }
        }
    }

    /**
     * Each call overwrites the category's flag.
     */
    public final synchronized void markInsValid(String categoryId) {
        insExpired.put(categoryId, false);
    }

    public final synchronized void markInsExpired(String categoryId) {
        insExpired.put(categoryId, true);
    }

    public final synchronized void setPinnedFeedId(String categoryId, String feedId) {
        pinnedFeedIds.put(categoryId, feedId);
    }

    /**
     * A channel holds the feeds of one source: its feed cards and their short-video list go.
     */
    public final void clearDataBySource(String categoryId, int sourceType) {
        // Removes every card whose data is a FeedBO, whatever its type; other cards stay. The walk
        // runs backwards so removals do not shift indices still to be visited.
        synchronized (homeConfigs) {
            removeShortVideoData(categoryId);
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null || config.cardList == null) {
                return;
            }
            for (int i = config.cardList.size() - 1; i >= 0; i--) {
                CardDataBO card = config.cardList.get(i);
                if (card != null && card.data instanceof FeedBO) {
                    config.cardList.remove(i);
                }
            }
        }
    }

    /**
     * Counts nested begin calls per category. Example: two beginUpdate calls give depth 2; one
     * endUpdate makes it 1, and a second removes the entry.
     */
    public final synchronized void beginUpdate(String categoryId) {
        Integer depth = updateDepths.get(categoryId);
        updateDepths.put(categoryId, depth == null ? 1 : depth + 1);
    }

    public final synchronized void endUpdate(String categoryId) {
        Integer depth = updateDepths.get(categoryId);
        // An endUpdate with no matching begin just leaves the category without an entry.
        if (depth == null || depth <= 1) {
            updateDepths.remove(categoryId);
        } else {
            updateDepths.put(categoryId, depth - 1);
        }
    }

    /**
     * Drops the friend cards (type 1002) before addAnchorFriend puts the new list in.
     */
    public final void resetFriendList(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null || config.cardList == null) {
                return;
            }
            // Walks backwards, so every type-1002 card is removed wherever it sits.
            for (int i = config.cardList.size() - 1; i >= 0; i--) {
                CardDataBO card = config.cardList.get(i);
                if (card != null && card.cardType == 1002) {
                    config.cardList.remove(i);
                }
            }
        }
    }

    /**
     * The counterpart of addTopCard: drops the type-1024 card at index 0.
     */
    public final void removeTopCard(String categoryId) {
        synchronized (homeConfigs) {
            BaseDataConfig config = homeConfigs.get(categoryId);
            if (config == null || config.cardList == null || config.cardList.isEmpty()) {
                return;
            }
            // Only index 0 is checked, which is where addTopCard puts the card.
            if (config.cardList.get(0).cardType == 1024) {
                config.cardList.remove(0);
            }
        }
    }

    public interface DataChanged {
        public void onDataChanged();
    }

    /**
     * Replaces any previous count for the key.
     */
    public final synchronized void setRefCount(String key, int count) {
        this.refCounts.put(key, count);
    }

    public final synchronized int getRefCount(String key) {
        Integer result = this.refCounts.get(key);
        return (result != null) ? result : 0;
    }

    /**
     * The key must already have a count; unboxing a missing entry throws NullPointerException.
     */
    public final synchronized void decrementRefCount(String key) {
        int result = this.refCounts.get(key);
        this.refCounts.put(key, result - 1);
    }

    /**
     * Returns the index of the first type-1026 card in the home list of key, or -1. getCards
     * creates the config when it is missing.
     */
    public final synchronized int findFeedCardIndex(String key) {
        int index = -1;
        ArrayList<CardDataBO> cards = getInstance()
                .getCards(HomePageDataMgr.DataType.HOME_PAGE, key);
        if (cards != null && cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO card = cards.get(i);
                if (card != null) {
                    if (card.cardType == 1026) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * 添加草稿卡片
     */
    public final synchronized boolean addDraftCard(DataType type, String categoryId, DraftListModel.DraftListBean draftListBean) {
        // Only HOME_PAGE is handled; LIVE_ROOM, a null draft or an empty category returns false.
        // The draft card, type 1037, is kept at index 1, and true means the list changed.
        if (draftListBean != null && !TextUtils.isEmpty(categoryId)) {
            BaseDataConfig config = null;
            if (type == DataType.HOME_PAGE) {
                config = homeConfigs.get(categoryId);
                if (config == null) {
                    config = new BaseDataConfig(categoryId);
                    homeConfigs.put(categoryId, config);
                }
            }

            if (config == null) {
                return false;
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards == null) {
                return false;
            }

            CardDataBO headTwoCard;
            CardDataBO headOneCard;
            // An empty list gets a type-1009 card at index 0 and the draft card after it at index
            // 1.
            if (cards.size() == 0) {
                headOneCard = new CardDataBO();
                headOneCard.cardType = 1009;
                cards.add(0, headOneCard);

                headTwoCard = new CardDataBO();
                headTwoCard.cardType = 1037;
                headTwoCard.data = draftListBean;
                cards.add(1, headTwoCard);

                return true;
            } else {
                headOneCard = null;
                if (cards.size() > 1) {
                    headOneCard = cards.get(1);
                }
                // A list with one card gets the draft card at index 1, after that card.
                if (headOneCard == null) {
                    headTwoCard = new CardDataBO();
                    headTwoCard.cardType = 1037;
                    headTwoCard.data = draftListBean;
                    cards.add(1, headTwoCard);
                    return true;
                } else {
                    // When the card at index 1 holds a different DraftListBean, that card is
                    // reused for the new draft. An equal draft leaves the list as it is and
                    // returns false. A card with other data is pushed down by a new draft card,
                    // and a card with null data is not touched.
                    if (headOneCard.data != null) {
                        if (headOneCard.data instanceof DraftListModel.DraftListBean) {
                            if (!headOneCard.data.equals(draftListBean)) {
                                headOneCard.cardType = 1037;
                                headOneCard.data = draftListBean;
                                return true;
                            }
                        } else {
                            headTwoCard = new CardDataBO();
                            headTwoCard.cardType = 1037;
                            headTwoCard.data = draftListBean;
                            cards.add(1, headTwoCard);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 删除草稿卡片
     */
    public final synchronized boolean removeDraftCard(DataType type, String categoryId) {
        // Removes the draft card from index 1 only. When that leaves just one card, a type-1016
        // card goes to index 0 ahead of it; with more cards, the draft is simply removed.
        if (!TextUtils.isEmpty(categoryId)) {
            BaseDataConfig config = null;
            if (type == DataType.HOME_PAGE) {
                config = homeConfigs.get(categoryId);
                if (config == null) {
                    config = new BaseDataConfig(categoryId);
                    homeConfigs.put(categoryId, config);
                }
            }
            if (config == null) {
                return false;
            }
            ArrayList<CardDataBO> cards = config.cardList;
            if (cards == null) {
                return false;
            }
            if (cards.size() == 2 && cards.get(1).cardType == 1037) {
                cards.remove(1);

                CardDataBO newCard = new CardDataBO();
                newCard.cardType = 1016;
                cards.add(0, newCard);
            } else if (cards.size() > 2 && cards.get(1).cardType == 1037) {
                cards.remove(1);
            }
        }
        return false;
    }

    /**
     * The holder's static field is created when the class is first used, which is the first
     * getInstance call.
     */
    static final class InstanceHolder {
        private static final HomePageDataMgr instance = new HomePageDataMgr();
    }
}
