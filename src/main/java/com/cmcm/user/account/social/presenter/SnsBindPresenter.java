/*
 * Keeps the user's linked social-network accounts in step between the server and a local database.
 * Each network method wraps a SnsBindModel message around an inner callback, queues it on
 * HttpManager and at once calls the caller's callback with 3. When the response arrives, the inner
 * callback hands the JSON to parseBindInfo, which only reads it, or to parseAndSaveBindInfo, which
 * writes rows and then returns the whole stored list. Result 2 with null marks a failed request or
 * a body that cannot be parsed. getLocalBindAccounts and isEmailUnbound read the same database
 * without any network call.
 */
package com.cmcm.user.account.social.presenter;

import android.support.annotation.NonNull;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.model.network.SnsBindModel;
import com.cmcm.user.account.social.presenter.util.BeanUtil;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.torrovex.db.DBInstanceController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsBindPresenter {
    public static class UpTo9Event {
    }

    private SnsBindPresenter() {

    }

    /**
     * Holder idiom: INSTANCE is built once, when the JVM first initialises this nested class,
     * which happens on the first getInstance call rather than when SnsBindPresenter itself loads.
     */
    static final class InstanceHolder {
        private static final SnsBindPresenter INSTANCE = new SnsBindPresenter();
    }

    public static SnsBindPresenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取绑定关系
     */
    public final void queryBindInfo(@NonNull AccountInfo info, @NonNull final AsyncActionCallback callback) {
        if (info == null) {
            new NullPointerException("null pointer");
        }
        // The caller gets two calls: 3 right away, and later either 1 with a List of SnsAccountBO
        // parsed from the response or 2 with null. Nothing is written to the database on this
        // path.
        SnsBindModel.SnsGetMsg snsQueryMsg = new SnsBindModel.SnsGetMsg(info,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int result, Object data) {
                        if (result == 1) {
                            parseBindInfo((String) data, callback);
                        } else {
                            callback.onResult(2, null);
                        }
                    }
                });
        HttpManager.getInstance().add(snsQueryMsg);
        // This call is made right after queuing, so it reaches the caller before the response
        // does; callers must not treat 3 as the final outcome.
        callback.onResult(3, null);
    }

    /**
     * 获取绑定关系并刷新本地数据
     */
    public final void refreshBindInfo(@NonNull AccountInfo info,
                                      @NonNull final AsyncActionCallback callback) {
        if (info == null) {
            new NullPointerException("null pointer");
        }
        // Same flow as queryBindInfo, except that a successful response goes to
        // parseAndSaveBindInfo. The callback therefore later receives every stored account, not
        // just those in the response.
        SnsBindModel.SnsGetMsg snsQueryMsg = new SnsBindModel.SnsGetMsg(info,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int result, Object data) {
                        if (result == 1) {
                            parseAndSaveBindInfo((String) data, callback);
                        } else {
                            callback.onResult(2, null);
                        }
                    }
                });
        HttpManager.getInstance().add(snsQueryMsg);
        callback.onResult(3, null);
    }

    /**
     * 绑定操作上报
     */
    public final void reportBind(
            @NonNull final AccountInfo info,
            @NonNull final SnsAccountBO snsAccountBO, @NonNull final AsyncActionCallback callback) {
        if (info == null || snsAccountBO == null || callback == null) {
            new NullPointerException("null pointer");
        }

        SnsBindModel.SnsReportMsg snsReportMsg =
                new SnsBindModel.SnsReportMsg(info, snsAccountBO, new AsyncActionCallback() {
                    @Override
                    public final void onResult(int result, Object data) {
                        if (result == 1) {

                            // Only a successful report is counted. The login type picks the first
                            // argument to reportShortsConnected: for example, 102 sends (2, 1) and
                            // 105 sends (3, 1). Any other value reports nothing but still saves
                            // the response.
                            switch (info.loginType.value) {
                                case 101:
                                    IBindPresenter.reportShortsConnected(4, 1);
                                    break;
                                case 102:
                                    IBindPresenter.reportShortsConnected(2, 1);
                                    break;
                                case 103: {
                                    IBindPresenter.reportShortsConnected(1, 1);
                                    break;
                                }
                                case 104: {
                                    IBindPresenter.reportShortsConnected(5, 1);
                                    break;
                                }
                                case 105: {
                                    IBindPresenter.reportShortsConnected(3, 1);
                                    break;
                                }
                                default:
                                    break;
                            }

                            parseAndSaveBindInfo((String) data, callback);
                        } else {
                            callback.onResult(2, null);
                        }
                    }
                });
        HttpManager.getInstance().add(snsReportMsg);
        callback.onResult(3, null);
    }

    /**
     * 编辑绑定关系
     */
    public final void editBind(@NonNull String showType, @NonNull String showValue,
                               @NonNull SnsAccountBO snsAccountBO, @NonNull final AsyncActionCallback callback) {
        if (snsAccountBO == null || callback == null) {
            new NullPointerException("null pointer");
        }

        // showType and showValue travel only in the edit request; the success path is the same
        // save-and-reload that reportBind uses.
        SnsBindModel.SnsEditMsg snsReportMsg =
                new SnsBindModel.SnsEditMsg(showType, showValue, snsAccountBO,
                        new AsyncActionCallback() {
                            @Override
                            public final void onResult(int result, Object data) {
                                if (result == 1) {

                                    parseAndSaveBindInfo((String) data, callback);
                                } else {
                                    callback.onResult(2, null);
                                }
                            }
                        });
        HttpManager.getInstance().add(snsReportMsg);
        callback.onResult(3, null);
    }

    /**
     * 从本地获取绑定关系
     *
     * @return 如果返回null则代表未查询到DB 如果返回了List，则代表查询到DB
     */
    public static ArrayList<SnsAccountBO> getLocalBindAccounts() {
        // Null is kept apart from an empty list: null means loadAccounts gave back null, while an
        // empty list means it answered with no rows.
        ArrayList<SnsAccountBO> snsAccountBOList = null;
        ArrayList<DBSnsAcPo> dbSnsAcPoList = DBInstanceController.getSnsAcManager().loadAccounts();
        if (dbSnsAcPoList != null) {
            snsAccountBOList = new ArrayList<SnsAccountBO>();
            for (int i = 0; i < dbSnsAcPoList.size(); i++) {
                // Each stored row maps field by field to the BO constructor; the final argument is
                // a literal empty string, not a value read from the row.
                snsAccountBOList.add(new SnsAccountBO(dbSnsAcPoList.get(i).getSnsName(),
                        dbSnsAcPoList.get(i).getUid(), dbSnsAcPoList.get(i).getSnsUid(),
                        dbSnsAcPoList.get(i).getUserName(), dbSnsAcPoList.get(i).getSnsLink(),
                        dbSnsAcPoList.get(i).getSnsAccessToken(),
                        dbSnsAcPoList.get(i).getBindStatus(),
                        dbSnsAcPoList.get(i).getIsPublic(), ""));
            }
        }

        return snsAccountBOList;
    }

    public static boolean isEmailUnbound() {
        AccountInfo info = AccountManager.getInstance().getCurrentAccount();
        // For login type 108 the answer is false without reading the database. Otherwise the
        // result is true unless some stored account named Email has a non-empty bindStatus, so a
        // null list from getLocalBindAccounts also yields true.
        if (info.loginType.value != 108) {

            SnsBindPresenter instance = SnsBindPresenter.InstanceHolder.INSTANCE;
            ArrayList<SnsAccountBO> boList = getLocalBindAccounts();

            for (int i = 0; boList != null && i < boList.size(); i++) {
                SnsAccountBO bo = boList.get(i);
                if (bo.snsName.equals(SocialConst.SnsName.Email.name) && !bo.bindStatus.isEmpty()) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    // 从json中解析出绑定信息并回调，不写入DB
    private static void parseBindInfo(String jsonStr, AsyncActionCallback callback) {
        try {
            // Entries are copied from the JSON keys into a fresh SnsAccountBO, and bind_type is
            // turned into a network name by TransferUtil. optString gives an empty string for a
            // missing key, so absent fields never stop parsing.
            List<SnsAccountBO> snsBos = new ArrayList<>();
            // A body that is not a JSON object, or that lacks data or data.bindInfo, throws
            // JSONException and is reported as 2 with null.
            JSONObject result = new JSONObject(jsonStr);
            JSONObject data = result.getJSONObject("data");
            JSONArray bindInfo = data.getJSONArray("bindInfo");
            if (bindInfo != null) {
                for (int i = 0; i < bindInfo.length(); i++) {
                    JSONObject bind = bindInfo.getJSONObject(i);

                    String uid = bind.optString("uid");
                    String bindUid = bind.optString("bind_uid");
                    String bindUname = bind.optString("bind_uname");
                    String bindUrl = bind.optString("bind_url");
                    String bindType = bind.optString("bind_type");
                    String bindStatus = bind.optString("bind_status");
                    String bindToken = bind.optString("bind_token");
                    String isShow = bind.optString("isshow");

                    SnsAccountBO bo = new SnsAccountBO();
                    bo.uid = uid;
                    bo.snsUid = bindUid;
                    bo.userName = bindUname;
                    bo.snsLink = bindUrl;
                    bo.snsName = TransferUtil.codeToSnsName(bindType);
                    bo.bindStatus = bindStatus;
                    bo.snsAccessToken = bindToken;
                    bo.isPublic = isShow;
                    snsBos.add(bo);
                }

                // An empty bindInfo array is reported as 2, so a result of 1 from this method
                // always carries at least one entry.
                if (snsBos.size() != 0) {
                    callback.onResult(1, snsBos);
                } else {
                    callback.onResult(2, null);
                }

            } else {
                callback.onResult(2, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(2, null);
        }
    }

    // 解析并保存DB
    private static void parseAndSaveBindInfo(String jsonStr, AsyncActionCallback callback) {
        try {
            // snsBos stays empty while the response is parsed and is filled only from the database
            // afterwards, so the callback reflects stored rows, not the raw response.
            List<SnsAccountBO> snsBos = new ArrayList<>();
            JSONObject result = new JSONObject(jsonStr);
            JSONObject data = result.getJSONObject("data");
            JSONArray bindInfo = data.getJSONArray("bindInfo");
            for (int i = 0; i < bindInfo.length(); i++) {
                JSONObject bind = bindInfo.getJSONObject(i);

                String uid = bind.optString("uid");
                String bindUid = bind.optString("bind_uid");
                String bindUname = bind.optString("bind_uname");
                String bindUrl = bind.optString("bind_url");
                String bindType = bind.optString("bind_type");
                String bindStatus = bind.optString("bind_status");
                String bindToken = bind.optString("bind_token");
                String isShow = bind.optString("isshow");

                SnsAccountBO bo = new SnsAccountBO();
                bo.uid = uid;
                bo.snsUid = bindUid;
                bo.userName = bindUname;
                bo.snsLink = bindUrl;
                bo.snsName = TransferUtil.codeToSnsName(bindType);
                bo.bindStatus = bindStatus;
                bo.snsAccessToken = bindToken;
                bo.isPublic = isShow;

                // Only names returned by SocialConst.getSnsName for indexes 0 to 5 are saved; an
                // entry whose bind_type maps to any other name is parsed and then dropped. This
                // name list is rebuilt for every entry.
                ArrayList<String> snsNames = new ArrayList<>();
                for (int j = 0; j < 6; j++) {
                    snsNames.add(SocialConst.getSnsName(j));
                }
                if (snsNames.contains(bo.snsName)) {
                    DBInstanceController.getSnsAcManager().saveAccount(BeanUtil.toDbPo(bo));
                }
            }
            // Reloading after the loop returns every stored account, including ones absent from
            // this response. With an empty bindInfo array the callback still gets 1, unlike in
            // parseBindInfo.
            ArrayList<DBSnsAcPo> dbSnsAcPoList = DBInstanceController.getSnsAcManager().loadAccounts();
            if (dbSnsAcPoList != null) {

                for (int i = 0; i < dbSnsAcPoList.size(); i++) {
                    snsBos.add(BeanUtil.fromDbPo(dbSnsAcPoList.get(i)));
                }
            }
            callback.onResult(1, snsBos);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(2, null);
        }
    }
}
