/*
 * Lets the user pick tags for a group from a two-level catalogue loaded through GroupPresenter,
 * and saves each pick right away. onCreate requests the catalogue; the reply is posted as message
 * 202, which marks the group's current tags and builds GroupTagExpandableAdapter. Tapping a child
 * tag toggles it, and selecting one clears every tag with a different id. The adapter then reports
 * the selection through tagCallBack, which sends an update whenever the selection differs from the
 * group's tags. The update reply comes back as message 201, after which the screen goes back, and
 * finish reports whether the tags changed.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.BO.GroupTagInfo;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupTagAct extends BaseActivity implements View.OnClickListener {
    private ExpandableListView listView;
    private GroupTagExpandableAdapter adapter;
    private GroupDetailBo group;
    /**
     * The group's tag list as it was before the last sent update. It is put back into group on
     * failure and compared with the current list in finish.
     */
    private List<GroupTagInfo> originalTags;
    /**
     * True once an update has been sent, so finish() can tell a sent update from none.
     */
    private boolean tagsSent = false;
    private View progressView;
    private boolean loading = false;

    @Override
    public void onClick(View v) {

    }

    /**
     * The catalogue from the last successful load: each entry holds a parent tag in info and its
     * child tags in children. The adapter shares this list, so selection flags it sets are visible
     * here.
     */
    private List<GroupTagLocalConfig.GroupTagExpandableInfo> expandableInfos = null;

    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped once isFinish2() is true, so no views are touched then.
            if (isFinish2()) {
                return;
            }
            // 201 is the reply to the tag update. On any errCode other than 1, the previous tag
            // list is restored and a toast is shown; either way the screen then goes back.
            if (msg.what == 201) {
                if (msg.arg1 != 1) {
                    group.mTagList = originalTags;
                    Toast.makeText(GroupTagAct.this, R.string.group_tag_update_fail, Toast.LENGTH_LONG).show();
                }
                hideLoading();
                hideProgress();
                onBackPressed();
                return;
            }
            if (msg.what == 202) {
                // 202 is the catalogue reply. The list is used only when errCode is 1 and obj is a
                // List; otherwise only the progress is hidden and no adapter is set.
                if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof List) {
                    expandableInfos = (List<GroupTagLocalConfig.GroupTagExpandableInfo>) msg.obj;
                    GroupTagLocalConfig.getInstance();
                    // Stores the loaded catalogue in GroupTagLocalConfig's static groupTags, so it
                    // is shared beyond this activity.
                    GroupTagLocalConfig.groupTags = expandableInfos;
                    if (group != null && group.mTagList != null) {
                        // Marks the group's existing tags before the adapter is built, so
                        // initAdapter can expand the first group that holds one.
                        applySelection(expandableInfos, group.mTagList);
                    }
                    initAdapter();
                }
                hideLoading();
                hideProgress();
            }
        }
    };

    public static void start(Activity activity, GroupDetailBo group) {
        // Does nothing unless the activity, the group, its mGroupUserInfo and a non-empty userId
        // are all present.
        if ((activity == null) || (group == null) ||
                (group.mGroupUserInfo == null) || TextUtils.isEmpty(group.mGroupUserInfo.userId)) {
            return;
        }
        Intent intent = new Intent(activity, GroupTagAct.class);
        intent.putExtra("group_info", group);
        // Request code 14 lets the caller match the result set in finish.
        activity.startActivityForResult(intent, 14, null);
    }

    public static class ViewHolder {
        /**
         * usage:
         * ViewHolder.<View>findViewCached(view, R.id.xxx);
         * could cached view
         */
        public static <T extends View> T findViewCached(View view, int id) {
            // Keeps a SparseArray of found views in the view's tag, keyed by id, so each id goes
            // through findViewById once per view. The view's tag must be unset or already such an
            // array, or the cast fails.
            SparseArray<View> viewCache = (SparseArray
                    <View>) view.getTag();
            if (viewCache == null) {
                viewCache = new SparseArray<>();
                view.setTag(viewCache);
            }
            View v = viewCache.get(id);
            if (v == null) {
                v = view.findViewById(id);
                // A view that is not found is stored as null, so it is looked up again on the next
                // call.
                viewCache.put(id, v);
            }
            return (T) v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = true;
        setContentView(R.layout.act_group_tag);
        group = getIntent().getParcelableExtra("group_info");
        findViewById(com.cm.crash.R.id.title);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.right_button).setVisibility(View.GONE);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.action_group_tag);
        titleView.setVisibility(View.VISIBLE);
        TextView topTextRight = (TextView) findViewById(R.id.top_text_right);
        topTextRight.setVisibility(View.GONE);
        findViewById(R.id.root).setClickable(false);
        listView = (ExpandableListView) findViewById(R.id
                .group_tag_list);
        listView.setChildIndicator(null);
        progressView = findViewById(R.id.progress_wait);
        // The progress stays visible until the catalogue reply is handled, whether or not the load
        // succeeded.
        progressView.setVisibility(View.VISIBLE);
        GroupPresenter.getInstance().getGroupTags(new AsyncActionCallback() {
            @Override
            public final void onResult(int errCode, Object obj) {
                if (isFinish2()) {
                    return;
                }
                // Hands the reply to handler as message 202, so the list is built on the handler's
                // thread.
                Message msg = handler.obtainMessage(202);
                msg.arg1 = errCode;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
    }

    private GroupTagExpandableAdapter.IGroupTagCallBack tagCallBack = new GroupTagExpandableAdapter.IGroupTagCallBack() {
        @Override
        public void onTagsChanged(List<GroupTagInfo> tags) {
            // Compares with the group's current tags by id and in order. If both are empty (null
            // counts as empty) or the lists are equal, nothing is sent.
            List<GroupTagInfo> originalTags = group.mTagList;
            if ((originalTags == null || originalTags.size() == 0) && (tags == null || tags.size() == 0)) {
                return;
            }
            boolean equal = false;
            // The size check before the loop also keeps the index in range for both lists.
            if (originalTags != null && tags != null && originalTags.size() > 0 && originalTags.size() == tags.size()) {
                equal = true;
                for (int i = 0; i < originalTags.size(); i++) {
                    GroupTagInfo originalTag = originalTags.get(i);
                    GroupTagInfo tag = tags.get(i);
                    if (originalTag.id != tag.id) {
                        equal = false;
                        break;
                    }
                }
            }
            if (equal) {
                return;
            }
            showLoading();
            // Saves the old list for rollback and for finish, then sets the new list on group
            // before the group is handed to updateGroupInfo.
            GroupTagAct.this.originalTags = group.mTagList;
            tagsSent = true;
            group.mTagList = tags;
            GroupPresenter.getInstance().updateGroupInfo(group, null, new AsyncActionCallback() {
                @Override
                public void onResult(int errCode, Object param) {
                    if (isFinish2()) {
                        return;
                    }
                    Message msg = handler.obtainMessage(201);
                    msg.arg1 = errCode;
                    msg.obj = param;
                    handler.sendMessage(msg);
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        loading = false;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("group", this.group);

        List<GroupTagInfo> tmpTags = originalTags;
        List<GroupTagInfo> tags = group.mTagList;
        // changed is true only when an update was sent and the tag ids before and after differ
        // in count or in order (null counts as empty). With no update sent, it is false.
        int oldSize = tmpTags == null ? 0 : tmpTags.size();
        int newSize = tags == null ? 0 : tags.size();
        boolean changed = tagsSent && oldSize != newSize;
        // 2个列表都不空
        if (tagsSent && !changed && oldSize > 0) {
            // Compare every id in order.
            for (int i = 0; i < oldSize; i++) {
                // Indexing tags is in range here because changed is still false only when the
                // sizes match.
                if (tmpTags.get(i).id != tags.get(i).id) {
                    changed = true;
                    break;
                }
            }
        }
        // kid is 1 for a change and 2 otherwise. After a failed update, mTagList was restored to
        // originalTags, so the ids match and kid is 2.
        new BaseTracerImpl("shorts_fam010").setShort("kid", (short)(changed ? 1 : 2)).report();
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets each child's isSelected to whether list holds a tag with the same id, and each parent's
     * to whether any of its children is selected; children missing from list are cleared. For
     * example, with list [id 7] only children with id 7 stay selected, along with their parents.
     * Each entry's info must not be null.
     */
    public static void applySelection(List<GroupTagLocalConfig
            .GroupTagExpandableInfo> groupTagExpandableInfos, List<GroupTagInfo> list) {
        if (groupTagExpandableInfos == null || list == null) {
            return;
        }
        for (GroupTagLocalConfig.GroupTagExpandableInfo info : groupTagExpandableInfos) {
            List<GroupTagInfo> children = info.children;
            GroupTagInfo parent = info.info;
            boolean groupSelected = false;
            if (children != null) {
                for (GroupTagInfo child : children) {
                    boolean selected = false;
                    if (child != null && list != null) {
                        Iterator<GroupTagInfo> itr = list.iterator();
                        while (itr.hasNext()) {
                            GroupTagInfo selectedItem = itr.next();
                            if (selectedItem.id == child.id) {
                                selected = true;
                                break;
                            }
                        }
                    }
                    child.isSelected = selected;
                    groupSelected |= child.isSelected;
                }
            }
            parent.isSelected = groupSelected;
        }
    }

    /**
     * Gathers the selected child tags in catalogue order, group by group and then child by child;
     * parent flags are ignored. Returns an empty list, never null, when nothing is selected or the
     * catalogue is null.
     */
    public static List<GroupTagInfo> collectSelected(List<GroupTagLocalConfig
            .GroupTagExpandableInfo> groupTagExpandableInfos) {
        List<GroupTagInfo> selectedList = new ArrayList<>();
        if (groupTagExpandableInfos != null) {
            for (GroupTagLocalConfig.GroupTagExpandableInfo groupInfo : groupTagExpandableInfos) {
                List<GroupTagInfo> children = groupInfo.children;
                if (children != null) {
                    for (GroupTagInfo tagInfo : children) {
                        if (tagInfo.isSelected) {
                            selectedList.add(tagInfo);
                        }
                    }
                }
            }
        }
        return selectedList;
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void initAdapter() {
        // The adapter gets the same catalogue list and tagCallBack, so its toggles land in
        // expandableInfos and go through the update path in tagCallBack.
        adapter = new GroupTagExpandableAdapter(this, group, expandableInfos);
        adapter.callBack = tagCallBack;
        listView.setAdapter(adapter);
        if (expandableInfos != null) {
            for (int i = 0; i < expandableInfos.size(); i++) {
                GroupTagLocalConfig.GroupTagExpandableInfo info = expandableInfos.get(i);
                // expand only the first group that contains a selected tag
                if (info.info != null && info.info.isSelected) {
                    listView.expandGroup(i);
                    return;
                }
            }
        }
    }

    public static class GroupTagExpandableAdapter extends BaseExpandableListAdapter implements View
            .OnClickListener {
        private List<GroupTagLocalConfig.GroupTagExpandableInfo> expandableInfos;
        private Context context;
        private GroupDetailBo group;

        public GroupTagExpandableAdapter(Context activity, GroupDetailBo group, List<GroupTagLocalConfig
                .GroupTagExpandableInfo> expandableInfos) {
            context = activity;
            this.group = group;
            this.expandableInfos = expandableInfos;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are reported as not stable; getGroupId and getChildId derive them from name hash
            // codes.
            return false;
        }


        @Override
        public int getGroupCount() {
            return expandableInfos != null ? expandableInfos.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            GroupTagLocalConfig.GroupTagExpandableInfo expandableInfo = expandableInfos.get
                    (groupPosition);
            return expandableInfo != null && expandableInfo.children != null ? expandableInfo
                    .children.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return expandableInfos.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            GroupTagLocalConfig.GroupTagExpandableInfo expandableInfo = expandableInfos.get
                    (groupPosition);
            return expandableInfo != null && expandableInfo.children != null ? expandableInfo
                    .children.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            GroupTagLocalConfig.GroupTagExpandableInfo expandableInfo = expandableInfos.get(groupPosition);
            // Uses the hash code of the parent tag's name when the name is set, and otherwise the
            // hash code of the info object itself.
            return (expandableInfo != null && expandableInfo.info != null && !TextUtils.isEmpty(expandableInfo.info.name))
                    ? expandableInfos.get(groupPosition).info.name.hashCode()
                    : expandableInfos.get(groupPosition).info.hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            GroupTagInfo groupTagInfo = expandableInfos.get(groupPosition).children.get(childPosition);
            // A child without a name gets id 0.
            return (groupTagInfo != null && !TextUtils.isEmpty(groupTagInfo.name))
                    ? groupTagInfo.name.hashCode() : 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            View convertView = view;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.group_tag_item_parent,
                        null);
            }
            GroupTagLocalConfig.GroupTagExpandableInfo expandableInfo = expandableInfos.get(groupPosition);

            // Subviews are found through findViewCached, so recycled rows skip findViewById.
            TextView titleView = (TextView) ViewHolder.findViewCached(convertView, R.id.group_tag_parent_name);
            titleView.setText(expandableInfo.info.name);

            ImageView groupIcon = ViewHolder.findViewCached(convertView, R.id.group_tag_parent_icon);
            if (groupIcon != null) {
                groupIcon.setImageResource(isExpanded ? R.drawable.group_tag_up : R.drawable.group_tag_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View view, ViewGroup parent) {
            View convertView = view;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.group_tag_item_child,
                        null);
            }
            GroupTagInfo info = expandableInfos.get(groupPosition).children.get(childPosition);
            TextView childNameView = (TextView) ViewHolder
                    .findViewCached(convertView, R.id.group_tag_child_name);
            childNameView.setText(info.name);
            View childRootView = ViewHolder.findViewCached(convertView, R.id.group_tag_child_root);
            // The tag object is stored on the clickable root so onClick knows which tag was
            // tapped.
            childRootView.setTag(info);
            childRootView.setOnClickListener(this);

            ImageView childSelectedIcon = (ImageView) ViewHolder.findViewCached(convertView, R.id.group_tag_child_icon);
            childSelectedIcon.setVisibility(info.isSelected ? View.VISIBLE : View.GONE);

            View childDividerView = ViewHolder.findViewCached(convertView, R.id.group_tag_child_divider);
            // The divider is hidden under the last child of each group.
            childDividerView.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
            return convertView;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_tag_child_root:
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof GroupTagInfo) {
                        GroupTagInfo info = (GroupTagInfo) tag;
                        if (info != null) {
                            // Toggles the tapped tag. Selecting it runs applySelection with just
                            // this tag, which clears every tag with another id. For example, if
                            // the group has tags [B] and the user taps A: A is selected, B is
                            // cleared, the collected list is [A], which differs, so an update is
                            // sent.
                            info.isSelected = !info.isSelected;
                            if (info.isSelected) {
                                List<GroupTagInfo> selectItem = new ArrayList<>();
                                selectItem.add(info);
                                GroupTagAct.applySelection(expandableInfos, selectItem);
                            }
                        }
                        // The full selection is collected and reported even after a deselect.
                        // Deselecting the only selected tag reports an empty list, which is sent
                        // when the group had tags.
                        List<GroupTagInfo> selectedList = GroupTagAct.collectSelected(expandableInfos);
                        if (callBack != null) {
                            callBack.onTagsChanged(selectedList);
                        }
                    }
                    break;
                case R.id.group_tag_parent_icon:
                    break;
                default:
                    break;
            }
        }

        /**
         * Set by initAdapter; while it is null, taps only change the flags.
         */
        public IGroupTagCallBack callBack;

        public interface IGroupTagCallBack {
            void onTagsChanged(List<GroupTagInfo> groupTagInfos);
        }
    }
}
