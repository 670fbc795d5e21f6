/*
 * Fetches paged lists of downloadable background music, animated stickers and face stickers, and
 * hands the parsed items to a caller's RequestListener. A caller gets the shared instance and
 * calls getAssetsInfoRequestResult with a category code and a zero-based page. That method checks
 * connectivity, makes the page one-based and queues a message on HttpManager. The message's
 * callback parses a String body with Gson into MusicAssetsInfoDesc or StickerAssetsInfoDesc, then
 * reports the item list and the hasnext flag through onSuccess. A non-1 result, a non-String body
 * or a parse failure is reported through onFailed instead.
 */
package com.meicam.nvcheez.http;

import android.content.Context;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.model.StickerMsg;
import com.cmcm.shortvideo.model.ShortVidMsg;
import com.cmcm.user.account.AsyncActionCallback;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class HttpAssetsRequest {

    /**
     * One Gson instance serves both response shapes through fromJson.
     */
    private static final Gson m_gson = new Gson();
    private Context m_context;
    private static final String TAG = "HttpRequest";
    /**
     * Created on the first shareInstance call. Later calls return this object and drop their own
     * Context, so the first caller's Context is the one used for network checks.
     */
    private static HttpAssetsRequest m_instance;
    private OkHttpClient m_httpClient = null;

    /**
     * These category codes are passed as index to getAssetsInfoRequestResult. Any other value
     * sends no request and calls no listener method at all.
     */
    public static final int ASSETS_BGM          = 1;
    public static final int ASSETS_ANIMATESTICKER                  = 2;
    public static final int ASSETS_FACESTICKER                     = 3;

    public static HttpAssetsRequest shareInstance(Context context) {
        if(m_instance == null) {
            m_instance = new HttpAssetsRequest(context);
        }
        return m_instance;
    }

    private HttpAssetsRequest(Context context) {
        m_httpClient = new OkHttpClient();
        m_context = context;
    }

    public interface RequestListener {
        /**
         * In these callbacks, index is the category code, offset is the one-based page actually
         * sent, and hasNext is copied from the response's data.hasnext.
         */
        void onSuccess(ArrayList ProductsList, int requestId, int index,int offset,int limit, int hasNext);
        void onFailed(IOException e, int requestId, int index,int offset,int limit);
        void onNetAvailable(boolean isAvailable);
    }

    /**
     * Gson target for the music list response. Gson fills fields by name, so each field name must
     * match its JSON key exactly, and renaming a field silently leaves it null or zero.
     */
    public static class MusicAssetsInfoDesc {


        private String msg;
        private int    status;
        DataInfo       data;

        public int getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public DataInfo getData() {
            return data;
        }

        public class DataInfo {

            private int                           hasnext;
            private int                           count;
            private ArrayList<DataInfoDescList>   list;

            public ArrayList<DataInfoDescList> getList() {
                return list;
            }

            public int getHasnext() {
                return hasnext;
            }


            public class DataInfoDescList {
                private String name;
                private String author;
                private String voice;

                private String image;
                private String link;
                private String length;
                private String position;
                private String musicId;
                private long   index;

                public String getName() {
                    return name;
                }

                public String getAuthor() {
                    return author;
                }

                /**
                 * Exposes the voice key under the name getUrl, so callers that read a URL from a
                 * music item receive the voice value.
                 */
                public String getUrl() {
                    return voice;
                }

                public String getImage() {
                    return image;
                }
                public String getLink() {
                    return link;
                }

                public String getLength() {
                    return length;
                }
                public String getPosition() {
                    return position;
                }
                public String getMusic_id() {
                    return musicId;
                }
                public long getIndex() {
                    return index;
                }
            }
        }
    }

    /**
     * Gson target for both sticker categories. Unlike the music items, index here is read as a
     * String.
     */
    public static class StickerAssetsInfoDesc {
        private String msg;
        private int    status;
        DataInfo       data;

        public int getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public DataInfo getData() {
            return data;
        }

        public class DataInfo {

            private int                         hasnext;
            private ArrayList<DataInfoDescList> list;

            public ArrayList<DataInfoDescList> getList() {
                return list;
            }

            public int getHasnext() {
                return hasnext;
            }

            public class DataInfoDescList {
                private String name;
                private String url;
                private String image;
                private String index;
                private String image_alt;

                public String getName() {
                    return name;
                }

                public String getUrl() {
                    return url;
                }

                public String getImage() {
                    return image;
                }
                public String getIndex() {
                    return index;
                }
                public String getImageAlt() {
                    return image_alt;
                }
            }
        }
    }


    /**
     * Gson returns null for an empty body, so the getData call in the callbacks then throws. That
     * exception is caught and turned into onFailed.
     */
    private static <T> T fromJson(String param, Class<T> tClass) {
        return m_gson.fromJson(param, tClass);
    }

    /**
     * For example, index 2 with offset 0 requests the animatesticker page 1 and reports offset 1
     * back to the listener.
     */
    public void getAssetsInfoRequestResult(final int requestId, final int index, final int offset, final int limit, final RequestListener requestListener) {

        // Only the unavailable case is reported through onNetAvailable, and no request is queued.
        if (!CheckNetwork.checkNetWork(m_context)) {
            requestListener.onNetAvailable(false);
            return;
        }

        // the server expects page numbers starting at 1
        if(index == HttpAssetsRequest.ASSETS_BGM) {
            loadBgmList(requestId,offset + 1,limit,requestListener);
        }else if(index == HttpAssetsRequest.ASSETS_ANIMATESTICKER ||
                index == HttpAssetsRequest.ASSETS_FACESTICKER) {
            loadAnimateSticker(index,requestId,offset + 1,limit,requestListener);
        }
    }

    private void loadBgmList(final int requestId, final int offset, final int limit,
                             final RequestListener requestListener) {
        ShortVidMsg.BgmMsg bgmMsg = new ShortVidMsg.BgmMsg(0,offset,limit, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                // Only result 1 is treated as success. Every other value skips parsing and reaches
                // the fallback onFailed below.
                if(result == 1) {
                    if (requestListener != null && obj != null && obj instanceof String) {
                        try {
                            MusicAssetsInfoDesc demo =
                                fromJson((String) obj, MusicAssetsInfoDesc.class);
                            // If data is absent, getData returns null and this line throws, which
                            // the catch reports as a parse failure.
                            int hasNext = demo.getData().getHasnext();
                            ArrayList<MusicAssetsInfoDesc.DataInfo.DataInfoDescList> dataList =
                                demo.getData().getList();
                            // The category is reported as the literal 1, matching ASSETS_BGM,
                            // because this path serves only music.
                            requestListener.onSuccess(dataList, requestId, 1,offset,limit, hasNext);
                            // Returning here keeps the fallback onFailed below from also firing
                            // after a success.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            requestListener.onFailed(new IOException("IOException  parseError"), requestId, 1,offset, limit);
                            return;
                        }
                    }
                }

                // Reached for a non-1 result, a null or non-String body, or a null listener. The
                // same parseError message is used whatever the cause.
                if (requestListener != null) {
                    requestListener.onFailed(new IOException("IOException  parseError"), requestId, 1,offset, limit);
                }
            }
        },1);
        HttpManager.getInstance().add(bgmMsg);
    }

    private void loadAnimateSticker(final int index, final int requestId,final int offset,final int limit,
                                  final RequestListener requestListener){
        // The path segment defaults to animatesticker, and only ASSETS_FACESTICKER switches it to
        // facesticker.
        String stickerUrl = "animatesticker";
        if(index == HttpAssetsRequest.ASSETS_FACESTICKER) {
            stickerUrl = "facesticker";
        }
        // The page and page size are sent as decimal strings, for example offset 1 becomes "1".
        StickerMsg msg = new StickerMsg(stickerUrl,String.valueOf(offset),String.valueOf(limit), new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                if(result == 1) {
                    if (requestListener != null && obj != null && obj instanceof String) {
                        try {
                            StickerAssetsInfoDesc demo =
                                    fromJson((String) obj, StickerAssetsInfoDesc.class);
                            int hasNext = demo.getData().getHasnext();
                            ArrayList<StickerAssetsInfoDesc.DataInfo.DataInfoDescList> dataList =
                                    demo.getData().getList();
                            // The caller's category code is passed through unchanged, so one
                            // listener can tell animated and face sticker pages apart.
                            requestListener.onSuccess(dataList, requestId, index,offset,limit, hasNext);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            requestListener.onFailed(new IOException("IOException  parseError"), requestId, index,offset,limit);
                            return;
                        }
                    }
                }

                // This mirrors the music fallback: one onFailed for any response that did not
                // parse, reported with the same page and limit that were requested.
                if (requestListener != null) {
                    requestListener.onFailed(new IOException("IOException  parseError"), requestId, index,offset,limit);
                }
            }
        });
        HttpManager.getInstance().add(msg);
    }


}
