/*
 * Requests the task list with no query parameters and parses the reply's data object into two task
 * lists and a light count. parseResult reads the task_list and watch_live_list arrays through
 * parseTask, which turns each JSON entry into a TaskInfoNew. onRawResultContent sets the Result
 * and returns 1 when parsing succeeds, and 2 otherwise.
 */
package com.cmcm.user.task.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.task.TaskInfoNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListMessage extends SessionManager.BaseSessionHttpMsg2 {

    public TaskListMessage(String listType, AsyncActionCallback cb) {
        super(true);
        this.listType = listType;
        this.setCallback(cb);
        this.build();
    }

    /**
     * baseurl
     */
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/NewTask/getlist";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // The query carries no parameters.
        Map<String, String> map = new HashMap<String, String>();
        return map;
    }

    @Override
    public int onRawResultContent(String result) {

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing data key throws and falls to the catch, which gives 2.
                JSONObject jsd = json.getJSONObject("data");
                Result result0 = parseResult(jsd);

                if (result0 != null) {
                    this.setResultObject(result0);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace(); // JSON 解析失败
            }
        }

        // Also returned for an empty or null body.
        return 2;
    }

    private static Result parseResult(JSONObject jsd) {
        if (jsd == null) {
            return null;
        }
        Result result = new Result();
        // An absent array leaves tasks null rather than an empty list, so readers must check for
        // null.
        JSONArray ja = jsd.optJSONArray("task_list");
        if (ja != null) {
            result.tasks = new ArrayList<TaskInfoNew>();
            for (int i = 0; i < ja.length(); i++) {
                // optJSONObject gives null for entries that are not objects; parseTask then
                // returns null and the entry is dropped, so later entries shift to lower indexes.
                JSONObject jo = ja.optJSONObject(i);
                TaskInfoNew ii = parseTask(jo);
                if (ii != null) {
                    result.tasks.add(ii);
                }
            }
        }
        JSONArray watchja = jsd.optJSONArray("watch_live_list");
        if (watchja != null) {
            result.watchLiveTasks = new ArrayList<>();
            for (int i = 0; i<watchja.length(); i++) {
                JSONObject jo = watchja.optJSONObject(i);
                TaskInfoNew info = parseTask(jo);
                if (info != null) {
                    result.watchLiveTasks.add(info);
                }
            }
        }

        // Read from data itself, not from any task entry; it is 0 when absent.
        result.lightNumber = jsd.optInt("task_light_number");
        return result;
    }

    private static TaskInfoNew parseTask(JSONObject jsd) {
        if (jsd == null) {
            return null;
        }
        // Every missing field reads as 0, so an empty {} entry still yields a task with id 0 and
        // status 0.
        int taskId = jsd.optInt("task_id");
        int totalNumber = jsd.optInt("task_total_number");
        int status = jsd.optInt("task_status");
        int doneNumber = jsd.optInt("task_done_number");
        int light_num = jsd.optInt("task_light_number");
        int light_id = jsd.optInt("light_id");
        int star_num = jsd.optInt("star_number");
        long second_num = jsd.optLong("second_number");

        // Only five values go through the constructor; lightId, starNumber and secondNumber are
        // set afterwards as fields.
        TaskInfoNew info = new TaskInfoNew(taskId, totalNumber , doneNumber, status, light_num);
        info.lightId = light_id;
        info.starNumber = star_num;
        info.secondNumber = second_num;

        return info;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    private String listType;

    /**
     * tasks and watchLiveTasks are null when their arrays are missing from the reply.
     */
    public static class Result {
        public ArrayList<TaskInfoNew> tasks;
        public ArrayList<TaskInfoNew> watchLiveTasks;
        public int lightNumber;
    }
}
