/*
 * Builds the text that goes with a share and defines the data types a share module passes around.
 * LiveShareData holds a share type code, a target and a VideoDataInfo. getShareText first checks a
 * comma-separated list of voice-anchor uids from ShareContentUtil, and otherwise falls through to
 * buildShareText, which maps each type code to a string built from the video's title and uname or
 * from a resource. The abstract module itself keeps only the share id, icon and title arrays and
 * an optional host Fragment. IShareResult is the callback a caller implements to learn whether a
 * share succeeded.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.notification.JSShareFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.ShareContentUtil;

/**
 * Shares module base class
 */
public abstract class BaseShareModule {

    /**
     * 分享结果回调
     */
    public interface IShareResult {
        void onShareResult(boolean isSuc, int shareId);
    }

    /**
     * Mutable holder that the caller fills field by field; videoInfo must be set before
     * getShareText is called, since both text paths read its fields.
     */
    public static class LiveShareData {
        public String shareText;
        public VideoDataInfo videoInfo;
        /**
         * Type code that picks the branch in getShareText and buildShareText; it stays 0 unless
         * set, and 0 matches no buildShareText branch.
         */
        public int shareType;
        public int target;
        public boolean isLocalOnly = false;

        public LiveShareData() {
            this.shareText = null;
        }

        public class ShareInfo {
            public String title;
            public String link;

        }

        /**
         * Fluent setter: type 512 leads buildShareText to the self-replay text, and returning this
         * lets it chain straight after the constructor.
         */
        public final LiveShareData setDefaultType() {
            this.shareType = 512;
            return this;
        }

