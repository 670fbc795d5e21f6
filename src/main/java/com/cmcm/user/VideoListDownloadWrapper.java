/*
 * Issues feed, video, search and guide requests and turns each reply into a MsgResultInfo for a
 * page's Handler. Most queries build a request message with an AsyncActionCallback and queue it
 * through HttpManager or a presenter or manager; the callback posts to the handler. On that thread
 * one of the parse or build methods writes the items into the HomePageDataMgr singleton under a
 * channel key, advances that key's page index and notifies the listeners registered here for the
 * key. The result is then sent as a Message whose what code is chosen by the query. Some state
 * outlives a call: requestPending guards two loads, feedBO and feedIdMatched carry a pinned feed
 * across tag-page requests, and the static sharedDraftBean carries a draft from queryDraft into
 * the next feed build.
 */
package com.cmcm.user;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.util.DnsCache;
import com.cmcm.battle.message.BattleVideoMsg;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.gethermusic.msg.GatherMusicListMsg;
import com.cmcm.homepage.presenter.HomePageCache;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.HomePageDataMgr.DataChanged;
import com.cmcm.homepage.presenter.HomePageDataMgr.DataType;
import com.cmcm.homepage.presenter.bo.BaseDataConfig;
import com.cmcm.record.game.GameType;
import com.cmcm.record.game.GameVideoListMessage;
import com.cmcm.shorts.utils.UTCTimeHelper;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountActionUtil.AnchorFriend;
import com.cmcm.user.account.AccountActionUtil.SearchResult;
import com.cmcm.user.account.AccountActionUtil.TagSpecialDescription;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.global.model.GlobalVideoMessage;
import com.cmcm.user.live.recommend.LiveRecommendMessage;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.message.BodyDanceRankTopMessage;
import com.cmcm.user.message.QueryBoyVideoMessage;
import com.cmcm.user.message.QueryFollowVideoMessage;
import com.cmcm.user.message.QueryGirlVideoMessage;
import com.cmcm.user.message.QueryTalentVideoMessage;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.tag.SearchMessage;
import com.cmcm.user.tag.SearchTopicMessage;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.LogUtils;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;
import com.meicam.nvcheez.draft.DraftManager;
import com.meicam.nvcheez.draft.model.DraftListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频feed流下载操作包装类.
 * 该类下载数据，处理数据后交给HomePageDataMgr，通过handler将结果返回给页面。
 */
public class VideoListDownloadWrapper {

    /**
     * Static registry from request id to wrapper. newRequestId fills it and takeWrapper empties it
     * one entry at a time; a wrapper stays referenced here until its id is taken.
     */
    private static Map<Integer, Object> mWrapperMap = new HashMap<Integer, Object>();
    private int id = 1;
    public final Integer newRequestId() {
        // The id is hashCode() plus a per-instance counter, boxed and hashed again.
        // Integer.hashCode returns the value itself, so for a wrapper whose hash is 1000 the first
        // two ids are 1001 and 1002. If two wrappers yield the same id, put keeps only the later
        // one.
        Integer requestId = Integer.valueOf(hashCode() + id++).hashCode();
        mWrapperMap.put(requestId, this);
        return requestId;
    }

    /**
     * Returns the wrapper registered for requestId and removes the entry, so each id resolves
     * once; an unknown or already taken id gives null.
     */
    public static VideoListDownloadWrapper takeWrapper(int requestId) {
        Object download = mWrapperMap.get(requestId);
        // remove
        if (download != null) {
            mWrapperMap.remove(requestId);
        }
        return (VideoListDownloadWrapper) download;
    }

    /**
     * Result carrier sent to the page in Message.obj. For a result code other than 1 the parse
     * methods fill only a few fields and leave data null; resultCode then stays 0 unless the
     * caller copies the request's code in, as queryFriendList and queryGuideData do.
     */
    public static class MsgResultInfo {
        /**
         * 更新刷新过滤.
         */
        public boolean refresh;
        /**
         * 更新数据.
         */
        public Object data;
        /**
         * 请求返回结果.
         */
        public int resultCode;

        /**
         * 其他额外的信息.
         */
        public Object extraInfo;
        /**
         * hasData turns true only when the reply put items into HomePageDataMgr.
         */
        public boolean hasData = false;
        public boolean hasMore;
        /**
         * pageIndex is the channel's page index as it stood before this reply's increment, and
         * firstVideo is the video parsed from array index 0. parseHomePageResult is the only
         * method that sets either of them.
         */
        public int pageIndex;
        public VideoDataInfo firstVideo;
        /**
         * Filled in by some query methods after parsing, never by the parse methods themselves.
         */
        public int sourceType;

        /**
         * label is set by buildFeedResultWithSource for source types 9 and 10. emptyHome is set by
         * parseHomePageResult when StringUtil.isEqual matches the channel to 1 and the channel
         * held no HOME_PAGE videos before this reply.
         */
        public String label;
        public boolean emptyHome = false;

    	/**
    	 * Both start as empty strings; some feed callbacks overwrite them from a
    	 * FeedMessage.Result.
    	 */
    	public String title = "";
    	public String coverUrl = "";
    }

    /**
     * 全球精选回调定义.
     */
    public interface GlobalselectionCallback {
    }

    /**
     * Fetches the follow list through AccountActionUtil and parses it into channel "10" on the
     * handler's thread. pageType 3 rebuilds the friend list and sends message 3; any other
     * pageType appends and sends message 5. Any exception thrown while parsing or sending is
     * printed, and then no message is sent.
     */
    public final void queryFriendList(final Handler handler, final int pageType) {
        AsyncActionCallback action = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            int msgId;
                            MsgResultInfo info = parseAnchorFriendResult("10", data, resultCode, pageType);
                            Message msg;
                            if (pageType == 3) {
                                msgId = 3;

                            } else {
                                msgId = 5;

                            }
                            info.resultCode = resultCode;
                            msg = handler.obtainMessage();
                            msg.what = msgId;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        AccountActionUtil.getFollowList(action);
    }

