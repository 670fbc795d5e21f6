/*
 * Keeps per-host tag selections in local config and asks the server for a host's top tags, handing
 * the result back on the main thread. saveTags and loadTags build the same key from the host id
 * and the current account uid, so a value saved under one account is not read back under another.
 * loadTopTags queues a request through the HTTP manager. Its callback sets the shared hasTags
 * flag, then posts both the flag and the list to the caller.
 */
package com.cmcm.user.hostTag;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.hostTag.model.HostTagMessage;
import com.cmcm.user.hostTag.model.TagModel;

import java.util.ArrayList;
import java.util.List;

public class HostTagControl {
    private boolean hasTags = false; // 是否有标签

    private HostTagControl() {
    }

    public static HostTagControl getInstance() {
        return SingletonHolder.instance;
    }

    // 应该是“被选中的标签”（用 逗号 做分隔）的 标签Id
    public static void saveTags(String tagIds, String hostId) {
        ConfigManager manager = ConfigManager.getInstance();
        // The key joins the prefix, the host id, a semicolon and the uid: host "42" with uid "7"
        // gives "config_host_tag42;7". loadTags must build it the same way.
        String key = "config_host_tag" + String.valueOf(hostId + ";" + AccountManager.getInstance().getUid());
        manager.saveString(key, tagIds);
    }

    public static String loadTags(String hostId) {
        ConfigManager manager = ConfigManager.getInstance();
        String key = "config_host_tag" + String.valueOf(hostId + ";" + AccountManager.getInstance().getUid());
        // Returns an empty string when nothing was saved, and callers test for that with isEmpty.
        return manager.getString(key, "");
    }

    /**
     * hostId 即主播ID，获取该主播的置顶标签
     */
    public final void loadTopTags(String hostId, final HostTagTopCallBcak callback) {
        // A null host sends no request and never calls the callback.
        if (hostId == null) {
            return;
        }
        HostTagMessage.GetTopTagMessage getTopTagMessage = new HostTagMessage.GetTopTagMessage(hostId, new AsyncActionCallback() {
            public final void onResult(int errCode, Object obj) {
                // Only error code 1 reaches the callback; any other code leaves the caller without
                // a reply.
                if (errCode == 1) {
                    final ArrayList arrayList = (ArrayList) obj;
                    hasTags = false;
                    if (arrayList != null && arrayList.size() > 0) {
                        // The flag is a field of the shared instance, so it is reset on each
                        // result before a non-empty list sets it.
                        hasTags = true;
                    }
                    MainThreadHandler.post(new Runnable() {
                        public void run() {
                            callback.onTopTagsLoaded(hasTags, arrayList);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(getTopTagMessage);
    }

    public interface HostTagTopCallBcak {
        void onTopTagsLoaded(boolean hasTags, ArrayList<TagModel> tags);
    }

    public interface HostTagAllListCallBcck {
        void onTagsLoaded(List<TagModel> list);
    }

    static final class SingletonHolder {
        private static final HostTagControl instance = new HostTagControl();
    }
}
