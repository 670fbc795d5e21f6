/*
 * Shows drafts as rows with a cover, title and activity label, one page at a time, followed by a
 * single text row. setListData holds the whole list but shows only mItemCount rows, at most 30 at
 * first, and showMore raises that count as the activity scrolls. Taps on a row, its cover or its
 * delete button check the draft's compile status first, then show a toast, play the video through
 * Callback, delete the draft, or open edit or publish. removeItem and updateItemStatus let the
 * activity change one row by id. mClickAble blocks repeated row taps until the activity's onResume
 * turns it back on.
 */
package com.meicam.nvcheez.draft.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.model.PublishLaunchInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.util.ToastUtils;
import com.cmcm.util.UIUtil;
import com.meicam.nvcheez.draft.DraftManager;
import com.meicam.nvcheez.draft.activity.DraftListActivity;
import com.meicam.nvcheez.draft.model.DraftListModel;
import com.meicam.nvcheez.edit.EditLaunchInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class DraftListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built once in the constructor: no memory or disk caching, RGB_565 bitmaps, 3dp rounded
     * corners with a 300 ms fade, and the default background while loading, for an empty path, or
     * on failure.
     */
    private DisplayImageOptions options;
    private Activity mContext;
    private List<DraftListModel.DraftListBean> mList;
    private Callback mCallback;
    private final int TYPE_DRAFT = 0;
    private final int TYPE_TEXT = 1;
    /**
     * Number of draft rows currently shown, never more than mList.size(). When it is above zero,
     * one extra row at index mItemCount holds the text item.
     */
    private int mItemCount = 0;
    /**
     * Number of rows added per page by setListData and showMore.
     */
    private int mPageSize = 30;
    /**
     * Turned off once a row starts a jump, so a second tap cannot open another screen.
     */
    private boolean mClickAble = true;

    public DraftListAdapter(Activity context) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_bg_new);
        builder.showImageForEmptyUri(R.drawable.default_bg_new);
        builder.showImageOnFail(R.drawable.default_bg_new);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(false);
        builder.considerExifParams(true);
        builder = builder.bitmapConfig(Bitmap.Config.RGB_565);
        // The subclass adds a 300 ms fade-in after the rounded bitmap is drawn.
        builder.displayer(new RoundedBitmapDisplayer(DimenUtils.dpToPx(3f)) {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                super.display(bitmap, imageAware, loadedFrom);
                FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), 300);
            }
        });
        options = builder.build();

        this.mContext = context;
    }

    /**
     * Keeps a reference to the caller's list instead of a copy, so later removals here change that
     * list too. For example, 45 drafts give mItemCount 30, 10 drafts give 10, and null gives 0.
     */
    public void setListData(List<DraftListModel.DraftListBean> list) {
        mList = list;
        if (mList == null || mList.size() == 0) {
            mItemCount = 0;
        } else if (mList.size() >= mPageSize) {
            mItemCount = mPageSize;
        } else {
            mItemCount = mList.size();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The type comes from getItemViewType: TYPE_DRAFT builds a draft row, and any other value
        // builds the trailing text row.
        if (i == TYPE_DRAFT) {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_draft_list, viewGroup, false);
            return new DraftViewHolder(convertView);
        } else {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_draft_list_item_toast, viewGroup, false);
            return new TextViewHolder(convertView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Positions past the end of the list return here; the text row inside the list is skipped
        // by the instanceof check below.
        if( mList==null||mList.size()==0){
            return;
        }
        if (i >= mList.size()) {
            return;
        }
        if (viewHolder instanceof DraftViewHolder) {
            DraftViewHolder holder = (DraftViewHolder) viewHolder;
            DraftListModel.DraftListBean bean = mList.get(i);
            if (TextUtils.isEmpty(bean.getTitle())) {
                holder.draft_title.setText(mContext.getResources().getString(R.string.draft_item_default_title));
            } else {
                holder.draft_title.setText(bean.getTitle());
            }
            setDraftAction(holder.draft_action, bean.getActivityTitle());
            ImageLoader.getInstance().displayImage("file://" + bean.getCoverPath(), holder.draft_cover, options);
            // Listeners are set again on every bind, and they read the position at tap time
            // through getAdapterPosition.
            setClickListener(holder);
        }
    }

    private void setDraftAction(TextView draft_action, String activityTitle) {
        // An empty activity title shows the placeholder text and the unselected icon.
        boolean isEnable = !TextUtils.isEmpty(activityTitle);
        if(isEnable){
            draft_action.setText(activityTitle);
        }else {
            draft_action.setText(mContext.getString(R.string.drafts_action_null));
        }

        Drawable drawable = ContextCompat.getDrawable(mContext, isEnable? R.drawable.drafts_event_icn:R.drawable.drafts_event_icn_unselected);
        // setCompoundDrawables draws the drawable at its own bounds, so the bounds are set to its
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        draft_action.setCompoundDrawablePadding(DimenUtils.dpToPx(6f));
        draft_action.setCompoundDrawables(drawable, null, null, null);
    }

    private void setClickListener(final DraftViewHolder holder) {
        holder.draft_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mList ==null){
                    return;
                }
                // Each listener checks the list and position again, because the row may have moved
                // or been removed since it was bound.
                if (mList.size() <= holder.getAdapterPosition()) {
                    return;
                }
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                DraftListModel.DraftListBean bean = mList.get(holder.getAdapterPosition());
                if (mCallback != null && bean != null) {
                    // Status 1, 4097 or 2 shows a toast instead of playing. Otherwise the video
                    // plays only if its file exists, and nothing happens when it does not.
                    if(bean.getCompileStatus()==1){
                        showCompileStatus(mContext.getString(R.string.video_muxer_ing));
                    }else if(bean.getCompileStatus()==4097){
                        showCompileStatus(mContext.getString(R.string.video_publish_ing));
                    }else if(bean.getCompileStatus()==2){
                        showCompileStatus(mContext.getString(R.string.video_muxer_fail));
                    }else if(UIUtil.FileUtils.isFileExist(bean.getVideoPath())){
                        mCallback.clickOnCover(bean.getVideoPath());
                    }

                }
            }
        });
        holder.draft_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged before any check, so it is recorded even when the delete is
                // refused.
                reportshortsDraft(3);
                if( mList==null){
                    return;
                }
                if (mList.size() <= holder.getAdapterPosition()) {
                    return;
                }
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                DraftListModel.DraftListBean bean = mList.get(pos);

                if (bean  == null)
                {
                    return;
                }
                // A draft with status 4097 cannot be deleted; a toast is shown instead.
                if(bean.getCompileStatus()== 4097){
                    DraftListAdapter.this.showCompileStatus(mContext.getString(R.string.video_publish_ing));
                    return;
                }
                // The row leaves the list and the shown count drops with it. When the last shown
                // row goes, a full refresh also removes the text row, which notifyItemRemoved
                // alone would not.
                mList.remove(holder.getAdapterPosition());
                mItemCount--;
                if(mItemCount==0){
                    notifyDataSetChanged();
                }else {
                    notifyItemRemoved(holder.getAdapterPosition());
                }
                // The stored draft is removed through DraftManager only when a Callback is set.
                if(mCallback!=null){
                    mCallback.removeDraft(bean);
                    DraftManager.removeDraftLocal(bean.getId());
                }
                // Deleting the last draft closes the page with isClearDraft=true, and deleting the
                // first of several sets isChangeFirst. Both casts require mContext to be a
                // DraftListActivity.
                if(mList.size()==0){
                    ((DraftListActivity) mContext).setRequest(true);
                    mContext.finish();
                } else if(mList.size()>0){
                    if(pos==0){
                        ((DraftListActivity) mContext).setChangeFirst(true);
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mClickAble){
                    return;
                }
                // The tap is logged only while clicks are enabled, and before the list checks.
                reportshortsDraft(2);
                if( mList==null){
                    return;
                }
                if (mList.size() <= holder.getAdapterPosition()) {
                    return;
                }
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                DraftListModel.DraftListBean bean = mList.get(holder.getAdapterPosition());
                if (bean == null) {
                    return;
                }
                // Status 1 or lower shows the muxing toast, 4097 shows the publishing toast, and
                // any other status goes to handleJump.
                if(bean.getCompileStatus()<= 1){
                    showCompileStatus(mContext.getString(R.string.video_muxer_ing));
                }else if(bean.getCompileStatus()== 4097){
                    showCompileStatus(mContext.getString(R.string.video_publish_ing));
                }else{
                    handleJump(bean);
                }

            }
        });
    }

    private void reportshortsDraft(final int action) {
        new BaseTracerImpl("shorts_draft").set("action",action).report();
    }

    private void handleJump(DraftListModel.DraftListBean bean) {
        // Only a draft with an existing video file and status 3 goes to publish; every other case
        // goes back to edit.
        if(UIUtil.FileUtils.isFileExist(bean.getVideoPath())){
            if(bean.getCompileStatus()== 3){
                jumpToPublish(bean);
            }else{
                jumpToEdit(bean);
            }
        }else {
            jumpToEdit(bean);
        }
    }

    private void jumpToEdit(DraftListModel.DraftListBean bean) {
        // Sources -4100 and -4097 build the edit launch info and go to jumpToCapture. Source -4098
        // only turns clicks off, and any other source does nothing.
        switch (bean.getSourceFrom()) {
            case -4100:
            case -4097:
                mClickAble = false;
                EditLaunchInfo editInfo = EditLaunchInfo.getEditLaunchInfo("", 0, 1, 17000000, bean.getSourceFrom(), false, "", bean.getId(), "",null,null,null,null);
                jumpToCapture(bean, editInfo,null);
                break;
            case -4098:
                mClickAble = false;
                break;
        }
    }

    private void jumpToPublish(DraftListModel.DraftListBean bean) {
        EditLaunchInfo editInfo = EditLaunchInfo.getEditLaunchInfo("", 0, 1, 17000000, bean.getSourceFrom(), false, "",bean.getId(), "",null,null,null,null);
        PublishLaunchInfo info = PublishLaunchInfo.create(bean.getSourceFrom(),"","",bean.getId(),"",bean.getPublishLogPath());
        // Each handled source turns clicks off until onResume; -4099 opens the publish screen
        // directly with the draft id.
        switch (bean.getSourceFrom()) {
            case -4100:
            case -4097:
                mClickAble = false;
                jumpToCapture(bean, editInfo,info);
                break;
            case -4099:
                mClickAble = false;
                PublishShortVideoActivity.launch("danceOff", mContext, "", "", "", bean.getId(),bean.getSourceFrom());
                break;
            case -4098:
                mClickAble = false;
                break;
        }
    }

    private void jumpToCapture(DraftListModel.DraftListBean bean, EditLaunchInfo editInfo, PublishLaunchInfo publishInfo) {
    }

    private void showCompileStatus(String message) {
        ToastUtils.showToast(message);
    }

    @Override
    public int getItemViewType(int position) {
        // The row just after the last shown draft is the text row; for example, with mItemCount
        // 30, position 30 is TYPE_TEXT.
        return position == mItemCount ? TYPE_TEXT : TYPE_DRAFT;
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows at all; otherwise one extra row is added for the text item,
        // so 30 shown drafts give 31.
        if (mItemCount > 0) {
            return mItemCount + 1;
        } else {
            return mItemCount;
        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder {

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class DraftViewHolder extends RecyclerView.ViewHolder {

        TextView draft_action;
        ImageButton draft_delete;
        TextView draft_post;
        TextView draft_title;
        ImageView draft_cover;


        DraftViewHolder(@NonNull View itemView) {
            super(itemView);
            draft_action = itemView.findViewById(R.id.draft_action);
            draft_delete = itemView.findViewById(R.id.draft_delete);
            draft_post = itemView.findViewById(R.id.draft_post);
            draft_title = itemView.findViewById(R.id.draft_title);
            draft_cover = itemView.findViewById(R.id.draft_cover);
        }
    }

    /**
     * True while the loaded list still holds drafts that are not shown.
     */
    public boolean hasMore() {
        if (mList == null) {
            return false;
        }
        return mList.size() > mItemCount;
    }

    public void showMore() {
        if (!hasMore()) {
            return;
        }
        // For example, with 75 drafts and 30 shown, step is 45, so the count becomes 60; on the
        // next call step is 15, so it becomes 75.
        int step = mList.size() - mItemCount;
        if (step >= mPageSize) {
            mItemCount += mPageSize;
        } else {
            mItemCount = mList.size();
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list object passed to setListData, so whoever supplied that list sees it emptied
     * too.
     */
    public void clear() {
        if (mList != null) {
            if (mList.size() == 0) {
                return;
            }
            mList.clear();
            mItemCount = 0;
            notifyDataSetChanged();
        }
    }

    public void removeItem (String id){
        if(mList==null||mList.size()==0){
            return;
        }
        if(TextUtils.isEmpty(id)){
            return;
        }
        int pos = -1;
        // The match ignores case and stops at the first draft with that id.
        for (int i = 0; i < mList.size(); i++) {
            DraftListModel.DraftListBean bean = mList.get(i);
            if(id.equalsIgnoreCase(bean.getId())){
                pos = i;
                break;
            }
        }
        if(pos>=0){
            mList.remove(pos);
            // Only a shown row lowers the count and needs a notify; a draft past the shown page is
            // just dropped from the list.
            if (pos < mItemCount) {
                mItemCount--;
                if (mItemCount == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(pos);
                }
            }
        }


    }
    public void updateItemStatus(String id, int compileStatus, String editTitle, AddActRes addActRes) {
        if(mList==null||mList.size()==0){
            return;
        }
        if(TextUtils.isEmpty(id)){
            return;
        }
        int pos = -1;
        DraftListModel.DraftListBean bean;

        for (int i = 0; i < mList.size(); i++) {
            bean = mList.get(i);
            if(id.equalsIgnoreCase(bean.getId())){
                pos = i;
                break;
            }
        }
        if(pos>=0){
            bean = mList.get(pos);
            // Status 3 also sets action step 12289. The title and activity title are always
            // overwritten, and a null AddActRes sets an empty activity title.
            if(compileStatus== 3){
                bean.setActionStep(12289);
            }

            bean.setTitle(editTitle);
            bean.setActivityTitle(addActRes==null?"":addActRes.title);
            bean.setCompileStatus(compileStatus);
            notifyItemChanged(pos);
        }

    }

    public void setClickAble(boolean clickAble) {
        mClickAble = clickAble;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public interface Callback {
        void clickOnCover(String path);

        void removeDraft(DraftListModel.DraftListBean bean);
    }

}
