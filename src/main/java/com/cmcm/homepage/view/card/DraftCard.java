/*
 * Both list paths, RecyclerView holders and getView for adapter lists, end in bind, which sets the
 * label, the cover and the tap handler. Each path tags the row view with this card under card_id.
 * CardFactory.createCard(type, convertView) reads that tag to reuse the card.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.draft.activity.DraftListActivity;
import com.meicam.nvcheez.draft.model.DraftListModel;

/**
 * The drafts entry on the own profile: the latest draft's cover and the drafts label; a tap opens
 * the draft box.
 */
public class DraftCard extends BaseCard implements View.OnClickListener {

    public DraftListModel.DraftListBean draft;
    public String draftName;
    private int displayMode;

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageKey) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_draft, parent, false);
        // The tag lets CardFactory give this same card back when the row is recycled.
        view.setTag(R.id.card_id, this);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public View getView(int position, View convertView, String pageKey, Context context) {
        View view = convertView;
        if (view == null) {
            // The layout is inflated with no parent, so its root layout params are not applied
            // from a parent.
            view = LayoutInflater.from(context).inflate(R.layout.card_draft, null);
        }
        // The tag is set again on recycled views too, so it always points to the card now bound.
        view.setTag(R.id.card_id, this);
        bind(view);
        return view;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String pageKey) {
        bind(holder.itemView);
    }

    private void bind(View view) {
        ImageView cover = (ImageView) view.findViewById(R.id.draft_cover);
        TextView name = (TextView) view.findViewById(R.id.draft_name);
        // A null or empty draftName falls back to the draft box label.
        name.setText(TextUtils.isEmpty(draftName) ? view.getContext().getString(R.string.draft_box) : draftName);
        if (draft != null && !TextUtils.isEmpty(draft.getCoverPath())) {
            // The cover file is decoded on the calling thread at every bind.
            cover.setImageBitmap(BitmapFactory.decodeFile(draft.getCoverPath()));
        } else {
            cover.setImageResource(R.drawable.cover_default);
        }
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only an Activity context can start the draft list for a result. Any other context makes
        // the tap do nothing.
        if (v.getContext() instanceof Activity) {
            DraftListActivity.launchActivityForResult((Activity) v.getContext());
        }
    }
}
