/*
 * Keeps a RecyclerView list of user avatars ranked by score, with at most 200 entries. Scored
 * users are placed by binary search so higher scores come first, and zero-score users go to the
 * end. addIcon, addScore, updateScore and removeIcon edit the shared icons list and send matching
 * item notifications, and refreshTopRanks rebinds the first rows so the top-three badges follow
 * the ranking. Once registered on a CustomRecyclerView, scrollListener tracks the visible range
 * and holds the list at the top until the user first drags it.
 */
package com.torrovex.cmvideo.chat.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.util.LogUtils;

import java.util.LinkedList;

public class HeadIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The click listener set in onBindViewHolder reads this field when a click happens, so a new
     * value takes effect at once. Holders also get the value current when they were created.
     */
    public HeadIconViewHolderCallBack viewHolderCallback;
    /**
     * findInsertIndex keeps scored icons in descending score order, zero-score icons are appended
     * at the end, and addIcon never grows the list past 200 entries.
     */
    public LinkedList<HeadIcon> icons;
    /**
     * Target of the scrollToPosition calls. addIcon and updateScore skip the scroll when it is
     * null, but onVisibleRangeChanged does not check, so it must be set before scroll events
     * arrive.
     */
    public CustomRecyclerView recyclerView;
    private boolean scrolling;
    private Context context;
    /**
     * Becomes true on the first drag and stays true.
     */
    private boolean userScrolled;
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Asked during binding whether a uid's icon is hidden. When it is null, every icon is shown at
     * full width.
     */
    public IconCallback iconCallback;
    public CustomRecyclerView.OnCustomScrollListener scrollListener;

    public interface HeadIconViewHolderCallBack {
        void onIconClick(HeadIcon clickedIcon);
    }

    public interface IconCallback {
        boolean isIconHidden(String uid);
    }

    public HeadIconAdapter(Context context) {
        userScrolled = false;
        scrollListener = new CustomRecyclerView.OnCustomScrollListener() {
            @Override
            public final void onScrollingChanged(boolean isScrolling, int scrollState) {
                // Only a drag marks the user as scrolling. Settling on its own, such as after
                // scrollToPosition, does not.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
                scrolling = isScrolling;
                if (iconCallback != null && !scrolling) {
                    // The runnable checks the flag again after 500 ms, so a scroll that starts
                    // within that time stops the work.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!scrolling) {
                                // Skips ranges that start before position 10, are empty, or end at
                                // or past the item count.
                                if (firstVisiblePosition < 10 || lastVisiblePosition <= firstVisiblePosition || lastVisiblePosition >= getItemCount()) {
                                    return;
                                }
                                for (int i = firstVisiblePosition; i < lastVisiblePosition && !scrolling; i++) {
                                    StringBuilder sb = new StringBuilder("user info request ");
                                    sb.append(icons.get(i).avatarUrl);
                                    icons.get(i);
                                }
                            }
                        }
                    }, 500);
                }
            }

            // Until the first drag, any range whose first item isn't 0 calls recyclerView.scrollToPosition(0).
            // userScrolled is never reset afterwards.
            @Override
            public final void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem) {
                firstVisiblePosition = firstVisibleItem;
                lastVisiblePosition = lastVisibleItem;
                if (!userScrolled && firstVisiblePosition != 0) {
                    recyclerView.scrollToPosition(0);
                }
            }
        };
        this.context = context;
        icons = new LinkedList<>();
        // Stable ids let RecyclerView match rows to items across the insert, remove and change
        // notifications below.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Each id is the icon's hashCode, so it comes from the item and not from its position.
        return icons.get(position).hashCode();
    }

    public int getItemCount() {
        // A null list reports zero items.
        return icons != null ? icons.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeadIconViewHolder headIconViewHolder = (HeadIconViewHolder) holder;
        StringBuilder sb = new StringBuilder("onBindViewHolder uid =  ");
        sb.append(icons.get(position).uid);
        LogUtils.log();
        if (headIconViewHolder != null) {
            // The tag holds the bound icon, so the click listener reads whichever icon the
            // recycled view is showing when it is clicked.
            headIconViewHolder.icon.setTag(icons.get(position));
            HeadIcon iconAtPosition = icons.get(position);
            // A hidden icon keeps its row but gets zero width. Icons with an empty uid are never
            // hidden.
            if (!TextUtils.isEmpty(iconAtPosition.uid) && iconCallback != null && iconCallback.isIconHidden(iconAtPosition.uid)) {
                headIconViewHolder.container.getLayoutParams().width = 0;
            } else {
                headIconViewHolder.container.getLayoutParams().width = DimenUtils.dpToPx(36.0f);
            }

            // This listener replaces the one HeadIconViewHolder sets in its constructor.
            headIconViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (view != null) {
                        Object viewTag = view.getTag();
                        if (viewTag instanceof HeadIcon) {
                            HeadIcon headIcon = (HeadIcon) viewTag;
                            if (viewHolderCallback != null) {
                                viewHolderCallback.onIconClick(headIcon);
                            }
                        }
                    }
                }
            });

            headIconViewHolder.icon.loadImage(icons.get(position).avatarUrl, R.drawable.default_icon);
            HeadIcon icon = icons.get(position);
            // Only positions 0 to 2 with a positive score get a badge. For example, a first-place
            // icon with score 0 shows no badge.
            boolean showBadge = position < 3 && icon != null && icon.score > 0;
            if (showBadge) {
                switch (position) {
                    case 0:
                        headIconViewHolder.rankImage.setImageResource(R.drawable.top_fan_no1_14);
                        break;
                    case 1:
                        headIconViewHolder.rankImage.setImageResource(R.drawable.top_fan_no2_14);
                        break;
                    case 2:
                        headIconViewHolder.rankImage.setImageResource(R.drawable.top_fan_no3_14);
                        break;
                }
                headIconViewHolder.rankImage.setVisibility(View.VISIBLE);
                // A ranked row shows its badge with the verified mark cleared, and the early
                // return skips the unranked branch below.
                headIconViewHolder.icon.setVirefiedType(0);
                return;
            }
            // Unranked rows must hide the badge explicitly, because a recycled view may still show
            // one from an earlier bind.
            headIconViewHolder.rankImage.setVisibility(View.GONE);
            headIconViewHolder.icon.setVirefiedType(icon.verifiedType);
        }
    }

    /**
     * Does nothing for an icon already in the list, as judged by contains and HeadIcon.equals.
     */
    public final void addIcon(HeadIcon headicon, boolean scrollToTopEnabled) {
        LogUtils.log();
        boolean iconExists = icons.contains(headicon);
        int iconCount = icons.size();
        if (!iconExists) {
            // Zero-score icons skip the search and go to the end. Once 200 icons are held, new
            // zero-score icons are dropped.
            if (headicon.score == 0) {
                if (iconCount < 200) {
                    icons.addLast(headicon);
                    notifyItemInserted(iconCount);
                    return;
                }
                return;
            }
            int index = findInsertIndex(headicon);
            LogUtils.log();
            if (iconCount < 200) {
                icons.add(index, headicon);
                notifyItemInserted(index);
            } else if (index < iconCount) {
                icons.remove(iconCount - 1);
                notifyItemRemoved(iconCount - 1);
                icons.add(index, headicon);
                notifyItemInserted(index);
            }
            // Also runs when nothing was inserted; in that case index is at least 200, so the call
            // does nothing.
            refreshTopRanks(index);
            // The list scrolls to the top only when scrollToTopEnabled is false, the icon landed
            // first, and its flag is set to anything other than "1".
            if (!scrollToTopEnabled && index == 0 && recyclerView != null && headicon.flag != null && !headicon.flag.equals("1")) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Binary search over the descending scores that returns the slot before any existing icons
     * with the same score. For scores [9, 5, 5, 2], a new 5 returns 1, a 7 also returns 1, and a 1
     * returns 4, the end. A null or empty list gives 0.
     */
    private int findInsertIndex(HeadIcon headicon) {
        if (icons != null && icons.size() > 0) {
            int high = icons.size() - 1;
            int low = 0;
            while (low <= high) {
                int mid = low + ((high - low) / 2);
                if (headicon.score > icons.get(mid).score) {
                    high = mid - 1;
                } else if (headicon.score >= icons.get(mid).score) {
                    if (mid == 0) {
                        return mid;
                    }
                    // On a tie, the search keeps moving left until the previous icon's score
                    // differs, so it lands on the first of the equal scores.
                    if (mid > 0 && icons.get(mid - 1).score == headicon.score) {
                        high = mid - 1;
                    } else {
                        return mid;
                    }
                } else {
                    low = mid + 1;
                }
            }
            return low;
        }
        return 0;
    }

    /**
     * Treats score as the user's new total. An existing score of 3 with score 7 calls updateScore
     * with delta 4; a total that is not higher is ignored.
     */
    public final void addScore(String uid, int score) {
        if (icons != null && icons.size() > 0) {
            // The probe carries only the uid, so indexOf finds the entry only if HeadIcon.equals
            // matches on that.
            HeadIcon headIcon = new HeadIcon(uid, null, null, null, 2, 0);
            int headIconIndex = icons.indexOf(headIcon);
            if (headIconIndex != -1 && headIconIndex < icons.size()) {
                HeadIcon existingHeadIcon = icons.get(headIconIndex);
                if (existingHeadIcon.score < score) {
                    updateScore(uid, score - existingHeadIcon.score, headIconIndex);
                }
            }
        }
    }

    /**
     * Builds a copy with the new score and moves it if its rank changes. For scores [9, 5, 3],
     * raising the last icon by 4 to 7 gives insert index 1, so it is removed from 2 and inserted
     * at 1, giving [9, 7, 5].
     */
    public final void updateScore(String uid, int delta, int headIconIndex) {
        if (icons != null && icons.size() > 0) {
            HeadIcon updatedIcon = new HeadIcon(uid, null, null, null, 2, 0);
            if (headIconIndex != -1) {
                HeadIcon existingHeadIcon = icons.get(headIconIndex);
                updatedIcon.uid = existingHeadIcon.uid;
                updatedIcon.nickname = existingHeadIcon.nickname;
                updatedIcon.avatarUrl = existingHeadIcon.avatarUrl;
                updatedIcon.verifiedType = existingHeadIcon.verifiedType;
                updatedIcon.flag = existingHeadIcon.flag;
                updatedIcon.score = existingHeadIcon.score + delta;
                // The new index is computed while the old entry is still in the list.
                int newHeadIconIndex = findInsertIndex(updatedIcon);
                if (newHeadIconIndex != headIconIndex) {
                    removeIcon(updatedIcon.uid);
                    icons.add(newHeadIconIndex, updatedIcon);
                    notifyItemInserted(newHeadIconIndex);
                    refreshTopRanks(newHeadIconIndex);
                    if (newHeadIconIndex == 0 && recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    // When the rank does not change, the score is updated in place and only that
                    // row is rebound.
                    icons.get(headIconIndex).score = updatedIcon.score;
                    notifyItemChanged(newHeadIconIndex);
                }
            }
        }
    }

    public final HeadIcon findIcon(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (HeadIcon icon : icons) {
                if (uid.equals(icon.uid)) {
                    return icon;
                }
            }
        }
        return null;
    }

    /**
     * The index is taken before removal so the notification names the old position. A uid that is
     * not in the list changes nothing.
     */
    public final void removeIcon(String uid) {
        HeadIcon icon = new HeadIcon(uid, null, null, null, 2, 0);
        findIcon(uid);
        int index = icons.indexOf(icon);
        icons.remove(icon);
        if (index != -1) {
            notifyItemRemoved(index);
            refreshTopRanks(index);
        }
    }

    /**
     * An edit within the first three positions rebinds rows 0 to 3, so an icon pushed from third
     * to fourth also loses its badge.
     */
    private void refreshTopRanks(int position) {
        if (position < 3) {
            notifyItemRangeChanged(0, 4);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder keeps viewHolderCallback as it was when the holder was created.
        return new HeadIconViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_icon_layout, parent, false), viewHolderCallback);
    }
}
