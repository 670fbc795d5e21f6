/*
 * Shows a group's profile screen: header image, tag, name and description, followed by a
 * role-dependent list of settings rows. Loading runs as a chain of handler messages: group info
 * (what 1), then members (what 2), then, for members, group prefs (what 3), with refreshUi drawing
 * the result. groupDetail is the shared state: the handler, refreshUi, the edit screens' results
 * and finish all read or replace it. finish always returns it to the caller as the "group" extra
 * with RESULT_OK.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.FollowManager;
import com.cmcm.letter.Presenter.GroupMemberManager;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.adapter.GroupInfoAdapter;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes matched in onActivityResult; each merges a different subset of fields from the
     * returned "group" extra. Only 11 is started from this class.
     */
    private static final int REQUEST_EDIT_INFO = 11;
    private static final int REQUEST_EDIT_INVITE = 13;
    private static final int REQUEST_TAG_INFO = 14;
    private static final int REQUEST_MEMBER_INFO = 12;
    private ImageView backButton;
    private ImageView editButton;
    private Activity activity;
    String groupId;
    private GroupInfoAdapter adapter;
    private ListView listView;
    private LowMemImageView headerImage;
    private TextView tagView;
    private TextView nameView;
    private TextView descView;
    private TextView dismissView;
    /**
     * Taken from the "source" extra, defaulting to 1, and reported to the tracer in onCreate.
     */
    private int source;
    View headerView;

    /**
     * Starts as an empty GroupDetailBo, so finish and onActivityResult have an object before
     * loading ends. The leave-group path sets it to null just before finishing.
     */
    GroupDetailBo groupDetail;
    private List<Integer> itemTypes = new ArrayList<>();
    private int page = 1;
    View titleLayout;

    // what: 1 = group info loaded, 2 = members loaded, 3 = group prefs loaded
    Handler handler = new Handler() {
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    // arg1 is the callback's err, and 1 means success. A non-empty member cache
                    // for this groupId skips the network and jumps straight to step 2 with arg1
                    // forced to 1.
                    if (message.arg1 == 1 && message.obj != null && message.obj instanceof GroupDetailBo) {
                        groupDetail = (GroupDetailBo) message.obj;
                        if (GroupMemberManager.getInstance().getMembers(groupId).size() > 0) {
                            groupDetail.mMemberList = GroupMemberManager.getInstance().getMembers(groupId);
                            Message obtain = Message.obtain();
                            obtain.obj = groupDetail;
                            obtain.what = 2;
                            obtain.arg1 = 1;
                            handler.sendMessage(obtain);
                            return;
                        }
                        final GroupInfoActivity groupInfoActivity = GroupInfoActivity.this;
                        GroupPresenter.getInstance();
                        // The first page of members is fetched for the detail just loaded.
                        // Whatever arrives, success or error, goes to case 2.
                        GroupPresenter.getGroupMembers(groupDetail, 1, new AsyncActionCallback() {
                            @Override
                            public final void onResult(int err, Object object) {
                                Message obtain = Message.obtain();
                                obtain.obj = object;
                                obtain.what = 2;
                                obtain.arg1 = err;
                                groupInfoActivity.handler.sendMessage(obtain);
                            }
                        });
                        return;
                    }
                    // Error code 4 is shown as a disbanded group. Every other failure shows the
                    // generic network toast and leaves the screen without data.
                    if (message.arg1 == 4) {
                        hideLoading();
                        showToast(R.string.group_disbanded);
                        return;
                    }
                    hideLoading();
                    showToast(R.string.network_unstable);
                    break;
                case 2:
                    hideLoading();
                    if (message.arg1 == 1 && message.obj != null && message.obj instanceof GroupDetailBo) {
                        groupDetail = (GroupDetailBo) message.obj;
                        // A negative role skips the prefs request and draws at once. Roles 0 and
                        // above wait for case 3 before drawing.
                        if (groupDetail.mRoleInGroup >= 0) {
                            GroupPresenter.getInstance();
                            GroupPresenter.getGroupPrefs(groupDetail, new AsyncActionCallback() {
                                @Override
                                public final void onResult(int result, Object obj) {
                                    final Message obtain = Message.obtain();
                                    obtain.obj = obj;
                                    obtain.what = 3;
                                    obtain.arg1 = result;
                                    handler.sendMessage(obtain);
                                }
                            });
                            return;
                        }
                        refreshUi();
                        break;
                    } else {
                        showToast(R.string.network_unstable);
                        break;
                    }
                case 3:
                    hideLoading();
                    // A failed prefs load still redraws, using the detail kept from case 2.
                    if (message.arg1 == 1) {
                        groupDetail = (GroupDetailBo) message.obj;
                    }
                    refreshUi();
                    break;
            }
        }
    };

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_group_info);
        // If the "gid" extra is absent, groupId is null and is passed on to the presenter
        // unchanged.
        groupId = getIntent().getStringExtra("gid");
        activity = this;
        source = getIntent().getIntExtra("source", 1);
        groupDetail = new GroupDetailBo();
        new BaseTracerImpl("shorts_fam007").put("source", source).report();

        listView = (ListView) findViewById(R.id.group_info_list);
        dismissView = (TextView) findViewById(R.id.group_info_dismiss);
        adapter = new GroupInfoAdapter(activity);
        titleLayout = findViewById(R.id.group_info_title_layout);

        backButton = (ImageView) findViewById(R.id.title_bar_left);

        backButton.setOnClickListener(this);
        editButton = (ImageView) findViewById(R.id.group_info_edit);

        headerView = LayoutInflater.from(activity).inflate(R.layout.group_info_header, null);
        headerImage = (LowMemImageView) headerView.findViewById(R.id.group_info_img);
        tagView = (TextView) headerView.findViewById(R.id.group_info_tag);
        nameView = (TextView) headerView.findViewById(R.id.group_info_name);
        descView = (TextView) headerView.findViewById(R.id.group_info_desc);
        // Makes the header image a square as wide as the screen.
        final ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
        layoutParams.width = DimenUtils.getScreenWidth();
        layoutParams.height = layoutParams.width;
        headerImage.setLayoutParams(layoutParams);

        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
            }

            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // The header's top becomes negative as it scrolls away.
                final int top = headerView.getTop();
                titleLayout.setVisibility(View.VISIBLE);
                // title bar fades in over the first 200px of header scroll
                final int abs = Math.abs(top);
                // Alpha is |top| / 200, capped at 1. A top of -50 gives 0.25, -300 gives 1.0, and
                // 0 keeps the title fully transparent. It is recomputed on every scroll callback.
                float alpha = 0.0f;
                if (abs != 0) {
                    if (abs > 200) {
                        alpha = 1.0f;
                    } else {
                        alpha = abs * 1.0f / 200.0f;
                    }
                }
                titleLayout.setAlpha(alpha);
            }
        });

        // Paired with requestRefresh in onDestroy.
        FollowManager.getInstance().startRequest();
        // The loading indicator is hidden by the handler in cases 1 through 3, depending on how
        // the chain ends.
        showLoading();
        GroupPresenter.getInstance();
        // Starts the load chain. The result is forwarded as a what-1 message with err in arg1 and
        // the detail in obj.
        GroupPresenter.getGroupInfo(groupId, new AsyncActionCallback() {
            public final void onResult(final int err, final Object object) {
                final Message obtain = Message.obtain();
                obtain.obj = object;
                obtain.what = 1;
                obtain.arg1 = err;
                handler.sendMessage(obtain);
            }
        });
    }

    /**
     * Redraws everything from groupDetail. It is called after loading and after each edit result,
     * so all of it must be safe to repeat. It returns early when groupDetail is null, as happens
     * after leaving the group.
     */
    private void refreshUi() {
        if (groupDetail == null) {
            return;
        }
        // Also caches the detail in the presenter and records its isDisturb flag under the group
        // user's id in LetterDispatcher.
        GroupPresenter.getInstance().cacheGroupDetail(groupDetail);
        LetterDispatcher.getInstance().putState(groupDetail.mGroupUserInfo.userId, groupDetail.isDisturb);
        // An empty icon leaves the current image in place. Otherwise the default cover is shown
        // while the icon loads.
        if (!TextUtils.isEmpty(groupDetail.mGroupUserInfo.icon)) {
            headerImage.loadImageWithCallback(groupDetail.mGroupUserInfo.icon, R.drawable.fam_defaule_cover, null);
        }
        // Only the first tag's name is shown.
        if (groupDetail.mTagList.size() > 0) {
            tagView.setVisibility(View.VISIBLE);
            // This local name refers to the same view as the field.
            final TextView tagView = GroupInfoActivity.this.tagView;
            GroupTagLocalConfig.getInstance();
            tagView.setText(GroupTagLocalConfig.getTagName(groupDetail.mTagList.get(0).id));
        } else {
            tagView.setVisibility(View.GONE);
        }

        // The role is stored on the edit button so onClick can read it back. The tag is set before
        // the click listener on the next lines, so a click always finds it.
        editButton.setTag(groupDetail.mRoleInGroup);
        nameView.setText(groupDetail.mGroupUserInfo.userNickName);
        descView.setText(groupDetail.mGroupDesc);
        if (groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_OWNER) {
            editButton.setImageResource(R.drawable.mine_editor);
        } else {
            editButton.setImageResource(R.drawable.icon_group_report);
        }
        editButton.setOnClickListener(this);

        // Only strangers see the apply button, which opens GroupApplyActivity.
        if (groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_STRANGER) {
            dismissView.setVisibility(View.VISIBLE);
            dismissView.setOnClickListener(this);
        } else {
            dismissView.setVisibility(View.GONE);
        }
        itemTypes.clear();

        adapter.groupDetail = groupDetail;
        // Builds the ordered row types for the adapter. Row 1 is always present and row 2 needs a
        // role of 0 or more. Role 0 then adds 3, 4, 6, 5, and roles 1 or 2 add 6, 5. For example,
        // role 1 gives [1, 2, 6, 5], while a negative role gives [1].
        itemTypes.add(1);
        if (groupDetail.mRoleInGroup >= 0) {
            itemTypes.add(2);
        }
        if (groupDetail.mRoleInGroup == 0) {
            itemTypes.add(3);
            itemTypes.add(4);
            itemTypes.add(6);
            itemTypes.add(5);
        } else if (groupDetail.mRoleInGroup == 1 || groupDetail.mRoleInGroup == 2) {
            itemTypes.add(6);
            itemTypes.add(5);
        }

        // Run when the adapter reports the user has left the group. Local data is updated in
        // order: messages are marked read, the group is left, and its messages are cleared. Only
        // then does the main thread null groupDetail and finish, so the result's "group" extra is
        // null in this case.
        adapter.finishListener = new GroupInfoAdapter.GroupFinishListener() {
            @Override
            public void onFinish() {
                DataController.getInstance().markMessagesRead(new ArrayList<String>(Collections.singletonList(groupId)), true, null);
                DataController.getInstance().leaveGroup(groupId);
                DataController.getInstance().clearGroupMessages(groupId);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        groupDetail = null;
                        finish();
                    }
                });
            }
        };
        // The adapter's list is refilled in place rather than replaced. notifyDataSetChanged then
        // redraws the rows.
        adapter.itemTypes.clear();
        adapter.itemTypes.addAll(itemTypes);
        adapter.notifyDataSetChanged();

    }

    public static void start(final Context context, final String groupId, final int source) {
        final Intent intent = new Intent();
        intent.setClass(context, GroupInfoActivity.class);
        intent.putExtra("gid", groupId);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * Uses a fixed source of 3 and request code 203. The caller receives the "group" extra that
     * finish puts in the result.
     */
    public static void startForResult(final Activity activity, final String groupId) {
        final Intent intent = new Intent();
        intent.setClass(activity, GroupInfoActivity.class);
        intent.putExtra("gid", groupId);
        intent.putExtra("source", 3);
        activity.startActivityForResult(intent, 203);
    }

    /**
     * Every exit, including the back button, reports RESULT_OK with the current detail. The caller
     * cannot tell a plain back press from an edit.
     */
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("group", groupDetail);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_info_dismiss:
                GroupApplyActivity.launch(activity, groupId);
                break;
            case R.id.title_bar_left:
                finish();
                break;
            case R.id.group_info_edit:
                // This cast relies on the role tag set in refreshUi.
                int role = (Integer) v.getTag();
                if (role == GroupDetailBo.ROLE_GROUP_OWNER) {
                    // Owners open the editor, whose result comes back under REQUEST_EDIT_INFO.
                    // Everyone else gets the report dialog.
                    GroupInfoEditActivity.start(activity, groupId, REQUEST_EDIT_INFO);
                } else {
                    DialogUtils.createReportDialog(activity, 4, false, new AsyncActionCallback() {
                        @Override
                        public void onResult(int err, Object data) {
                            // err 1 means the dialog was confirmed and data holds the reason
                            // string passed on to complainGroup.
                            if (err == 1) {
                                String reason = (String) data;
                                GroupPresenter.getInstance();
                                GroupPresenter.complainGroup(groupId, reason, new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int err, Object data) {
                                        if (err == 1) {
                                            // Posting keeps the toast on the main thread, whatever
                                            // thread the complaint callback runs on.
                                            MainThreadHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    GroupInfoActivity.this.showToast(R.string.report_submit);
                                                }
                                            });
                                        }
                                    }
                                });

                            }
                        }
                    }).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the icon, nickname and description are copied from the edited copy. Everything else
        // in groupDetail, including role and members, is kept.
        if (requestCode == REQUEST_EDIT_INFO && resultCode == Activity.RESULT_OK) {
            GroupDetailBo parcelableExtra = data.getParcelableExtra("group");
            groupDetail.setGroupIcon(parcelableExtra.mGroupUserInfo.icon);
            groupDetail.setGroupNickName(parcelableExtra.mGroupUserInfo.userNickName);
            groupDetail.mGroupDesc = parcelableExtra.mGroupDesc;
            refreshUi();
        } else if (requestCode == REQUEST_MEMBER_INFO && resultCode == Activity.RESULT_OK) {
            GroupDetailBo parcelableExtra = data.getParcelableExtra("group");
            groupDetail.mMemberList = parcelableExtra.mMemberList;
            groupDetail.memberCount = parcelableExtra.memberCount;
            groupDetail.isFinalPage = parcelableExtra.isFinalPage;
            // The member list is cached only for members, and only when isFinalPage marks it as
            // complete. This is the cache case 1 checks to skip the member request.
            if (groupDetail.mRoleInGroup >= 0 && groupDetail.isFinalPage) {
                GroupMemberManager.getInstance().putMembers(groupDetail.mGroupUserInfo.userId, groupDetail.mMemberList);
            }
            refreshUi();
        } else if (requestCode == REQUEST_EDIT_INVITE && resultCode == Activity.RESULT_OK) {
            GroupDetailBo parcelableExtra = data.getParcelableExtra("group");
            // Only the invite policy is taken from the returned copy.
            groupDetail.invitepolicy = parcelableExtra.invitepolicy;
            refreshUi();
        } else if (requestCode == REQUEST_TAG_INFO && resultCode == Activity.RESULT_OK) {
            GroupDetailBo parcelableExtra = data.getParcelableExtra("group");
            // The returned tag list replaces the current one, and refreshUi then shows its first
            // entry.
            groupDetail.mTagList = parcelableExtra.mTagList;
            refreshUi();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FollowManager.getInstance().requestRefresh();
    }
}
