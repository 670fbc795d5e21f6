package com.cmcm.letter.view.adapter;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.notification.AdminManageMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.message.rong.notification.CreateGroupMsgContent;
import com.cmcm.letter.message.rong.notification.DismissGroupMsgContent;
import com.cmcm.letter.message.rong.notification.GroupCardMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupResultMsgContent;
import com.cmcm.letter.message.rong.notification.LeaveGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupResultMsgContent;
import com.cmcm.letter.view.BO.MsgData;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.ui.SlidingMessageView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能：系统通知的消息Adapter
 */
public class GroupNoticeAdapter extends BaseAdapter implements SlidingMessageView.OnSlidingMessageListener {
    /**
     * These constants equal the values returned by each notice's getType(), because
     * getItemViewType passes getType() through unchanged. A new notice type needs a constant here
     * and a case in getView. Value 2 has no constant, so it falls through to the blank View.
     */
    private static final int VIEW_TYPE_ADMIN_MANAGE = 0;
    private static final int VIEW_TYPE_DISMISS_GROUP = 1;
    private static final int VIEW_TYPE_REQUEST_JOIN = 3;
    private static final int VIEW_TYPE_REQUEST_JOIN_AGREED = 4;
    private static final int VIEW_TYPE_REQUEST_JOIN_REFUSED = 5;
    private static final int VIEW_TYPE_INVITE_JOIN = 6;
    private static final int VIEW_TYPE_INVITE_JOIN_AGREED = 7;
    private static final int VIEW_TYPE_INVITE_JOIN_REFUSED = 8;
    private static final int VIEW_TYPE_LEAVED_GROUP = 9;
    private static final int VIEW_TYPE_CREATE_GROUP = 10;
    private static final int VIEW_TYPE_GROUP_CARD = 11;

    /**
     * Holds the views that every row layout shares. It is stored as the row's tag so a recycled
     * convertView can be rebound without calling findViewById again. Layouts with no extra
     * controls reuse this class itself, not a subclass.
     */
    class BaseHolder {
        View itemView;

        ViewGroup contentLayout;

        RoundImageView avatarView;

        TextView titleView;
        TextView timeView;

        TextView dividerView;
        TextView deleteView;
    }

    /**
     * Adds the agree and refuse controls of a join request row. operateLayout is made visible on
     * every bind.
     */
    final class RequestJoinHolder extends BaseHolder {
        ViewGroup operateLayout;
        TextView agreeButton;
        TextView refuseButton;
    }

    /**
     * Holds two alternative control bars. Binding shows exactly one of them, chosen by isMyself().
     */
    final class RequestAgreedHolder extends BaseHolder {
        ViewGroup adminPage;
        ViewGroup myselfPage;

        TextView adminAgreedText;
        TextView myselfAgreedText;
    }

    /**
     * Same split as RequestAgreedHolder, for a refused join request.
     */
    final class RequestRefusedHolder extends BaseHolder {
        ViewGroup adminPage;
        ViewGroup myselfPage;

        TextView adminRefusedText;
        TextView myselfRefusedText;
    }

    /**
     * Agree and refuse controls of an invite row. Their listeners are replaced on every bind.
     */
    final class InviteJoinHolder extends BaseHolder {
        TextView agreeButton;
        TextView refuseButton;
    }

    /**
     * Same two-page split as RequestAgreedHolder, for an accepted invite.
     */
    final class InviteAgreedHolder extends BaseHolder {
        ViewGroup adminPage;
        ViewGroup myselfPage;

        TextView adminAgreedText;
        TextView myselfAgreedText;
    }

    /**
     * operateLayout is bound to layout_myself_page of the invite-refused layout.
     */
    final class InviteRefusedHolder extends BaseHolder {
        ViewGroup operateLayout;
        TextView refusedText;
    }

    /**
     * goText carries the gid tag and opens the group info screen, like the content area.
     */
    final class GroupCardHolder extends BaseHolder {
        TextView goText;
    }

    /**
     * Used to start screens from the click listeners and to show toasts from the result runnables.
     */
    BaseActivity activity = null;

