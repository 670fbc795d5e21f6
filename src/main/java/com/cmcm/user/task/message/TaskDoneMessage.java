/*
 * Builds a request to the task-done endpoint and turns its JSON reply into a Result. The query
 * carries the task id and, when it is nonzero, the light id. Three status codes produce a Result
 * that holds only the status. Any other reply must carry a data object, whose fields fill the rest
 * of the Result.
 */
package com.cmcm.user.task.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDoneMessage extends SessionManager.BaseSessionHttpMsg2 {
    public TaskDoneMessage(int taskId, int lightId, AsyncActionCallback cb) {
        super(true);
        this.taskId = taskId;
        this.lightId = lightId;
        this.setCallback(cb);
        this.build();
    }

    /**
     * Leaves lightId at 0, so no lightid parameter is sent.
     */
    public TaskDoneMessage(int taskId, AsyncActionCallback cb) {
        super(true);
        this.taskId = taskId;
        this.setCallback(cb);
        this.build();
    }

    /**
     * baseurl
     */
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/NewTask/done";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("taskid", taskId + "");
        // A lightId of 0 means the parameter is left out entirely.
        if (lightId != 0) {
            map.put("lightid", lightId + "");
        }

        return map;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // getInt throws when status is missing or not a number, which ends in the catch
                // and a return of 2.
                int status = json.getInt("status");
                // These codes count as a handled reply: the result object is set and 1 is
                // returned, with every other Result field left at 0.
                if (status == 4001 ||
                        status == 4002 ||
                        status == 4003) {
                    Result result1 = new Result();
                    result1.status = status;
                    this.setResultObject(result1);
                    return 1;
                }
                // A missing data key throws and falls to the catch; missing fields inside data
                // read as 0 through optInt.
                JSONObject jsd = json.getJSONObject("data");
                Result result0 = null;
                if (jsd != null) {
                    result0 = new Result();
                    result0.star = jsd.optInt("star");
                    result0.addStar = jsd.optInt("addstar");
                    result0.taskId = jsd.optInt("taskid");
                    result0.lightId = jsd.optInt("lightid");
                    result0.limited = jsd.optInt("islimit");
                }

                if (result0 != null) {
                    this.setResultObject(result0);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached for an empty body, unparsable JSON, or a missing status or data key.
        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    private int taskId;
    private int lightId;

    public static class Result {
        public int status;
        public int star;
        public int addStar;
        public int taskId;
        public int lightId;
        public int limited;
    }
}
