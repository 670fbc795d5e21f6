/*
 * Lets the user pick one of their joined groups and share a captured video or image to it as a
 * group chat message. onCreateView builds the list once and requests the joined groups, and the
 * result comes back through handler to fill the adapter or show the empty view. A tap on a group
 * first checks a cooldown. It then builds a GroupMsg from the current account and the group, adds
 * video or image details according to shareType, and passes the message to sendShareMsg.
 * SendCallback then either closes the screen, reports and records the share time, or shows an
 * error toast.
 */
package com.cmcm.cmlive.activity.fragment;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.GroupShareSelectAdapter;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shortvideo.presenter.LetterVidInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.CloudConfigDefine;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Expects its arguments from newInstance, because onCreate reads "type", "data" and "source"
 * straight from getArguments().
 */
public class GroupShareSelectFragment extends BaseFra {

    /**
     * Video being shared; captureUrl, shareUrl and coverPath supply the paths put into the
     * message.
     */
    VideoDataInfo videoInfo;
    /**
     * Share kind from the "type" argument: 6 and 8 send an image, 7 and 9 send a video, and any
     * other value sends nothing on tap.
     */
    int shareType;
    /**
     * Sent with the success report; it is 0 when the argument is missing.
     */
    private int source;
    /**
     * Kept across onCreateView calls so the view is inflated, and the group list requested, only
     * once per fragment instance.
     */
    private View rootView;
    private View backButton;
    private ListView listView;
    private View emptyView;
    private GroupShareSelectAdapter adapter;
    /**
     * Set to true just before the joined groups are requested.
     */
    public boolean loading;
    /**
     * Id sent with the success report; starts at 1 and is recomputed from shareType by every
     * sendShareMsg call.
     */
    private int kid = 1;

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that created the fragment, and the list is updated there whatever thread the group callback
     * used.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 is handled, the group load result posted from onCreateView; arg1 carries
            // the error code and obj the result.
            switch (msg.what) {
                case 1:
                    // The load is over whatever the outcome, so the loading indicator is hidden
                    // first.
                    hideLoading();
                    if (msg.arg1 == 1 && msg.obj instanceof List) { // success
                        List<GroupDetailBo> data = (List<GroupDetailBo>)msg.obj;
                        // A non-empty list replaces the adapter's groups and is shown; a list of
                        // size 0 swaps the list view for the empty view.
                        if (data.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            adapter.groups = data;
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any other error code, or a result that is not a List, only shows this
                        // toast and leaves both views as they were.
                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.network_unstable, Toast.LENGTH_LONG)
                                .show();
                    }

                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match the ones newInstance writes; "type" and "data" have no fallback, while
        // "source" falls back to 0.
        shareType = getArguments().getInt("type");
        videoInfo = getArguments().getParcelable("data");
        source = getArguments().getInt("source", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call, for example when the fragment returns from the back stack, the cached
        // view is returned and neither the listeners nor the group request are set up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group_select, container, false);
            View layoutRoot = rootView.findViewById(R.id.layout_root);
            // The empty listener makes the root clickable, so taps on blank areas are consumed and
            // do not reach views behind this fragment.
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });

