/*
 * Shows a horizontal strip of capture filters, marks one as selected and reports choices back
 * through Callback. The host fills mFilterList and mSelectedPosition with setFilterData, and the
 * adapter reads both on every bind. A tap on an item passes its index and name to
 * Callback.selectedFilter, then moves the selection and redraws the strip. The outer touch area
 * and the close button both ask the host to hide the panel, but only the touch area also logs an
 * analytics event for the current filter.
 */
package com.meicam.nvcheez.capture;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends BaseFra {
    private RecyclerView m_recyclerView;
    /**
     * -1 means no filter is selected; every bind, click and report compares against this index.
     */
    private int mSelectedPosition = -1;
    /**
     * The fragment's own list: setFilterData and releaseData change its contents but never replace
     * the list object, so the adapter always reads the same instance.
     */
    private List<FilterConfig.FilterConfigInfo> mFilterList = new ArrayList<>();
    private Callback mCallback;
    private MyAdapter mAdapter;

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(act).inflate(R.layout.fragment_capture_filter, container, false);
        initView(contentView);
        return contentView;
    }

    private void initView(View contentView) {
        View touchView = contentView.findViewById(R.id.touchView);
        View closeButton = contentView.findViewById(R.id.closeButton);
        m_recyclerView = contentView.findViewById(R.id.filterRecyclerView);
        mAdapter = new MyAdapter();
        LinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(act);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        m_recyclerView.setLayoutManager(linearLayoutManager);
        m_recyclerView.setAdapter(mAdapter);
        // Runs 500 ms after the view is built and scrolls to whatever mSelectedPosition holds at
        // that moment; scrollToPosition drops -1 or any index past the item count.
        m_recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToPosition(mSelectedPosition);
            }
        },500);
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.hideFilterView();
                }
                // Only this dismissal path logs an event, with action code 2, and nothing is sent
                // when no valid filter is selected.
                reportFilterAction(mSelectedPosition,2);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.hideFilterView();
                }
            }
        });
    }



    /**
     * Copies the entries rather than keeping the caller's list, so later changes to that list do
     * not reach the adapter; a null list leaves the strip empty. selectedPosition is stored as
     * given, and only scrollToPosition and the bind and report checks guard its range.
     */
    public void setFilterData(List<FilterConfig.FilterConfigInfo> list, int selectedPosition) {
        mFilterList.clear();
        if (list != null) {
            mFilterList.addAll(list);
        }
        mSelectedPosition = selectedPosition;
    }

    public void releaseData() {
        if (mFilterList != null) {
            mFilterList.clear();
        }
    }

    /**
     * Does nothing until initView has created the RecyclerView and adapter, and for any index
     * outside 0 to itemCount-1.
     */
    public void scrollToPosition(int position) {
        if (m_recyclerView != null && mAdapter != null && (position >= 0 && position < mAdapter.getItemCount())) {
            m_recyclerView.scrollToPosition(position);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void hideFilterView();
        void selectedFilter(int position,String filterName);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyHolder> {

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View contentView = LayoutInflater.from(act).inflate(R.layout.item_capture_filter, viewGroup, false);
            return new MyHolder(contentView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder myHolder, int i) {
            // An index past the list or a null entry leaves the holder as it was, with no new
            // click listener set.
            if (i >= mFilterList.size()) {
                return;
            }
            if(mFilterList.get(i) == null) {
                return;
            }

            myHolder.m_filterName.setText(mFilterList.get(i).name);
            myHolder.m_filterCover.setImageResource(mFilterList.get(i).coverResId);
            myHolder.select(mSelectedPosition == i);
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        // The position is read at click time rather than using the bound i,
                        // because a holder's adapter position can change after binding. Tapping
                        // the already selected item does nothing, so the host never gets a
                        // duplicate selection; with no callback set, taps change nothing, not even
                        // the highlight.
                        if (mSelectedPosition == myHolder.getAdapterPosition()) {
                            return;
                        }
                        // The name falls back to an empty string when the index is past the list
                        // or its entry is null.
                        String filterName = "";
                        if(myHolder.getAdapterPosition() < mFilterList.size() && mFilterList.get(myHolder.getAdapterPosition()) != null){
                            filterName = mFilterList.get(myHolder.getAdapterPosition()).name;
                        }
                        mCallback.selectedFilter(myHolder.getAdapterPosition(),filterName);
                        // A full refresh rebinds every visible item, so the old item's mask hides
                        // and the new one's shows.
                        mSelectedPosition = myHolder.getAdapterPosition();
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFilterList.size();
        }
    }

    static class MyHolder extends RecyclerView.ViewHolder {
        private final TextView m_filterName;
        private final RoundImageView m_filterCover;
        private final View mask_layer;

        MyHolder(@NonNull View itemView) {
            super(itemView);
            m_filterName = itemView.findViewById(R.id.filter_name);
            m_filterCover = itemView.findViewById(R.id.filter_cover);
            mask_layer = itemView.findViewById(R.id.mask_layer);
        }

        /**
         * The mask layer is the only selection marker; GONE rather than INVISIBLE removes it from
         * layout when not selected.
         */
        void select(boolean value) {
            mask_layer.setVisibility(value ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Sends a shorts_filter_action event carrying the filter's name and the caller's action code,
     * only when position points at a non-null entry.
     */
    private void reportFilterAction(int position, int action){
        if(position >= 0 && position < mFilterList.size() && mFilterList.get(position) != null) {
            FilterConfig.FilterConfigInfo info = mFilterList.get(position);
            new BaseTracerImpl("shorts_filter_action")
                    .putString("filter", info.name)
                    .putInt("action", action)
                    .report();
        }
    }
}
