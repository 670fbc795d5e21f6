/*
 * Drives the find-friends block of the user search page. onClick sends scan taps to ScanActivity
 * and contacts taps to FindContactsActivity, directly once authorization is stored or else after
 * ContactDialog is confirmed. Facebook taps go through the stored social accounts to the Facebook
 * list, a sync check or a new bind. getRecommendFriends loads one page of recommendations through
 * RecommendPresenter, updates the paging state, and on the main thread copies the contacts and
 * Facebook counts into friendData and the two badge views. friendData and both badge views are
 * read by onClick and by the load callback, so they must be set before either runs.
 */
package com.cmcm.user.recommend.view.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.lib_zxing.activity.ScanActivity;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.recommend.presenter.BO.RecFriendData;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.user.recommend.view.activity.FindContactsActivity;
import com.cmcm.user.recommend.view.activity.FindFacebookActivity;
import com.cmcm.user.recommend.view.dialog.ContactDialog;
import com.torrovex.db.DBInstanceController;

import java.util.List;

/**
 * 搜索用户页面-找朋友布局
 */
public class SearchChooseFriendsView extends LinearLayout implements View.OnClickListener{

    /**
     * page is the page to request next and hasNext whether more pages exist; both are written
     * inside the load callback before the UI update is posted.
     */
    Context context;
    private GoOutLitener goOutListener;
    private FacebookBindPresenter facebookPresenter;

    private RecFriendData friendData;

    private TextView contactsTipView;
    private TextView facebookTipView;

    private int page;
    private boolean hasNext;

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.layout_scan:
                ScanActivity.start(context);
                break;

            case R.id.layout_contacts:
                // The count is cleared and the badge hidden before navigating, so the badge stays
                // gone until a later load shows it again.
                friendData.contactsCount = "";
                contactsTipView.setVisibility(View.GONE);
                // ContactDialog's confirm stores this flag, so the dialog appears only until the
                // user confirms once; cancelling leaves the flag unset and opens nothing.
                if(GuideDataManager.getInstance().isAuthorizeAllowed()) {
                    FindContactsActivity.start(context, 2);
                } else {
                    ContactDialog dialog = new ContactDialog(context);
                    dialog.listener = new ContactDialog.OnComponentClickListener() {
                        @Override
                        public void onComponentClick() {
                            // ContactDialog calls this before saving the flag, so the contacts
                            // screen opens with source 2 on confirm.
                            FindContactsActivity.start(context, 2);
                        }
                    };
                    dialog.show();
                }
                break;