            backButton = rootView.findViewById(R.id.select_fam_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading indicator is dismissed before leaving, so it does not stay up
                    // after the screen closes.
                    hideLoading();
                    getActivity().onBackPressed();
                }
            });
            listView = (ListView)rootView.findViewById(R.id.select_fam_list);
            emptyView = rootView.findViewById(R.id.txt_no_result);
            adapter = new GroupShareSelectAdapter(getActivity(),
                                                  new GroupShareSelectAdapter.itemClickListener() {
                                                      @Override
                                                      public void onItemClick(final GroupDetailBo item) {
                                                          // Cooldown check: last is the previous share time
                                                          // stored for this account and the group's userId.
                                                          long current = System.currentTimeMillis();
                                                          long last = ServiceConfigManager
                                                                          .getInstance(
                                                                                  BloodEyeApplication.getInstance())
                                                                          .getGroupShareTime(
                                                                                  AccountManager.getInstance()
                                                                                                .getUid(),
                                                                                  item.mGroupUserInfo.userId);
                                                          // The interval is in minutes and is turned into
                                                          // milliseconds. With an interval of 5 the limit is
                                                          // 300000 ms, so a tap 120000 ms after the last share
                                                          // is refused with a toast naming the interval, and
                                                          // no loading is shown.
                                                          if (current - last < CloudConfigDefine
                                                                                       .getGroupShareInterval() * 60
                                                                                               * 1000) {
                                                              CustomToast.show(
                                                                      BloodEyeApplication.getInstance(),
                                                                      BloodEyeApplication.getInstance().getString(
                                                                              R.string.share_too_frequent,
                                                                              CloudConfigDefine
                                                                                      .getGroupShareInterval()),
                                                                      2500);
                                                              return;
                                                          }
                                                          // Loading appears only after the cooldown passes;
                                                          // SendCallback hides it again.
                                                          showLoading();
                                                          // Final because the image branch fills extra1 later,
                                                          // inside the asynchronous preload callback.
                                                          final GroupMsg msg = new GroupMsg();
                                                          // Sender fields come from getCurrentAccount(), which
                                                          // is dereferenced five times, so an account must be
                                                          // logged in.
                                                          msg.sid = AccountManager.getInstance().getUid();
                                                          msg.rid = item.mGroupUserInfo.userInGroup;
                                                          msg.uname = AccountManager.getInstance()
                                                                                    .getCurrentAccount().nickName;
                                                          msg.sex = AccountManager.getInstance()
                                                                                  .getCurrentAccount().gender;
                                                          msg.level = (int)AccountManager.getInstance()
                                                                                         .getCurrentAccount().mUserLevel;
                                                          msg.verify = AccountManager.getInstance()
                                                                                     .getCurrentAccount().is_verified;
                                                          msg.face = AccountManager.getInstance()
                                                                                   .getCurrentAccount().headImgUrl;
                                                          msg.localTime = System.currentTimeMillis();
                                                          // time is the string form of the same localTime, so
                                                          // both fields carry one timestamp.
                                                          msg.time = String.valueOf(msg.localTime);
                                                          msg.role = item.mRoleInGroup;
                                                          // rid and gid both take the group's userInGroup; gid
                                                          // is also the key SendCallback uses when it records
                                                          // the share time.
                                                          msg.gid = item.mGroupUserInfo.userInGroup;
                                                          msg.gname = item.mGroupUserInfo.userNickName;
                                                          msg.gicon = item.mGroupUserInfo.icon;
                                                          // Types 7 and 9 send at once; 6 and 8 send only
                                                          // after the image preload finishes. Any other value
                                                          // matches no case, and nothing is sent.
                                                          switch (shareType) {
                                                              case 7:
                                                              case 9:
                                                              {
                                                                  // Message type code used for both video share types,
                                                                  // 7 and 9.
                                                                  msg.type = 1048593;
                                                                  msg.content = "["
                                                                          + getResources().getString(R.string.video)
                                                                          + "]";

                                                                  LetterVidInfo vidinfo = new LetterVidInfo();
                                                                  vidinfo.type = 3;
                                                                  // Type 9 shares shareUrl and type 7 shares
                                                                  // captureUrl; the same path is then probed for its
                                                                  // duration.
                                                                  vidinfo.vidLocPath = shareType == 9 ?
                                                                                               videoInfo.shareUrl :
                                                                                               videoInfo.captureUrl;
                                                                  vidinfo.coverLocPath = videoInfo.coverPath;
                                                                  // getVideoDuration returns milliseconds and the
                                                                  // division keeps whole seconds, so 15500 ms becomes
                                                                  // 15.
                                                                  vidinfo.duration = getVideoDuration(
                                                                          vidinfo.vidLocPath) / 1000;
                                                                  // The video details travel as JSON in extra1.
                                                                  msg.extra1 = MessageTools.vidInfoToJson(vidinfo);

                                                                  sendShareMsg(msg);
                                                              }
                                                              break;
                                                              case 6:
                                                              case 8:
                                                              {
                                                                  // Types 6 and 8 get different message type codes,
                                                                  // but both send the capture image.
                                                                  msg.type = shareType == 6 ?
                                                                                     1048592 :
                                                                                     1048595;
                                                                  String uri = "file://" + videoInfo.captureUrl;
                                                                  msg.content = "["
                                                                          + getResources()
                                                                                    .getString(R.string.image)
                                                                          + "]";
                                                                  final ImageMessage imgMsg = new ImageMessage();
                                                                  // imgMsg carries the file URI into buildImageExtra.
                                                                  imgMsg.setRemoteUri(Uri.parse(uri));
                                                                  // The image is preloaded to learn its size. Each
                                                                  // outcome (loaded, null bitmap or failed) still ends
                                                                  // in sendShareMsg.
                                                                  Commons.preloadImage(uri, true,
                                                                                       new Commons.preloadImageCallback() {
                                                                                           @Override
                                                                                           public void onLoaded(
                                                                                                   String s,
                                                                                                   View view,
                                                                                                   Bitmap bm) {
                                                                                               if (null != bm) {
                                                                                                   int width = bm
                                                                                                                       .getWidth();
                                                                                                   int height = bm
                                                                                                                        .getHeight();
                                                                                                    // 处理旋转的照片
                                                                                                    final ImageLoader imageLoader = ImageLoader.getInstance();
                                                                                                    // The disk cache file for the loaded URI gives a
                                                                                                    // path whose rotation can be read; when it is not
                                                                                                    // cached, the bitmap size is used unchanged.
                                                                                                    final File imageFile = imageLoader.getDiskCache().get(s);
                                                                                                    if (imageFile != null) {
                                                                                                        final String imagePath = imageFile.getAbsolutePath();
                                                                                                        final int rotationDegree = ImageUtils.getRotateDegree(imagePath);
                                                                                                        // A 90 or 270 degree rotation swaps the sides, so a
                                                                                                        // 1920 by 1080 bitmap rotated 90 degrees is sent as
                                                                                                        // 1080 wide and 1920 high.
                                                                                                        if (rotationDegree == 90 || rotationDegree == 270) {
                                                                                                            width = bm.getHeight();
                                                                                                            height = bm.getWidth();
                                                                                                        }
                                                                                                    }

                                                                                                   msg.extra1 = MessageTools
                                                                                                                        .buildImageExtra(
                                                                                                                                imgMsg,
                                                                                                                                width,
                                                                                                                                height);
                                                                                               } else {
                                                                                                   // A null bitmap is sent with 0 by 0 dimensions.
                                                                                                   msg.extra1 = MessageTools
                                                                                                                        .buildImageExtra(
                                                                                                                                imgMsg,
                                                                                                                                0,
                                                                                                                                0);
                                                                                               }

                                                                                               sendShareMsg(msg);
                                                                                           }

                                                                                           @Override
                                                                                           public void onFailed(
                                                                                                   String s,
                                                                                                   View view,
                                                                                                   FailReason failReason) {
                                                                                               // A failed load still sends the message, with 0 by 0
                                                                                               // dimensions.
                                                                                               msg.extra1 = MessageTools
                                                                                                                    .buildImageExtra(
                                                                                                                            imgMsg,
                                                                                                                            0,
                                                                                                                            0);

                                                                                               sendShareMsg(msg);

                                                                                           }

                                                                                       });
                                                              }
                                                              break;
                                                          }
                                                      }
                                                  });
            listView.setAdapter(adapter);
            // The joined groups are requested only here; the result reaches handleMessage through
            // handler.
            loading = true;
            showLoading();
            GroupPresenter.getInstance().getJoinedGroups(AccountManager.getInstance().getUid(),
                                                         new AsyncActionCallback() {
                                                             @Override
                                                             public void onResult(final int errorCode,
                                                                     final Object result) {
                                                                 // Message.obtain takes a pooled message, and what 1
                                                                 // routes it to the list update in handler.
                                                                 Message msg = Message.obtain();
                                                                 msg.obj = result;
                                                                 msg.arg1 = errorCode;
                                                                 msg.what = 1;
                                                                 handler.sendMessage(msg);
                                                             }
                                                         });

        }

        return rootView;
    }

    /**
     * Sets kid for the success report and hands the message to LetterDispatcher, with a
     * SendCallback bound to this fragment and msg.
     */
    private void sendShareMsg(BaseMsg msg) {
        // Maps shareType to the report id: 6 gives 2, 8 gives 1, and 7 or 9 give 3.
        kid = shareType == 6 ? 2 : (shareType == 8 ? 1 : 3);
        LetterDispatcher.getInstance().sendMsg(msg, null, new SendCallback(this, msg));
    }

    /**
     * Packs the three arguments that onCreate reads back, so create the fragment through here and
     * not the bare constructor.
     */
    public static GroupShareSelectFragment newInstance(VideoDataInfo info, int type, int source) {
        GroupShareSelectFragment fragment = new GroupShareSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putParcelable("data", info);
        bundle.putInt("source", source);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads a file's length in milliseconds with a temporary MediaPlayer, which is released before
     * returning. Exceptions from setDataSource or prepare are printed, not rethrown, and
     * getDuration is read afterwards in every case.
     */
    private static int getVideoDuration(String filePath) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int duration = player.getDuration();
        player.release();
        return duration;
    }

    /**
     * Handles the send result. It acts only while the weakly held fragment is still reachable, and
     * the success steps also need an attached activity.
     */
    final class SendCallback implements IMManager.ActionCallback {
        /**
         * Only checked for null before acting; the work itself goes through the enclosing
         * fragment.
         */
        private WeakReference<Fragment> fragmentRef;
        /**
         * Kept so onSuccess can read gid when it records the share time.
         */
        private BaseMsg msg;

        public SendCallback(Fragment fragment, BaseMsg msg) {
            fragmentRef = new WeakReference<Fragment>(fragment);
            this.msg = msg;
        }

        @Override
        public void onSuccess(io.rong.imlib.model.Message message) {
            if (fragmentRef != null && null != fragmentRef.get()) {
                GroupShareSelectFragment.this.hideLoading();
                // With no activity the fragment is detached, so the back press, toast, report and
                // share time record are all skipped, though loading is still hidden.
                if (GroupShareSelectFragment.this.getActivity() != null) {
                    GroupShareSelectFragment.this.getActivity().onBackPressed();
                    Toast.makeText(BloodEyeApplication.getInstance(), R.string.share_success, Toast.LENGTH_SHORT)
                            .show();
                    // Reports the share with the kid set in sendShareMsg and the source from the
                    // arguments.
                    new BaseTracerImpl("shorts_fam026").putInt("kid", GroupShareSelectFragment.this.kid)
                            .putInt("source", GroupShareSelectFragment.this.source).report();
                    // Stores now as the last share time for the current uid and msg.gid.
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setGroupShareTime(
                            AccountManager.getInstance()
                                          .getUid(), msg.gid,
                            System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
            // Only hides loading and shows a toast; the screen stays open and no share time is
            // recorded.
            if (fragmentRef != null && null != fragmentRef.get()) {
                GroupShareSelectFragment.this.hideLoading();
                Toast.makeText(BloodEyeApplication.getInstance(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgress(int i) {

        }
    }

}
