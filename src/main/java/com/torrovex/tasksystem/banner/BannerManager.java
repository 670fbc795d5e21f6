/*
 * Singleton that holds the latest banner data and feature-tag list. On first creation it fills
 * both from cache files in the app's files directory, on a background thread and only for files
 * that exist. Banner requests go onto the shared HTTP queue with a TaskRequestManager callback.
 * parseFeatureTagList turns feature-tag JSON into a result that keeps only known tag types. Both
 * public fields start null and are filled asynchronously, so a reader right after getInstance can
 * still see null.
 */
package com.torrovex.tasksystem.banner;

import com.cm.common.http.HttpManager;
import com.cm.common.io.FileUtils;
import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.bo.FeatureTagBo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.message.FeatureTagListMessage;
import com.torrovex.tasksystem.TaskRequestManager$3;
import com.torrovex.tasksystem.TaskRequestManager;
import com.torrovex.tasksystem.requst.RequestBannerTask;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerManager {

	/**
	 * Stays null until the cache file has been read, and stays null for good if that file does not
	 * exist.
	 */
	public BannerData bannerData = null;
	/**
	 * Null when the cache file is missing, or when its JSON is malformed or carries a status other
	 * than 200.
	 */
	public FeatureTagListMessage.Result featureTagResult;

	/**
	 * The constructor returns before the cache read finishes, because the read runs on its own
	 * thread.
	 */
	private BannerManager() {
		// 在后台线程读取本地缓存
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (FileUtils.fileExists(getBannerDataPath())) {
					String json = FileUtils.readFileAsString(getBannerDataPath());
					BannerData data = BannerData.parse(json);
					bannerData = data;
				}
				if (FileUtils.fileExists(getFeatureTagDataPath())) {
					String json = FileUtils.readFileAsString(getFeatureTagDataPath());
					featureTagResult = parseFeatureTagList(json);
				}
			}
		}).start();
	}

    private static BannerManager instance;
    /**
     * The second null check, done under the lock, stops two threads that both saw null from each
     * creating an instance.
     */
    public static BannerManager getInstance() {
        if (instance == null) {
            synchronized ("BannerManager") {
                if (instance == null) {
                    instance = new BannerManager();
                }
            }
        }
        return instance;
    }

	/**
	 * Does nothing when no user is logged in. The response goes to TaskRequestManager$3, not to
	 * this class.
	 */
	public static void requestBanner() {
		// The callback is bound to the TaskRequestManager singleton, so the response is handled
		// there.
		if (AccountManager.getInstance().isLoggedIn()) {
			TaskRequestManager manager = TaskRequestManager.getInstance();
			RequestBannerTask requestBannerTask = new RequestBannerTask(TaskRequestManager.bannerListUrl, new TaskRequestManager$3(manager));
			HttpManager.getInstance().add(requestBannerTask);
		}
	}

	/**
	 * Returns null when the app has no files directory; otherwise returns that directory's path
	 * plus "banner_data".
	 */
	public static String getBannerDataPath() {
		final String baseDir = BloodEyeApplication.getInstance().getFilesDir() != null ? 
				BloodEyeApplication.getInstance().getFilesDir().getAbsolutePath() : null;
				if (baseDir == null) {
					return null;
				}
				return baseDir + File.separatorChar + "banner_data";
	}

	/**
	 * Builds the path without checking whether the files directory is null.
	 */
	public static String getFeatureTagDataPath() {
		final String baseDir = BloodEyeApplication.getInstance().getFilesDir().getAbsolutePath();
		return baseDir + File.separatorChar + "feature_tag_data";
	}
	
	/**
	 * Returns null on malformed JSON or a status other than 200; a missing status counts as 0. A
	 * missing or empty "data" gives a result with no items. Entries of an unknown type are dropped.
	 */
	public static FeatureTagListMessage.Result parseFeatureTagList(String strData) {
		try {
			JSONObject jsonObject = new JSONObject(strData);

			// 数据有错误的情况
			if (jsonObject.optInt("status", 0) != 200) {
				return null;
			}

			FeatureTagListMessage.Result result = new FeatureTagListMessage.Result();
			JSONArray jsonArray = jsonObject.optJSONArray("data");

			if (jsonArray == null || jsonArray.length() <= 0) {
				return result;
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				// getJSONObject throws on an entry that is not an object. That ends the whole
				// parse with a null return instead of skipping the entry.
				JSONObject subJsonObject = jsonArray.getJSONObject(i);

				if (subJsonObject == null) {
					continue;
				}

				FeatureTagBo featureTagBo = new FeatureTagBo();
				// optInt gives 0 for a missing type, and isKnownType then decides whether the tag
				// is kept.
				featureTagBo.type = subJsonObject.optInt("type");
				featureTagBo.name = subJsonObject.optString("name");
				featureTagBo.area = subJsonObject.optString("area");
				featureTagBo.icon = subJsonObject.optString("icon");
				featureTagBo.navigationId = subJsonObject.optString("navigation_id");

				if (featureTagBo.isKnownType()) {
					result.items.add(featureTagBo);
				}
			}

			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
 }