    /**
     * Builds and queues the main-page request on BackgroundThread and asks for 30 items per page.
     * The reply is parsed on the handler's thread into channel "1" and sent as message 105,
     * carrying the caller's sourceType.
     */
    public final void queryMainPageInBackground(final Handler handler, final boolean refresh, final int pageId,
                                                final int sourceType, final int pageUp, final int gender) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                int num = 30;
                AsyncActionCallback callback = new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object data) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (handler == null) {
                                        return;
                                    }
                                    // parseHomePageResult's banner mixing and its emptyHome flag
                                    // both depend on StringUtil.isEqual matching this channel to
                                    // 1.
                                    MsgResultInfo info = parseHomePageResult("1", refresh, data, resultCode);

                                    Message msg = handler.obtainMessage();
                                    msg.what = 105;
                                    msg.obj = info;
                                    info.sourceType = sourceType;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }
                };
                QueryMainPageMessage message = new QueryMainPageMessage(refresh, pageId, num, pageUp, gender, callback);
                HttpManager.getInstance().add(message);
            }
        });
    }


    /**
     * Like queryMainPageInBackground, but the request gets refresh false, sourceType in its page
     * slot and 1, 1 in its last two arguments. The reply is parsed into channel
     * String.valueOf(pageId), and the message's sourceType is always 10 whatever was passed.
     * back.isActive() is checked before posting and again on the handler thread, so nothing is
     * sent once it returns false.
     */
    public final void queryMainPageWithLife(final Handler handler, final int pageId, final int sourceType, final IActivityLifeCallBack back) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                int num = 30;
                final AsyncActionCallback callback = new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object data) {
                        if (handler != null) {
                            if (back == null || (back != null && back.isActive())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (handler != null && (back == null || (back != null && back.isActive()))) {
                                            final boolean refresh = false;
                                            MsgResultInfo info = parseHomePageResult(String.valueOf(pageId),
                                                    refresh, data, resultCode);

                                            Message msg = handler.obtainMessage();
                                            msg.what = 105;
                                            msg.obj = info;
                                            info.sourceType = 10;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
                QueryMainPageMessage query_msg = new QueryMainPageMessage(false, sourceType, num, 1, 1, callback);
                HttpManager.getInstance().add(query_msg);
            }
        });
    }

    /**
     * Requests the logged-in uid's account info and forwards the raw reply as message 100, with
     * the result code in arg1 and the data in obj. No parsing is done, and the message is sent
     * from whichever thread runs the callback, without posting first; handler must be non-null
     * because obtainMessage is called on it directly.
     */
    public final void fetchAccountInfo(final Handler handler) {
        AsyncActionCallback action = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                Message msg = handler.obtainMessage();
                msg.what = 100;
                msg.obj = data;
                msg.arg1 = resultCode;
                handler.sendMessage(msg);
            }
        };
        AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), action);
    }

    /**
     * Same as queryNewVideos, with an empty cache id.
     */
    public final void queryNewVideosDefault(final Handler handler, final boolean refresh, int pageIndex,
                                            int sourceType) {
        String modList = "";
        queryNewVideos(handler, refresh, pageIndex, modList, sourceType);
    }

    /**
     * Queues a NewVideoMessage for pageId with the given cache id. The reply is parsed into
     * channel "9" and sent as message 105 carrying sourceType; on refresh, parseHomePageResult
     * resets this channel's page data rather than only clearing its cards.
     */
    public final void queryNewVideos(final Handler handler, final boolean refresh, int pageId, String cacheId,
                                     final int sourceType) {
        AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("9", refresh, data,
                                    resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 105;
                            msg.obj = info;
                            info.sourceType = sourceType;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        };

        NewVideoMessage quest_msg = new NewVideoMessage(refresh, pageId, cacheId, actionCallback);
        HttpManager.getInstance().add(quest_msg);
    }

    /**
     * The channel id is GameType.getVideoTag(gameType), so each game type
     * keeps its own list.
     */
    public final void queryGameVideos(final Handler handler, final boolean refresh, int pageId, final int sourceType,
                                      final int gameType) {
        // sourceType is not sent with the request; it is only attached to the parsed result, which
        // goes out as message 105.
        GameVideoListMessage gameMessage = new GameVideoListMessage(refresh, pageId, gameType, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult(GameType.getVideoTag(gameType), refresh,
                                    data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 105;
                            msg.obj = info;
                            info.sourceType = sourceType;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(gameMessage);
    }

    /**
     * Sends the location's longitude and latitude together with filterType. The reply is parsed
     * into channel "11", whose refresh resets the page data, and is sent as message 105 with
     * sourceType.
     */
    public final void queryNearbyVideos(final Handler handler, final boolean refresh, int pageId, int filterType,
                                        final int sourceType, Location location) {
        double longitude;
        double latitude;
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } else {
            // 404 stands for an unknown location
            longitude = 404.0;
            latitude = 404.0;
        }
        new StringBuilder(" location = ").append(location).append(" longitude = ").append(longitude)
                .append(" latitude = ").append(latitude);
        LogUtils.debug();
        NearbyVideoMessage nearbyMessage = new NearbyVideoMessage(refresh, pageId, longitude, latitude, filterType,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object data) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (handler == null) {
                                        return;
                                    }
                                    MsgResultInfo info = parseHomePageResult("11", refresh, data, resultCode);

                                    Message msg = handler.obtainMessage();
                                    msg.what = 105;
                                    msg.obj = info;
                                    info.sourceType = sourceType;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }
                });
        HttpManager.getInstance().add(nearbyMessage);
    }

    /**
     * Returns at once while requestPending is set. queryHomeCache checks the same flag, so only
     * one of these loads runs at a time per wrapper. The flag is cleared in the finally block on
     * the handler thread, so it is released even when buildFeedResult throws; obj is then null.
     * type 3 answers as message 337, any other type as 336, with type in arg1.
     */
    public final void queryHomeShortVideos(final Handler handler, final boolean refresh, int pageId, final int type) {
        if (requestPending) {
            return;
        }
        requestPending = true;
        AsyncActionCallback callback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MsgResultInfo info = null;
                        try {
                            // Source type 4 under channel "22": a refresh clears the old cards
                            // only when the reply has feeds, so an empty refresh keeps the list on
                            // screen, and each non-empty page advances the page index by one.
                            info = buildFeedResult(resultCode, data, "22", refresh, 4, false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Message msg = handler.obtainMessage();
                            if (type == 3) {
                                msg.what = 337;
                            } else {
                                msg.what = 336;
                            }
                            msg.arg1 = type;
                            msg.obj = info;
                            handler.sendMessage(msg);
                            requestPending = false;
                        }
                    }
                });
            }
        };

        HomeShortVideoMessage homeShortVideoMessage = new HomeShortVideoMessage(refresh, pageId, type, callback);
        HttpManager.getInstance().add(homeShortVideoMessage);
    }

    /**
     * Busy flag shared by queryHomeShortVideos and queryHomeCache. It is set before a load starts
     * and cleared after the result message is sent on the handler thread.
     */
    boolean requestPending;

    /**
     * Loads the cached home list through HomePageCache instead of the network. The reply goes
     * through the same path as a refresh of channel "22" with source type 4, and the message is
     * always 337 with arg1 3, matching queryHomeShortVideos with type 3.
     */
    public final void queryHomeCache(final Handler handler) {
        if (requestPending) {
            return;
        }
        requestPending = true;
        HomePageCache.loadCache(new AsyncActionCallback() {
            @Override
            public void onResult(final int resultCode, final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MsgResultInfo info = null;
                        try {
                            info = buildFeedResult(resultCode, data, "22", true, 4, false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Message msg = handler.obtainMessage();
                            if (3 == 3) {
                                msg.what = 337;
                            } else {
                                msg.what = 336;
                            }
                            msg.arg1 = 3;
                            msg.obj = info;
                            handler.sendMessage(msg);
                            requestPending = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends id and title with the page. The reply is parsed into channel "16", whose refresh
     * resets the page data, and is sent as message 1 without a sourceType.
     */
    public final void queryGlobalVideos(final Handler handler, final boolean refresh, int pageId, String id,
            String title) {
        AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("16", refresh,
                                    data, resultCode);
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        };

        GlobalVideoMessage message = new GlobalVideoMessage(refresh, pageId, id, title, actionCallback);
        HttpManager.getInstance().add(message);
    }

    /**
     * Fetches the list through GuideDataManager.fetchReverseRelation and parses it as page 0 of
     * channel "10", which replaces the stored list. The result goes out as message 7, with the
     * result code both in info.resultCode and in arg1; exceptions are printed and no message is
     * sent.
     */
    public final void queryGuideData(final Handler handler) {
        final AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (handler == null) {
                            return;
                        }
                        try {
                            MsgResultInfo info = parseGuideResult("10", data,
                                    resultCode, 0);
                            Message msg = handler.obtainMessage();
                            msg.what = 7;
                            info.resultCode = resultCode;
                            msg.obj = info;
                            msg.arg1 = resultCode;
                            handler.sendMessage(msg);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        };

        GuideDataManager.getInstance();
        GuideDataManager.fetchReverseRelation(actionCallback);
    }

    /**
     * Loads discovery details for feedType, treating a pageToken of "0" as a refresh. The channel
     * key is the feed type as a string. Both source types used here take hasMore from the reply,
     * save the reply's label as the channel's page title and leave the page index unchanged. The
     * result goes out as message 352.
     */
    public final void fetchFeedList(final Handler handler, final int feedType, final String pageToken,
            final int pageSize) {
        FeedPresenter.getInstance().loadDiscoveryDetails(feedType, pageToken, pageSize, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // For example feedType 49 gives source 9 and channel "49", while feedType
                        // 50 gives source 10 and channel "50".
                        int sourceType = feedType == 49 ? 9 : 10;
                        MsgResultInfo info = buildFeedResult(resultCode, data, String.valueOf(feedType),
                                "0".equals(pageToken), sourceType, false, false);
                        Message msg = handler.obtainMessage();
                        msg.what = 352;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Parses the reply into channel "20", whose refresh clears only the display cards. It also
     * reads data.next_page from the raw reply into arg1 of message 24.
     */
    public final void queryRecommendLives(final Handler handler, final boolean refresh, int page, int mode) {
        AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("20", refresh,
                                    data, resultCode);

                            int nextPage = 0;
                            try {
                                // This parses data.toString() a second time. If data is null or
                                // has no data object, the exception is printed and arg1 stays 0,
                                // which is also what optInt gives for a missing next_page.
                                JSONObject object0 = new JSONObject(data.toString());
                                JSONObject jsData = object0.optJSONObject("data");
                                nextPage = jsData.optInt("next_page");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Message msg = handler.obtainMessage();
                            msg.what = 24;
                            msg.obj = info;
                            msg.arg1 = nextPage;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        };
        LiveRecommendMessage recommendMessage = new LiveRecommendMessage(refresh, page, mode, actionCallback);
        HttpManager.getInstance().add(recommendMessage);
    }

    /**
     * The recommended lives shown on the follow page, stored as a refresh of channel "10" and
     * reported as message 5 with the caller's type in arg2.
     */
    public final void queryRecommend(final Handler handler, final int type) {
        // Sent as a refresh with page and mode -1. parseHomePageResult skips its refresh clearing
        // for channel 10, so the old cards stay unless the manager is paused and the reply has
        // videos.
        LiveRecommendMessage recommendMessage = new LiveRecommendMessage(true, -1, -1, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Message msg = handler.obtainMessage();
                        msg.what = 5;
                        msg.obj = parseHomePageResult("10", true, data, resultCode);
                        msg.arg2 = type;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
        HttpManager.getInstance().add(recommendMessage);
    }

    /**
     * Parses the reply as a refresh of channel "13", which resets that channel's page data, and
     * sends it as message 106.
     */
    public final void queryHotLive(final Handler handler) {

        AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("13", true, data,
                                    resultCode);
                            Message msg = handler.obtainMessage();
                            msg.what = 106;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }

            }
        };

        HotNewLiveMessage message = new HotNewLiveMessage(actionCallback);
        HttpManager.getInstance().add(message);
    }

    /**
     * Parses a JSON reply shaped as {data:{time, next_page, video_info[], banner_info[]}} into
     * HomePageDataMgr under channelId; it runs on the handler thread. A result code other than 1
     * returns at once with data null and no manager change. Otherwise it records the server time,
     * clears or resets the channel on refresh, inserts each video (mixing banners in on a refresh
     * of channel 1) and advances the page index when anything was added. Null data, or a JSON or
     * cast error, leaves resultCode 2.
     */
    private MsgResultInfo parseHomePageResult(String channelId, boolean refresh, Object data, int resultCode) {
        JSONArray videoArray = null;
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.refresh = refresh;
            info.data = null;
            return info;
        }

        // emptyHome is computed before anything is inserted, so it reflects the count left by
        // earlier replies.
        boolean emptyHome = StringUtil.isEqual(channelId, 1)
                && HomePageDataMgr.getInstance().getVideoCount(DataType.HOME_PAGE, channelId) == 0;
        MsgResultInfo info = new MsgResultInfo();
        info.data = data;
        info.resultCode = resultCode;
        info.refresh = refresh;
        info.emptyHome = emptyHome;
        info.pageIndex = HomePageDataMgr.getInstance().getPageIndex(channelId);

        boolean parsed = false;
        if (data != null) {
            try {
                JSONObject dataObj = (JSONObject) ((JSONObject) data).get("data");
                UTCTimeHelper.setServerTime(dataObj.optLong("time"));
                String nextPage = dataObj.optString("next_page");
                if (nextPage != null) {
                    // hasMore is false only when next_page is exactly "0". For example, next_page
                    // 2 and a missing key both give true.
                    info.hasMore = !TextUtils.equals("0", dataObj.optString("next_page"));
                } else {
                    info.hasMore = false;
                }
                // If video_info is missing or is not an array, videoArray stays null. Nothing is
                // inserted and hasData stays false, but the refresh clearing below still runs.
                try {
                    videoArray = (JSONArray) dataObj.get("video_info");
                } catch (Exception e) {
                    // the response may carry no video list
                }

                ArrayList<VideoDataInfo> banners = new ArrayList<VideoDataInfo>();
                // Banners are read only on a refresh of a channel that StringUtil.isEqual matches
                // to 1. Each banner_info entry becomes a VideoDataInfo through parseBannerInfo,
                // and entries that come back null are skipped.
                if (StringUtil.isEqual(channelId, 1) && refresh) {
                    try {
                        JSONArray bannerArray = (JSONArray) dataObj.opt("banner_info");
                        if (bannerArray != null && bannerArray.length() > 0) {
                            for (int i = 0; i < bannerArray.length(); i++) {
                                VideoDataInfo banner = parseBannerInfo(bannerArray.optJSONObject(i));
                                if (banner != null) {
                                    banners.add(banner);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // On refresh, channel 10 is left alone here. Channels matched to 1, 13, 11, 9 or
                // 16 get resetPageData, and every other channel only has its display cards
                // cleared.
                if (refresh && !StringUtil.isEqual(channelId, 10)) {
                    if (!StringUtil.isEqual(channelId, 1) && !StringUtil.isEqual(channelId, 13)
                            && !StringUtil.isEqual(channelId, 11) && !StringUtil.isEqual(channelId, 9)
                            && !StringUtil.isEqual(channelId, 16)) {
                        HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                    } else {
                        HomePageDataMgr.getInstance().resetPageData(channelId);
                    }
                }

                if (videoArray != null && videoArray.length() > 0) {
                    // For channel 10, old cards are dropped only when the manager is paused and
                    // the reply actually has videos. Any reply with videos then unpauses it, and
                    // paused is a single field on the manager singleton shared by all channels.
                    if (refresh && StringUtil.isEqual(channelId, 10) && HomePageDataMgr.getInstance().paused) {
                        HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                    }
                    HomePageDataMgr.getInstance().paused = false;

                    ArrayList<VideoDataInfo> insertedBanners = new ArrayList<VideoDataInfo>();
                    for (int i = 0; i < videoArray.length(); i++) {
                        // The mixed position is insertedBanners.size() + i. For example, with
                        // banners ordered 0 and 2 and three videos, the list becomes banner 0,
                        // video 0, banner 2, video 1, video 2. A banner whose order lies past the
                        // end of the mixed list is never inserted. order must be numeric because
                        // Integer.parseInt is applied to it.
                        if (!banners.isEmpty()) {
                            // a banner's rankgame_id is its position in the mixed list
                            int position = -1;
                            // The search runs from the end, so of two banners with the same order
                            // only the later one is inserted; the other never matches again
                            // because the position only grows.
                            for (int j = banners.size() - 1; j >= 0; j--) {
                                if (Integer.parseInt(banners.get(j).rankgame_id) == insertedBanners.size() + i) {
                                    position = j;
                                    break;
                                }
                            }
                            if (position >= 0) {
                                VideoDataInfo banner = banners.get(position);
                                if (banner != null) {
                                    HomePageDataMgr.getInstance().insertVideoInfo(DataType.HOME_PAGE, channelId, banner);
                                }
                                insertedBanners.add(banners.remove(position));
                                // look for a banner at the next position before taking this video
                                i--;
                                continue;
                            }
                        }

                        VideoDataInfo video = VideoDataInfo.fromJson(videoArray.getJSONObject(i));
                        if (i == 0 && video != null) {
                            info.firstVideo = video;
                        }
                        if (video != null) {
                            if (nextPage == null) {
                                info.hasMore = true;
                            }
                            // Default-status videos remove the channel's unwatched cards before
                            // each insert on a load-more, and their source URL's host is passed to
                            // DnsCache.resolve; videos of other statuses are simply inserted.
                            if (video.isStatusDefault()) {
                                if (!refresh) {
                                    HomePageDataMgr.getInstance().removeUnwatchedCards(channelId);
                                }
                                HomePageDataMgr.getInstance().insertVideoInfo(DataType.HOME_PAGE, channelId, video);
                                if (!TextUtils.isEmpty(video.videosrc)) {
                                    DnsCache.getInstance().resolve(Uri.parse(video.videosrc).getHost(), false);
                                }
                            } else {
                                HomePageDataMgr.getInstance().insertVideoInfo(DataType.HOME_PAGE, channelId, video);
                            }
                        }
                    }
                    info.hasData = true;
                }

                int pageIndex = HomePageDataMgr.getInstance().getPageIndex(channelId);
                // The index advances by one only when videos were inserted, and for channel 10
                // only while VideoFollowManager's mode is 1. For example, index 3 becomes 4 after
                // a non-empty page of channel 13, but stays 3 for channel 10 in mode 2.
                int newPageIndex = info.hasData && (!StringUtil.isEqual(channelId, 10)
                        || VideoFollowManager.getInstance().mode == 1) ? pageIndex + 1 : pageIndex;
                HomePageDataMgr.getInstance().setPageIndex(channelId, newPageIndex);
                parsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        // This is also reached when data is null, so a code-1 reply without a body is reported
        // with resultCode 2.
        if (!parsed) {
            info.resultCode = 2;
        }

        // Listeners hear about the channel only when items were added; a refresh that clears the
        // cards but brings no videos sends no notification.
        if (info.hasData) {
            notifyDataChanged(channelId);
        }
        return info;
    }

    /**
     * Maps one banner_info object to a VideoDataInfo with a random UUID as its videoId and status
     * 3, so every parse gives the banner a new id. The order field goes into rankgame_id, which
     * parseHomePageResult reads as the banner's position. optString fills absent keys with empty
     * strings, so an entry needs a numeric order for that lookup.
     */
    private static VideoDataInfo parseBannerInfo(JSONObject object) {
        if (object == null) {
            return null;
        }
        VideoDataInfo info = new VideoDataInfo();
        info.videoId = UUID.randomUUID().toString();
        info.status = 3;
        try {
            info.productId = object.optString("id");
            info.title = object.optString("title");
            info.captureUrl = object.optString("img");
            info.addr = object.optString("url");
            info.flag = object.optString("type");
            info.idscore = object.optString("status");
            info.rankgame_id = object.optString("order");
            info.tg_android_url = object.optString("extra");
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores an ArrayList reply under channelId, always marked as a refresh. pageId 0 clears the
     * cards and replaces the list; any other page appends to it, clearing the cards first if the
     * manager is paused. An empty list sets paused on page 0 and clears the cards on page 2; other
     * pages leave the data as it is. A null or non-list reply gives resultCode 2. Listeners are
     * notified on every path except a result code other than 1.
     */
    MsgResultInfo parseGuideResult(String channelId, Object data, int resultCode, int pageId) {
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.refresh = true;
            info.data = null;
            return info;
        }

        MsgResultInfo info = new MsgResultInfo();
        info.data = data;
        info.resultCode = resultCode;
        info.refresh = true;

        if (data != null) {
            try {
                ArrayList userListArray = (ArrayList) data;
                if (userListArray != null && userListArray.size() > 0) {
                    if (pageId == 0) {
                        HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                        HomePageDataMgr.getInstance().replaceList(channelId, userListArray);
                    } else {
                        if (HomePageDataMgr.getInstance().paused) {
                            HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                        }
                        HomePageDataMgr.getInstance().paused = false;
                        HomePageDataMgr.getInstance().appendList(channelId, userListArray);
                    }
                    info.hasData = true;
                } else {
                    info.hasData = false;
                    // Because an empty page 0 pauses the manager, the next non-empty appended page
                    // starts by clearing the old cards. For example, an empty page 0 followed by
                    // page 1 with users leaves only page 1's users.
                    if (pageId == 0) {
                        HomePageDataMgr.getInstance().paused = true;
                    } else if (pageId == 2) {
                        HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                info.resultCode = 2;
            }
        } else {
            info.resultCode = 2;
        }

        notifyDataChanged(channelId);
        return info;
    }

    /**
     * Calls onDataChanged on each listener registered for channelId, skipping null entries. It
     * holds the HomePageDataMgr lock that also guards registration, so registration from other
     * threads waits until all listeners have run. A channel with no listeners does nothing.
     */
    public final void notifyDataChanged(String channelId) {
        synchronized (HomePageDataMgr.getInstance()) {
            ArrayList<DataChanged> listeners = getDataChangedListeners(channelId);
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    DataChanged listener = listeners.get(i);
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            }
        }
    }
    /**
     * Per-wrapper map from a channel key to its listeners. The methods below touch it only under
     * the HomePageDataMgr lock, and a channel's entry is dropped once its list becomes empty.
     */
    public Map<String, ArrayList<HomePageDataMgr.DataChanged>> mDataChangedListeners = new HashMap<String, ArrayList<HomePageDataMgr.DataChanged>>();

    /**
     * Creates the channel's list on first use. The same listener can be added twice, and it will
     * then be called twice.
     */
    public final void addDataChangedListener(String channelId, DataChanged l) {
        synchronized (HomePageDataMgr.getInstance()) {
            ArrayList<DataChanged> list = getDataChangedListeners(channelId);
            if (list != null) {
                list.add(l);
            } else {
                list = new ArrayList<HomePageDataMgr.DataChanged>();
                list.add(l);
                mDataChangedListeners.put(channelId, list);
            }
        }
    }

    /**
     * ArrayList.remove drops only the first occurrence of l, so a listener added twice stays
     * registered once; the map entry goes away when the list empties.
     */
    public final void removeDataChangedListener(String channelId, DataChanged l) {
        synchronized (HomePageDataMgr.getInstance()) {
            ArrayList<DataChanged> list = getDataChangedListeners(channelId);
            if (list != null) {
                list.remove(l);
            }
            if (list != null && list.isEmpty()) {
                mDataChangedListeners.remove(channelId);
            }
        }
    }

    /**
     * Callers already hold this lock, and the nested acquire succeeds because Java monitors are
     * reentrant.
     */
    private ArrayList<DataChanged> getDataChangedListeners(String channelId) {
        synchronized (HomePageDataMgr.getInstance()) {
            return mDataChangedListeners.get(channelId);
        }
    }

    /**
     * Stores a list reply. With isUserInfo, a non-empty flat list is added under userId, that
     * key's page index advances, and userId's listeners are notified. Otherwise data must hold at
     * least two inner lists, stored under "41_" plus extras and "42_" plus extras (for example
     * "41_abc" and "42_abc" for extras "abc"), with no page change and no notification. Non-list
     * data only notifies userId. A result code other than 1 returns with just extraInfo set.
     */
    MsgResultInfo buildUserFeedResult(int resultCode, Object data, String userId, boolean isUserInfo,
            boolean refresh, String extras) {
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.data = null;
            info.extraInfo = userId;
            return info;
        }

        MsgResultInfo info = new MsgResultInfo();
        info.data = data;
        info.resultCode = resultCode;
        info.refresh = refresh;
        info.extraInfo = userId;

        if (data != null && data instanceof List) {
            int pageIndex = HomePageDataMgr.getInstance().getPageIndex(userId);
            if (isUserInfo) {
                List<Object> uiList = (List<Object>) data;
                if (!uiList.isEmpty()) {
                    HomePageDataMgr.getInstance().addItems(userId, uiList);
                    info.hasData = true;
                    pageIndex++;
                    HomePageDataMgr.getInstance().setPageIndex(userId, pageIndex);
                }
                notifyDataChanged(userId);
            } else {
                List<List<Object>> dataList = (List<List<Object>>) data;
                if (!dataList.get(0).isEmpty()) {
                    HomePageDataMgr.getInstance().addItems("41_" + extras, dataList.get(0));
                    info.hasData = true;
                }
                if (!dataList.get(1).isEmpty()) {
                    HomePageDataMgr.getInstance()
                            .addItems("42_" + extras, dataList.get(1));
                    info.hasData = true;
                }
            }

        } else {
            notifyDataChanged(userId);
        }
        return info;
    }

    /**
     * Same as buildFeedResultWithSource with an empty userId, so the uid-checked draft card for
     * non-empty source-3 pages is never added through this entry.
     */
    final MsgResultInfo buildFeedResult(int resultCode, Object data, String channelId, boolean refresh,
                                        int sourceType, boolean clearPaused, boolean updateFeed) {
        return buildFeedResultWithSource(resultCode, data, channelId, refresh,
                sourceType, clearPaused, updateFeed, "");
    }

    /**
     * Stores a FeedMessage.Result under channelId. sourceType selects the clearing, paging and
     * hasMore rules, and refresh decides whether old cards go first. Any exception is printed and
     * nulls info.data. sharedDraftBean is cleared on every path past the null-data check, so a
     * draft is used by one build at most. Listeners are notified at the end, and also on the
     * null-data path.
     */
    private MsgResultInfo buildFeedResultWithSource(int resultCode, Object data, String channelId, boolean refresh,
            int sourceType, boolean clearPaused, boolean updateFeed, String userId) {
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.refresh = refresh;
            info.data = null;
            info.extraInfo = null;
            return info;
        }

        MsgResultInfo info = new MsgResultInfo();
        info.refresh = refresh;
        info.data = data;
        info.resultCode = resultCode;

        // Source 1 is handled only while VideoFollowManager's mode is 2. In any other mode the
        // method returns with resultCode 1 and hasData false, without touching the manager or
        // notifying listeners.
        if (sourceType == 1) {
            int followMode = VideoFollowManager.getInstance().mode;
            if (followMode != 2) {
                info.hasData = false;
                return info;
            }
        }

        // A code-1 reply with no data is reported as code 2, and the channel's listeners are still
        // told.
        if (data == null) {
            info.resultCode = 2;
            notifyDataChanged(channelId);
            return info;
        }

        try {
            FeedMessage.Result ret = (FeedMessage.Result) data;
            List<FeedBO> followList = ret.feeds;

            boolean needToClearCache = false;
            // Sources 1 and 4 clear the old cards on refresh only when the reply has feeds, so an
            // empty refresh keeps what is shown. Every other source clears them on any refresh.
            if (refresh) {
                switch (sourceType) {
                    case 1:
                    case 4:
                        needToClearCache = true;
                        break;

                }
                if (needToClearCache && followList != null && !followList.isEmpty()) {
                    HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                } else if (refresh && sourceType != 1 && sourceType != 4) {
                    HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                }
            }

            // For source 2 on refresh, insExpire 1 calls markInsValid and 3001 calls
            // markInsExpired; any other value changes nothing.
            if (sourceType == 2 && refresh) {
                if (ret.insExpire == 1) {
                    HomePageDataMgr.getInstance().markInsValid(channelId);
                }else if(ret.insExpire == 3001){
                    HomePageDataMgr.getInstance().markInsExpired(channelId);
                }
            }

            // feedBO is the pinned feed set by the tag queries. It is recorded as the channel's
            // pinned id on every build with updateFeed while it is still set.
            if (feedBO != null && updateFeed) {
                HomePageDataMgr.getInstance().setPinnedFeedId(channelId, feedBO.feedId);
            }

            if (followList != null && !followList.isEmpty()) {
                // On a source-1 refresh the cards are cleared once more, and the manager is
                // unpaused, when the caller forces it with clearPaused or the manager is paused.
                if (refresh && sourceType == 1) {
                    if (clearPaused || HomePageDataMgr.getInstance().paused) {
                        HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                        HomePageDataMgr.getInstance().paused = false;
                    }
                }

                // Sources 2, 3 and 8 also call clearDataBySource for their own source on refresh.
                if (refresh && (sourceType == 2 || sourceType == 3 || sourceType == 8)) {
                    HomePageDataMgr.getInstance().clearDataBySource(channelId, sourceType);
                }

                // A draft from queryDraft is added as a draft card only when the caller passed a
                // userId equal to the logged-in uid.
                if (sourceType == 3 && sharedDraftBean != null) {
                    if (!TextUtils.isEmpty(userId) && AccountManager.getInstance().getUid().equals(userId)) {
                        HomePageDataMgr.getInstance().addDraftCard(DataType.HOME_PAGE, channelId, sharedDraftBean);
                    }
                }

                // Sources 1, 4, 3 and 6 wrap the additions in beginUpdate and endUpdate, and the
                // check below must stay identical so the two calls remain paired.
                if (sourceType == 1 || sourceType == 4 || sourceType == 3 || sourceType == 6) {
                    HomePageDataMgr.getInstance().beginUpdate(channelId);
                }

                for (int i = 0; i < followList.size(); i++) {
                    FeedBO model = followList.get(i);
                    if (model != null) {
                        // When the pinned feed shows up in a page, feedIdMatched is set and feedBO
                        // is dropped, so it is not prepended later. For example, if the pinned
                        // feed is found on page 2, addFirstFeedCard never runs for it.
                        if (feedBO != null && feedBO.feedId != null && feedBO.feedId.equals(model.feedId) && updateFeed) {
                            feedIdMatched = true;
                            feedBO = null;
                        }
                        HomePageDataMgr.getInstance().addFeedIfAbsent(channelId, model);
                    }
                }

                // A pinned feed that never appeared is put at the top after the last page, the one whose
                // hasNext is false.
                if (feedBO != null && !feedIdMatched && updateFeed && !ret.hasNext) {
                    HomePageDataMgr.getInstance().addFirstFeedCard(channelId, feedBO);
                }

                if (sourceType == 1 || sourceType == 4 || sourceType == 3 || sourceType == 6) {
                    HomePageDataMgr.getInstance().endUpdate(channelId);
                }

                info.hasData = true;

                // hasMore comes from the reply only for sources 9, 10, 4, 6, 11 and 12; for every
                // other source it stays false.
                if (sourceType == 9 || sourceType == 10 || sourceType == 4 || sourceType == 6
                        || sourceType == 11 || sourceType == 12) {
                    info.hasMore = ret.hasNext;
                }

                int pageIndex = HomePageDataMgr.getInstance().getPageIndex(channelId);
                // The page index rises by one for sources 4, 3, 5, 1, 6, 11 and 12; sources such
                // as 2, 8, 9 and 10 keep their index.
                if (sourceType == 4 || sourceType == 3 || sourceType == 5 || sourceType == 1
                        || sourceType == 6 || sourceType == 11 || sourceType == 12) {
                    pageIndex++;
                    HomePageDataMgr.getInstance().setPageIndex(channelId, pageIndex);
                }

                // Sources 9 and 10 save the reply's label as the channel's page title, creating
                // the channel's BaseDataConfig the first time it is needed.
                if (sourceType == 9 || sourceType == 10) {
                    info.label = ret.label;
                    HomePageDataMgr dataMgr = HomePageDataMgr.getInstance();
                    String label = ret.label;
                    BaseDataConfig config = dataMgr.homeConfigs.get(channelId);
                    if (config == null) {
                        config = new BaseDataConfig(channelId);
                        dataMgr.homeConfigs.put(channelId, config);
                    }
                    config.pageTitle = label;
                }
            } else if (feedBO != null && !feedIdMatched && updateFeed && !ret.hasNext) {
                HomePageDataMgr.getInstance().beginUpdate(channelId);
                HomePageDataMgr.getInstance().addFirstFeedCard(channelId, feedBO);
                HomePageDataMgr.getInstance().endUpdate(channelId);
            }

            // An empty refresh resets the channel's page data for sources other than 1, 4, 5, 6
            // and 11. For source 3 with a pending draft, it instead clears that source's data and
            // adds the draft card.
            if (refresh && (followList == null || followList.isEmpty()) && sourceType != 1 && sourceType != 4 && sourceType != 5
                    && sourceType != 6 && sourceType != 11) {
                if (sourceType == 3 && sharedDraftBean != null) {
                    HomePageDataMgr.getInstance().clearDataBySource(channelId, sourceType);
                    HomePageDataMgr.getInstance().addDraftCard(DataType.HOME_PAGE, channelId, sharedDraftBean);
                } else {
                    HomePageDataMgr.getInstance().resetPageData(channelId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            info.data = null;
            sharedDraftBean = null;
        }
        sharedDraftBean = null;

        notifyDataChanged(channelId);
        return info;
    }

    /**
     * Pinned feed for the tag pages. queryTagShortVideos and queryCustomTagShortVideos set it, and
     * buildFeedResultWithSource nulls it once the feed is matched in a page.
     */
    FeedBO feedBO;
    /**
     * Records whether the pinned feed appeared in the current tag list. Only a refresh resets it,
     * so it carries across load-more pages. Both this and feedBO belong to the wrapper, so two tag
     * lists loading through one wrapper share them.
     */
    boolean feedIdMatched = false;

    /**
     * Parses the reply into channel "10" and sends it as message 2 with sourceType. The request
     * carries only the page, so refresh affects parsing alone.
     */
    public final void queryFollowVideos(final Handler handler, final boolean refresh, final int page, final int sourceType) {

        AsyncActionCallback actionCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MsgResultInfo info = parseHomePageResult("10",
                                    refresh, data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = info;
                            info.sourceType = sourceType;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        };

        QueryFollowVideoMessage query_msg = new QueryFollowVideoMessage(page, actionCallback);
        HttpManager.getInstance().add(query_msg);
    }

    /**
     * Loads follow feeds and stores them under channel "10" as source 1, treating feedType 1 as a
     * refresh. Outside follow mode 2, message 4 carries an info with hasData false and the data is
     * left unchanged.
     */
    public final void queryFeedByType(final Handler handler, final int feedType) {
        FeedPresenter.getInstance().loadFollowFeeds(feedType, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object result) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        MsgResultInfo info = buildFeedResult(resultCode, result,
                                "10", feedType == 1, 1, false, false);
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Stores a user's profile feeds under the key from getAnchorPageDataKey(userId, newPage).
     * feedType 1 counts both as a refresh and as the forced clear for source 1. userId is passed
     * on, so a draft card can be added to the logged-in user's own list. The what code is the
     * caller's msgObj.
     */
    public final void queryFeedPageByType(final Handler handler, final int feedType, final String userId, final int msgObj,
                                   final int sourceType, final int newPage) {
        FeedPresenter.getInstance().loadProfileFeeds(userId, feedType, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object result) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        String homeKey = HomePageDataMgr.getAnchorPageDataKey(userId, newPage);
                        MsgResultInfo info = buildFeedResultWithSource(resultCode, result, homeKey,
                                feedType == 1, sourceType, feedType == 1, false, userId);
                        Message msg = handler.obtainMessage();
                        msg.what = msgObj;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Asks DraftManager for drafts. If there are any, the first is kept in the static
     * sharedDraftBean and sent as message 6. With no draft, obj is null and any earlier
     * sharedDraftBean is kept. handler must be non-null, since it is used without a check.
     */
    public final void queryDraft(final Handler handler) {
        DraftManager.hasDraftAvailableListData(new DraftManager.DraftRequestCallback() {
            @Override
            public final void requestResult(DraftListModel model) {
                Message msg = handler.obtainMessage();
                msg.what = 6;
                if (model != null && model.hasDraft()) {
                    sharedDraftBean = model.getList().get(0);
                    msg.obj = model.getList().get(0);
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Loads profile feeds for feedId and stores them under the userId key with the caller's
     * sourceType, as message 105. feedType 1 counts both as a refresh and as the forced clear.
     */
    public final void queryFeedDetail(final Handler handler, final int feedType, final String feedId, final int sourceType, final String userId) {
        FeedPresenter.getInstance().loadProfileFeeds(feedId, feedType, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object result) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        MsgResultInfo info = buildFeedResult(resultCode, result, userId,
                                feedType == 1, sourceType, feedType == 1, false);
                        Message msg = handler.obtainMessage();
                        msg.what = 105;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Stores activity feeds for the tag under tagKey as source 12, which takes hasMore from the
     * reply and advances the page index. Only the cover URL is copied from the reply, and the
     * message is 5.
     */
    public final void queryFeedWithTag(final Handler handler, final int feedType, String tag, final String tagKey) {
        FeedPresenter.getInstance().loadActivityFeeds(tag, feedType, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object result) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        MsgResultInfo info = buildFeedResult(resultCode, result, tagKey,
                                feedType == 1, 12, false, false);
                        if (result instanceof FeedMessage.Result){
                        	info.coverUrl = ((FeedMessage.Result) result).coverUrl;
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 5;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Stores a follow-list reply under channelId, always marked as a refresh. With pageId 3, any
     * non-null reply clears the cards, even an empty list; a non-empty one resets the friend list
     * and adds each non-null AnchorFriend. Other page ids append the whole list. A null or
     * non-list reply gives code 2. Listeners are notified except when the result code is not 1.
     */
    private MsgResultInfo parseAnchorFriendResult(String channelId, Object data,
            int resultCode, int pageId) {
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.refresh = true;
            info.data = null;
            return info;
        }

        if (data != null && pageId == 3) {
            HomePageDataMgr.getInstance().clearDisplayCards(channelId);
        }

        MsgResultInfo info = new MsgResultInfo();
        info.data = data;
        info.resultCode = resultCode;
        info.refresh = true;

        if (data != null) {
            try {
                @SuppressWarnings("unchecked") ArrayList<AnchorFriend> videoInfoList = (ArrayList<AnchorFriend>) data;
                if (videoInfoList != null && videoInfoList.size() > 0) {
                    if (pageId == 3) {
                        if (StringUtil.isEqual(channelId, 10)){
                            HomePageDataMgr.getInstance().clearDisplayCards(channelId);
                        }
                        HomePageDataMgr.getInstance().resetFriendList(channelId);
                        for (int i = 0; i < videoInfoList.size(); i++) {
                            AnchorFriend anchorFriend = videoInfoList.get(i);
                            if (anchorFriend != null) {
                                HomePageDataMgr.getInstance().addAnchorFriend(channelId, anchorFriend);
                            }
                        }
                    } else {
                        HomePageDataMgr.getInstance().appendList(channelId, videoInfoList);
                    }
                    info.hasData = true;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                info.resultCode = 2;
            }
        } else {
            info.resultCode = 2;
        }

        notifyDataChanged(channelId);
        return info;
    }

    /**
     * Stores a user's short videos under getUserVideoKey(uid), with page 1 as the refresh. When 20
     * or more cache states are recorded, the list of the user whose state pollCacheState returns
     * is cleared first. A reply with feeds records its count and sends message 1. An empty reply
     * records count 0 and, like a failed one, sends message 3 with no obj.
     */
    public final void queryUserShortVideos(final Handler handler, final String uid, final int page) {
        UserShortVideoMessage message = new UserShortVideoMessage(uid, page, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        HomePageDataMgr.getInstance();
                        MsgResultInfo info = buildFeedResult(resultCode, data, HomePageDataMgr.getUserVideoKey(uid),
                                page == 1, 4, false, false);
                        if (info.data != null) {
                            // limit the number of cached user video lists
                            if (HomePageDataMgr.getInstance().getCacheStateCount() >= 20) {
                                HomePageDataMgr dataMgr = HomePageDataMgr.getInstance();
                                HomePageDataMgr.getInstance();
                                dataMgr.clearDisplayCards(HomePageDataMgr.getUserVideoKey(
                                        HomePageDataMgr.getInstance().pollCacheState().userId));
                            }
                            if (data instanceof FeedMessage.Result && ((FeedMessage.Result) data).feeds.size() > 0) {
                                HomePageDataMgr.getInstance().addCacheState(
                                        new HomePageDataMgr.UserShortVideoCacheState(uid,
                                                ((FeedMessage.Result) data).feeds.size()));
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.obj = info;
                                handler.sendMessage(msg);
                                return;
                            }
                            HomePageDataMgr.getInstance().addCacheState(
                                    new HomePageDataMgr.UserShortVideoCacheState(uid, 0));
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
        HttpManager.getInstance().add(message);
    }

    /**
     * Overload that stores into the shared channel "37" rather than a per-activity key.
     */
    public final void queryShortVideoActivity(Handler handler, boolean refresh, int page, String activityId) {
        queryShortVideoActivity(handler, refresh, page, activityId, false);
    }

    /**
     * perActivity picks the channel: "52_" plus activityId, such as "52_abc" for activity "abc",
     * or the shared "37". The result goes out as message 17.
     */
    public final void queryShortVideoActivity(final Handler handler, final boolean refresh, int page,
                                              final String activityId, final boolean perActivity) {
        ShortVideoActivityMessage message = new ShortVideoActivityMessage(refresh, page, activityId,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object data) {
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String channelId = perActivity ? "52_" + activityId : "37";
                                MsgResultInfo info = parseShortVideoActivity(resultCode, data, channelId, refresh);
                                Message msg = handler.obtainMessage();
                                msg.what = 17;
                                msg.obj = info;
                                handler.sendMessage(msg);
                            }
                        });
                    }
                });
        HttpManager.getInstance().add(message);
    }

    /**
     * userId is the channel key here. On refresh the cards are cleared before the cast, so even an
     * unparsable reply empties them. Channel "37" on refresh also receives the reply's extra card
     * and returns it in extraInfo. hasMore comes from the reply, and the page index advances only
     * for a non-empty page. An exception nulls info.data, null data gives code 2, and listeners
     * are notified unless the code is not 1.
     */
    private MsgResultInfo parseShortVideoActivity(final int resultCode, final Object data, final String userId, final boolean refresh) {
        if (resultCode != 1) {
            MsgResultInfo info = new MsgResultInfo();
            info.refresh = refresh;
            info.data = null;
            return info;
        }

        MsgResultInfo info = new MsgResultInfo();
        info.refresh = refresh;
        info.data = data;
        info.resultCode = resultCode;

        if (data != null) {
            try {
                if (refresh) {
                    HomePageDataMgr.getInstance().clearDisplayCards(userId);
                }

                FeedMessage.Result result = (FeedMessage.Result) data;
                List<FeedBO> followList = result.feeds;
                if (refresh && userId.equals("37")) {
                    HomePageDataMgr.getInstance().addExtraCardOnce(userId, result.extra);
                    info.extraInfo = result.extra;
                }

                if (followList != null && !followList.isEmpty()) {
                    for (int i = 0; i < followList.size(); i++) {
                        FeedBO model = followList.get(i);
                        if (model != null) {
                            HomePageDataMgr.getInstance().addFeedIfAbsent(userId, model);
                        }
                    }
                    info.hasMore = result.hasNext;
                    int currentPage = HomePageDataMgr.getInstance().getPageIndex(userId);
                    currentPage++;
                    HomePageDataMgr.getInstance().setPageIndex(userId, currentPage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                info.data = null;
            }
        } else {
            info.resultCode = 2;
        }

        notifyDataChanged(userId);

        return info;
    }

    /**
     * Forwards the raw rank reply as message 2182, with arg1 fixed at 1 whatever the result code.
     * It sends from the callback's thread without parsing.
     */
    public final void queryBodyDanceRank(final Handler handler) {
        BodyDanceRankTopMessage rankMessage = new BodyDanceRankTopMessage(new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                Message msg = Message.obtain();
                msg.arg1 = 1;
                msg.obj = data;
                msg.what = 2182;
                handler.sendMessage(msg);
            }
        });
        HttpManager.getInstance().add(rankMessage);
    }

    /**
     * The reply is stored as a flat list under dataKey through buildUserFeedResult, which advances
     * dataKey's page index. option 1 only marks the result as a refresh; nothing is cleared. The
     * message is 336.
     */
    public final void queryBattleVideos(final Handler handler, String displayKey, String excludeIds, final String dataKey, final int option, final String homeKey) {
        BattleVideoMsg message = new BattleVideoMsg(displayKey, excludeIds, dataKey, option, true, homeKey,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object data) {
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                MsgResultInfo info = buildUserFeedResult(resultCode, data, dataKey, true, option == 1, "");
                                Message msg = handler.obtainMessage();
                                msg.what = 336;
                                msg.obj = info;
                                handler.sendMessage(msg);
                            }
                        });
                    }
                });
        HttpManager.getInstance().add(message);
    }

    /**
     * Stores the project's music list under homeKey as source 11, with page 1 as the refresh.
     * Source 11 takes hasMore from the reply and advances the page index. An empty refresh clears
     * the cards but does not reset the page data.
     */
    public final void queryGatherMusic(final Handler handler, final String projectId, final int page, final String homeKey) {
        GatherMusicListMsg msg = new GatherMusicListMsg(projectId, page, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        MsgResultInfo info = buildFeedResult(resultCode, data, homeKey,
                                page == 1, 11, false, false);
                        Message msg = handler.obtainMessage();
                        msg.what = 336;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Load-more for the current tag list: refresh is false and the pinned feed already in feedBO
     * is reused, so feedIdMatched is kept.
     */
    public final void queryTagShortVideosDefault(final Handler handler, int pageIndex, String pageId, String tagKey) {
        queryTagShortVideos(handler, false, pageIndex, pageId, tagKey, this.feedBO);
    }

    /**
     * Sets the pinned feed for this tag list and, on refresh, forgets whether it was matched. The
     * reply is stored under tagKey as source 6 with updateFeed on, then sent as message 337 with
     * the reply's label and cover.
     */
    public final void queryTagShortVideos(final Handler handler, boolean refresh, int pageIndex, String pageId, final String tagKey, FeedBO tagFeed) {
        this.feedBO = tagFeed;
        if (refresh) {
            feedIdMatched = false;
        }
        final boolean isRefresh = refresh;

        TagShortVideoMessage tagShortVideoMessage = new TagShortVideoMessage(refresh, pageIndex, pageId, false, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = buildFeedResult(resultCode, data,
                                    tagKey,
                                    isRefresh, 6, false, true);

                            if (data instanceof FeedMessage.Result){
                            	info.title = ((FeedMessage.Result) data).label;
                            	info.coverUrl = ((FeedMessage.Result) data).coverUrl;
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = 337;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(tagShortVideoMessage);
    }

    /**
     * The custom-tag page: the tag goes out as a flag (TagShortVideoMessage's flag mode), the reply
     * is stored and reported as queryTagShortVideos does.
     */
    public final void queryCustomTagShortVideos(final Handler handler, final boolean refresh, int pageIndex, String customTag,
                                                FeedBO tagFeed, final String tagKey) {
        // The pinned-feed handling is the same as in queryTagShortVideos; customTag takes the
        // place that queryTagShortVideos gives to pageId.
        this.feedBO = tagFeed;
        if (refresh) {
            feedIdMatched = false;
        }
        TagShortVideoMessage message = new TagShortVideoMessage(refresh, pageIndex, customTag, true, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MsgResultInfo info = buildFeedResult(resultCode, data, tagKey, refresh, 6, false, true);
                            if (data instanceof FeedMessage.Result) {
                                info.title = ((FeedMessage.Result) data).label;
                                info.coverUrl = ((FeedMessage.Result) data).coverUrl;
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = 337;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(message);
    }

    /**
     * Uses the game-video request with game type 0 and parses the reply into channel "23", whose
     * refresh clears only the display cards. It is sent as message 105 without a sourceType.
     */
    public final void queryActivityVideos(final Handler handler, final boolean refresh, int page) {
        GameVideoListMessage gameMessage = new GameVideoListMessage(refresh, page, 0, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("23", refresh,
                                    data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 105;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(gameMessage);
    }

    /**
     * The request carries only the page. The reply is parsed into channel "25" with the caller's
     * refresh flag and sent as message 101.
     */
    public final void queryBoyVideos(final Handler handler, final boolean refresh, int page) {
        QueryBoyVideoMessage boyMessage = new QueryBoyVideoMessage(page, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("25", refresh,
                                    data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 101;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(boyMessage);
    }

    /**
     * The girl-video list follows the same path, using channel "26" and message 101.
     */
    public final void queryGirlVideos(final Handler handler, final boolean refresh, int page) {
        QueryGirlVideoMessage girlMessage = new QueryGirlVideoMessage(page, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("26", refresh,
                                    data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 101;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(girlMessage);
    }

    /**
     * The talent list follows the same path, using channel "27" and message 101.
     */
    public final void queryTalentVideos(final Handler handler, final boolean refresh, int page) {
        QueryTalentVideoMessage talentMessage = new QueryTalentVideoMessage(page, new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (handler == null) {
                                return;
                            }
                            MsgResultInfo info = parseHomePageResult("27", refresh,
                                    data, resultCode);

                            Message msg = handler.obtainMessage();
                            msg.what = 101;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(talentMessage);
    }

    /**
     * Searches by topicId and parses the reply into channel "7". The SearchResult, which is null
     * for a code other than 1 or for null data, is sent as message 202 with the result code in
     * arg1.
     */
    public final void searchTopics(final Handler handler, final boolean refresh, final int topicId, final int page) {
        SearchTopicMessage message =
                new SearchTopicMessage(topicId, page, new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object v) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (handler == null) {
                                        return;
                                    }
                                    SearchResult result = parseTopicSearchResult(
                                            "7", refresh,
                                            v, resultCode);

                                    Message msg = handler.obtainMessage();
                                    msg.what = 202;
                                    msg.arg1 = resultCode;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }
                });
        HttpManager.getInstance().add(message);
    }

    /**
     * The keyword itself serves as the channel key for the returned videos. The result goes out as
     * message 201, with the result code in arg1.
     */
    public final void searchVideos(final Handler handler, final boolean refresh, final String keyword, final int page) {
        SearchMessage message =
                new SearchMessage(2, keyword, page, 10, new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object v) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (handler == null) {
                                        return;
                                    }
                                    SearchResult result = parseSearchVideoResult(keyword, refresh,
                                            v, resultCode);

                                    Message msg = handler.obtainMessage();
                                    msg.what = 201;
                                    msg.arg1 = resultCode;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }
                });
        HttpManager.getInstance().add(message);
    }

    /**
     * Reads type, keyword, next_page (default 1), description and the location tags, then stores
     * the data_info videos under channelId. getInt, getString and getJSONArray throw when their
     * key is missing, so parsing stops there but a result is still returned. For example, a reply
     * without a location array keeps its type, keyword, nextPage and description but gets no
     * locations or videos. A refresh clears the cards before parsing.
     */
    private SearchResult parseSearchVideoResult(String channelId, boolean refresh, Object data,
                                                int resultCode) {
        if (resultCode != 1) {
            return null;
        }

        if (refresh && data != null) {
            HomePageDataMgr.getInstance().clearDisplayCards(channelId);
        }
        SearchResult result = new SearchResult();
        if (data != null) {
            try {
                JSONObject object = (JSONObject) data;
                result.type = object.getInt("type");
                result.keyword = object.getString("keyword");
                result.nextPage = object.optInt("next_page", 1);
                result.description = object.optString("description", "");
                result.locations =
                        parseTagDescriptions(object.getJSONArray("location"));

                JSONArray videos = object.optJSONArray("data_info");
                result.videos = parseVideoList(channelId, refresh, videos);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        notifyDataChanged(channelId);
        return data != null ? result : null;
    }

    /**
     * Maps each location entry to a TagSpecialDescription, with type defaulting to -1 and strings
     * to empty. An entry that is not an object is skipped after printing the error, so the list
     * can be shorter than the array; a null array gives an empty list.
     */
    private static List<TagSpecialDescription> parseTagDescriptions(
            JSONArray data) {
        List<TagSpecialDescription> resultList = new ArrayList<TagSpecialDescription>();
        if (data != null) {
            JSONObject tagObject = new JSONObject();
            for (int i = 0; i < data.length(); i++) {
                try {
                    TagSpecialDescription description = new TagSpecialDescription();
                    tagObject = data.getJSONObject(i);

                    description.type = tagObject.optInt("type", -1);
                    description.keyword = tagObject.optString("keyword");
                    description.uid = tagObject.optString("uid");
                    description.vid = tagObject.optString("vid");
                    description.linkUrl = tagObject.optString("url");

                    resultList.add(description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultList;
    }

    /**
     * Reads data.isnext (0 when absent) as nextPage, then data.topicInfo and data.videos. A
     * missing data object stops parsing but still returns the partly filled result. The method
     * returns null for a code other than 1 or for null data; listeners are notified for any code-1
     * reply.
     */
    public final SearchResult parseTopicSearchResult(String channelId, boolean refresh, Object data,
                                                     int resultCode) {
        if (resultCode != 1) {
            return null;
        }

        if (refresh && data != null) {
            HomePageDataMgr.getInstance().clearDisplayCards(channelId);
        }
        SearchResult result = new SearchResult();
        if (data != null) {
            try {
                JSONObject jdata = (JSONObject) data;
                JSONObject dataObj = jdata.getJSONObject("data");
                result.nextPage = dataObj.optInt("isnext");
                result.topicInfo = parseTopicInfo(dataObj.optJSONObject("topicInfo"));

                JSONArray videos = dataObj.optJSONArray("videos");
                result.videos = parseVideoList(channelId, refresh, videos);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        notifyDataChanged(channelId);
        return data != null ? result : null;
    }

    /**
     * Returns null for a missing object; absent keys give 0 and empty strings.
     */
    private static VideoTopicInfo parseTopicInfo(JSONObject object) {
        if (object == null) {
            return null;
        }
        VideoTopicInfo t = new VideoTopicInfo();
        try {
            t.topicId = object.optInt("topicId"); // topic id
            t.topicName = object.optString("name");
            t.topicDesc = object.optString("desc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Converts each entry with VideoDataInfo.fromJson and inserts it under channelId by the same
     * status rule parseHomePageResult uses. Null results are still added to the returned list,
     * while entries that are not objects are skipped. The page index advances once for any
     * non-empty array, even if every entry failed. A null array returns null without touching the
     * manager.
     */
    private List<VideoDataInfo> parseVideoList(String channelId, boolean refresh, JSONArray videos) {
        if (videos == null) {
            return null;
        }
        List<VideoDataInfo> videoInfos = new ArrayList<VideoDataInfo>();
        for (int i = 0; i < videos.length(); i++) {
            try {
                VideoDataInfo info = VideoDataInfo.fromJson(videos.getJSONObject(i));
                videoInfos.add(info);
                if (info != null) {
                    if (info.isStatusDefault()) {
                        if (!refresh) {
                            HomePageDataMgr.getInstance().removeUnwatchedCards(channelId);
                        }
                        HomePageDataMgr.getInstance().insertVideoInfo(DataType.HOME_PAGE, channelId, info);
                    } else {
                        HomePageDataMgr.getInstance()
                                .insertVideoInfo(DataType.HOME_PAGE, channelId, info);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (videos.length() > 0) {
            int pageIndex = HomePageDataMgr.getInstance().getPageIndex(channelId);
            pageIndex++;
            HomePageDataMgr.getInstance().setPageIndex(channelId, pageIndex);
        }

        notifyDataChanged(channelId);
        return videoInfos;
    }

    /**
     * Static, so every wrapper shares it. queryDraft sets it, and the next
     * buildFeedResultWithSource that gets past its early returns reads it and then clears it.
     */
    static DraftListModel.DraftListBean sharedDraftBean;

}
