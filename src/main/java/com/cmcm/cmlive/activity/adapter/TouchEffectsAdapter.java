/*
 * Shows particle touch effects in a RecyclerView, each item with its preview image and a loading
 * or reload indicator chosen from the effect's state string. Taps on the image and on the reload
 * icon go to the public clickCallback with the holder's current adapter position. setEffects swaps
 * in the whole list, then redraws one item when it gets a valid position and the whole list
 * otherwise.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.shorts.R;
import com.cmcm.shortvideo.model.ParticleEffectBean;
import com.cmcm.view.AsImageView;
import com.cmcm.view.LowMemImageView;

import java.util.List;

public class TouchEffectsAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * setEffects stores the list it is given as this reference, and getItemCount treats null as
     * empty.
     */
    private List<ParticleEffectBean> effects;
    public OnItemClickCallback clickCallback;

    public TouchEffectsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_touch_effects, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // An empty or null list, or a null entry, leaves the recycled holder as it was.
        if(effects == null || effects.size() == 0){
            return;
        }
        if(effects.get(position) == null){
            return;
        }
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        if(!TextUtils.isEmpty(effects.get(position).image)){
            Uri uri = Uri.parse(effects.get(position).image);
            itemHolder.effectImage.setImageURI(uri);
        } else {
            // With no image URI the old image is cleared and a default background is set, so a
            // recycled item does not keep another effect's picture.
            itemHolder.effectImage.setImageURI((Uri) null);
            itemHolder.effectImage.setBackgroundResource(R.drawable.particel_default);
        }
        String state = effects.get(position).state;
        // unzip_success hides both indicators, download_error or unzip_error shows reload, and any
        // other state, null included, shows loading.
        if("unzip_success".equals(state)) {
            itemHolder.setLoadingVisible(View.GONE);
            itemHolder.setReloadVisible(View.GONE);
        } else if("download_error".equals(state) || "unzip_error".equals(state)) {
            itemHolder.setReloadVisible(View.VISIBLE);
            itemHolder.setLoadingVisible(View.GONE);
        } else {
            itemHolder.setLoadingVisible(View.VISIBLE);
            itemHolder.setReloadVisible(View.GONE);
        }
        itemHolder.effectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bound value, so
                // the callback gets the item's current place; it can be RecyclerView.NO_POSITION
                // while a change is pending.
                if (clickCallback != null) clickCallback.onEffectClick(holder.getAdapterPosition());
            }
        });
        itemHolder.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) clickCallback.onEffectReload(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        if(effects == null) {
            return 0;
        }
        return effects.size();
    }

    public final void setEffects(List<ParticleEffectBean> loadEffects, int position) {
        this.effects = loadEffects;
        // Example: with 5 effects, position 2 redraws only item 2, while -1 or 7 redraws the whole
        // list, and a null or empty list also redraws everything.
        if (position >= 0 && loadEffects != null && loadEffects.size() > 0
                && position < getItemCount()) {
            notifyItemChanged(position);
        } else {
            notifyDataSetChanged();
        }
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {

        AsImageView effectImage;
        FrameLayout loadingLayout;
        LowMemImageView reloadView;

        ItemViewHolder(View view) {
            super(view);
            effectImage = (AsImageView) view.findViewById(R.id.iv_touch_effect);
            loadingLayout = (FrameLayout) view.findViewById(R.id.frame_loading);
            reloadView = (LowMemImageView) view.findViewById(R.id.tv_reload);
        }

        final void setLoadingVisible(int visibility) {
            loadingLayout.setVisibility(visibility);
        }

        final void setReloadVisible(int visibility) {
            reloadView.setVisibility(visibility);
        }
    }

    public interface OnItemClickCallback{
        void onEffectClick(int position);
        void onEffectReload(int position);
    }

}
