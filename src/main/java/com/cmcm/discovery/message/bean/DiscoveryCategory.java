/*
 * Turns one category object from the discovery JSON response into a DiscoveryCategory whose items
 * are DiscoveryBO subclasses chosen by the numeric "type" field. parse reads the header fields,
 * then hands the "list" array to a parser for that type. The feed-based parsers also push each
 * parsed FeedBO into the shared HomePageDataMgr singleton under a string key built from
 * getCacheType or buildActivityKey. For types 0, 1, 3 and 6, parse clears that key's display cards
 * first, so the cache holds only this response's feeds. createBo and getCoverUrl are shared by the
 * feed parsers to choose the item class and the cover image.
 */
package com.cmcm.discovery.message.bean;

import android.text.TextUtils;

import com.cmcm.discovery.bo.DiscoverGatherBO;
import com.cmcm.discovery.bo.DiscoverTagSortBo;
import com.cmcm.discovery.bo.DiscoveryActivityBO;
import com.cmcm.discovery.bo.DiscoveryBO;
import com.cmcm.discovery.bo.DiscoveryBattleBO;
import com.cmcm.discovery.bo.DiscoveryGameBO;
import com.cmcm.discovery.bo.DiscoveryH5ActivityBO;
import com.cmcm.discovery.bo.DiscoveryNewComerBO;
import com.cmcm.discovery.bo.DiscoveryPublishPlay;
import com.cmcm.discovery.bo.DiscoveryTop50BO;
import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryCategory {
    public String name;
    public String bannerUrl;
    /**
     * Used as every item's id and inside cache keys for types 2, 4 and 6.
     */
    private String categoryId;
    public int type;

    /**
     * Never null after parse; types without a parser get an empty list.
     */
    public List<DiscoveryBO> items;
    /**
     * Only compared against "H5" in parseFeedList.
     */
    private String eventType;
    /**
     * Copied into each item's title by parseFeedList.
     */
    private String url;

    /**
     * Returns null only for a null object; optString and optInt give "" and 0 for missing keys, so
     * a category without "type" is parsed as type 0.
     */
    public static DiscoveryCategory parse(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        DiscoveryCategory category = new DiscoveryCategory();
        category.name = obj.optString("name");
        category.bannerUrl = obj.optString("banner");
        category.categoryId = obj.optString("id");
        category.type = obj.optInt("type");
        category.eventType = obj.optString("event_type");
        category.url = obj.optString("url");

        JSONArray jsonArray = obj.optJSONArray("list");
        List<DiscoveryBO> items = new ArrayList<>();
        int type = category.type;
        // Types with no case here keep the empty list created above. This includes 5, which only
        // arises inside parseFeedList, and 8 to 11 or any other value.
        switch (category.type) {
            case 0:
            case 1:
                // Clears the key first (type 0 gives "49", type 1 gives "50"), so parseFeeds
                // refills it with this response's feeds only.
                HomePageDataMgr.getInstance().clearDisplayCards(getCacheType(type) + "");
                items = parseFeeds(type, jsonArray);
                break;
            // These types do not clear anything; their cache keys are per category, e.g. type 4
            // with id "7" gives "54_7".
            case 2:
            case 4:
                items = parseFeedList(category, jsonArray);
                break;
            case 3:
                HomePageDataMgr.getInstance().clearDisplayCards(getCacheType(type) + "");
                items = parseBattles(jsonArray);
                break;
            case 6:
                HomePageDataMgr.getInstance().clearDisplayCards(buildActivityKey(category.categoryId));
                // Resets the page index for the same key at the moment its cards are cleared, so
                // the two stay in step.
                HomePageDataMgr.getInstance().setPageIndex(buildActivityKey(category.categoryId), 1);
                items = parseActivities(category, jsonArray);
                break;
            case 7:
                items = parseTagSorts(jsonArray);
                break;
            case 12:
                items = parseGames(jsonArray);
                break;
        }
        category.items = items;
        return category;
    }

    /**
     * Maps each object's name, img and content to tagName, tagId and tagSort; array entries that
     * are not objects are skipped.
     */
    private static List<DiscoveryBO> parseTagSorts(JSONArray jsonArray) {
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            if (dataObject != null) {
                DiscoverTagSortBo tagSortBo = new DiscoverTagSortBo();
                tagSortBo.tagName = dataObject.optString("name");
                tagSortBo.tagId = dataObject.optString("img");
                tagSortBo.tagSort = dataObject.optString("content");
                items.add(tagSortBo);
            }
        }
        if (items.size() <= 0) {
            items.clear();
        }
        return items;
    }

    /**
     * Games take id, introduction, content, img and play_num; non-object entries are skipped.
     */
    private static List<DiscoveryBO> parseGames(JSONArray jsonArray) {
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            if (dataObject != null) {
                DiscoveryGameBO gameBo = new DiscoveryGameBO();
                gameBo.gameId = dataObject.optString("id");
                gameBo.gameName = dataObject.optString("introduction");
                gameBo.gameUrl = dataObject.optString("content");
                gameBo.iconUrl = dataObject.optString("img");
                gameBo.peopleCount = dataObject.optString("play_num");
                // Records the index in the source array, so skipped entries leave gaps, e.g.
                // orders 0, 2, 3.
                gameBo.sortOrder = i;
                items.add(gameBo);
            }
        }
        // A section with fewer than four valid games yields no items at all, e.g. three games give
        // an empty list.
        if (items.size() < 4) {
            items.clear();
        }
        return items;
    }

    /**
     * "56_" equals getCacheType(6), so id "12" gives "56_12", the same shape parseFeedList builds
     * from getCacheType(type) + "_" + id.
     */
    private static String buildActivityKey(String activityId) {
        return "56_" + activityId;
    }

    /**
     * Each item takes the category id rather than the feed id, so all items in one category share
     * an id. The feed is tagged with that id and cached under the activity key.
     */
    private static List<DiscoveryBO> parseActivities(DiscoveryCategory category, JSONArray jsonArray) {
        String activityId = category.categoryId;
        int type = category.type;
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            // Entries for which the parser returns null are dropped without an item.
            FeedBO feed = MessageUtil.parseFeedSimple(dataObject);
            if (feed == null) {
                continue;
            }
            feed.activityId = activityId;
            DiscoveryBO bo = createBo(type);
            bo.id = activityId;
            bo.coverUrl = getCoverUrl(feed);
            bo.feed = feed;
            items.add(bo);
            HomePageDataMgr.getInstance().addFeedIfAbsent(buildActivityKey(activityId), feed);
        }
        return items;
    }

    /**
     * Used for types 0 and 1; the item id is the feed's own id, and the cache key is the bare
     * cache type, e.g. "50".
     */
    private static List<DiscoveryBO> parseFeeds(int type, JSONArray jsonArray) {
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            FeedBO feed = MessageUtil.parseFeedSimple(dataObject);
            if (feed == null) {
                continue;
            }
            DiscoveryBO bo = createBo(type);
            bo.id = feed.feedId;
            bo.coverUrl = getCoverUrl(feed);
            bo.feed = feed;
            items.add(bo);
            HomePageDataMgr.getInstance().addFeedIfAbsent(getCacheType(type) + "", feed);
        }
        return items;
    }

    private static List<DiscoveryBO> parseFeedList(DiscoveryCategory category, JSONArray jsonArray) {
        String activityId = category.categoryId;
        int type = category.type;
        // an activity whose event type is H5 is shown as an H5 activity
        if (type == 2 && "H5".equalsIgnoreCase(category.eventType)) {
            type = 5;
        }
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            FeedBO feed = null;
            // Type 4 uses the simple feed parser; types 2 and 5 go through the user video feed
            // parser.
            if (type == 4) {
                feed = MessageUtil.parseFeedSimple(dataObject);
            } else {
                feed = MessageUtil.parseUserVideoFeed(dataObject);
            }
            if (feed == null) {
                continue;
            }

            feed.activityId = activityId;
            // Uses the possibly remapped type, so an H5 category produces DiscoveryH5ActivityBO
            // items.
            DiscoveryBO bo = createBo(type);
            bo.id = activityId;
            bo.coverUrl = getCoverUrl(feed);
            bo.feed = feed;
            //H5活动的原始链接
            bo.title = category.url;
            items.add(bo);
            // Id "9" gives "53_9" for an H5 category and "52_9" for a plain type 2.
            HomePageDataMgr.getInstance().addFeedIfAbsent(getCacheType(type) + "_" + activityId, feed);
        }
        return items;
    }

    /**
     * Builds DiscoveryBattleBO directly instead of through createBo, and does not add anything to
     * the cache.
     */
    private static List<DiscoveryBO> parseBattles(JSONArray jsonArray) {
        List<DiscoveryBO> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            JSONArray imgArray = dataObject.optJSONArray("img");
            DiscoveryBattleBO bo = new DiscoveryBattleBO();
            // A two-element img array supplies cover and description, and a one-element array
            // supplies only the cover. Any other length, or no array, leaves both unset.
            if (imgArray != null && imgArray.length() == 2) {
                bo.coverUrl = imgArray.optString(0);
                bo.description = imgArray.optString(1);
            } else if (imgArray != null && imgArray.length() == 1) {
                bo.coverUrl = imgArray.optString(0);
            }
            bo.id = dataObject.optString("id");
            bo.battleName = dataObject.optString("title");
            bo.battleCount = i;
            bo.battleId = dataObject.optInt("count");
            items.add(bo);
        }
        return items;
    }

    /**
     * Types 0 to 6 get their own subclass; any other value falls back to a plain DiscoveryBO, so
     * the result is never null.
     */
    private static DiscoveryBO createBo(int type) {
        DiscoveryBO bo = null;
        switch (type) {
            case 0:
                bo = new DiscoveryTop50BO();
                break;
            case 1:
                bo = new DiscoveryNewComerBO();
                break;
            case 2:
                bo = new DiscoveryActivityBO();
                break;
            case 3:
                bo = new DiscoveryBattleBO();
                break;
            case 4:
                bo = new DiscoverGatherBO();
                break;
            case 5:
                bo = new DiscoveryH5ActivityBO();
                break;
            case 6:
                bo = new DiscoveryPublishPlay();
                break;
            default:
                bo = new DiscoveryBO();
        }
        return bo;
    }

    /**
     * Prefers the animated short-video URL, then the feed cover. If the chosen value is empty or
     * ends in ".mp4", the user avatar is used instead, e.g. empty animation with cover "a.mp4"
     * returns the avatar URL.
     */
    public static String getCoverUrl(FeedBO feed) {
        String url = feed.shortVideoAnimaUrl;
        if (TextUtils.isEmpty(url)) {
            url = feed.feedCoverUrl;
        }
        if (TextUtils.isEmpty(url) || url.endsWith(".mp4")) {
            url = feed.userAvatarUrl;
        }
        return url;
    }

    /**
     * Unlisted types map to 0, so their cache key would be "0".
     */
    private static int getCacheType(int type) {
        int cacheType = 0;
        switch (type) {
            case 0:
                cacheType = 49;
                break;
            case 1:
                cacheType = 50;
                break;
            case 2:
                cacheType = 52;
                break;
            case 3:
                cacheType = 40;
                break;
            case 4:
                cacheType = 54;
                break;
            case 5:
                cacheType = 53;
                break;
            case 6:
                cacheType = 56;
                break;

        }
        return cacheType;
    }
}
