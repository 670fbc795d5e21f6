/*
 * Fetches the gift list for a video id and keeps it in a small cache keyed by that id. A fetch
 * that misses the cache first stores an empty placeholder list, then queues a
 * QueryAreaGiftListMessage. The result is handled on the main thread: the list is regrouped, the
 * animation type 3000 and 4000 gifts are picked out, and the list is stored in giftMap. Callers
 * receive the whole map through GiftsCommingInterface. A failed request is retried up to two more
 * times, and the cache is trimmed once it tracks 100 keys.
 */
package com.torrovex.cmvideo.chat.gift;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.money.util.Gift;
import com.torrovex.money.util.QueryAreaGiftListMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GiftsListManager {

    private String countryCode;
    private String areaId;

    /**
     * The most recent successful response after regrouping; fetches for other video ids overwrite
     * it.
     */
    public List<Gift> gifts = null;
    /**
     * Maps a video id, with null turned into "", to its gift list; an empty list here can be an
     * in-flight placeholder.
     */
    private Map<String, List<Gift>> giftMap = null;
    /**
     * Cache keys in insertion order, oldest at the head; a key is appended on each success, so one
     * id can appear more than once.
     */
    private LinkedList<String> cacheKeys = new LinkedList<>();
    /**
     * Replaced on each successful fetch by the response's bsGold value.
     */
    public int limit = 10;
    /**
     * Shared by all video ids, so failures for different ids count toward the same limit.
     */
    private int retryCount = 0;
    Gift specialGift = null;

    private Gift vipGift = null;
    /**
     * Position of the first animation type 4000 gift in gifts, or -1 when there is none.
     */
    private int vipGiftIndex = -1;

    /**
     * Position of the grouped animation type 4200 gift in gifts, or -1 when there is none.
     */
    private int specialGiftIndex = -1;

    private static GiftsListManager instance;

    /**
     * Double-checked creation; the lock is the string literal, which Java interns, so every call
     * site locks on the same object.
     */
    public static GiftsListManager getInstance() {
        if(instance == null) {
            synchronized ("giftsmanager"){
                if(instance == null) {
                    instance = new GiftsListManager();
                }
            }
        }
        return instance;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so this maps null to "" and returns any
     * other value as it is.
     */
    public static String nullToEmpty(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public final void fetchAreaGiftList(final String countryCode, final String videoId,
                                         final GiftsCommingInterface callback) {
        fetchAreaGiftList(countryCode, videoId, callback, false);
    }

    public interface GiftsCommingInterface {
        void onGiftsLoaded(Map<String, List<Gift>> giftMap);
    }

    /**
     * With callbackOnNewDataOnly true, a cache hit calls nothing back; only a fresh response
     * reaches the callback.
     */
    public final void fetchAreaGiftList(final String countryCode, final String videoId,
                                         final GiftsCommingInterface callback, final boolean callbackOnNewDataOnly) {
        // Null and empty video ids share the "" key.
        final String giftMapKey = nullToEmpty(videoId);
        boolean needquery = true;

        // A placeholder list counts as a hit, so a second call for an id that is still loading
        // queues no new request.
        if (giftMap != null && giftMap.containsKey(giftMapKey)) {
            needquery = false;
        }
        KewlLiveLogger.log("GiftsListManager:fetchAreaGiftList " + "uid: " +
                AccountManager.getInstance().getUid()  +
                " vid: "
                + videoId
                + " countryCode: "
                + countryCode + " callbackOnNewDataOnly: " + callbackOnNewDataOnly
                + " giftMap == null " + (giftMap == null) + " needquery: " + needquery);

        if (needquery) {
            // This runs on whatever thread HttpManager uses; all state changes are posted to the
            // main thread below.
            QueryAreaGiftListMessage query = new QueryAreaGiftListMessage(videoId, new AsyncActionCallback() {

                @Override
                public final void onResult(final int result, final Object responseObject) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Result code 1 is the only case treated as success; any other code
                            // takes the retry path.
                            if (result == 1) {
                                QueryAreaGiftListMessage.Result responseResult
                                        = (QueryAreaGiftListMessage.Result)responseObject;
                                gifts = responseResult.gifts;
                                GiftsListManager.this.countryCode = countryCode;
                                areaId = videoId;
                                List<Gift> mGifts = gifts;
                                if (mGifts == null) {
                                    gifts = null;
                                } else {
                                    Gift anchGift = null;
                                    List<Gift> dst = new ArrayList<>();
                                    List<Gift> anchGiftList = new ArrayList<>();
                                    // Animation types 4200, 4201 and 4202 are taken out of the
                                    // main list and gathered under one grouped entry; the other
                                    // gifts keep their order in dst.
                                    for (int i = 0; i < mGifts.size(); i++) {
                                        Gift giftFromServer = mGifts.get(i);
                                        if (giftFromServer.animationType == 4200
                                                || giftFromServer.animationType == 4201
                                                || giftFromServer.animationType == 4202) {
                                            anchGiftList.add(giftFromServer);
                                            // If several gifts have type 4200, the last one wins
                                            // and becomes the group parent.
                                            if (giftFromServer.animationType == 4200) {
                                                anchGift = giftFromServer;
                                            }
                                        } else {
                                            dst.add(giftFromServer);
                                        }
                                    }
                                    int anchGiftPos = -1;
                                    if (anchGift != null) {
                                        // With at least three other gifts, the parent goes to
                                        // index 3, the fourth slot, so five gifts become six with
                                        // the parent at 3; with two gifts it is appended at index
                                        // 2.
                                        if (dst.size() >= 3) {
                                            dst.add(3, anchGift);
                                            anchGiftPos = 3;
                                        } else {
                                            dst.add(anchGift);
                                            anchGiftPos = dst.size() - 1;
                                        }
                                    }

                                    // If only 4201 or 4202 gifts arrive and no 4200, they are
                                    // dropped from the list and specialGiftIndex stays -1.
                                    if (anchGiftPos != -1) {
                                        Gift anchorGiftParent = dst.get(anchGiftPos);
                                        if (anchorGiftParent.giftList == null) {
                                            anchorGiftParent.giftList = new ArrayList<>();
                                        }
                                        // The group list also contains the parent itself, and it
                                        // is appended to any giftList the parent already carried.
                                        anchorGiftParent.giftList.addAll(anchGiftList);
                                    }
                                    specialGiftIndex = anchGiftPos;
                                    gifts = dst;
                                }
                                //find bonus gift
                                Gift bonus = null;
                                // Searches the regrouped list, so a type 3000 gift inside the 4200
                                // group is not found.
                                if(gifts != null && gifts.size() > 0) {
                                    for (Gift gift : gifts) {
                                        if(gift != null && gift.animationType
                                                == 3000) {
                                            bonus = gift;
                                            break;
                                        }
                                    }
                                }
                                specialGift = bonus;

                                //find vip gift
                                vipGift = null;
                                if(gifts != null && gifts.size() > 0) {
                                    for (Gift gift : gifts) {
                                        if(gift != null && gift.animationType
                                                == 4000) {
                                            vipGift = gift;
                                            break;
                                        }
                                    }
                                }

                                // The index counts null entries too, so it lines up with positions
                                // in gifts.
                                vipGiftIndex = -1;
                                if(gifts != null && gifts.size() > 0) {
                                    int index = 0;
                                    for (Gift gift : gifts) {
                                        if (gift != null && gift.animationType
                                                == 4000) {
                                            vipGiftIndex = index;
                                            break;
                                        }
                                        index++;
                                    }
                                }

                                limit = responseResult.bsGold;
                                if (giftMap == null)
                                    giftMap = new LinkedHashMap<>();
                                // Replaces the placeholder list stored before the request with the
                                // real list, which may be null.
                                giftMap.put(giftMapKey, gifts);
                                cacheKeys.add(giftMapKey);

                                // Once 100 keys are tracked, the oldest (size - 50) are polled;
                                // for example 100 keys drop 50, leaving 50.
                                if (cacheKeys.size() >= 100) {
                                    int numberToRemove = cacheKeys.size() - 50;
                                    int numberRemoved = 0;
                                    boolean needAddFirst = false;
                                    numberToRemove = Math.max(numberToRemove, 0);
                                    // The id just fetched is kept in the map and re-added once at
                                    // the head, whatever its queue position.
                                    String addFirstKey = nullToEmpty(areaId);
                                    while (numberRemoved < numberToRemove) {
                                        String removeKey = cacheKeys.poll();
                                        // An empty key is polled but its map entry is never
                                        // removed.
                                        if (!TextUtils.isEmpty(removeKey)) {
                                            if (removeKey.equals(addFirstKey)) {
                                                needAddFirst = true;
                                            } else {
                                                giftMap.remove(removeKey);
                                            }
                                        }
                                        numberRemoved++;
                                    }
                                    if (needAddFirst) {
                                        cacheKeys.addFirst(addFirstKey);
                                    }
                                }
                                // The callback gets the whole cache map, and it is always called
                                // on the main thread.
                                if (callback != null) {
                                    callback.onGiftsLoaded(giftMap);
                                    int currentLimit = limit;
                                }
                                retryCount = 0;
                                KewlLiveLogger.log("GiftsListManager:QueryAreaGiftList " + "uid: " +
                                        AccountManager.getInstance().getUid()  +
                                        " vid: " + videoId + " giftListSize: " + (gifts == null ? 0 : gifts.size()));
                            } else {
                                KewlLiveLogger.log("GiftsListManager:QueryAreaGiftList " + "uid: " +
                                        AccountManager.getInstance().getUid()  +
                                        " vid: " + videoId + " giftListSize: " + "faild");
                                // The placeholder is removed so that the retry below misses the
                                // cache and queues a new request.
                                giftMap.remove(giftMapKey);   //防止下次获取空礼物而直接使用它
                                retryCount++ ;
                                // Starting from 0, this allows three requests in all; after the
                                // third failure the counter is reset and the callback is never
                                // called.
                                if (retryCount < 3) {
                                    fetchAreaGiftList(countryCode, videoId, callback, callbackOnNewDataOnly);
                                } else {
                                    retryCount = 0;
                                }
                            }
                        }
                    });
                }
            });
            // The placeholder goes in before the request is queued, so overlapping calls for the
            // same id see a cache hit.
            if(giftMap == null)
                giftMap=new LinkedHashMap<>();
            giftMap.put(giftMapKey,new ArrayList());
            HttpManager.getInstance().add(query);
        } else if (!callbackOnNewDataOnly) {
            // A missing or null list for the key throws inside this block; the exception is caught
            // so that logging cannot stop the callback below.
            try {
                KewlLiveLogger.log("GiftsListManager:cache " + "uid: " +
                        AccountManager.getInstance().getUid()  +
                        " vid: " + videoId + " giftListSize: " + giftMap.get(giftMapKey).size());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (callback != null) {
                callback.onGiftsLoaded(giftMap);
            }
        }
    }
}
