/*
 * Handles taps and guardian callbacks for an anchor profile header. Each clickable id in onClick
 * opens a screen, reports a tracking event or copies the user's short id, using the stored
 * accountInfo and hostId. Guardian results arrive through the GuardinInterface methods from
 * guardinManager; they set guardianIcon or open a profile page. Several branches cast context to
 * Activity and read accountInfo, so both must be set before the matching views are tapped.
 */
package com.cmcm.user.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.FavorActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.guardin.GuardinInfoMessage;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.personal.activity.LiveRecordActivity;
import com.cmcm.user.shop.ShopActivity;
import com.cmcm.user.vip.VipActivity;
import com.cmcm.util.ClassLevelUtil;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;

public class AnchorOldHeaderLayout extends FrameLayout implements  View.OnClickListener, GuardinManager.GuardinInterface, AnchorRecyclerView.ScrollReseSize {
    private Context  context;

    /**
     * lastTapTime is 0 when no tap sequence is running; tapCount counts the taps since it was set.
     */
    private long          lastTapTime;
    private int           tapCount;
    private RoundImageView guardianIcon;

    private AccountInfo  accountInfo;
    private String hostId;
    private GuardinManager guardinManager;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_icon_layout:
            case R.id.img_to_fans:
                // Unlike the class-level and shop branches, this one checks accountInfo for null
                // before using it.
                if (accountInfo != null) {
                    TopContributionAct.start(context, hostId, accountInfo.nickName, accountInfo.headImgUrl, false);
                    new BaseTracerImpl("shorts_topfans_show").put("hostid", hostId).put("kid", 3).report();
                }
                break;
            case R.id.guardian_layout:
            case R.id.guardian_iv:
                if (guardinManager != null) {
                    guardinManager.showGuardDialog(context, "");
                }
                break;
            case R.id.ll_class_level:
                // accountInfo is read without a null check here and in the shop branch, so it must
                // be set before these views are tapped.
                String url = ClassLevelUtil.buildGrowthIntroUrl(accountInfo.uid);
                ActivityAct.openPageHideClose(context, url, "");
                break;
            case R.id.tv_user_num:
                //五秒以内点击3次用户ID，复制short_id。
                if (lastTapTime == 0) {
                    lastTapTime = System.currentTimeMillis();
                    tapCount++;
                } else {
                    if (System.currentTimeMillis() - lastTapTime < 5000) {
                        tapCount++;
                        if (tapCount >= 3) {
                            if (accountInfo != null) {
                                String id = accountInfo.short_id;
                                Toast.makeText(context,id,Toast.LENGTH_SHORT).show();
                                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // 将文本内容放到系统剪贴板里。
                                cm.setPrimaryClip(ClipData.newPlainText("short_id", id));
                            }
                            // Resets even when accountInfo is null, so a tap after a missed copy
                            // starts a new sequence.
                            lastTapTime = 0;
                            tapCount = 0;
                        }
                    } else {
                        lastTapTime = 0;
                        tapCount = 0;
                    }
                }
                break;
            case R.id.anchor_vip_img:
                VipActivity.start(context);
                break;
            case R.id.img_twitter:
                new BaseTracerImpl("shorts_broadcast_profileother").put("kid", 6).report();
                // The page url comes from the icon's tag, so the tag must be a String; each
                // network reports its own kid and gets its title from TransferUtil.
                ActivityAct.openPageWithTitle(context, (String) v.getTag(), TransferUtil.codeToSnsName("103"));
                break;
            case R.id.img_facebook:
                new BaseTracerImpl("shorts_broadcast_profileother").put("kid", 8).report();
                ActivityAct.openPageWithTitle(context, (String) v.getTag(), TransferUtil.codeToSnsName("101"));
                break;
            case R.id.img_ins:
                new BaseTracerImpl("shorts_broadcast_profileother").put("kid", 2).report();
                ActivityAct.openPageWithTitle(context, (String) v.getTag(), TransferUtil.codeToSnsName("105"));
                break;
            case R.id.img_youtube:
                new BaseTracerImpl("shorts_broadcast_profileother").put("kid", 4).report();
                ActivityAct.openPageWithTitle(context, (String) v.getTag(), TransferUtil.codeToSnsName("102"));
                break;
            case R.id.layout_fans:
                FavorActivity.Companion.startOtherFollowers((Activity) this.context, accountInfo);
                break;
            case R.id.layout_following:
                FavorActivity.Companion.startOtherFollowing((Activity) this.context, accountInfo);
                break;
            case R.id.layout_replays:
                LiveRecordActivity.start(this.context, accountInfo);
                break;
            case R.id.layout_shop:
                ShopActivity.start(this.context, accountInfo.uid, "", accountInfo.nickName, 5, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGuardError(String uid) {
        // An empty uid is ignored. Otherwise, while the activity is not finishing, the user's own
        // uid opens their own anchor page and any other uid opens that user's page.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (!((Activity) context).isFinishing()) {
            if (uid.equals(AccountManager.getInstance().getUid())) {
                AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
            } else {
                AnchorAct.start(context, uid, null, 16);
            }
        }
    }

    @Override
    public void onGuardInfoUpdated(GuardinInfoMessage.GuardInfoBean guardInfoBean) {
        if (guardInfoBean != null && guardianIcon != null) {
            // myGuard is dereferenced only when hasGuard is true; without a guard, or with an
            // empty avatar, the default head drawable is used.
            if (guardInfoBean.hasGuard && !TextUtils.isEmpty(guardInfoBean.myGuard.avatar)) {
                guardianIcon.loadImage(guardInfoBean.myGuard.avatar, R.drawable.guardin_head_def);
            } else {
                guardianIcon.setImageResource(R.drawable.guardin_head_def);
            }
        }
    }

    @Override
    public void onGuardMessage(GuardinMsgContent msp) {

    }

    @Override
    public void onGuardMessageShown(GuardinMsgContent msg) {

    }

    @Override
    public void onGuardDialogClosed() {

    }

    /**
     * Protected, and passes a null context to FrameLayout.
     */
    protected AnchorOldHeaderLayout() {
        super(null);
    }
}
