/*
 * Shows gifts as a grid of tiles and passes taps on unlocked tiles to a listener, along with the
 * tile's bounds. The factory methods set the gift list, listener and column count straight on
 * fields, and the chat variant also picks a different tile layout. When the view is created, the
 * adapter is attached and the first gift whose animation type is 4200, 4201 or 4202 may be
 * replaced in the shared list by the variant in its giftList that matches the static tierFilter.
 * On every bind the adapter asks the listener for lock state and progress, so the listener's
 * answers decide how the tiles look.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.view.PressAlphaAsyncImageView;
import com.torrovex.money.util.Gift;

import java.util.ArrayList;
import java.util.List;

public class GiftGridFragment extends Fragment {
    /**
     * Which task gift variant is shown in the task slot:
     * 1 -> type 4200, 2 -> type 4201, 3 -> type 4202
     */
    public static int tierFilter = 1;

    private GridView gridView;
    private ArrayList<Gift> gifts;
    private int maxItems = 40;
    private int columnCount = 4;

    /**
     * 0 inflates chat_gift_item for each new tile; 1, set only by newChatInstance, inflates
     * chat_gift_chat_item instead.
     */
    private int chatMode = 0;

    /**
     * The list is kept by reference, not copied, so the tier swap in onViewCreated writes into the
     * caller's list.
     */
    public static GiftGridFragment newInstance(ArrayList<Gift> gifts, GiftGridInterface listener, int columnCount) {
        GiftGridFragment giftGridFragment = new GiftGridFragment();
        giftGridFragment.listener = listener;
        giftGridFragment.gifts = gifts;
        giftGridFragment.columnCount = columnCount;
        return giftGridFragment;
    }

    public static GiftGridFragment newChatInstance(ArrayList<Gift> gifts, GiftGridInterface listener, int columnCount) {
        GiftGridFragment giftGridFragment = new GiftGridFragment();
        giftGridFragment.listener = listener;
        giftGridFragment.gifts = gifts;
        giftGridFragment.columnCount = columnCount;
        giftGridFragment.chatMode = 1;
        return giftGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root,
        // and the given inflater is not used.
        View contentView = View.inflate(getActivity(), R.layout.gift_grid_view, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        gridView = (GridView) view.findViewById(R.id.gift_grid_view);
        // Column count comes from the factory; it stays at 4 when the fragment is built any other
        // way.
        gridView.setNumColumns(columnCount);

        final GiftGridAdapter gridAdapter = new GiftGridAdapter(view.getContext());
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                try {
                    Object tag = view.getTag();
                    // The holder's locked flag is whatever getView set on the last bind, so a tile
                    // drawn as locked shows the toast instead of reporting the tap.
                    boolean locked = tag != null && tag instanceof GiftViewHolder && ((GiftViewHolder) tag).locked;
                    if (!locked) {
                        // getLeft and the other edges are relative to the grid, so the rect gives
                        // the tile's bounds inside the grid.
                        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        // getItemAtPosition reads through the adapter, so the event carries
                        // whatever gift now sits at that position, including one swapped in by the
                        // tier logic.
                        listener.onGiftClicked(new GiftClickedEvent((Gift) adapterView.getItemAtPosition(i)), rect);
                    } else {
                        Toast.makeText(GiftGridFragment.this.getActivity(), R.string.ghost_coming_soon, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }

            }
        });

        View tagView = null;
        // Snapshot of the static tier; a value of 0 or less turns the swap off.
        int filter = tierFilter;
        if (gridView != null) {
            ListAdapter adapter = gridView.getAdapter();

            if (adapter != null && adapter instanceof GiftGridAdapter) {
                GiftGridAdapter giftAdapter = (GiftGridAdapter) adapter;
                int count = giftAdapter.getCount();
                // Scans in adapter order and stops at the first task-slot gift because of the
                // break below, so at most one slot is changed.
                for (int i = 0; i < count; i++) {
                    Object item = giftAdapter.getItem(i);
                    if (item != null && item instanceof Gift) {
                        Gift gift = (Gift) item;
                        // task gift slot: swap in the variant selected by tierFilter
                        if (gift.animationType == 4200 || gift.animationType == 4201 || gift.animationType == 4202) {
                            // The tile view at that position; it is used afterwards only to decide
                            // whether to refresh.
                            tagView = gridView.getChildAt(i);

                            if (gift.giftList != null) {
                                List<Gift> list = gift.giftList;
                                // The swap needs at least three variants. Example: with tierFilter
                                // 2 the first candidate of type 4201 is chosen; if none matches,
                                // the slot keeps its current gift.
                                if (list.size() >= 3 && filter > 0) {
                                    Gift selected = null;
                                    for (Gift candidate : list) {
                                        if ((filter == 1 && candidate.animationType == 4200) ||
                                                (filter == 2 && candidate.animationType == 4201) ||
                                                (filter == 3 && candidate.animationType == 4202)) {
                                            selected = candidate;
                                            break;
                                        }
                                    }

                                    if (selected != null) {
                                        gifts.set(i, selected);
                                    }

                                    // Puts the variant list on whatever now sits at position i, so
                                    // a swapped-in variant still carries every option for a later
                                    // pass; when nothing matched, this just reassigns the same
                                    // list.
                                    GiftGridFragment.this.gifts.get(i).giftList = list;
                                }
                            }

                            break;
                        }
                    }
                }
            }
        }

        // Refreshes only when a bound tile for the slot exists; notifyDataSetChanged rebinds every
        // tile, so the swapped gift appears.
        if (tagView != null) {
            Object tag = tagView.getTag();

            if (tag != null && tag instanceof GiftViewHolder) {
                GiftGridAdapter giftAdapter = (GiftGridAdapter) gridView.getAdapter();
                giftAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the fragment's gifts and listener fields directly, so changes to them show up on the
     * next bind.
     */
    final class GiftGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private final Context context;

        public GiftGridAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return gifts != null ? gifts.size() : 0;
        }

        @Override
        public final Object getItem(int i) {
            // Any position at or past the end gives null rather than throwing.
            if (gifts == null || gifts.size() <= i) {
                return null;
            }

            return gifts.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null) {
                // A tile is inflated only when there is no recycled view; the holder caches its
                // subviews so later binds skip findViewById.
                view = (chatMode == 1 ? inflater.inflate(R.layout.chat_gift_chat_item, null) : inflater.inflate(R.layout.chat_gift_item, null));
                GiftViewHolder giftViewHolder = new GiftViewHolder();
                giftViewHolder.giftImage = (PressAlphaAsyncImageView) view.findViewById(R.id.gift_item);
                giftViewHolder.iconView = (ImageView) view.findViewById(R.id.gift_item_icon);
                giftViewHolder.nameText = (TextView) view.findViewById(R.id.gift_item_text);
                giftViewHolder.lockIcon = (ImageView) view.findViewById(R.id.gift_lock);
                giftViewHolder.tagText = (TextView) view.findViewById(R.id.gift_tag);
                giftViewHolder.levelText = (TextView) view.findViewById(R.id.gift_level);
                giftViewHolder.locked = false;
                view.setTag(giftViewHolder);
            }

            // Assumes the position is below getCount, so the gift is not null.
            final Gift gift = (Gift) this.getItem(i);
            GiftViewHolder tag = (GiftViewHolder) view.getTag();

            // Taps go through the grid's item listener, so the image itself must not take clicks.
            tag.giftImage.setClickable(false);
            tag.giftImage.loadImage(gift.imageUrl, 0);

            //绑定gift
            tag.giftImage.setTag(gift);

            // VIP takes priority over level; a levelRequired of 0 or less hides the label, and 5
            // shows "Lv.5".
            if (gift.isVip()) {
                tag.levelText.setVisibility(View.VISIBLE);
                tag.levelText.setText("VIP");
            } else if (gift.levelRequired <= 0) {
                tag.levelText.setVisibility(View.GONE);
            } else {
                tag.levelText.setVisibility(View.VISIBLE);
                tag.levelText.setText("Lv." + gift.levelRequired);
            }

            tag.iconView.setImageResource(gift.isSpecialType() ? R.drawable.task_star_icon : R.drawable.coins);
            tag.nameText.setText(gift.gold);
            // Every part is reset to the unlocked default before the type checks, because a
            // recycled tile still holds the state of the gift it showed before.
            tag.lockIcon.setVisibility(View.GONE);
            tag.tagText.setVisibility(View.GONE);
            tag.giftImage.setAlpha(1.0f);
            tag.locked = false;

            // Type 4000 shows progress within the current cycle while the listener reports it
            // visible, and is locked otherwise. Example: progress 7 with cycle 3 gives " 1/3".
            // Clamping the cycle to at least 1 avoids dividing by zero.
            if (gift.animationType == 4000) {
                if (listener != null && listener.isProgressVisible()) {
                    int progress = listener.getProgress();
                    int cycle = listener.getCycleSize();

                    progress = progress < 0 ? 0 : progress;
                    cycle = cycle < 1 ? 1 : cycle;

                    int cyclePro = progress % cycle;

                    tag.tagText.setVisibility(View.VISIBLE);
                    tag.tagText.setText(" " + cyclePro + "/" + cycle);

                    tag.giftImage.setAlpha(1.0f);
                    tag.locked = false;
                } else {
                    tag.lockIcon.setVisibility(View.VISIBLE);
                    tag.giftImage.setAlpha(0.4f);
                    tag.locked = true;
                }
            }

            // Task-slot types are locked unless the listener reports them unlocked; with no
            // listener they are locked too.
            if (gift.animationType == 4200 || gift.animationType == 4201 || gift.animationType == 4202) {
                if (listener != null && listener.isUnlocked()) {
                    tag.giftImage.setAlpha(1.0f);
                    tag.locked = false;
                } else {
                    tag.lockIcon.setVisibility(View.VISIBLE);
                    tag.giftImage.setAlpha(0.4f);
                    tag.locked = true;
                }
            }

            return view;
        }
    }

    /**
     * Caches one tile's subviews; locked is written by getView and read by the item click
     * listener.
     */
    static final class GiftViewHolder {
        PressAlphaAsyncImageView giftImage;
        ImageView iconView;
        TextView nameText;
        ImageView lockIcon;
        TextView tagText;
        TextView levelText;
        boolean locked;
    }

    /**
     * Assigned by the factory methods; when it is null, getView draws progress and task tiles as
     * locked.
     */
    GiftGridInterface listener = null;

    public interface GiftGridInterface {
        void onGiftClicked(GiftClickedEvent giftClickedEvent, Rect rect);
        boolean isProgressVisible();
        int getCycleSize();
        int getProgress();
        boolean isUnlocked();
    }

    /**
     * An inner, non-static class that carries the tapped gift to the listener.
     */
    public class GiftClickedEvent {
        public Gift gift;

        public GiftClickedEvent(Gift gift) {
            this.gift = gift;
        }
    }
}
