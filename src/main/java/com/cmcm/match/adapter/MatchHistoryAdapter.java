/*
 * Shows the user's match history as a list of swipeable rows and handles taps and deletes on them.
 * Rows read the public items list by position, with each row's views looked up once and kept in a
 * ViewHolder stored as the row's tag. Tapping a row's content reports a tracer event and opens
 * AnchorAct for that user's id. The delete view asks for confirmation, calls
 * MatchNetControl.deleteHistory and, on the main thread, either removes the entry and refreshes or
 * shows a toast. The adapter also listens to each row's sliding, so a row's open menu is closed
 * when a different row starts sliding.
 */
package com.cmcm.match.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.view.ui.SlidingMessageView;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.match.presenter.bo.MatchUserBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MatchHistoryAdapter extends BaseAdapter implements View.OnClickListener, SlidingMessageView.OnSlidingMessageListener {
    /**
     * getCount and getView read this list directly by index. A confirmed delete removes the exact
     * MatchUserBo object from it on the main thread.
     */
    public List<MatchUserBo> items = new ArrayList<MatchUserBo>();
    Context context;
    /**
     * The row whose menu opened last. It is set in onMenuOpened and cleared when another row
     * starts sliding.
     */
    private SlidingMessageView currentSlidingView = null;

    public MatchHistoryAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is exposed here. Row data is reached through items by position and
        // through the view tags set in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view is reused only when its tag is a ViewHolder. Otherwise a fresh row is
        // inflated and its child views are looked up once.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_match_history, null);
            vh.nickname = (TextView) convertView.findViewById(R.id.nickname_match_history_user);
            vh.avatar = (RoundImageView) convertView.findViewById(R.id.avatar_match_history_user);
            vh.level = (TextView) convertView.findViewById(R.id.level_match_history_user);
            vh.time = (TextView) convertView.findViewById(R.id.time_match_history_user);
            vh.content = convertView.findViewById(R.id.layout_match_history_content);
            vh.deleteView = convertView.findViewById(R.id.txt_delete);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The content area is given the full screen width and a height of 67 dp on every bind, for
        // new and recycled rows alike.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(BloodEyeApplication.screenWidth, DimenUtils.dpToPx(67.0F));
        vh.content.setLayoutParams(lp);
        ((SlidingMessageView)convertView).setSlidingButtonListener(this);
        MatchUserBo item = items.get(position);
        vh.nickname.setText(item.nickname);
        // Caps the nickname at screen width minus 150 dp. For example, a 1080 px wide screen at
        // density 3 leaves 1080 - 450 = 630 px.
        vh.nickname.setMaxWidth(DimenUtils.getScreenWidth()-DimenUtils.dpToPx(150.0F));
        // onClick casts this tag back to String to get the user id for the profile page.
        vh.content.setTag(item.userId);
        vh.content.setOnClickListener(this);
        vh.avatar.setVirefiedType(item.volume);
        // A null or empty URL sets default_icon directly. Any other URL is loaded with
        // default_icon passed along.
        if (!TextUtils.isEmpty(item.avatarUrl))
            vh.avatar.loadImage(item.avatarUrl, R.drawable.default_icon);
        else
            vh.avatar.setImageResource(R.drawable.default_icon);
        vh.avatar.setLabelSize(DimenUtils.dpToPx(16.0F), DimenUtils.dpToPx(16.0F));
        vh.level.setBackgroundResource(Commons.getLevelIconRes(item.level));
        vh.level.setText(String.valueOf(item.level));
        // currentTimeMillis()/1000 gives the current time in seconds, so lastActiveTime is
        // compared in seconds. An entry active 100 seconds ago gives elapsed = 100.
        long elapsed = System.currentTimeMillis() / 1000 - item.lastActiveTime;
        vh.time.setText(TimeUtil.formatElapsedSeconds(elapsed));
        // The whole MatchUserBo is tagged, not just its id, so the delete handler can remove that
        // same object from items.
        vh.deleteView.setTag(item);
        vh.deleteView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the content view and the delete view register this listener, so these two ids are
        // the only cases.
        switch (v.getId()) {
            case R.id.layout_match_history_content: {
                // The tracer event is reported with types = 1 before the profile page is opened.
                new BaseTracerImpl("shorts_match_history_click").put("types", 1).report();
                String userId = (String) v.getTag();
                AnchorAct.start(context, userId, null, 0);
                break;
            }
            case R.id.txt_delete: {
                // Declared final so the nested dialog and network callbacks can reach the row's
                // data.
                final MatchUserBo user = (MatchUserBo) v.getTag();
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
                builder.setMessage(R.string.match_delete_confrim);
                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancelling only dismisses the dialog.
                    }
                });
                builder.setPositiveButton(R.string.match_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The server delete is requested only after the positive button is
                        // pressed. Cancelling sends nothing.
                        MatchNetControl.getInstance().deleteHistory(user.userId, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int code, Object obj) {
                                // The result is handled on the main thread. Code 1 removes the row
                                // and refreshes the list. Any other code leaves the list unchanged
                                // and shows the network_unstable toast.
                                MainThreadHandler.post(code==1?new Runnable() {
                                    @Override
                                    public void run() {
                                        // List.remove(Object) matches by equals. If the entry is
                                        // already gone, nothing is removed, but the list is still
                                        // refreshed.
                                        items.remove(user);
                                        notifyDataSetChanged();
                                    }
                                }:new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                });
                builder.createAndShow(true);
                break;
            }
        }
    }
    @Override
    public final void onSlidingProgress(SlidingMessageView slidingMessageView) {
        // When a row other than the recorded one starts sliding, the recorded row's menu is closed
        // and forgotten. Sliding the same row again leaves it open.
        if((currentSlidingView !=null) && (currentSlidingView != slidingMessageView)){
            currentSlidingView.close();
            currentSlidingView = null;
        }
    }
    @Override
    public final void onMenuOpened(View views) {
        // The opened row is recorded so a later slide on another row can close it. The view must
        // be a SlidingMessageView, or this cast throws.
        currentSlidingView = (SlidingMessageView)views;
    }
    /**
     * Holds one row's child views so getView skips repeated findViewById calls on recycled rows.
     */
    final class ViewHolder {
        public RoundImageView avatar;
        public TextView time;
        public TextView nickname;
        public TextView level;
        public View content;
        View deleteView;
    }
}
