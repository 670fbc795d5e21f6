/*
 * Shows a single placeholder row on a profile screen that explains the Instagram link state and
 * offers a connect action. setState stores three flags and refreshes the row, and onBindViewHolder
 * picks the text from them. A tap starts InstagramBindPresenter with this adapter as its callback,
 * so the bind outcome comes back through onResult to the optional OnBindListener.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;

public class ProfileEmptyAdapter extends RecyclerView.Adapter implements AsyncActionCallback{
    Context context;
    private boolean isEmpty;
    private boolean isRebind;
    private boolean isQueryFailed;

    @Override
    public void onResult(int result, Object resultMessage) {
        if (bindListener != null) {
            bindListener.onBindResult(result);
        }
    }

    public interface OnBindListener {
        void onBindResult(int result);
    }

    public OnBindListener bindListener;

    public ProfileEmptyAdapter(Context activity) {
        this.context = activity;
    }

    /**
     * All three flags are replaced together, then notifyDataSetChanged rebinds the one row.
     */
    public final void setState(boolean isRebind, boolean isEmpty, boolean isFailed) {
        this.isRebind = isRebind;
        this.isEmpty = isEmpty;
        this.isQueryFailed = isFailed;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProfileEmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_my_profile_empty, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ProfileEmptyViewHolder viewHolder = (ProfileEmptyViewHolder) holder;
        // A failed query takes priority over the other two flags and hides the connect button.
        if (isQueryFailed) {
            viewHolder.bindText.setText(R.string.sns_ins_query_failed);
            viewHolder.connectView.setVisibility(View.GONE);
        }else {
            // With isEmpty false and isRebind true, the row shows the re-bind text with the button
            // visible. isEmpty takes priority over isRebind.
            viewHolder.bindText.setText(isEmpty ? R.string.sns_empty_ins : isRebind ? R.string.sns_re_bind_ins : R.string.sns_share_ins);
            viewHolder.connectView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            viewHolder.connectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InstagramBindPresenter(context, ProfileEmptyAdapter.this).start4();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the state.
        return 1;
    }

    final class ProfileEmptyViewHolder extends RecyclerView.ViewHolder {

        TextView connectView;
        TextView bindText;

        public ProfileEmptyViewHolder(View view) {
            super(view);
            connectView = (TextView) view.findViewById(R.id.connect_ins);
            bindText = (TextView) view.findViewById(R.id.bind_txt);
        }
    }
}
