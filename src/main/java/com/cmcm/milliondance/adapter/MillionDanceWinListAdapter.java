/*
 * Shows a list of winners, one row per entry in the public items list, with avatar, name,
 * formatted award and a follow button. Binding picks the button state from the entry: hidden for
 * the signed-in user, a gray following look when the relation value is "50001", and a yellow
 * follow look otherwise. A tap on the follow button calls FollowCommonManager. On success it
 * stores "50001" on the entry and updates the row on the main thread. The adapter has no method
 * that changes items, so callers fill the list and notify the adapter.
 */
package com.cmcm.milliondance.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.milliondance.activity.MillionDanceWinListActivity;
import com.cmcm.milliondance.bean.WinListBean;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class MillionDanceWinListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<WinListBean.DataBean.ListBean> items = new ArrayList();
    private MillionDanceWinListActivity activity;

    public MillionDanceWinListAdapter(MillionDanceWinListActivity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the application context rather than the activity.
        View view = LayoutInflater.from(BloodEyeApplication.getInstance())
                .inflate(R.layout.layout_million_dance_list_item, parent, false);
        WinListHolder winListHolder = new WinListHolder(view);
        return winListHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((WinListHolder) holder).avatar.loadImage(items.get(position).getFace(), R.drawable.default_icon);
        ((WinListHolder) holder).nameText.setText(items.get(position).getUname());
        ((WinListHolder) holder).goldText.setText(StringUtil.formatGroupedDecimal(items.get(position).getAwardiamond()));
        // The uid check runs first, so the user's own row has no button whatever its relation
        // value. The last branch re-enables the button, because a recycled holder may have been
        // disabled after an earlier successful follow.
        if (items.get(position).getUid().equals(AccountManager.getInstance().getUid())) {
            ((WinListHolder) holder).followButton.setVisibility(View.INVISIBLE);
        } else if (items.get(position).getIs_relation().equals("50001")) {
            ((WinListHolder) holder).followButton.setVisibility(View.VISIBLE);
            ((WinListHolder) holder).followButton.setBackgroundResource(R.drawable.follow_gray_bg);
            ((WinListHolder) holder).followButton.setImageResource(R.drawable.icon_list_following);
        } else {
            ((WinListHolder) holder).followButton.setEnabled(true);
            ((WinListHolder) holder).followButton.setVisibility(View.VISIBLE);
            ((WinListHolder) holder).followButton.setBackgroundResource(R.drawable.follow_yellow_bg);
            ((WinListHolder) holder).followButton.setImageResource(R.drawable.message_fans_follow_ic);
        }

        ((WinListHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time, so the tap opens the profile of
                // whatever entry sits there when clicked.
                AnchorAct.startWithSource((Context) activity, items.get(position).getUid(), 0);
            }
        });

        ((WinListHolder) holder).followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The relation value is read again at click time, so taps on entries already
                // marked "50001" are ignored.
                if (!items.get(position).getIs_relation().equals("50001")) {
                    final WinListBean.DataBean.ListBean bean = items.get(position);
                    if (bean != null) {
                        FollowCommonManager.follow(bean.getUid(), true, new FollowCommonManager.FollowCommonCallBack() {
                            @Override
                            public void onSuccess(final Object arg, final boolean hasFollow) {
                                // View changes must run on the UI thread, so the work is posted
                                // through MainThreadHandler instead of being done in the callback.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hasFollow) {
                                            // The entry is marked even if its row has gone, so a
                                            // later bind shows it as followed.
                                            bean.setIs_relation("50001");
                                            int current = holder.getAdapterPosition();
                                            // By the time the post runs, the holder may have been
                                            // recycled for another entry. The position and
                                            // identity checks keep an unrelated row's button from
                                            // being changed.
                                            if (current == RecyclerView.NO_POSITION || items == null
                                                    || current >= items.size() || items.get(current) != bean) {
                                                return;
                                            }
                                            ((WinListHolder) holder).followButton.setBackgroundResource(R.drawable.follow_gray_bg);
                                            ((WinListHolder) holder).followButton.setImageResource(R.drawable.icon_list_following);
                                            ((WinListHolder) holder).followButton.setTag(R.drawable.icon_list_following);
                                            ((WinListHolder) holder).followButton.setEnabled(false);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    final class WinListHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView goldText;
        ImageView followButton;
        RoundImageView avatar;

        public WinListHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_nickname);
            goldText = itemView.findViewById(R.id.glod);
            followButton = itemView.findViewById(R.id.btn_follow);
            avatar = itemView.findViewById(R.id.img_avatar);
        }
    }
}
