/*
 * Base for paged list requests. It builds a form-style POST body from a uid, a page number and
 * optional extra fields, copies optional query fields, and parses a standard paged reply into a
 * WrapListBean. Subclasses supply getBaseUrl and buildBean; onRawResultContent calls buildBean
 * once for each element of data.list, in order. Each constructor stores its arguments before
 * calling build.
 */
package com.cmcm.letter.message;

import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.bean.WrapListBean;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表请求基础类
 *
 */
public abstract class ListBaseMessage<T extends Parcelable> extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * Zero unless a constructor that takes a page sets it; it is sent exactly as given.
     */
    protected int mPage;
    protected String mUid;
    /**
     * Extra POST fields. Their values are URL-encoded, but their keys are written as they are.
     */
    protected Map<String, String> postParameter;
    protected Map<String, String> getParameter;

    public ListBaseMessage(final AsyncActionCallback asyncActionCallback) {
        super(false);
        setCallback(asyncActionCallback);
        build();
    }

    public ListBaseMessage(int page, final AsyncActionCallback asyncActionCallback) {
        super(false);
        mPage = page;
        setCallback(asyncActionCallback);
        build();
    }

    public ListBaseMessage(String uid, int page, final AsyncActionCallback asyncActionCallback) {
        super(false);
        mPage = page;
        mUid = uid;
        setCallback(asyncActionCallback);
        build();
    }

    public ListBaseMessage(int page, final AsyncActionCallback asyncActionCallback, Map<String, String> pP, Map<String, String> pG) {
        super(false);
        mPage = page;
        postParameter = pP;
        getParameter = pG;
        setCallback(asyncActionCallback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Returns a fresh map on each call, so changes to it do not reach getParameter.
        Map<String, String> map = new HashMap<String, String>();
        if (getParameter != null) {
            map.putAll(getParameter);
        }
        return map;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder builder = new StringBuilder();
        try {
            // For uid "a b" and page 2 the body becomes "&uid=a+b&page=2", keeping the leading &.
            // Extra fields follow page in the map's iteration order.
            if (!TextUtils.isEmpty(mUid)) {
                builder.append("&uid=" + URLEncoder.encode(mUid, "UTF-8"));
            }
            builder.append("&page=" + mPage);
            if (postParameter != null) {
                for (Map.Entry<String, String> param : postParameter.entrySet()) {
                    builder.append("&" + param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return builder.toString().trim();
    }

    @Override
    public int onRawResultContent(String result) {

        if (!TextUtils.isEmpty(result)) {
            JSONObject object;
            try {
                object = new JSONObject(result);
                // Status 404 maps to 4 and 200 to 1. Other statuses, an empty reply or bad JSON
                // give 2.
                if (object.optInt("status") == 404) {
                    return 4;
                } else if (object.optInt("status") == 200) {
                    WrapListBean<T> listBean = new WrapListBean<T>();
                    JSONObject data = object.getJSONObject("data");
                    listBean.setTotal(data.optInt("total"));
                    listBean.setPage(data.optInt("page"));
                    listBean.setPageSize(data.optInt("pageSize"));
                    listBean.setShareUrl(data.optString("share_url"));
                    listBean.setShareText(data.optString("share_text"));
                    List<T> list = new ArrayList<T>();
                    JSONArray array = data.optJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // getJSONObject throws if any element is not an object, which ends the
                            // whole page with 2 instead of skipping that element.
                            list.add(buildBean(array.getJSONObject(i)));
                        }
                    }
                    // hasnext is stored as the int the server sent. Missing fields in data fall
                    // back to 0 or "" through the opt getters.
                    listBean.setHasnext(data.optInt("hasnext"));
                    listBean.setList(list);
                    setResultObject(listBean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return 2;
    }

    protected abstract T buildBean(JSONObject object);
}
