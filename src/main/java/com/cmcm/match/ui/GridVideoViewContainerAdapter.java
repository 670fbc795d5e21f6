/*
 * Shows up to three users' video views in a RecyclerView grid, one FrameLayout cell per user, each
 * sized itemWidth by itemHeight. Binding moves the user's SurfaceView, reached through a
 * SoftReference in VideoStatusData, out of its current parent and into the cell. Item ids mix the
 * uid with that view's identity, so a new SurfaceView for the same user gets a new id. inflater
 * must be set before the first cell is created.
 */
package com.cmcm.match.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.cmcm.shorts.R;

import java.util.ArrayList;

public class GridVideoViewContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected LayoutInflater inflater;
    protected int itemWidth;
    protected int itemHeight;

    private ArrayList<VideoStatusData> statusList = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.match_video_view_container, parent, false);
        v.getLayoutParams().width = itemWidth;
        v.getLayoutParams().height = itemHeight;
        return new VideoUserStatusHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoUserStatusHolder h = (VideoUserStatusHolder) holder;
        VideoStatusData status = statusList.get(position);

        FrameLayout container = (FrameLayout) h.itemView;
        // A recycled holder keeps its view only if it is this user's view; otherwise it is cleared
        // and this user's view, if still alive, is attached.
        SurfaceView target = status.view.get();
        if (container.getChildCount() > 0 && container.getChildAt(0) != target) {
            container.removeAllViews();
        }
        if (target != null && container.getChildCount() == 0) {
            // A view can have only one parent, so it is detached first; that parent is cast to
            // FrameLayout, so it must be one.
            ViewParent parent = target.getParent();
            if (parent != null) {
                FrameLayout p = (FrameLayout) parent;
                p.removeView(target);
            }
            container.addView(target, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

    }

    @Override
    public int getItemCount() {
        int size = statusList.size();
        // Caps the grid at three cells: five entries show 3, and two entries show 2.
        return size >= 3 ? 3 : size;
    }

    @Override
    public long getItemId(int position) {
        VideoStatusData status = statusList.get(position);

        SurfaceView target = status.view.get();
        if (target == null) {
            // A cleared soft reference makes the id lookup throw instead of returning an id.
            throw new NullPointerException(
                    "SurfaceView destroyed for user " + status.uid + " " + status.status + " " + status.volume);
        }

        // For uid 7 and identity hash 12345, the id is the hash of "712345", widened to long.
        return (String.valueOf(status.uid) + System.identityHashCode(target)).hashCode();
    }
}