            case R.id.layout_facebook:
                friendData.facebookCount = "";
                facebookTipView.setVisibility(View.GONE);
                // Every stored account is checked, but only Facebook ones act, and a bind status
                // of the string "1" counts as bound. An empty list does nothing, and several
                // Facebook rows would each trigger their own action.
                List<DBSnsAcPo> list = DBInstanceController.getSnsAcManager().loadAccounts();
                for (DBSnsAcPo dbSnsAcPo : list) {
                    if (dbSnsAcPo.getSnsName().equals(SocialConst.SnsName.Facebook.name)) {
                        if (dbSnsAcPo.getBindStatus().equals("1")) {
                            // When a sync is needed, this branch ends in
                            // FacebookBindPresenter.resetState and opens no screen itself; without
                            // one, the Facebook list opens directly with source 1.
                            if (RecommendPresenter.isFbSyncNeeded()) {
                                dbSnsAcPo.getSnsUid();
                                dbSnsAcPo.getSnsAccessToken();
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int result, Object obj) {
                                        if (result == 1) {
                                            FindFacebookActivity.startWithSource(context, 1);
                                        } else if (result == 2) {
                                            startFacebookBind();
                                        }
                                    }
                                };
                                FacebookBindPresenter.resetState();

                            } else {
                                FindFacebookActivity.startWithSource(context, 1);
                            }
                        } else {
                            startFacebookBind();
                        }
                    }
                }
                break;
        }

    }

    /**
     * Requests the current page under the "recommend" key. Only result 1 carrying a RecFriendData
     * is handled; any other result leaves page, hasNext and the views untouched.
     */
    public void getRecommendFriends() {
        RecommendPresenter.getInstance().loadRecFriends("recommend",page, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                if(result == 1 && obj != null && obj instanceof RecFriendData) {
                    final RecFriendData data = (RecFriendData) obj;
                    final List list = data.friends;
                    // If hasMore or cursor is empty, the server's page string becomes page, and
                    // Integer.parseInt throws if that string is empty or not a number. Otherwise
                    // hasNext follows hasMore == "1" and page advances locally. Example: page 2
                    // with hasMore "1" and a cursor gives hasNext true and page 3.
                    if(TextUtils.isEmpty(data.hasMore) || TextUtils.isEmpty(data.cursor)) {
                        page = Integer.parseInt(data.page);
                    } else {
                        hasNext = data.hasMore.equals("1");
                        page += 1;
                    }
                    // Field and view updates are posted through MainThreadHandler, so views are
                    // touched on the main thread whatever thread delivered the result.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            friendData.contactsCount = data.contactsCount;
                            friendData.facebookCount = data.facebookCount;
                            friendData.page = page + "";
                            // Counts are copied even for an empty list, but the badges change only
                            // when at least one friend came back; an empty list leaves them as
                            // they were.
                            if (list == null || list.size() == 0) {
                            } else {
                                // A badge appears only for a non-empty, non-zero count, and counts
                                // of three or more characters show as "...". For example, "7"
                                // shows 7 and "150" shows "...". parseInt throws on a non-numeric
                                // count.
                                if(!TextUtils.isEmpty(data.contactsCount) && Integer.parseInt(data.contactsCount) != 0) {
                                    contactsTipView.setVisibility(View.VISIBLE);
                                    contactsTipView.setText(data.contactsCount.length() >= 3 ? "..." : data.contactsCount);
                                }
                                if(!TextUtils.isEmpty(data.facebookCount) && Integer.parseInt(data.facebookCount) != 0) {
                                    facebookTipView.setVisibility(View.VISIBLE);
                                    facebookTipView.setText(data.facebookCount.length() >= 3 ? "..." : data.facebookCount);
                                }
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Creates a FacebookBindPresenter in MODE_UNBIND around a callback and keeps it in
     * facebookPresenter. The callback casts context to BaseActivity, so this view must live in
     * one. Result 3 shows loading; 1 hides it and opens the Facebook list with source 1; 2 or any
     * other value hides it and shows a connection-failure toast.
     */
    final void startFacebookBind() {
        // fb未绑定时发起绑定
        facebookPresenter = new FacebookBindPresenter((Activity) context, FacebookBindPresenter.MODE_UNBIND,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object obj) {
                        switch (result) {
                            case 3:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseActivity) context).showLoading();
                                    }
                                });
                                break;

                            // Unlike the loading changes, the Facebook list is started directly on
                            // the callback's thread rather than posted.
                            case 1:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseActivity) context).hideLoading();
                                    }
                                });
                                // 绑定成功后进入fb列表页面
                                FindFacebookActivity.startWithSource(SearchChooseFriendsView.this.context, 1);
                                break;

                            case 2:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseActivity) context).hideLoading();
                                        ((BaseActivity) context).showToast(R.string.connect_failure);
                                    }
                                });
                                break;

                            default:
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseActivity) context).hideLoading();
                                        ((BaseActivity) context).showToast(R.string.connect_failure);
                                    }
                                });
                                break;

                        }
                    }
                });
    }

    /**
     * Stores the listener; GoOutLitener declares no methods, so nothing is called on it here.
     */
    public void setGoOutLitener(GoOutLitener goOutLitener) {
        this.goOutListener = goOutLitener;
    }

    protected SearchChooseFriendsView() {
        super(null);
    }

    public interface GoOutLitener{
    }

}
