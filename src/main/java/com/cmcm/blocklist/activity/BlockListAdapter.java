/*
 * Binds BlockListBean rows to avatar, name and block-button views. The activity fills the blocks
 * list directly and then notifies the adapter. Each row stores its bean as the item view's tag,
 * and the holder's click handler reads the bean back from there. Tapping the block button asks
 * BlacklistManager to block or unblock. The result is posted to the main thread, which updates the
 * button, the bean's block flag and a toast, and reports a tracking action.
 */
package com.cmcm.blocklist.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.blocklist.msg.BlockListBean;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class BlockListAdapter extends RecyclerView.Adapter {
    /**
     * Package-private so BlockListActivity can clear and fill it before calling
     * notifyDataSetChanged. getItemCount reads its size directly.
     */
    List<BlockListBean> blocks = new ArrayList<>();
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BlockHolder.
        BlockHolder blockHolder = (BlockHolder) holder;
        BlockListBean bean = blocks.get(position);
        blockHolder.avatar.loadImage(bean.face, R.drawable.default_icon);
        blockHolder.nameView.setText(bean.nickname);
        updateBlockButton(bean.block, blockHolder.blockView);
        // The tag is rewritten on every bind, so a recycled holder's clicks act on the bean now
        // shown in that row.
        blockHolder.itemView.setTag(bean);
    }

    public BlockListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Static so the static holder's callbacks can call it. block true shows the remove label on a
     * gray outline. false shows the block label on a yellow background.
     */
    public static void updateBlockButton(boolean block, TextView view) {
        if (block) {
            view.setText(R.string.remove);
            view.setBackgroundResource(R.drawable.cheez_hollow_gray_bg);
        } else {
            view.setText(R.string.block_lower);
            view.setBackgroundResource(R.drawable.follow_yellow_bg);
        }
    }

    @Override
    public int getItemCount() {
        return blocks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlockHolder(LayoutInflater.from(context).inflate(R.layout.item_block_list, parent, false));
    }

    public static class BlockHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundImageView avatar;
        TextView nameView;
        TextView blockView;

        public BlockHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.block_item_avatar);
            nameView = (TextView) itemView.findViewById(R.id.block_item_name);
            blockView = (TextView) itemView.findViewById(R.id.block_item_block);
            avatar.setOnClickListener(this);
            nameView.setOnClickListener(this);
            blockView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The bean comes from the tag set in onBindViewHolder, not from a stored position.
            final BlockListBean bean = (BlockListBean) itemView.getTag();
            switch (v.getId()) {
                case R.id.block_item_avatar:
                case R.id.block_item_name:
                    // The avatar and the name both open the user's page and report action 3.
                    AnchorAct.start(v.getContext(), bean.uid, null, 0);
                    trackAction(3,bean.uid);
                    break;
                case R.id.block_item_block:
                    // The current bean.block value decides the request: a blocked user is
                    // unblocked, anyone else is blocked.
                    if (bean.block) {
                        BlacklistManager.unblockUser(bean.uid, new AsyncActionCallback() {
                            @Override
                            public final void onResult(final int result, final Object obj) {
                                // The button, the bean and the toast are updated inside a Runnable
                                // posted through MainThreadHandler, not directly in onResult.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // result 1 counts as success: the button turns to block,
                                        // the flag clears, a toast names the user and action 1 is
                                        // reported. Any other result puts the button back to its
                                        // blocked look and leaves block true.
                                        if (result == 1) {
                                            // v is the block button here, so the TextView cast
                                            // holds.
                                            updateBlockButton(false, (TextView) v);
                                            bean.block = false;
                                            Toast.makeText(v.getContext(), BloodEyeApplication.getInstance()
                                                    .getResources().getString(R.string.removed_block_new,bean.nickname),
                                                    Toast.LENGTH_SHORT).show();
                                            trackAction(1,bean.uid);
                                        } else {
                                            updateBlockButton(true, (TextView) v);
                                            bean.block = true;
                                        }

                                    }
                                });
                            }
                        });

                    } else {
                        // Mirror of the unblock path. Success sets the button and flag to blocked
                        // and reports action 2. Any other result restores the unblocked look.
                        BlacklistManager.blockUser(bean.uid, new AsyncActionCallback() {
                            @Override
                            public final void onResult(final int result, final Object obj) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (result == 1) {
                                            updateBlockButton(true, (TextView) v);
                                            bean.block = true;
                                            Toast.makeText(v.getContext(), BloodEyeApplication.getInstance()
                                                    .getResources().getString(R.string.added_block_new,bean.nickname),
                                                    Toast.LENGTH_SHORT).show();
                                            trackAction(2,bean.uid);
                                        } else {
                                            updateBlockButton(false, (TextView) v);
                                            bean.block = false;
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
            }

        }

        /**
         * Sends one "shorts_black_action" event with the user id and an action code. In this
         * adapter 1 follows an unblock, 2 a block and 3 a profile open.
         */
        private static void trackAction(int action, String uid) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_black_action");
            tracer.putString("fuserid", uid)
                    .putInt("action", action)
                    .report();
        }
    }

}
