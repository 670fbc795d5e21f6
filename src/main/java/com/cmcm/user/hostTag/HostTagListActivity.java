/*
 * Shows every tag available for a host as a flowing set of clickable chips, lets the user pick up
 * to three, and sends the choice to the server. onCreate wires the title bar and the save button,
 * then requests the tag list. The reply is posted to the main thread and passed to onTagsLoaded,
 * which marks the tags saved earlier for this host and account and draws them through HostTagView.
 * Clicks come back from HostTagView as positions into the tags list; they update selectedTags and
 * the selected flags, then redraw the whole layout. Saving stores the ids locally only after the
 * server answers with code 1.
 */
package com.cmcm.user.hostTag;

import com.cmcm.view.FlowHostTagLayout;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.hostTag.model.HostTagMessage;
import com.cmcm.user.hostTag.model.TagModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

public class HostTagListActivity extends BaseActivity implements HostTagControl.HostTagAllListCallBcck, HostTagView.HostTagAllListCallBack {
    /**
     * Holds the selected tags in the order they were picked, so index 0 is the oldest and is the
     * one dropped when a fourth is chosen.
     */
    List<TagModel> selectedTags;
    String selectedTagIds = "";
    // 主播Id取自 intent 的 uid，userId 取自 intent 的 vid
    String hostId;
    String userId;
    private HostTagView tagView;
    private List<TagModel> tags;
    private FlowHostTagLayout tagLayout;
    private TextView saveButton;

