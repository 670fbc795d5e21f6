/*
 * Abstract base fragment that runs a share-manager init command as it is created, and requires
 * each subclass to report its share type, one of the two constants, with a callback interface for
 * each type.
 */
package com.cmcm.user.snsUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.shorts.utils.ShareMgr;

public abstract class SnsBaseFragment extends BaseFragment  {
    /**
     * These constants are not final and can be reassigned; getShareType is expected to return one
     * of them.
     */
    public static int SHARE_TYPE_DIRECT = 1;
    public static int SHARE_TYPE_ASK_PUBLISH = 2;

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The init command is issued before super.onCreate, so it runs ahead of the base
        // fragment's own creation work.
        ShareMgr shareMgr = new ShareMgr(this, 0);
        shareMgr.handleCommand("fbsdkInit");
        super.onCreate(savedInstanceState);
        // The activity is cached only after the base class has been created.
        activity = getActivity();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 子类的返回 SHARE_TYPE_DIRECT SHARE_TYPE_ASK_PUBLISH
     * @return 分享类型
     */
    public abstract int getShareType();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 接口 1: 直接调用的分享类; 直接分享类对应的Callback
     */
    public interface ISNSShareDirectCallback{
    }

    /**
     * 接口 2: 询问是否分享类; 询问是否分享对应的Callback
     */

    public interface  ISNSAskPublishCallback{
        /**
         * true 表示分享有发表
         */
        void onAskPublish(boolean isSuccess);
    }

}