    /**
     * These three fields are the presenter's own collections, read by field access, not copies.
     * Removals made here change the presenter's state. notices and noticeMap must stay in step:
     * every add or remove in one is mirrored in the other, keyed by
     * MsgPresenter.buildNoticeKey(gid, uid, type).
     */
    ArrayList<BaseNotificationMsgContent> notices = null;
    HashMap<String, BaseNotificationMsgContent> noticeMap = null;
    private HashMap<String, UserInfo> userInfoMap = null;

    /**
     * The presenter's collections must exist before this runs. getCount and the other getters use
     * notices without a null check.
     */
    public GroupNoticeAdapter(BaseActivity activity) {
        this.activity = activity;
        this.notices = MsgPresenter.getInstance().notificationList;
        this.noticeMap = MsgPresenter.getInstance().notificationMap;
        this.userInfoMap = MsgPresenter.getInstance().involvedUserMap;
    }

    @Override
    public int getCount() {
        return this.notices.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.notices.get(position);
    }

    /**
     * The notice's raw type doubles as the view type. Rows of one type share a layout and a holder
     * class.
     */
    @Override
    public int getItemViewType(int position) {
        BaseNotificationMsgContent content = this.notices.get(position);
        return content.getType();
    }

    /*******************************************
     | 方法根据类型加载不同的视图
     *******************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each case returns a row built by a getter that checks its own holder class before
        // reusing convertView.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ADMIN_MANAGE:
                return getAdminManageView(position, convertView, parent);
            case VIEW_TYPE_DISMISS_GROUP:
                return getGroupDissmissView(position, convertView, parent);
            case VIEW_TYPE_REQUEST_JOIN:
                return getRequestJoinView(position, convertView, parent);
            case VIEW_TYPE_REQUEST_JOIN_AGREED:
                return getRequestAgreedView(position, convertView, parent);
            case VIEW_TYPE_REQUEST_JOIN_REFUSED:
                return getRequestRefusedView(position, convertView, parent);
            case VIEW_TYPE_INVITE_JOIN:
                return getInviteJoinView(position, convertView, parent);
            case VIEW_TYPE_INVITE_JOIN_AGREED:
                return getInviteAgreedView(position, convertView, parent);
            case VIEW_TYPE_INVITE_JOIN_REFUSED:
                return getInviteRefusedView(position, convertView, parent);
            case VIEW_TYPE_LEAVED_GROUP:
                return getLeaveGroupView(position, convertView, parent);
            case VIEW_TYPE_CREATE_GROUP:
                return getCreateGroupView(position, convertView, parent);
            case VIEW_TYPE_GROUP_CARD:
                return getGroupCardView(position, convertView, parent);
        }

        // Unknown types get a blank View with no tag. Because the tag is null, every typed getter
        // inflates a fresh row instead of reusing it.
        return new View(this.activity);
    }

    /*******************************************
     | 初始化消息的公共部分
     |    -> 内容区域、头像、控制栏
     *******************************************/
    private void initViews(BaseHolder holder, View itemView) {
        // This runs once per inflated row, before any binding. The cast at the end assumes each
        // row layout's root is a SlidingMessageView.
        holder.itemView = itemView;

        holder.contentLayout = (ViewGroup) itemView.findViewById(R.id.layout_content);

        holder.avatarView = (RoundImageView) itemView.findViewById(R.id.img_avatar);

        holder.titleView = (TextView) itemView.findViewById(R.id.txt_title);
        holder.timeView = (TextView) itemView.findViewById(R.id.txt_time);

        holder.dividerView = (TextView) itemView.findViewById(R.id.txt_divider);
        holder.deleteView = (TextView) itemView.findViewById(R.id.txt_delete);

        // Pins the content area to the screen width, whatever the layout XML says. The params type
        // assumes the content's parent is a LinearLayout.
        holder.contentLayout.setLayoutParams(
                new LinearLayout.LayoutParams(BloodEyeApplication.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        ((SlidingMessageView) holder.itemView).setSlidingButtonListener(this);
    }

    /*******************************************
     | 默认的内容绑定处理
     *******************************************/
    private void bindContent(
            BaseHolder holder, final BaseNotificationMsgContent content,
            boolean enableContent, View.OnClickListener contentListener,
            boolean enableAvatar, View.OnClickListener avatarListener) {
        // Binds what all rows share: title, elapsed time, divider width, the optional content and
        // avatar listeners, and the delete action.
        holder.titleView.setText(content.buildNoticeDisplayContent());
        // Elapsed time is taken in whole seconds from content.time in milliseconds. For example, a
        // difference of 90500 ms gives 90 s. A time in the future gives a negative value.
        holder.timeView.setText(TimeUtil.formatElapsedSeconds((System.currentTimeMillis() - content.time) / 1000));
        // The last row's divider spans the full screen width; every other divider is 82 dp
        // shorter. At density 3 that is 246 px, so a 1080 px screen gives 834 px. indexOf scans
        // the list with equals on each bind.
        if (this.notices.indexOf(content) == (this.notices.size() - 1)) {
            holder.dividerView.setWidth(BloodEyeApplication.screenWidth);
        } else {
            holder.dividerView.setWidth(BloodEyeApplication.screenWidth - DimenUtils.dpToPx(82.0F));
        }

        if (enableContent) {
            holder.contentLayout.setOnClickListener(contentListener);
        } else {
            holder.contentLayout.setOnClickListener(null);
            holder.contentLayout.setClickable(false);
        }

        if (enableAvatar) {
            holder.avatarView.setOnClickListener(avatarListener);
        } else {
            holder.avatarView.setOnClickListener(null);
            holder.avatarView.setClickable(false);
        }

        // A tap anywhere on the row first closes whichever sliding menu is open.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSlidingViewOpen()) {
                    closeSlidingView();
                }
            }
        });

        // The notice travels in the delete button's tag, refreshed on each bind because the view
        // is recycled.
        holder.deleteView.setTag(content);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSlidingViewOpen()) {
                    closeSlidingView();
                }

                Object tag = v.getTag();
                if (tag != null && tag instanceof BaseNotificationMsgContent) {
                    DataController controller = DataController.getInstance();
                    BaseNotificationMsgContent tagContent = (BaseNotificationMsgContent) tag;
                    String gid = tagContent.gid;
                    String uid = tagContent.uid;
                    int type = tagContent.getType();
                    // 交由 DataJobIntentService 处理删除请求
                    Intent intent = new Intent();
                    // The service request is queued before the local lists change. The local
                    // removal does not wait for the service or depend on its outcome.
                    intent.setClass(controller.context, DataJobIntentService.class);
                    intent.putExtra("request_type", 64);
                    intent.putExtra("request_gid", gid);
                    intent.putExtra("request_userid", uid);
                    intent.putExtra("request_param", type);
                    DataJobIntentService.enqueue(controller.context, intent);
                    // The list and the map are both updated, so the two stay in step.
                    notices.remove(content);
                    String noticeId = MsgPresenter.buildNoticeKey(content.gid, content.uid, content.getType());
                    noticeMap.remove(noticeId);

                    // Only when this delete empties the list is the followedData message under
                    // (-3, "-2") removed. sortMsgs runs after that removal.
                    if (notices.size() == 0 && MsgPresenter.getInstance().followedData.hasMsg(-3, "-2")) {
                        MsgPresenter.getInstance().followedData.removeMsg(MsgPresenter.getInstance().followedData.getMsg(-3, "-2"));
                        MsgPresenter.getInstance().followedData.sortMsgs();
                    }
                    // Refreshes on every delete, so getCount matches the shortened list.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /*******************************************
     | 绑定群组的头像信息
     *******************************************/
    private void bindGroupAvatar(BaseHolder holder, BaseNotificationMsgContent content) {
        // Prefers the cached UserInfo under buildKey(4, gid) and falls back to the avatar carried
        // in the notice. default_group_avatar is passed in both cases.
        UserInfo userInfo = this.userInfoMap.get(MsgData.buildKey(4, content.gid));
        if (userInfo != null) {
            holder.avatarView.loadImage(userInfo.icon, R.drawable.default_group_avatar);
        } else {
            holder.avatarView.loadImage(content.gavatar, R.drawable.default_group_avatar);
        }
        // The badge is set on every group-avatar bind. The cast assumes fam_list_badge is a
        // BitmapDrawable.
        BitmapDrawable labelDrawable = (BitmapDrawable) BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.fam_list_badge);
        holder.avatarView.setLabelBitmap(labelDrawable);
    }

    /*******************************************
     | 绑定用户头像信息
     *******************************************/
    private void bindUserAvatar(BaseHolder holder, BaseNotificationMsgContent content) {
        // Same lookup for users, under buildKey(1, uid). The verification state comes from the
        // same source as the icon, so the two never mix.
        UserInfo userInfo = this.userInfoMap.get(MsgData.buildKey(1, content.uid));
        if (userInfo != null) {
            holder.avatarView.loadImage(userInfo.icon, R.drawable.default_icon);
            holder.avatarView.setVirefiedType(userInfo.verifyType);
        } else {
            holder.avatarView.loadImage(content.uavatar, R.drawable.default_icon);
            holder.avatarView.setVirefiedType(content.uIsVerified);
        }
    }

    /*******************************************
     | 加载管理发出的某些通知的视图
     *******************************************/
    private View getAdminManageView(final int position, View convertView, ViewGroup parent) {
        // convertView is reused only if its tag is exactly a BaseHolder. The class-name comparison
        // rejects subclasses such as RequestJoinHolder, which an instanceof check would accept.
        BaseHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !TextUtils.equals(convertView.getTag().getClass().getName(), BaseHolder.class.getName())) {
            // Inflated with a null parent, so the layout params on the XML root are not applied.
            // initViews sets the content width itself.
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_base_group, null);
            viewHolder = new BaseHolder();
            initViews(viewHolder, convertView);
        } else {
            viewHolder = (BaseHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof AdminManageMsgContent) {
            AdminManageMsgContent adminManageMsgContent = (AdminManageMsgContent) content;

            // 绑定数据
            if (adminManageMsgContent.isAssigned()) {
                if (!adminManageMsgContent.isMyself()) {
                    // Each tag must match the listener attached to its view.
                    // letterChatClickListener needs the notice object and anchorClickListener
                    // needs a uid String. A mismatched tag makes the tap do nothing.
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content.uid);

                    // 1、设置头像
                    bindUserAvatar(viewHolder, content);

                    // 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);
                } else {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content);

                    // 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.letterChatClickListener);
                }
            } else {
                if (!adminManageMsgContent.isMyself()) {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content.uid);

                    // 1、设置头像
                    bindUserAvatar(viewHolder, content);

                    // 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);
                } else {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content);

                    // 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.letterChatClickListener);
                }
            }
        }

        // Storing the holder as the tag is what lets the next call for this view skip inflation.
        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载群解散的视图
     *******************************************/
    private View getGroupDissmissView(final int position, View convertView, ViewGroup parent) {
        // A dismissal row gets no content or avatar listener and no tags.
        BaseHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !TextUtils.equals(convertView.getTag().getClass().getName(), BaseHolder.class.getName())) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_base_group, null);
            viewHolder = new BaseHolder();
            initViews(viewHolder, convertView);
        } else {
            viewHolder = (BaseHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof DismissGroupMsgContent) {
            // 绑定数据
            // 1、设置头像
            bindGroupAvatar(viewHolder, content);

            // 2、内容绑定
            bindContent(viewHolder, content, false, null, false, null);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载加群申请的视图
     *******************************************/
    private View getRequestJoinView(final int position, View convertView, ViewGroup parent) {
        // The reuse check uses instanceof here. RequestJoinHolder is final, so this matches only
        // that exact class.
        RequestJoinHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof RequestJoinHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_request_join_group, null);
            viewHolder = new RequestJoinHolder();
            initViews(viewHolder, convertView);

            viewHolder.operateLayout = (ViewGroup) convertView.findViewById(R.id.layout_operate);

            viewHolder.agreeButton = (TextView) convertView.findViewById(R.id.txt_request_agree);
            viewHolder.refuseButton = (TextView) convertView.findViewById(R.id.txt_request_refuse);
        } else {
            viewHolder = (RequestJoinHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof RequestJoinGroupMsgContent) {
            viewHolder.contentLayout.setTag(content);
            viewHolder.avatarView.setTag(content.uid);

            // 绑定数据
            // 1、设置头像
            bindUserAvatar(viewHolder, content);

            // 2、内容绑定
            bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

            viewHolder.operateLayout.setVisibility(View.VISIBLE);
            // New listeners are created on each bind and capture this row's notice. A recycled row
            // therefore never acts on the notice it showed before.
            viewHolder.agreeButton.setOnClickListener(new GroupNoticeAdapter$8(this, content));
            viewHolder.refuseButton.setOnClickListener(new GroupNoticeAdapter$9(this, content));
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载加群申请通过的视图
     *******************************************/
    private View getRequestAgreedView(final int position, View convertView, ViewGroup parent) {
        RequestAgreedHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof RequestAgreedHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_request_join_group_agreed, null);
            viewHolder = new RequestAgreedHolder();
            initViews(viewHolder, convertView);

            viewHolder.adminPage = (ViewGroup) convertView.findViewById(R.id.layout_admin_page);
            viewHolder.myselfPage = (ViewGroup) convertView.findViewById(R.id.layout_myself_page);

            viewHolder.adminAgreedText = (TextView) convertView.findViewById(R.id.txt_admin_agreed);
            viewHolder.myselfAgreedText = (TextView) convertView.findViewById(R.id.txt_myself_agreed);
        } else {
            viewHolder = (RequestAgreedHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof RequestJoinGroupResultMsgContent) {
            // 绑定数据
            RequestJoinGroupResultMsgContent requestJoinGroupResultMsgContent = (RequestJoinGroupResultMsgContent) content;

            // Only approved results are bound in this view.
            if (requestJoinGroupResultMsgContent.isApproved()) {
                if (requestJoinGroupResultMsgContent.isMyself()) {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content);

                    // - 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // - 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.letterChatClickListener);

                    // - 3、显示控制栏
                    viewHolder.adminPage.setVisibility(View.GONE);
                    viewHolder.myselfPage.setVisibility(View.VISIBLE);
                    // myselfAgreedText gets the notice as its tag because letterChatClickListener
                    // needs it to open the group chat.
                    viewHolder.myselfAgreedText.setTag(content);
                    viewHolder.myselfAgreedText.setOnClickListener(this.letterChatClickListener);
                } else {
                    // When isJudge() is true, the approve text gets an empty argument. Otherwise
                    // it gets operateUname plus a space; for example, "abc" is passed as "abc ".
                    if (requestJoinGroupResultMsgContent.isJudge()) {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.adminPage.setVisibility(View.VISIBLE);
                        viewHolder.myselfPage.setVisibility(View.GONE);

                        viewHolder.adminAgreedText.setText(BloodEyeApplication.getInstance().getString(R.string.approve, ""));
                    } else {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.adminPage.setVisibility(View.VISIBLE);
                        viewHolder.myselfPage.setVisibility(View.GONE);

                        viewHolder.adminAgreedText.setText(BloodEyeApplication.getInstance().getString(R.string.approve, content.operateUname + " "));
                    }
                }
            }
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载加群申请拒绝/被拒绝的视图
     *******************************************/
    private View getRequestRefusedView(final int position, View convertView, ViewGroup parent) {
        RequestRefusedHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof RequestRefusedHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_request_join_group_refused, null);
            viewHolder = new RequestRefusedHolder();
            initViews(viewHolder, convertView);

            viewHolder.adminPage = (ViewGroup) convertView.findViewById(R.id.layout_admin_page);
            viewHolder.myselfPage = (ViewGroup) convertView.findViewById(R.id.layout_myself_page);

            viewHolder.adminRefusedText = (TextView) convertView.findViewById(R.id.txt_admin_refused);
            viewHolder.myselfRefusedText = (TextView) convertView.findViewById(R.id.txt_myself_refused);
        } else {
            viewHolder = (RequestRefusedHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof RequestJoinGroupResultMsgContent) {
            // 绑定数据
            RequestJoinGroupResultMsgContent requestJoinGroupResultMsgContent = (RequestJoinGroupResultMsgContent) content;

            // Only refused results are bound in this view.
            if (!requestJoinGroupResultMsgContent.isApproved()) {
                // When isMyself() is true, the row has no click targets and no tags, and the
                // refusal text names operateUname.
                if (requestJoinGroupResultMsgContent.isMyself()) {
                    // - 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // - 2、内容绑定
                    bindContent(viewHolder, content, false, null, false, null);

                    // - 3、显示控制栏
                    viewHolder.adminPage.setVisibility(View.GONE);
                    viewHolder.myselfPage.setVisibility(View.VISIBLE);

                    viewHolder.myselfRefusedText.setText(BloodEyeApplication.getInstance().getString(R.string.reject, content.operateUname + " "));
                } else {

                    // Both branches open the chat and profile. They differ only in whether
                    // operateUname appears in the refusal text.
                    if (requestJoinGroupResultMsgContent.isJudge()) {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.adminPage.setVisibility(View.VISIBLE);
                        viewHolder.myselfPage.setVisibility(View.GONE);

                        viewHolder.adminRefusedText.setText(BloodEyeApplication.getInstance().getString(R.string.reject, ""));
                    } else {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.adminPage.setVisibility(View.VISIBLE);
                        viewHolder.myselfPage.setVisibility(View.GONE);

                        viewHolder.adminRefusedText.setText(BloodEyeApplication.getInstance().getString(R.string.reject, content.operateUname + " "));
                    }
                }
            }
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载群主邀请加群的视图
     *******************************************/
    private View getInviteJoinView(final int position, View convertView, ViewGroup parent) {
        InviteJoinHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof InviteJoinHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_invite_join_group, null);
            viewHolder = new InviteJoinHolder();
            initViews(viewHolder, convertView);

            viewHolder.agreeButton = (TextView) convertView.findViewById(R.id.txt_invite_agree);
            viewHolder.refuseButton = (TextView) convertView.findViewById(R.id.txt_invite_refuse);
        } else {
            viewHolder = (InviteJoinHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof InviteJoinGroupMsgContent) {
            // The content tag is the gid String because groupInfoClickListener accepts only a
            // String. The avatar tag is the uid for anchorClickListener.
            viewHolder.contentLayout.setTag(content.gid);
            viewHolder.avatarView.setTag(content.uid);

            // 绑定数据
            // 1、设置头像
            bindUserAvatar(viewHolder, content);

            // 2、内容绑定
            bindContent(viewHolder, content, true, this.groupInfoClickListener, true, this.anchorClickListener);

            // New listeners capture this row's notice, as in getRequestJoinView.
            viewHolder.agreeButton.setOnClickListener(new GroupNoticeAdapter$10(this, content));
            viewHolder.refuseButton.setOnClickListener(new GroupNoticeAdapter$11(this, content));
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载群主邀请加群通过的视图
     *******************************************/
    private View getInviteAgreedView(final int position, View convertView, ViewGroup parent) {
        InviteAgreedHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof InviteAgreedHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_invite_join_group_agreed, null);
            viewHolder = new InviteAgreedHolder();
            initViews(viewHolder, convertView);

            viewHolder.adminPage = (ViewGroup) convertView.findViewById(R.id.layout_admin_page);
            viewHolder.myselfPage = (ViewGroup) convertView.findViewById(R.id.layout_myself_page);

            viewHolder.adminAgreedText = (TextView) convertView.findViewById(R.id.txt_admin_agreed);
            viewHolder.myselfAgreedText = (TextView) convertView.findViewById(R.id.txt_myself_agreed);
        } else {
            viewHolder = (InviteAgreedHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof InviteJoinGroupResultMsgContent) {
            // 绑定数据
            InviteJoinGroupResultMsgContent inviteJoinGroupResultMsgContent = (InviteJoinGroupResultMsgContent) content;

            if (inviteJoinGroupResultMsgContent.isApproved()) {
                if (inviteJoinGroupResultMsgContent.isMyself()) {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content);

                    // - 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // - 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.letterChatClickListener);

                    // - 3、显示控制栏
                    viewHolder.myselfPage.setVisibility(View.VISIBLE);
                    viewHolder.adminPage.setVisibility(View.GONE);
                    viewHolder.myselfAgreedText.setTag(content);
                    viewHolder.myselfAgreedText.setOnClickListener(this.letterChatClickListener);
                } else {
                    // The isInviter() branch and the other branch produce the same row.
                    if (inviteJoinGroupResultMsgContent.isInviter()) {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.myselfPage.setVisibility(View.GONE);
                        viewHolder.adminPage.setVisibility(View.VISIBLE);

                        viewHolder.adminAgreedText.setText(BloodEyeApplication.getInstance().getString(R.string.approve, ""));
                    } else {
                        viewHolder.contentLayout.setTag(content);
                        viewHolder.avatarView.setTag(content.uid);

                        // - 1、设置头像
                        bindUserAvatar(viewHolder, content);

                        // - 2、内容绑定
                        bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                        // - 3、显示控制栏
                        viewHolder.myselfPage.setVisibility(View.GONE);
                        viewHolder.adminPage.setVisibility(View.VISIBLE);

                        viewHolder.adminAgreedText.setText(BloodEyeApplication.getInstance().getString(R.string.approve, ""));
                    }
                }
            }
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载群主邀请加群拒绝/被拒绝的视图
     *******************************************/
    private View getInviteRefusedView(final int position, View convertView, ViewGroup parent) {
        InviteRefusedHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof InviteRefusedHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_invite_join_group_refused, null);
            viewHolder = new InviteRefusedHolder();
            initViews(viewHolder, convertView);

            viewHolder.operateLayout = (ViewGroup) convertView.findViewById(R.id.layout_myself_page);
            viewHolder.refusedText = (TextView) convertView.findViewById(R.id.txt_myself_refused);
        } else {
            viewHolder = (InviteRefusedHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof InviteJoinGroupResultMsgContent) {
            // 绑定数据
            InviteJoinGroupResultMsgContent inviteJoinGroupResultMsgContent = (InviteJoinGroupResultMsgContent) content;

            if (!inviteJoinGroupResultMsgContent.isApproved()) {
                if (inviteJoinGroupResultMsgContent.isMyself()) {
                    // With gid as the tag on both areas, content and avatar both open the group
                    // info screen.
                    viewHolder.contentLayout.setTag(content.gid);
                    viewHolder.avatarView.setTag(content.gid);

                    // - 1、设置头像
                    bindGroupAvatar(viewHolder, content);

                    // - 2、内容绑定
                    bindContent(viewHolder, content, true, this.groupInfoClickListener, true, this.groupInfoClickListener);

                    // - 3、显示控制栏
                    viewHolder.refusedText.setText(BloodEyeApplication.getInstance().getString(R.string.reject, ""));
                } else {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content.uid);

                    // - 1、设置头像
                    bindUserAvatar(viewHolder, content);

                    // - 2、内容绑定
                    bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.anchorClickListener);

                    // - 3、显示控制栏
                    viewHolder.refusedText.setText(BloodEyeApplication.getInstance().getString(R.string.reject, content.uname + " "));
                }
            }
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载退群的视图
     *******************************************/
    private View getLeaveGroupView(final int position, View convertView, ViewGroup parent) {
        BaseHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !TextUtils.equals(convertView.getTag().getClass().getName(), BaseHolder.class.getName())) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_base_group, null);
            viewHolder = new BaseHolder();
            initViews(viewHolder, convertView);
        } else {
            viewHolder = (BaseHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof LeaveGroupMsgContent) {
            LeaveGroupMsgContent leaveGroupMsgContent = (LeaveGroupMsgContent) content;

            // 绑定数据
            boolean enableContent = false;
            View.OnClickListener contentListener = null;
            boolean enableAvatar = false;
            View.OnClickListener avatarListener = null;

            if (leaveGroupMsgContent.isActive()) {
                if (!leaveGroupMsgContent.isMyself()) {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content.uid);

                    // 1、设置头像
                    bindUserAvatar(viewHolder, content);
                    enableAvatar = true;
                    avatarListener = this.anchorClickListener;

                    // 2、内容绑定
                    enableContent = true;
                    contentListener = this.letterChatClickListener;
                } else {
                    // 1、设置头像
                    bindGroupAvatar(viewHolder, content);
                    enableAvatar = false;
                    avatarListener = null;

                    // 2、内容绑定
                    enableContent = false;
                    contentListener = null;
                }
            } else {
                if (!leaveGroupMsgContent.isMyself()) {
                    viewHolder.contentLayout.setTag(content);
                    viewHolder.avatarView.setTag(content.uid);

                    // 1、设置头像
                    bindUserAvatar(viewHolder, content);
                    enableAvatar = true;
                    avatarListener = this.anchorClickListener;

                    // 2、内容绑定
                    enableContent = true;
                    contentListener = this.letterChatClickListener;
                } else {
                    // 1、设置头像
                    bindGroupAvatar(viewHolder, content);
                    enableAvatar = false;
                    avatarListener = null;

                    // 2、内容绑定
                    enableContent = false;
                    contentListener = null;
                }
            }

            bindContent(viewHolder, content, enableContent, contentListener, enableAvatar, avatarListener);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载建群的视图
     *******************************************/
    private View getCreateGroupView(final int position, View convertView, ViewGroup parent) {
        BaseHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !TextUtils.equals(convertView.getTag().getClass().getName(), BaseHolder.class.getName())) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_base_group, null);
            viewHolder = new BaseHolder();
            initViews(viewHolder, convertView);
        } else {
            viewHolder = (BaseHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof CreateGroupMsgContent) {
            viewHolder.contentLayout.setTag(content);
            viewHolder.avatarView.setTag(content);

            // 绑定数据
            // 1、设置头像
            bindGroupAvatar(viewHolder, content);

            // 2、内容绑定
            bindContent(viewHolder, content, true, this.letterChatClickListener, true, this.letterChatClickListener);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 加载群卡片的视图
     *******************************************/
    private View getGroupCardView(final int position, View convertView, ViewGroup parent) {
        GroupCardHolder viewHolder = null;
        if (convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof GroupCardHolder)) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_group_card, null);
            viewHolder = new GroupCardHolder();
            initViews(viewHolder, convertView);

            viewHolder.goText = (TextView) convertView.findViewById(R.id.txt_go);
        } else {
            viewHolder = (GroupCardHolder) convertView.getTag();
        }

        final BaseNotificationMsgContent content = this.notices.get(position);
        if (content instanceof GroupCardMsgContent) {
            // Content and goText both carry the gid, so either opens the group info screen. The
            // avatar carries the uid.
            viewHolder.contentLayout.setTag(content.gid);
            viewHolder.avatarView.setTag(content.uid);

            // 绑定数据
            // 1、设置头像
            bindUserAvatar(viewHolder, content);

            // 2、内容绑定
            bindContent(viewHolder, content, true, this.groupInfoClickListener, true, this.anchorClickListener);

            viewHolder.goText.setTag(content.gid);
            viewHolder.goText.setOnClickListener(this.groupInfoClickListener);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    /*******************************************
     | 开启群资料页
     *******************************************/
    View.OnClickListener groupInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Accepts only a gid String tag; any other tag is ignored.
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                GroupInfoActivity.start(activity, (String) tag, 4);
            }
        }
    };

    /*******************************************
     | 开启群聊天
     *******************************************/
    View.OnClickListener letterChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Accepts only the notice itself as a tag. It builds a UserInfo of type 4 from gid,
            // gname and gavatar, so the chat opens the notice's group. Type 4 matches the key type
            // that bindGroupAvatar uses for groups.
            Object tag = v.getTag();
            if (tag != null && tag instanceof BaseNotificationMsgContent) {
                BaseNotificationMsgContent content = (BaseNotificationMsgContent) tag;
                UserInfo userInfo = new UserInfo();
                userInfo.userType = 4;
                userInfo.userId = content.gid;
                userInfo.userNickName = content.gname;
                userInfo.icon = content.gavatar;

                LetterChatAct.startChatWithFirst(
                        activity,
                        0,
                        userInfo,
                        5,
                        false);
            }
        }
    };

    /*******************************************
     | 开启AnchorAct
     *******************************************/
    View.OnClickListener anchorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Accepts only a uid String tag; any other tag is ignored.
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                AnchorAct.start(
                        activity,
                        (String) tag,
                        null,
                        15);
            }
        }
    };

    /*******************************************
     | 移动操作菜单的处理
     *******************************************/
    private SlidingMessageView slidingView = null;

    /**
     * Open means a menu view is recorded. The adapter tracks at most one open row. The result is a
     * boxed Boolean and is never null.
     */
    public final Boolean isSlidingViewOpen() {
        if (this.slidingView != null) {
            return true;
        }

        return false;
    }

    /**
     * Callers must check isSlidingViewOpen() first. With no open menu, slidingView is null and
     * close() would throw.
     */
    public final void closeSlidingView() {
        this.slidingView.close();
        this.slidingView = null;
    }

    @Override
    public final void onMenuOpened(View view) {
        // Remembers the opened row so that the next tap or slide elsewhere can close it.
        this.slidingView = (SlidingMessageView) view;
    }

    @Override
    public final void onSlidingProgress(SlidingMessageView view) {
        // Sliding a different row closes the menu already open. Sliding the open row itself leaves
        // it alone.
        if (isSlidingViewOpen() && this.slidingView != view) {
            closeSlidingView();
        }
    }
}