        /**
         * Types 522, 526 and 520, or an empty voice-anchor list, go straight to buildShareText.
         * Otherwise the video's userId is looked up in the list: with list "11,22" and userId
         * "22", a viewer whose own uid is "22" gets voice_vote_in_voice_host and anyone else gets
         * voice_vote_in_voice_other. A userId of "33", or an empty one, gets
         * voice_vote_not_in_voice_other. Each text is formatted with the video's uname.
         */
        public final String getShareText(Context context) {
            if (this.shareType == 522 || this.shareType == 526
                    || this.shareType == 520 || TextUtils.isEmpty(ShareContentUtil.getVoiceAnchorShareText())) {
                return buildShareText();
            }
            String uid = this.videoInfo.userId;
            String nickName = this.videoInfo.uname;
            String selfID = AccountManager.getInstance().getUid();
            boolean isin = false;
            if (!TextUtils.isEmpty(uid)) {
                String data = ShareContentUtil
                .getVoiceAnchorShareText();
                if (!TextUtils.isEmpty(data)) {
                    // Empty pieces, such as the middle one in "11,,22", are skipped before
                    // comparing.
                    String[] split = data.split(",");
                    for (String tmp : split) {
                        if (!TextUtils.isEmpty(tmp)) {
                            if (TextUtils.equals(tmp, uid)) {
                                isin = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (isin) {
                if (TextUtils.equals(uid, selfID)) {
                    return context.getResources().getString(R.string.voice_vote_in_voice_host, nickName);
                } else {
                    return context.getResources().getString(R.string.voice_vote_in_voice_other, nickName);
                }
            } else {
                return context.getResources().getString(R.string.voice_vote_not_in_voice_other, nickName);
            }
        }

        /**
         * The checks run in order and the first match returns. Types without a branch fall through
         * to null while several return an empty string, so callers see both.
         */
        private String buildShareText() {
            String title = this.videoInfo.title;
            String nickName = this.videoInfo.uname;
            // Example: nickname "Ann" and title "Hi" give "Hi #liveme Ann:"; with an empty title
            // the self-live text plus a space replaces the title part, followed by "Ann:".
            if (this.shareType == 519 || this.shareType == 517) {
                return (TextUtils.isEmpty(title) ? (ShareContentUtil.getSelfLiveShareText() + " ")
                        : (title + " #liveme ")) + (nickName+":");
            }
            if (this.shareType == 513) {
                // Example: watch-live text W, nickname "Ann" and title "Hi" give "W Ann:Hi " with
                // a trailing space; a null title is appended as the word null.
                return ShareContentUtil.getWatchLiveShareText() + " " + nickName+ ":"+title +" ";

            }
            if (this.shareType == 512 || this.shareType == 514) {
                return ShareContentUtil.getSelfReplayShareText() + " " + nickName+ ":"+title +" ";

            }
            if (this.shareType == 518 || this.shareType == 515 || this.shareType == 516) {
                return ShareContentUtil.getWatchReplayShareText() + " " + nickName+ ":"+title +" ";

            }
            if (this.shareType == 520) {
                return JSShareFragment.getShareContent();
            }
            // Uses a per-user text keyed by the video's userId, falling back to the screen-record
            // text; either way the share_desp resource is appended.
            if (this.shareType == 521) {
                String shareText = ShareContentUtil.getShareTextByKey(this.videoInfo.userId);
                if (TextUtils.isEmpty(shareText)) {
                    shareText = ShareContentUtil.getScreenRecordShareText()
                            + BloodEyeApplication.getInstance().getString(R.string.share_desp);
                } else {
                    shareText = shareText + BloodEyeApplication.getInstance().getString(R.string.share_desp);
                }
                return shareText;
            }
            if (this.shareType == 522) {
                return "";
            }
            if (this.shareType == 526) {
                return "";
            }
            if (this.shareType == 525 || this.shareType == 548) {
                return "";
            }

            if (this.shareType == 524) {
                return BloodEyeApplication.getInstance().getString(R.string.qr_share_dis, "@"+nickName);
            }

            if (this.shareType == 527) {
                return BloodEyeApplication.getInstance().getString(R.string.short_video_join_share);
            }

            if (this.shareType == 523) {
                return "";
            }

            if (this.shareType == 528) {
                return "";
            }
            if (this.shareType == 529) {
                return BloodEyeApplication.getInstance().getString(R.string.person_othor_tag_share, nickName);
            }
            if (this.shareType == 530) {
                return nickName;
            }
            if (this.shareType == 531) {
                return nickName;
            }
            if (this.shareType == 532) {
                return BloodEyeApplication.getInstance().getString(R.string.tag_share_secound_text);
            }
            if (this.shareType == 533) {
                return BloodEyeApplication.getInstance().getString(R.string.gather_music_share_second_title);
            }

            if (this.shareType == 534) {
                return "";
            }
            if (this.shareType == 535) {
                return BloodEyeApplication.getInstance().getString(R.string.million_dance_hall_share_title2);
            }
            if (this.shareType == 536) {
                return BloodEyeApplication.getInstance().getString(R.string.activity_share_second_title);
            }
            if (this.shareType == 537) {
                return BloodEyeApplication.getInstance().getString(R.string.trivia_share_second_title);
            }
            if (this.shareType == 544) {
                return BloodEyeApplication.getInstance().getString(R.string.trivia_share_second_title);
            }

            // Reads the desc query parameter of the video's shareUrl; a URL without it gives null,
            // and a thrown exception is printed and also gives null.
            if (this.shareType == 545) {
                try {
                    Uri uri = Uri.parse(this.videoInfo.shareUrl);
                    return uri.getQueryParameter("desc");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            if (this.shareType == 546) {
                return "每日参与瓜分数万收益，随时可提！";
            }
            if (this.shareType == 547||this.shareType == 549) {
                return BloodEyeApplication.getInstance().getString(R.string.share_get_cos);
            }
            return null;
        }
    }

    public static class DirectShareData {
        public String url;
        public String title;
        public String description;
        public Bitmap thumbnail;
    }

    /**
     * Share target ids; getIds returns this array itself, so a caller that changes its entries
     * changes the module's ids.
     */
    protected int[] ids;
    protected int[] icons = null;
    protected int[] titles = null;

    public Fragment fragment;

    public BaseShareModule() {

    }

    public BaseShareModule(Fragment fragment) {
        this.fragment = fragment;
    }

    public final int[] getIds() {
        return this.ids;
    }

    public int[] getTitles() {
        return null;
    }

    public int[] getIcons() {
        return null;
    }

    public interface ILiveShareCallBack {
    }

}
