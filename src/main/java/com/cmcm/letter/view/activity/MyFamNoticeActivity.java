/*
 * Shows the group notices held in MsgPresenter's shared notificationList and loads more pages on
 * pull-up. onCreate clears the unread count, fetches the first page only when the list is empty,
 * and registers itself as the presenter's groupNoticeListener. Each onGroupNoticeChanged clears
 * unread again, ends the refresh and redraws the adapter. onDestroy unregisters the listener, and
 * back or title component 2 finish with RESULT_OK.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.view.adapter.GroupNoticeAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 
 * 群通知
 */
public final class MyFamNoticeActivity extends BaseActivity 
	implements MsgPresenter.OnGroupNoticeListener{
	
	private ActCustomTitleLayout titleLayout = null;
	private PullToRefreshListView listView = null;
	private GroupNoticeAdapter adapter = null;
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fam_notice);
		
		this.titleLayout = (ActCustomTitleLayout)this.findViewById(R.id.layout_title);
		
		this.titleLayout
			.enableTitleBack()
			.enableTitleText()
			.setTitleText(this.getString(R.string.fam_assistant));
		this.titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
			@Override
			public void onComponentClick(byte component) {
				switch (component){
					case 2:{
						finishWithResult();
						break;
					}
					default:{
						break;
					}
				}
			}
		});
		
		this.listView = (PullToRefreshListView)this.findViewById(R.id.list_group_notice);
		// Only the pull-from-end gesture is enabled, so loading only ever appends pages.
		this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// do nothing
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// Uses the current list size as the offset, so with 20 notices loaded the next
				// page starts at 20.
				MsgPresenter.getInstance().loadUnFolUserPage(MsgPresenter.getInstance().notificationList.size());
			}
		});
		
		this.adapter = new GroupNoticeAdapter(this);
		this.listView.setAdapter(adapter);
		
		MsgPresenter.getInstance().clearFamUnread();
		
		// Fetches the first page only when the list is empty; otherwise the notices already loaded
		// are shown.
		if(MsgPresenter.getInstance().notificationList.size()==0){
			MsgPresenter.getInstance().loadUnFolUserPage(MsgPresenter.getInstance().notificationList.size());
		}
		
		// The presenter keeps a single listener, so setting it here replaces any earlier one.
		MsgPresenter.getInstance().groupNoticeListener = this;
	}
	
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the listener so the presenter stops calling into this destroyed screen.
		MsgPresenter.getInstance().groupNoticeListener = null;
	}
	
	@Override
	public void onBackPressed() {
		this.finishWithResult();
	}

	

	final void finishWithResult(){
		// Always returns RESULT_OK without data.
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	@Override
	public void onGroupNoticeChanged() {
		// Notices that arrive while this screen is open are marked read at once.
		MsgPresenter.getInstance().clearFamUnread();
		this.listView.onRefreshComplete();
		this.adapter.notifyDataSetChanged();
	}
}
