/*
 * Shows an empty-state card in a profile list, inflated from item_anchor_no_items for both the
 * ListView getView path and the RecyclerView path. getView only inflates or reuses the view and
 * records the card data. Title, button visibility, background and padding are applied only in
 * bindViewHolder. There, ownProfile picks the title and whether the shoot button shows, and
 * paddingTop sets the top padding. Activity info set through setAddActRes turns the background
 * white and makes button clicks build a dialog with the activity source.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;

public class PersonalEmptyItemCard extends BaseCard {
	//添加活动信息
	private AddActRes addActRes = null;
	/**
	 * True shows the action button and the own-profile title; false hides the button and uses the
	 * title for someone else's profile.
	 */
	public boolean ownProfile;
	/**
	 * Applied as top padding, in pixels, on every bindViewHolder call.
	 */
	public int paddingTop = 0;

	@Override
    public View getView(final int position, View convertView, String currentUid, final Context context) {
		View result;
		EmptyViewHolder holder;
		// A convertView is reused only when its plain tag is an EmptyViewHolder; otherwise a new
		// view is inflated and its holder is stored as that tag.
		if (convertView != null && convertView.getTag() instanceof EmptyViewHolder){//复用view
			result = convertView;
			holder = (EmptyViewHolder) convertView.getTag();
		} else {//新建view
			result = LayoutInflater.from(context).inflate(R.layout.item_anchor_no_items, null);
			holder = new EmptyViewHolder(result);
			result.setTag(holder);
		}

		// No range check here, so position must be inside the card list or List.get throws.
		final CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);

		//记录当前bo
		cardData = bo;

		return result;
    }

	@Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String currentUid) {
        // Inflated against the parent but not attached (attachToRoot false), so the parent's
        // layout params apply while RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_anchor_no_items, parent, false);
        view.setTag(R.id.card_id,this);
        return new EmptyViewHolder(view);
    }
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, final Context context, String currentUid) {
        if (holder == null ||holder.itemView == null) return;
        if (context == null) return;
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).size();
        // Only indexes inside the card list pass; anything else returns before any view state is
        // changed.
        if (position < 0 || position > size - 1) return;
        CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);
        EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        if (ownProfile) {
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(R.string.empty_video_title);
        } else {
            viewHolder.actionButton.setVisibility(View.GONE);
            viewHolder.titleText.setText(R.string.other_empty_video_title);
        }
        // The background turns white only once activity info is present; otherwise the layout's
        // own background stays.
        if (addActRes != null) {
            viewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        // A new listener is attached on every bind. A non-empty activity title builds an
        // activity-source dialog that carries addActRes; otherwise a plain dialog is built. Both
        // use layout type 3.
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LiveChoiceDialog liveChoiceDialog;
                if (addActRes != null && !TextUtils.isEmpty(addActRes.title)) {
                    liveChoiceDialog = LiveChoiceDialog.create(context);
                    liveChoiceDialog.updateLayoutForType(3);
                    liveChoiceDialog.source = LiveChoiceDialog.Source.ACTIVITY;
                    liveChoiceDialog.actRes = addActRes;
                } else {
                    liveChoiceDialog = LiveChoiceDialog.create(context);
                    liveChoiceDialog.updateLayoutForType(3);
                }
            }
        });
        // Left, right and bottom padding are reset to 0 on every bind, and only the top takes
        // paddingTop.
        holder.itemView.setPadding(0,paddingTop,0,0);
    }

	/**
	 * Looks up the button and title once per inflated view; itemRoot is the inflated root itself.
	 */
	static final class EmptyViewHolder extends RecyclerView.ViewHolder {

		View itemRoot;

		/** 主播录制按钮 */
		TextView actionButton;

		/** 主播标题 */
		TextView titleText;

		public EmptyViewHolder(View view){
			super(view);
			itemRoot = view;
			actionButton = (TextView) view.findViewById(R.id.no_video_shoot);
			titleText = (TextView) view.findViewById(R.id.empty_video_title);
		}
	}

	/**
	 * A null argument is ignored, so once activity info is set, this setter cannot clear it.
	 */
	public void setAddActRes(AddActRes addActRes) {
		if (addActRes != null) {
            this.addActRes = addActRes;
        }
	}
}
