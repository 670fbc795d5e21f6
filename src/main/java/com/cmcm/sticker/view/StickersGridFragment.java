/*
 * Shows one category of stickers in a GridView. newInstance stores the category, item list and
 * click callback on the instance, and onCreate caches the host activity that onCreateView inflates
 * with. onViewCreated copies the items into a StickersGridAdapter and marks the category as the
 * adapter's selected id. Grid taps are forwarded to the StickerGridInterface with the tapped
 * cell's view.
 */
package com.cmcm.sticker.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;

import java.util.List;

/**
 * Sticker grid view fragment
 */
public class StickersGridFragment extends BaseFra {

    private BaseActivity activity;
    public GridView gridView;
    private StickersGridAdapter adapter;
    private List<StickersItem> items;
    private String category;
    private StickerGridInterface listener;

    private View rootView;

    /**
     * The three values are kept in fields rather than an arguments Bundle, so they exist only on
     * the instance built here; any of them may be null.
     */
    public static StickersGridFragment newInstance(String category, List<StickersItem> items, StickerGridInterface listener) {
        StickersGridFragment fragment = new StickersGridFragment();
        fragment.category = category;
        fragment.listener = listener;
        fragment.items = items;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onCreateView inflates with it; the cast requires the host to be a
        // BaseActivity.
        activity = (BaseActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.sticker_grid_view, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) view.findViewById(R.id.sticker_grid_view);
        adapter = new StickersGridAdapter(activity);
        // A null list leaves the adapter's own list as it starts; otherwise that list is replaced,
        // not appended to.
        if (items != null) {
            adapter.items.clear();
            adapter.items.addAll(items);
        }
        gridView.setAdapter(adapter);

        // Called only now because setCategory ignores calls while adapter is still null.
        setCategory(category);

        // Register item click listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if(listener != null) {
                        // The result is unused, but an out-of-range position or a null items list
                        // throws here and is caught below, so the listener is skipped.
                        items.get(position);
                        listener.onStickerClick(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Null or empty ids are ignored, and the value is never stored in category, so a call made
     * before onViewCreated has no effect.
     */
    public final void setCategory(String sticker) {
        if(TextUtils.isEmpty(sticker)) {
            return;
        }

        if (adapter != null) {
            adapter.selectedId = sticker;
            adapter.notifyDataSetChanged();
        }
    }

    public interface StickerGridInterface {
        void onStickerClick(View view);
    }
}
