/*
 * Builds the HTTP requests that post, list, rank and delete comments on a feed, and turns each
 * JSON reply into a result code plus an optional result object. Each message class stores its
 * inputs in fields, registers the caller's callback and then calls build(). Its overrides of
 * getBaseUrl, getPostTextParam, getGetTextParam and onRawResultContent supply the endpoint, the
 * request body and the reply parsing. The handlers return 1 for a server status of 200 and 2 when
 * parsing fails or no other case matches. Publish and delete also map status 400 to 4, and the
 * plain list maps 403 to 11. Parsed comments go through MessageUtil.parseComment into a
 * CommentConfig, while a new comment's id and task fields come back in a CommentBean.
 */
package com.cmcm.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.CommentConfig;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.pullnew.util.TaskReportUtil;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessage {
    /**
     * Posts a comment for the feed described by a FeedBO, with parentId sent as pid. On success
     * the result object is a CommentBean carrying the new comment id and its task fields.
     */
    public static final class PublishCommentMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Read from AccountManager when the message object is created, so the uid sent is the one
         * logged in at construction time, not whenever the request goes out.
         */
        private String userId = AccountManager.getInstance().getUid();
        private String feedId;
        private String resourceId;
        private String type;
        private String parentId;
        private String content;

        /**
         * feedBO and its type must be non-null, because their fields are dereferenced here before
         * build() is called.
         */
        public PublishCommentMsg(FeedBO feedBO, String parentId, String content, AsyncActionCallback callback) {
            super(true);
            this.feedId = feedBO.feedId;
            this.resourceId = feedBO.resourceId;
            this.type = feedBO.type.val;
            this.parentId = parentId;
            this.content = content;
            setCallback(callback);
            build();
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // Each value is URL-encoded as UTF-8. The + "" concatenation turns a null field
                // into the text "null", while userId is passed to the encoder directly.
                sb.append("uid=" + URLEncoder.encode(userId, "UTF-8"))
                        .append("&feed_id=" + URLEncoder.encode(feedId + "", "UTF-8"))
                        .append("&sid=" + URLEncoder.encode(resourceId + "", "UTF-8"))
                        .append("&type=" + URLEncoder.encode(type + "", "UTF-8"))
                        .append("&pid=" + URLEncoder.encode(parentId + "", "UTF-8"))
                        .append("&content=" + URLEncoder.encode(content + "", "UTF-8"));

                TaskReportUtil taskReportUtil = TaskReportUtil.INSTANCE;
                // buildReportParams is keyed by the resource id. Its first element is sent as t
                // and its second as sign, so it must return at least two entries.
                String[] reportParams = TaskReportUtil.buildReportParams(resourceId);
                // did carries the value that Commons.getAndroidIdMd5 returns for the application
                // instance.
                sb.append("&t=" + URLEncoder.encode(reportParams[0], "UTF-8"))
                        .append("&sign=" + URLEncoder.encode(reportParams[1], "UTF-8"))
                        .append("&did=" + URLEncoder.encode(Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The JVM is required to support UTF-8, so this branch is not expected to run; if
                // it does, an empty body is returned.
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }

        /**
         * Example: {"status":200,"data":{"cid":"c1","task_status":1}} yields a CommentBean with
         * commentId "c1", task_status 1, and empty task_type_id and task_toast, since optString
         * defaults to an empty string; the code is 1. {"status":400} yields 4, and any other
         * status or unparseable text yields 2.
         */
        @Override
        public final int onRawResultContent(String jsonResult) {
            try {
                JSONObject rootObject = new JSONObject(jsonResult);
                int status = rootObject.optInt("status");

                if (status == 200) {
                    JSONObject dataObject = rootObject.optJSONObject("data");
                    String commentId = dataObject.optString("cid");
                    CommentBean commentBean = new CommentBean();
                    commentBean.commentId = commentId;
                    commentBean.task_status = dataObject.optInt("task_status");
                    commentBean.task_type_id = dataObject.optString("task_type_id");
                    commentBean.task_toast = dataObject.optString("task_toast");
                    // The result object is set only in the 200 branch, so codes 4 and 2 carry
                    // none.
                    setResultObject(commentBean);
                    return 1;
                } else if (status == 400) {
                    return 4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.publishCommentUrl;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Parcelable holder for a published comment's id and the task_status, task_type_id and
     * task_toast values returned with it.
     */
    public static class CommentBean implements Parcelable {
        public String commentId;

        //任务完成状态
        public int task_status;
        //任务类型id
        public String task_type_id;
        //任务文案
        public String task_toast;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in CommentBean(Parcel): commentId,
            // task_status, task_type_id, task_toast. Changing one without the other shifts every
            // later field.
            dest.writeString(this.commentId);
            dest.writeInt(task_status);
            dest.writeString(task_type_id);
            dest.writeString(task_toast);
        }

        public CommentBean() {
        }

        protected CommentBean(Parcel in) {
            commentId = in.readString();
            task_status = in.readInt();
            task_type_id = in.readString();
            task_toast = in.readString();
        }

        /**
         * Lets Android rebuild CommentBean instances and arrays from a Parcel.
         */
        public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
            @Override
            public CommentBean createFromParcel(Parcel source) {
                return new CommentBean(source);
            }

            @Override
            public CommentBean[] newArray(int size) {
                return new CommentBean[size];
            }
        };
    }


    /**
     * Fetches a page of a feed's comments keyed by a comment id sent as cid. Along with the page
     * it reads the total count, the is_black flag, lastCommentId and a separate god_list.
     */
    public static final class CommentListMsg extends SessionManager.BaseSessionHttpMsg2 {
        private String userId;
        private String feedId;
        private int limit;
        private String commentId;

        public CommentListMsg(String userId, String feedId, String commentId, AsyncActionCallback callback) {
            super(true);
            this.userId = userId;
            this.feedId = feedId;
            this.commentId = commentId;
            // The page size is fixed at 10 for this request.
            this.limit = 10;
            setCallback(callback);
            build();
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // limit is an int, so it is appended without encoding.
                sb.append("uid=" + URLEncoder.encode(userId, "UTF-8"))
                        .append("&feed_id=" + URLEncoder.encode(feedId + "", "UTF-8"))
                        .append("&cid=" + URLEncoder.encode(commentId + "", "UTF-8"))
                        .append("&limit=" + limit);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }

        @Override
        public final int onRawResultContent(String jsonResult) {
            try {
                JSONObject rootObject = new JSONObject(jsonResult);
                int status = rootObject.optInt("status");

                if (status == 200) {
                    JSONObject data = rootObject.optJSONObject("data");
                    if (data != null) {
                        CommentConfig commentConfig = new CommentConfig();
                        // A missing count or is_black reads as 0, and a missing lastCommentId as
                        // an empty string. is_black is stored in mCommentStatus.
                        commentConfig.count = data.optLong("count");
                        commentConfig.mCommentStatus = data.optInt("is_black");
                        commentConfig.lastCommentId = data.optString("lastCommentId");

                        // god_list entries are kept in server order.
                        JSONArray godComments = data.optJSONArray("god_list");
                        if (godComments != null) {
                            List<CommentBO> list = new ArrayList<>();
                            for (int i = 0; i < godComments.length(); i++) {
                                list.add(MessageUtil.parseComment(godComments.optJSONObject(i)));
                            }
                            commentConfig.godCommentBOs = list;
                        }

                        JSONArray comments = data.optJSONArray("list");
                        if (comments != null) {
                            List<CommentBO> list = new ArrayList<>();
                            for (int i = 0; i < comments.length(); i++) {
                                // Inserting at index 0 reverses the server order, so a list [a, b,
                                // c] becomes [c, b, a] in commentBOs.
                                list.add(0, MessageUtil.parseComment(comments.optJSONObject(i)));
                            }
                            commentConfig.commentBOs = list;
                        }
                        setResultObject(commentConfig);
                        return 1;
                    }
                    // Status 200 with no data object still returns 1, but no result object is set.
                    return 1;
                } else if (status == 403) {
                    // Status 403 maps to 11 with no result object.
                    return 11;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.commentListUrl;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }
    }


    /**
     * Fetches hot comments for a feed, by page number and a caller-chosen limit.
     */
    public static final class CommentHotListMsg extends SessionManager.BaseSessionHttpMsg2 {
        private int page;
        private int limit;
        private String feedId;

        public CommentHotListMsg(String feedId, int page, int limit, AsyncActionCallback callback) {
            super(true);
            this.feedId = feedId;
            this.page = page;
            this.limit = limit;
            setCallback(callback);
            build();
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            // Unlike the other messages, these values are not URL-encoded; feedId is appended as
            // it is.
            sb.append("page=" + page)
                    .append("&limit=" + limit)
                    .append("&feed_id=" + feedId);
            return sb.toString().trim();
        }

        @Override
        public final int onRawResultContent(String jsonResult) {
            // An empty or null reply skips parsing and returns 2. There is no special code for 400
            // or 403 here.
            if (!TextUtils.isEmpty(jsonResult)) {
                try {
                    JSONObject rootObject = new JSONObject(jsonResult);
                    int status = rootObject.optInt("status");

                    if (status == 200) {
                        JSONObject data = rootObject.optJSONObject("data");
                        if (data != null) {
                            CommentConfig commentConfig = new CommentConfig();

                            JSONArray comments = data.optJSONArray("list");
                            if (comments != null) {
                                List<CommentBO> list = new ArrayList<>();
                                for (int i = 0; i < comments.length(); i++) {
                                    // Hot comments keep server order, whereas CommentListMsg
                                    // reverses its main list.
                                    list.add(MessageUtil.parseComment(comments.optJSONObject(i)));
                                }
                                commentConfig.commentBOs = list;
                            }
                            setResultObject(commentConfig);
                            return 1;
                        }
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 2;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.hotCommentListUrl;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Deletes one comment from a feed for the current user. Success returns 1 with no result
     * object.
     */
    public static final class DeleteCommentMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * As in PublishCommentMsg, the uid is captured when the message is constructed.
         */
        private String userId = AccountManager.getInstance().getUid();
        private String feedId;
        private String commentId;

        public DeleteCommentMsg(String feedId, String commentId, AsyncActionCallback callback) {
            super(true);
            this.feedId = feedId;
            this.commentId = commentId;
            setCallback(callback);
            build();
        }

        @Override
        public final String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // The comment id is sent as comment_id here, while the list request names it cid.
                sb.append("uid=" + URLEncoder.encode(userId, "UTF-8"))
                        .append("&feed_id=" + URLEncoder.encode(feedId + "", "UTF-8"))
                        .append("&comment_id=" + URLEncoder.encode(commentId + "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }

        @Override
        public final int onRawResultContent(String jsonResult) {
            try {
                JSONObject rootObject = new JSONObject(jsonResult);
                int status = rootObject.optInt("status");
                // Only the status matters: 200 gives 1, 400 gives 4, and anything else or a parse
                // failure gives 2.
                if (status == 200) {
                    return 1;
                } else if (status == 400) {
                    return 4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.deleteCommentUrl;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }
    }
}
