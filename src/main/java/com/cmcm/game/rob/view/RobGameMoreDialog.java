/*
 * Bottom-anchored DialogFragment that lists users page by page, fetched with RobGameResultMessage
 * through HttpManager. The first page loads when the view is created, pulling down reloads page 1,
 * and pulling up asks for the next page. An AtomicBoolean allows one request at a time. Each
 * response is handled on the main thread: page 1 clears the list, then users are appended, the
 * total is shown and page moves forward.
 */
package com.cmcm.game.rob.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.rob.adapter.RobUserAdapter;
import com.cmcm.game.rob.message.RobGameResultMessage;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.atomic.AtomicBoolean;

public class RobGameMoreDialog extends DialogFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

/**
 * Users per request: 5 when CommonConflict.hasConflictA is set, otherwise 20.
 */
private static final int PAGE_SIZE = CommonConflict.hasConflictA?5:20;
private ListView listView;

private View rootView, noTip, progressWait;
private PullToRefreshListView userList;
private TextView usersContent;
private RobUserAdapter adapter;
/**
 * The last page whose users were added. It moves only when a response arrives with a non-null user
 * list, except that a pull down sets it to 1 at once.
 */
private int page;
/**
 * True while a request is in flight. The response handler clears it whatever the result code.
 */
private AtomicBoolean loading = new AtomicBoolean(false);
/**
 * allUserNum from the last accepted response, shown in usersContent. It can be larger than the
 * number of rows loaded.
 */
private int total = 0;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// setStyle must come before the dialog is built, so it belongs in onCreate rather than
	// onCreateView.
	setStyle(DialogFragment.STYLE_NO_TITLE, R.style.recordShareDialog);
}

@Nullable
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View rootView = inflater.inflate(R.layout.fragment_robmore_list, container);
	Window window = getDialog().getWindow();
	// A transparent background and zero decor padding let the layout reach the window edges.
	// BOTTOM gravity with the content height pins the window to the bottom of the screen.
	window.setBackgroundDrawableResource(R.color.transparent);
	window.getDecorView().setPadding(0, 0, 0, 0);
	WindowManager.LayoutParams lp = window.getAttributes();
	lp.gravity = Gravity.BOTTOM;
	lp.width = DimenUtils.getScreenWidth();
	lp.height = DimenUtils.getContentHeight();
	window.setAttributes(lp);

	return rootView;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	this.rootView = view;
	usersContent = (TextView) rootView.findViewById(R.id.users_content);
	userList = (PullToRefreshListView) rootView.findViewById(R.id.user_list);
	// BOTH turns on both callbacks: pull down reloads and pull up pages forward.
	userList.setMode(PullToRefreshBase.Mode.BOTH);
	userList.setOnRefreshListener(this);

        listView = userList.getRefreshableView();
	noTip = rootView.findViewById(R.id.no_tip);
	progressWait = rootView.findViewById(R.id.progress_wait);
	rootView.findViewById(R.id.icon_back).setOnClickListener(this);

	adapter = new RobUserAdapter(getActivity());
	listView.setAdapter(adapter);

	// The spinner appears only for this first load. The response handler hides it on every
	// response.
	page = 1;
	progressWait.setVisibility(View.VISIBLE);
	loadPage(page);
}

private void loadPage(final int page) {
        // Calls made while a request is in flight are dropped, so a pull during loading sends
        // nothing. Its refresh indicator is still cleared when the pending response arrives.
        if (loading.compareAndSet(false, true)) {
                RobGameResultMessage message = new RobGameResultMessage(page, PAGE_SIZE,
                        new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object result) {
                        // View and adapter changes are posted to the main thread, whichever thread
                        // runs the callback.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                loading.set(false);
                                progressWait.setVisibility(View.GONE);
                                userList.onRefreshComplete();
                                // A result that is not accepted still clears loading and the
                                // indicators, but leaves the list, total and page as they were.
                                if (resultCode == 1 && result != null && result instanceof RobGameResultMessage.RobUsersInfo) {
                                        RobGameResultMessage.RobUsersInfo usersInfo = (RobGameResultMessage.RobUsersInfo) result;
                                        total = usersInfo.allUserNum;
                                        if (usersInfo.users != null) {
                                                // Page 1 replaces the list; later pages are
                                                // appended.
                                                if(page==1){
                                                        adapter.users.clear();
                                                }
                                                RobGameMoreDialog.this.page = page;
                                                int toAdd = usersInfo.users.size();
                                                // Uses the count from before addUsers. For example,
                                                // 20 rows plus 5 new gives 25, which hides the tip;
                                                // the tip shows only when the sum is 0.
                                                int acurSum = adapter.getCount()+toAdd;
                                                noTip.setVisibility((acurSum == 0) ? View.VISIBLE : View.INVISIBLE);

                                                // total is passed to the robgame_more_content format
                                                // as a string.
                                                usersContent.setText(BloodEyeApplication.getInstance().getString(R.string.robgame_more_content, total+""));

                                                adapter.addUsers(usersInfo.users);
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                            }
                        });
                    }
                });
                HttpManager.getInstance().add(message);
        }
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.icon_back:
		dismiss();
		break;
	}
}

@Override
public void onPullDownToRefresh(PullToRefreshBase refreshView) {
	// page is reset before the request, so the next pull up asks for page 2 whether or not this
	// reload succeeds.
	page=1;
	loadPage(page);
}

@Override
public void onPullUpToRefresh(PullToRefreshBase refreshView) {
	// loadPage gets the next page, and page moves forward only when that page arrives.
	loadPage(page + 1);
}
}
