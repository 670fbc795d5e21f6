/*
 * Lets the host browse and search users for a video call and flip the call switch. Showing the
 * dialog requests the user list over HTTP. A successful reply fills otherUsers, and updateList,
 * run on the main thread, merges the sorted top 20 of topUsers ahead of otherUsers into
 * displayUsers for the adapter. Search filters displayUsers by nickname and highlights the match.
 * Clicking a user records it on HostVCallHintManage as the current or pending user and dispatches
 * a hint. The switch flips the manager's hostSwitchOn and posts an InteractSwitch2MsgContent on
 * the EventBus.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.torrovex.cmvideo.chat.msgcontent.InteractSwitch2MsgContent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HostVCallListDialog implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, VCallListAdapter.ItemClickInterface {
    private LowMemImageView switchIcon;
    private MyAlertDialog dialog;
    /**
     * Local state of the switch icon. A click flips it alongside the manager's hostSwitchOn but
     * separately from it, so the two can differ.
     */
    private boolean switchOn;
    private VCallListAdapter adapter;
    private EditText searchEdit;
    private GridView userGrid;
    private TextView emptyView;
    private String liveId;
    /**
     * Users from the latest non-empty server reply; they are marked rankType 2 when merged.
     */
    public List<VCallUser> otherUsers;
    /**
     * Users placed first in the list, sorted and cut to 20 by updateList; they are marked rankType
     * 3.
     */
    public List<VCallUser> topUsers;
    /**
     * The merged list handed to the adapter and the source that searches filter; it is rebuilt on
     * each updateList.
     */
    public List<VCallUser> displayUsers;
    private Context context;
    private String userId;

    /**
     * Every show refreshes the switch icon from switchOn and requests the user list again. The
     * window layout changes are made after show().
     */
    public final void setShowing(boolean show) {
        if (show) {
            this.dialog.show();
            Window window = this.dialog.getWindow();
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            localLayoutParams.width = BloodEyeApplication.getInstance().getResources().
                    getDisplayMetrics().widthPixels;
            window.setGravity(Gravity.BOTTOM);
            window.setAttributes(localLayoutParams);
            window.setWindowAnimations(R.style.bonus_dialog_anim);
            if (this.switchOn) {
                this.switchIcon.setImageResource(R.drawable.on_icon);
            } else {
                this.switchIcon.setImageResource(R.drawable.check_off);
            }
            this.requestUserList();
        } else {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.vcall_host_switch:
                // The icon and switchOn flip first. The message and reports below are decided by
                // the manager's hostSwitchOn before it flips.
                if (this.switchOn) {
                    this.switchIcon.setImageResource(R.drawable.check_off);
                } else {
                    this.switchIcon.setImageResource(R.drawable.on_icon);
                }

                this.switchOn = !this.switchOn;
                HostVCallHintManage manage = HostVCallHintManage.getInstance();
                InteractSwitch2MsgContent content;
                // Switching off resets the solution id to 0. It also
                // clears the manager's dialog's top users and redraws on the main thread, but only
                // when all three lists exist.
                if (manage.hostSwitchOn) {
                    content = new InteractSwitch2MsgContent(0);
                    manage.solutionId = 0;
                    HostVCallListDialog listDialog = manage.listDialog;
                    if (listDialog.otherUsers != null && listDialog.topUsers != null && listDialog.displayUsers != null) {
                        listDialog.topUsers.clear();
                        MainThreadHandler.post(new HostVCallListDialog$3(listDialog));
                    }
                } else {
                    // Switching on sends the live stream's current solution id and reports a
                    // shorts_faqilianxian event with the account's verified info.
                    content = new InteractSwitch2MsgContent(manage.liveStream.getSolutionId());
                    (new BaseTracerImpl("shorts_faqilianxian")).put("kid", 1)
                            .put("verify_type", AccountManager.getInstance().getCurrentAccount().verified_info)
                            .put("sdk_type", manage.sdkType).report();
                }
                (new BaseTracerImpl("shorts_beam_invitation")).put("liveid2", manage.liveId)
                        .put("attitude", !manage.hostSwitchOn ? 1 : 2).put("sdk_type", manage.sdkType).report();
                // Flipped only after the content and the attitude value (1 when switching on, 2
                // when switching off) were chosen from the old value; moving this earlier would
                // invert both.
                manage.hostSwitchOn = !manage.hostSwitchOn;
                content.setIsMine(true);
                EventBus.getDefault().post(content);
                break;
        }

    }

    private void requestUserList() {
        // Captured for the callback. Code 1 with a non-empty users list replaces otherUsers on the
        // callback's thread and posts the redraw to the main thread. Any other code, or an empty
        // or null list, keeps the old users and skips the redraw.
        final HostVCallListDialog listDialog = this;
        QueryVCallUserListMessage message = new QueryVCallUserListMessage(this.liveId, this.userId,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int code, Object data) {
                        if (code == 1) {
                            final QueryVCallUserListMessage.Result result = (QueryVCallUserListMessage.Result) data;
                            if (result.users != null && result.users.size() > 0) {
                                listDialog.otherUsers.clear();
                                listDialog.otherUsers.addAll(result.users);
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        listDialog.updateList();
                                    }
                                });
                            }
                        }

                    }
                });
        // Queues the request; nothing changes until the callback above fires.
        HttpManager.getInstance().add(message);
    }

    public final boolean removeUser(VCallUser user) {
        // Returns false for a null user or when any of the three lists is missing.
        if (user == null) {
            return false;
        } else if (this.otherUsers != null && this.topUsers != null) {
            if (this.displayUsers == null) {
                return false;
            } else {
                boolean removed = false;
                Iterator<VCallUser> iterator = this.topUsers.iterator();

                // Scans only topUsers and keeps going after a match, so every entry with that id,
                // compared ignoring case, is removed. otherUsers is not touched.
                while (iterator.hasNext()) {
                    VCallUser topUser = iterator.next();
                    if (topUser.userId.equalsIgnoreCase(user.userId)) {
                        iterator.remove();
                        removed = true;
                    }
                }

                // The redraw is posted even when nothing was removed; the return value reports
                // whether anything was.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        HostVCallListDialog.this.updateList();
                    }
                });
                return removed;
            }
        } else {
            return false;
        }
    }

    public final void updateList() {
        // Does nothing until the adapter exists; by then topUsers, otherUsers, displayUsers and
        // the views must all be set.
        if (this.adapter == null) {
            return;
        }
        // Sorts by VCallUser's natural order, then keeps the first 20; with 25 top users,
        // positions 20 to 24 are dropped. After trimming, topUsers is a subList view backed by the
        // earlier list.
        Collections.sort(this.topUsers);
        if (this.topUsers.size() > 20) {
            this.topUsers = this.topUsers.subList(0, 20);
        }

        this.displayUsers.clear();
        Iterator<VCallUser> iterator = this.topUsers.iterator();

        VCallUser user;
        while(iterator.hasNext()) {
            user = iterator.next();
            // Marks are reset on each redraw, so a rankType 1 left by a search goes back to 3 or
            // 2.
            user.rankType = 3;
        }

        iterator = this.otherUsers.iterator();

        while(iterator.hasNext()) {
            user = iterator.next();
            user.rankType = 2;
        }

        // Top users come before the others; a user present in both lists appears twice.
        this.displayUsers.addAll(this.topUsers);
        this.displayUsers.addAll(this.otherUsers);
        // With nothing to show, the grid is hidden and the adapter keeps its previous items.
        if (this.displayUsers.size() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.userGrid.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.userGrid.setVisibility(View.VISIBLE);
            this.adapter.replaceUsers(this.displayUsers);
        }

    }

    private void filterUsers(String keyword) {
        // An empty keyword restores the full merged list through a posted redraw.
        if (StringUtil.isEmpty(keyword)) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    HostVCallListDialog.this.updateList();
                }
            });
        } else {
            final List matched = new ArrayList<>();
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#FF42FF"));
            // With no merged users, returns early without changing the views or reporting a
            // search.
            if (this.displayUsers == null) {
                return;
            }

            if (this.displayUsers.size() <= 0) {
                return;
            }
            matched.clear();
            Iterator<VCallUser> iterator = this.displayUsers.iterator();

            // Always filters the last merged list rather than the previous search result, so each
            // keyword is matched against every listed user.
            while(iterator.hasNext()) {
                VCallUser user = iterator.next();
                // Case-insensitive substring match on the nickname. Example: "Sunny" with keyword
                // "nn" finds index 2, so the highlight spans characters 2 to 4.
                int index = user.nickname.toUpperCase().indexOf(keyword.toUpperCase());
                if (index != -1) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(user.nickname);
                    int length = keyword.length();
                    // rankType and styledName are written on the shared user objects, so they stay
                    // there until the next updateList resets rankType.
                    user.rankType = 1;
                    builder.setSpan(highlightSpan, index, index + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    user.styledName = builder;
                    matched.add(user);
                }
            }

            // No match hides the grid directly on the calling thread, while a match posts the grid
            // update to the main thread. A shorts_beam_search event with sdk_type 2 is reported in
            // both cases.
            if (matched.size() <= 0) {
                this.emptyView.setVisibility(View.VISIBLE);
                this.userGrid.setVisibility(View.GONE);
            } else {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        HostVCallListDialog.this.emptyView.setVisibility(View.GONE);
                        HostVCallListDialog.this.userGrid.setVisibility(View.VISIBLE);
                        HostVCallListDialog.this.adapter.replaceUsers(matched);
                    }
                });
            }

            (new BaseTracerImpl("shorts_beam_search")).put("liveid2", this.liveId).put("userid2", this.userId).put("sdk_type", 2).report();
        }
    }

    private void hideKeyboard() {
        // Any failure, such as a missing context, is printed and swallowed, so closing the
        // keyboard never throws to the caller.
        try {
            ((InputMethodManager)this.context.getSystemService("input_method")).hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every edit, so each typed character refilters the list and, when the merged list
        // is non-empty, reports one search event.
        String keyword = this.searchEdit.getText().toString();
        this.filterUsers(keyword);
    }

    @Override
    public void onItemClick(VCallUser user) {
        // The keyboard is hidden even when the user is null.
        this.hideKeyboard();
        if (user == null) {
            return;
        }
        HostVCallHintManage manage = HostVCallHintManage.getInstance();
        HostVCallHintManage.HostVCallHintType hintType;
        // A new request goes ahead only when the user is neither the current nor the pending user
        // and callState and defaultCallState are not both 1; a set hasSpecialFlag makes a matching
        // id not count. Otherwise LINE_HOST_ACCEPT is sent.
        if ((manage.currentUser == null || !manage.currentUser.userId.equals(user.userId) ||
                manage.currentUser.hasSpecialFlag) && (manage.pendingUser == null ||
                !manage.pendingUser.userId.equals(user.userId) || manage.pendingUser.hasSpecialFlag) &&
                (manage.callState != 1 || manage.defaultCallState != 1)) {
            // callState 0 makes the user current, 1 makes them pending, and any other state sends
            // LINE_HOST_ACCEPT without recording the user. Example: callState 1, defaultCallState
            // 0 and a new user set pendingUser and send SQ_HOST_APPLY.
            if (manage.callState == 0) {
                manage.currentUser = user;
                // Clears the flag on the same object the list holds, not on a copy.
                manage.currentUser.hasSpecialFlag = false;
                hintType = HostVCallHintManage.HostVCallHintType.SQ_HOST_APPLY;
            } else if (manage.callState == 1) {
                manage.pendingUser = user;
                manage.pendingUser.hasSpecialFlag = false;
                hintType = HostVCallHintManage.HostVCallHintType.SQ_HOST_APPLY;
            } else {
                hintType = HostVCallHintManage.HostVCallHintType.LINE_HOST_ACCEPT;
            }
        } else {
            hintType = HostVCallHintManage.HostVCallHintType.LINE_HOST_ACCEPT;
        }
        HostVCallHintManage.getInstance().dispatchHint(hintType);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        // Other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = this.searchEdit.getText().toString();
            this.filterUsers(keyword);
            // Filtering runs first, then the keyboard is hidden, and true is returned so the
            // search action is consumed.
            this.hideKeyboard();
            handled = true;
        }

        return handled;
    }
}
