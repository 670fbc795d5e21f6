/*
 * Chooses which ad network to play and returns 1 for Unity, 2 for Vungle and 400 when neither is
 * usable. Cloud-configured priorities set the order, and the other network is tried when the first
 * is not ready.
 */
package com.cmcm.user.ad.presenter.util;

import com.cmcm.user.ad.presenter.UnityAdPresenter;
import com.cmcm.user.ad.presenter.VungleAdPresenter;
import com.cmcm.util.CloudConfigDefine;

public class AdDispatcherUtil {
    private static String TAG = "AdDispatcherUtil";

    /**
     * 检查unity广告是否可用
     * 不可用则返回400
     */
    public static int checkUnityAdAvailable() {
        // A Unity ad needs a free slot in both the local quota and the Unity quota. doMake is
        // false, so checking does not use up a slot.
        if (AdUtil.checkAdQuota("type_loacal_", false)
                && AdUtil.checkAdQuota("type_unity_", false)) {
            UnityAdPresenter.getInstance();
            if (UnityAdPresenter.isAdReady()) {
                return 1;
            }
        }

        return 400;
    }

    /**
     * 使用不同平台的广告
     * 按云端配置的优先级选择平台，不可用时回退到另一个平台
     * 如果都获取失败，则返回失败
     */
    public static int getAvailableAdType() {
        // A larger priority value wins. A zero value or a tie falls back to trying Unity first.
        int unitypriority = CloudConfigDefine.getAdUnity();
        int vunglePriority = CloudConfigDefine.getAdVungle();

        if (unitypriority == 0 || vunglePriority == 0) {
            // 任一优先级为0时，按默认顺序选择
            return getFallbackAdType();
        }

        // For example, Unity 1 and Vungle 2 take the Unity-first fallback, while Unity 3 and
        // Vungle 2 try Vungle first.
        if (unitypriority < vunglePriority) {
            // unity 的优先级比vungle的要高，所以先使用unity
            return getFallbackAdType();
        } else if (unitypriority == vunglePriority) {
            // 如果优先级相同，优先使用unity
            return getFallbackAdType();
        } else {
            // vungle优先级大于unity，先使用vungle
            if (VungleAdPresenter.getInstance().isAdReady()) {
                // 如果vungle广告可以使用，直接返回选中vungle
                return 2;
            } else {
                // 如果vungle广告不可用，选择unity
                UnityAdPresenter.getInstance();
                if (UnityAdPresenter.isAdReady()) {
                    return 1;
                }
            }
            return 400;
        }
    }

    private static int getFallbackAdType() {
        // 如果unity 可以使用，直接返回unity
        UnityAdPresenter.getInstance();
        if (UnityAdPresenter.isAdReady()) {
            return 1;
        }
        // 如果unity不可使用，则试vungle
        if (VungleAdPresenter.getInstance().isAdReady()) {
            return 2;
        }

        // 都不可用
        return 400;
    }
}