    /**
     * An empty or null uid starts nothing, because the uid becomes the host id the whole screen
     * works on.
     */
    public static void launch(Context context, String uid, String vid) {
        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            intent.putExtra("vid", vid);
            intent.setClass(context, HostTagListActivity.class);
            context.startActivity(intent);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_host_tag_list);
        findViewById(com.cm.crash.R.id.title);
        // 点击后关闭页面
        findViewById(2131298962).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HostTagListActivity.this.finish();
            }
        });
        findViewById(R.id.iv_more).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.host_tag_title);
        findViewById(R.id.tv_title).setVisibility(View.VISIBLE);

        saveButton = (TextView) findViewById(R.id.tv_suggest_save);
        saveButton.setText(R.string.host_tag_save);
        saveButton.setVisibility(View.VISIBLE);
        tagLayout = (FlowHostTagLayout) findViewById(R.id.warpLinearLayout);

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled while nothing is selected. This check also keeps the
                // substring(1, ...) calls below from running on an empty string.
                if (selectedTags != null && selectedTags.size() > 0) {
                    String tagNames = "";
                    selectedTagIds = "";
                    for (TagModel tm : selectedTags) {
                        // Each id gets a leading comma, which is cut below: ids "3","9" give
                        // ",3,9" and then "3,9". Appending starts from an empty string.
                        selectedTagIds += "," + tm.tagId;
                        tagNames += "," + tm.tagName;
                    }
                    selectedTagIds = selectedTagIds.substring(1, selectedTagIds.length());
                    tagNames = tagNames.substring(1, tagNames.length());

                    HostTagControl.getInstance();
                    HostTagMessage.SetTagMessage setTagMessage = new HostTagMessage.SetTagMessage(userId,
                            hostId, selectedTagIds, new AsyncActionCallback() {
                                @Override
                                public void onResult(int errCode, Object extra) {
                                    // Only a successful reply stores the ids locally and clears
                                    // the show flag, so the next visit preselects these tags.
                                    if (errCode == 1) {
                                        HostTagControl tagControl = HostTagControl.getInstance();
                                        String tagIds = selectedTagIds;
                                        tagControl.saveTags(tagIds, hostId);
                                        ConfigManager configManager = ConfigManager.getInstance();
                                        configManager.saveBoolean(AccountManager.getInstance().getUid() + "config_host_tag_isshow" + hostId, false);
                                    }
                                }
                            });
                    HttpManager.getInstance().add(setTagMessage);

                    ConfigManager configManager = ConfigManager.getInstance();
                    // The show flag defaults to true and is read right after the request is
                    // queued, not after its reply. While it is true, the chosen tag names are
                    // posted on the event bus.
                    if (configManager.getBoolean(AccountManager.getInstance().getUid() + "config_host_tag_isshow" + hostId, true)) {
                        InteractHostTagContent content = new InteractHostTagContent(tagNames
                                , (AccountManager.getInstance().getCurrentAccount().headImgUrl)
                                , (AccountManager.getInstance().getCurrentAccount().nickName)
                                , AccountManager.getInstance().getUid()
                                , userId
                                , (AccountManager.getInstance().getCurrentAccount().is_verified)
                        );
                        content.setIsMine(true);
                        EventBus.getDefault().post(content);
                    }

                    new BaseTracerImpl("shorts_broadcaster_tag").putString("userid2", AccountManager.getInstance().getUid()).putString("broadcasterid", hostId).putString("liveid2", userId).putInt("tagnum", selectedTags.size()).report();

                    // The screen closes right after queuing the request, without waiting for the
                    // server reply.
                    finish();
                    return;
                }
            }
        });

        // Must exist before any reply or click arrives, because renderTags and onTagClicked add to
        // it directly.
        this.selectedTags = new ArrayList<>();
        this.tagView = new HostTagView();

        hostId = getIntent().getStringExtra("uid");
        userId = getIntent().getStringExtra("vid");

        HostTagControl.getInstance();
        HostTagMessage.GetTagListMessage getTagListMessage = new HostTagMessage.GetTagListMessage(hostId, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object extra) {
                if (errCode == 1) {
                    final ArrayList arrayList = (ArrayList) extra;

                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HostTagListActivity.this.onTagsLoaded(arrayList);
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(getTagListMessage);

        // HostTagView calls onTagClicked through this listener, so it must be set before any chip
        // can be clicked.
        this.tagView.listener = this;
    }

    // 标签列表加载成功后的回调
    @Override
    public void onTagsLoaded(List<TagModel> tags) {
        // A null list leaves this.tags as an empty list and draws nothing.
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }

        if (tags != null) {
            this.tags = tags;
            renderTags();
        }
    }

    private void renderTags() {
        HostTagControl tagControl = HostTagControl.getInstance();
        String loadTags = tagControl.loadTags(hostId);
        if (!loadTags.isEmpty()) {
            // The saved string is split on commas and each tag id is matched exactly: a saved
            // "3,9" marks the tags with ids "3" and "9".
            List<String> asList = Arrays.asList(loadTags.split(","));
            for (TagModel tagModel : this.tags) {
                // 标签的id在已保存的选中列表中
                if (asList.contains(tagModel.tagId)) {
                    // 那这里就操作它选中false->true
                    tagModel.selected = true;
                    // 该标签对象添加到三个数对象里
                    selectedTags.add(tagModel);
                }
            }
        }
        // Runs before drawing so the button is enabled when saved tags were found.
        updateSaveButton();

        // 选中的用实心样式(1)添加到标签层中，未选中的用描边样式(2)
        for (int i = 0; i < this.tags.size(); i++) {
            if (this.tags.get(i).selected) {
                this.tagView.addTagView(this.tags.get(i), 1, this.tagLayout, this);
            } else {
                this.tagView.addTagView(this.tags.get(i), 2, this.tagLayout, this);
            }
        }
    }

    // 标签层中 点击监听事件
    @Override
    public void onTagClicked(int position) {
        TagModel tagModel = this.tags.get(position);
        if (tagModel.selected) { // 当点击的标签是选中状态
            // Deselecting removes the model by equals; the selected flag itself is flipped further
            // down.
            if (selectedTags.contains(tagModel)) {
                selectedTags.remove(tagModel);
            }
        } else {  //当前该标签时未选中状态，则选中该标签并添加到三个数对象中（总共不能大于三个）
            if (selectedTags.size() >= 3) {  // 已满三个时移除最早选中的
                TagModel nct = selectedTags.get(0);
                for (TagModel tm : this.tags) {
                    // The oldest pick is matched by id, ignoring case, to clear its flag before it
                    // leaves selectedTags. For example, with picks A, B, C and a click on D, A is
                    // cleared and removed, which leaves B, C, D.
                    if (tm.tagId.equalsIgnoreCase(nct.tagId)) {
                        tm.selected = false;
                    }
                }
                selectedTags.remove(0);
            }

            selectedTags.add(tagModel);
        }

        tagModel.selected = !tagModel.selected;  // 本类的集合对象中改变选中标识
        HostTagView hostTagView = this.tagView;
        List<TagModel> list = this.tags;
        ViewGroup viewGroup = this.tagLayout;
        // 标签层中 重新刷一下
        viewGroup.removeAllViews();
        hostTagView.viewCount = 0;
        for (TagModel tm : list) {
            if (tm.selected) {
                hostTagView.addTagView(tm, 1, viewGroup, this);
            } else {
                hostTagView.addTagView(tm, 2, viewGroup, this);
            }
        }

        updateSaveButton();
    }

    private void updateSaveButton() {
        // Disables the button and gives it a different text color while no tag is selected.
        if (selectedTags == null || selectedTags.size() <= 0) {
            this.saveButton.setEnabled(false);
            this.saveButton.setTextColor(Color.parseColor("#4DFFFFFF"));
            return;
        }
        this.saveButton.setEnabled(true);
        this.saveButton.setTextColor(Color.WHITE);
    }
}
