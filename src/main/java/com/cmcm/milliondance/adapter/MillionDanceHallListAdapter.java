/*
 * Drives a grid RecyclerView for a game hall. Adapter position 0 is a header with rules, lives and
 * the prize, position 1 is an online-count row, and each later position shows one userList entry
 * as a player avatar. The GridLayoutManager must use spanSizeLookup so the two top rows span the
 * full width while each player takes one cell. refreshUserList pads userList with a shared
 * placeholder user so the last row fills out to spanCount cells. Binding hides those placeholders
 * and rounds the corner cells of the bottom row, and clicks go out through the optional Callback.
 */
package com.cmcm.milliondance.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.milliondance.bean.MillionGameInfoBean;
import com.cmcm.milliondance.bean.MillionHallUserListResult;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.TimeCountDownView;

import java.util.ArrayList;
import java.util.List;

public class MillionDanceHallListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "MillionDanceHallListAdapter";
    /**
     * Prize text size, measured in dp by the fit loop and applied to the view in sp. It is a
     * shared field, so each shrink carries over to later binds and the size never grows back.
     */
    public int textSize = 60;
    /**
     * Grid column count, cut to 7 in the constructor when DimenUtils reports a screen width of 480
     * or less.
     */
    public int spanCount = 8;
    /**
     * One placeholder instance, flagged isFake in the constructor, is added as many times as
     * needed to fill the last row; its cells are bound invisible.
     */
    private MillionHallUserListResult.UserBean fakeUser = new MillionHallUserListResult.UserBean();
    List<MillionHallUserListResult.UserBean> userList = new ArrayList();
    public String onlineCount;
    Context context;
    private int availableWidth;
    private Paint textPaint;
    /**
     * How many placeholders the last addFakeItems call appended; removeFakeItems relies on it to
     * strip them before new data goes in.
     */
    private int fakeCount;
    public Callback callback;
    public MillionGameInfoBean gameInfo;

    public MillionDanceHallListAdapter(Context context) {
        this.context = context;
        fakeUser.isFake = true;

        if (DimenUtils.getScreenWidth() <= 480) {
            spanCount = 7;
        }
        // Width the prize text must fit into: the screen width less 120dp.
        availableWidth = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(120.0f);
    }

    /**
     * Positions 0 and 1 take all spanCount columns and every player takes one, so with 8 columns
     * each player row holds 8 avatars.
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                return spanCount;
            } else if (position == 1) {
                return spanCount;
            } else {
                return 1;
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types come from getItemViewType: 1 is the header, 2 the online row, anything else a
        // player cell.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_million_dance_hall_header, parent, false);
            return new HeaderHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_million_dance_hall_online, parent, false);
            return new OnlineHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_million_dance_player_icon, parent, false);
            return new PlayerHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
        // The header is filled only when gameInfo is set; otherwise the inflated layout is left as
        // it is.
        if (viewHolder instanceof HeaderHolder && position == 0) {
            if (gameInfo != null) {
                ((HeaderHolder) viewHolder).ruleDesc.setText(gameInfo.data.rule_desc);
                ((HeaderHolder) viewHolder).lifeText.setText(Integer.toString(gameInfo.data.true_life));

                // Prize strings shorter than 7 characters skip the fit loop and keep the current
                // textSize.
                String prizeAccount = StringUtil.formatGroupedDecimal(gameInfo.data.reward);

                // Shrink the prize text until it fits the available width
                while (!TextUtils.isEmpty(prizeAccount) && prizeAccount.length() >= 7) {
                    // Each pass measures the string in bold at the current size and lowers the
                    // size by 1 until it is narrower than availableWidth. For example, if 60 is
                    // too wide and 59 fits, the loop leaves textSize at 59.
                    if (textPaint == null) {
                        textPaint = new Paint();
                    }
                    // reset clears the previous pass's settings before the size and bold flag are
                    // set again.
                    textPaint.reset();
                    textPaint.setTextSize(DimenUtils.dpToPx(textSize));
                    textPaint.setFakeBoldText(true);

                    float textWidth = textPaint.measureText(prizeAccount);

                    if (textWidth >= availableWidth) {
                        --textSize;
                    } else {
                        break;
                    }
                }

                ((HeaderHolder) viewHolder).prizeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                ((HeaderHolder) viewHolder).prizeNumber.setText(prizeAccount);
                ((HeaderHolder) viewHolder).moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onHeaderClick();
                        }
                    }
                });
            }

        } else if (viewHolder instanceof OnlineHolder) {
            ((OnlineHolder) viewHolder).onlineText.setText(onlineCount + " " + context.getResources().getString(R.string.online));
            // The online row is hidden until the list holds at least one entry, placeholders
            // included.
            if (userList.size() > 0) {
                ((OnlineHolder) viewHolder).onlineLayout.setVisibility(View.VISIBLE);
            } else {
                ((OnlineHolder) viewHolder).onlineLayout.setVisibility(View.GONE);
            }

        } else if (viewHolder instanceof PlayerHolder) {
            // Players start at adapter position 2, after the header and online rows.
            final int dataIndex = position - 2;
            // Binds past the end or on an empty list return early and leave the recycled cell as
            // it was.
            if (dataIndex >= userList.size() || userList.size() == 0) {
                return;
            }

            if (dataIndex < 0) {
                return;
            }
            // 计算底部用户用头像
            boolean specialPosition;
            boolean leftBottom;
            boolean rightBottom;
            specialPosition = getSpecialPosition(dataIndex);
            // In the bottom row, an index that is a multiple of spanCount is the left corner, and
            // one whose next index is a multiple is the right corner. With 8 columns and 16
            // entries, index 8 is left and index 15 is right.
            leftBottom = specialPosition && dataIndex % spanCount == 0;
            rightBottom = specialPosition && (dataIndex + 1) % spanCount == 0;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((PlayerHolder) viewHolder).innerLayout.getLayoutParams();
            // Rows above the bottom get a square background and no margin, which also resets a
            // recycled cell that used to sit in the bottom row.
            if (!specialPosition) {
                ((PlayerHolder) viewHolder).iconContainer.setBackgroundResource(R.drawable.shape_white_rect);
                layoutParams.setMargins(0, 0, 0, 0);

            } else {
                if (leftBottom) {
                    ((PlayerHolder) viewHolder).iconContainer.setBackgroundResource(R.drawable.shape_white_rect_left_bottom_radio);
                } else if (rightBottom) {
                    ((PlayerHolder) viewHolder).iconContainer.setBackgroundResource(R.drawable.shape_white_rect_right_bottom_radio);
                } else {
                    ((PlayerHolder) viewHolder).iconContainer.setBackgroundResource(R.drawable.shape_white_rect);
                }
                // The bottom row's margin shrinks as full rows grow: none gives 140dp, one 90dp,
                // two 40dp, three or more 0. For example, 16 entries over 8 columns give 2, so
                // 40dp.
                switch (userList.size() / spanCount) {
                    case 0:
                        layoutParams.setMargins(0, 0, 0, DimenUtils.dpToPx(140.0f));
                        break;
                    case 1:
                        layoutParams.setMargins(0, 0, 0, DimenUtils.dpToPx(90.0f));
                        break;
                    case 2:
                        layoutParams.setMargins(0, 0, 0, DimenUtils.dpToPx(40.0f));
                        break;
                    default:
                        layoutParams.setMargins(0, 0, 0, 0);
                }
            }
            ((PlayerHolder) viewHolder).innerLayout.setLayoutParams(layoutParams);

            // 加载头像
            if (userList.get(dataIndex).isFake) {
                ((PlayerHolder) viewHolder).innerLayout.setVisibility(View.INVISIBLE);

            } else {
                ((PlayerHolder) viewHolder).innerLayout.setVisibility(View.VISIBLE);
            }
            ((PlayerHolder) viewHolder).icon.loadImage(userList.get(dataIndex).face, R.drawable.user_header_big_default);

            ((PlayerHolder) viewHolder).icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dataIndex is fixed at bind time, so the tap reads whichever entry sits at
                    // that index when clicked. The signed-in user's own avatar opens through
                    // AnchorAct.launch, an empty uid does nothing, and any other uid goes to
                    // AnchorAct.start; onUserClick follows either launch when a callback is set.
                    if (!TextUtils.isEmpty(userList.get(dataIndex).uid) && TextUtils.equals(userList.get(dataIndex).uid, AccountManager.getInstance().getCurrentAccount().uid)) {
                        AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                        if (callback == null) {
                            return;
                        }
                        callback.onUserClick();
                        return;

                    } else if (TextUtils.isEmpty(userList.get(dataIndex).uid)) {
                        return;
                    } else {
                        AnchorAct.start(context, userList.get(dataIndex).uid, null, 23);
                        if (callback == null) {
                            return;
                        }
                        callback.onUserClick();
                        return;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed rows plus every userList entry, placeholders included.
        return userList.size() + 2;
    }

    /**
     * Page 1 replaces the list and later pages append. Old placeholders are stripped before the
     * new data is added, then the list is padded again, so placeholders sit only at the end. On
     * pages after the first, null or empty data leaves the list unchanged.
     */
    public void refreshUserList(List<MillionHallUserListResult.UserBean> data, int pageNum) {
        if (pageNum == 1) {
            userList.clear();
        }

        if (data != null && data.size() > 0) {
            removeFakeItems();
            userList.addAll(data);
            addFakeItems();
        }

        // The player count may grow or shrink, so the whole list, the online row included, is
        // reported changed.
        notifyDataSetChanged();
    }

    private void removeFakeItems() {
        // When the list is shorter than fakeCount, it is scanned and every isFake entry is
        // removed, stepping i back after each removal so the next entry is not skipped. Otherwise
        // the last fakeCount entries are dropped, which relies on addFakeItems having put them at
        // the end.
        if (userList.size() <= 0) {
            return;
        } else if (userList.size() < fakeCount) {
            int size = userList.size();
            for (int i = 0; i < size; i++) {
                if (userList.get(i).isFake) {
                    userList.remove(i);
                    size--;
                    i--;
                }
            }
        } else {
            for (int j = 0; j < fakeCount; j++) {
                userList.remove(userList.size() - 1);
            }
        }
    }

    private void addFakeItems() {
        if (userList.size() <= 0) {
            fakeCount = 0;
            return;
        }

        // space is how many placeholders complete the last row. Lists shorter than 8 are padded up
        // to spanCount, and longer ones get spanCount minus the remainder. With 8 columns, 13
        // entries leave remainder 5, so 3 placeholders bring the list to 16; a size that divides
        // evenly gets none.
        int space = 0;
        if (userList.size() < 8) {
            space = spanCount - userList.size();
        } else {
            int i = userList.size() / spanCount;
            int scare = userList.size() - i * spanCount;
            if (scare != 0) {
                space = spanCount - scare;
            }
        }

        if (space > 0) {
            for (int j = 0; j < space; j++) {
                userList.add(fakeUser);
            }
        }
        // Recorded even when zero, so the next removeFakeItems strips exactly what was added.
        fakeCount = space;
    }

    /**
     * True when position is in the bottom row. A list of at most spanCount entries is a single
     * row, so every index counts. Otherwise the bottom row starts at (max - 1) * spanCount when
     * the size divides evenly and at max * spanCount when it does not. With 8 columns and 16
     * entries, max is 2 and indexes 8 to 15 are bottom.
     */
    private boolean getSpecialPosition(int position) {
        int max = userList.size() / spanCount;
        if (userList.size() == 0 || position >= userList.size()) {
            return false;
        }

        if (userList.size() > spanCount) {
            if (userList.size() % spanCount == 0) {
                return position < (max - 1) * spanCount || position > userList.size() ? false : true;
            } else {
                return position < max * spanCount || position > userList.size() ? false : true;
            }
        } else {
            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (position == 0) {
            viewType = 1;
        } else if (position == 1) {
            viewType = 2;
        }
        return viewType;
    }


    /**
     * innerLayout is hidden for placeholders and carries the bottom-row margin; iconContainer
     * carries the white background whose bottom corners may be rounded.
     */
    class PlayerHolder extends RecyclerView.ViewHolder {
        private RoundImageView icon; // 底部头像
        private FrameLayout innerLayout;
        private FrameLayout iconContainer;

        PlayerHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_player_icon);
            iconContainer = view.findViewById(R.id.fl_container_icon);
            innerLayout = view.findViewById(R.id.fl_inner);
        }
    }


    class OnlineHolder extends RecyclerView.ViewHolder {
        TextView onlineText;
        LinearLayout onlineLayout;

        OnlineHolder(View view) {
            super(view);
            onlineText = view.findViewById(R.id.tv_online);
            onlineLayout = view.findViewById(R.id.ll_online);
        }
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {
        /**
         * The adapter itself never sets timeCountDown; being public, it can be reached from
         * outside through the holder.
         */
        public final TimeCountDownView timeCountDown;
        private final TextView lifeText;
        private final TextView prizeNumber;
        private final TextView ruleDesc;
        private final LinearLayout moreLayout;

        HeaderHolder(View view) {
            super(view);
            prizeNumber = view.findViewById(R.id.tv_prize_number);
            ruleDesc = view.findViewById(R.id.tv_play_desc1);
            timeCountDown = view.findViewById(R.id.view_timeCount);
            lifeText = view.findViewById(R.id.tv_life);
            moreLayout = view.findViewById(R.id.ll_getMore);
        }
    }


    /**
     * Both hooks are optional, since the adapter checks callback for null before each call.
     */
    public interface Callback {
        void onHeaderClick();

        void onUserClick();
    }
}
