/*
 * Shows a paged list of recommended users to follow, under a header with entry points to find
 * friends through Facebook and phone contacts. loadRecommendations asks RecommendPresenter for a
 * page. Its callback advances the paging state, then on the main thread merges new unfollowed
 * users into the friends list and updates the header count badges. The friends list is shared by
 * the adapter and recData, and friendMap indexes it by uid. Pulling up fetches the next page while
 * hasMore holds; EventBus follow events update matching rows, onStop hands recData to the
 * presenter's cache and onDestroy reports how many rows were listed.
 */
package com.cmcm.user.recommend.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFriendData;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.user.recommend.view.adapter.FriendAdapter;
import com.cmcm.user.recommend.view.dialog.ContactDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrovex.db.DBInstanceController;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = FindFriendsActivity.class.getCanonicalName();
	
	public static class PageFrom extends BaseActivity.BasePageFrom {
	}

	private ActCustomTitleLayout titleLayout = null;
	private View headerView = null;
	private ViewGroup facebookLayout = null;
	private ViewGroup contactsLayout = null;
	private TextView facebookNumHint = null;
	private TextView contactsNumHint = null;
	private TextView recommendHint = null;
	/**
	 * Package-private so RefreshCompleteTask can end the pull-to-refresh animation on it.
	 */
	PullToRefreshListView friendListView = null;
	
	/**
	 * Its friends field is set to the same list the adapter displays (see onCreate), so the cached
	 * data and the screen stay in step.
	 */
	private RecFriendData recData = new RecFriendData();
	private List<RecFriendBO> friends = new ArrayList<RecFriendBO>();
	/**
	 * Keyed by uid; it keeps a user from being added twice across pages and lets follow events
	 * find the row to update.
	 */
	private Map<String, RecFriendBO> friendMap = new HashMap<String, RecFriendBO>();
	private FriendAdapter adapter = null;
	private FacebookBindPresenter facebookPresenter = null;
	/**
	 * Next page to request, starting at 1; advanced or overwritten in the load callback.
	 */
	private int page = 1;
	
	/**
	 * Read by the pull-up listener; starts true so the first pull-up always requests a page.
	 */
	boolean hasMore = true;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_find_friends);
        parseIntent();
        
        titleLayout = (ActCustomTitleLayout) this.findViewById(R.id.layout_title);
        titleLayout.enableTitleBack()
        		.enableTitleText()
        		.setTitleText(getString(R.string.recommendations));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked(){

			@Override
			public void onComponentClick(byte componentId) {
				switch (componentId) {
				// title back button
				case 2:
					finishActWithAnim();
					break;
				}
			}});
        
        // Inflated without a parent and added as a list header before setAdapter is called, an
        // order older ListView versions require.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_find_friends_header, null);
        facebookLayout = (ViewGroup) headerView.findViewById(R.id.layout_facebook);
        facebookLayout.setOnClickListener(this);
        contactsLayout = (ViewGroup) headerView.findViewById(R.id.layout_contacts);
        contactsLayout.setOnClickListener(this);
        facebookNumHint = (TextView) headerView.findViewById(R.id.txt_facebook_num_hint);
        contactsNumHint = (TextView) headerView.findViewById(R.id.txt_contacts_num_hint);
        recommendHint = (TextView) headerView.findViewById(R.id.txt_recommend_hint);
        
        friendListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_friend_list);
 		// Only pull-up from the end is active, so the empty pull-down handler is never reached.
 		friendListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
 		ListView realListView = friendListView.getRefreshableView();
 		realListView.addHeaderView(headerView);
 		friendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
             @Override
             public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
             }

             @Override
             public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
            	 if (hasMore) {
            		 loadRecommendations();
            	 } else {
            		 // With no more pages nothing is requested; the refresh indicator is closed
            		 // after 500 ms.
            		 MainThreadHandler.postDelayed(new RefreshCompleteTask(FindFriendsActivity.this), 500L);
            	 }
             }
 		});
 		
 		friendListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
 			@Override
 			public void onLastItemVisible() {
 			}
 		});
 		
 		friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {}
		});
 		
 		recData.friends = friends;
        adapter = new FriendAdapter(friends, this);
        friendListView.setAdapter(adapter);
        // The first page is requested at once; later pages come only from pull-ups.
        loadRecommendations();
        
        // The guard avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
        	EventBus.getDefault().register(this);
        }
		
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
		// An empty list is not cached. The presenter gets only a weak reference, so the cached
		// data can be collected once nothing else holds it.
		if (friends.size() != 0) {
			RecommendPresenter presenter = RecommendPresenter.getInstance();
			RecFriendData data = recData;
			if (data == null || !(data instanceof RecFriendData)) {
				throw new IllegalArgumentException("illegal argument");
			}
			presenter.friendCache = new WeakReference<>(data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
        }
		
		// Falls back to 0 when the adapter was never created.
		int numbers = 0;
		if (adapter != null) {
			numbers = adapter.getCount();
		}
		// recommend user list 
		new BaseTracerImpl("shorts_recommend_list_sh")
						.putInt("kid", numbers)
						.putShort("source", (short) mPageFrom)
						.report();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_facebook:
			// Tapping clears the stored Facebook count and hides its badge before any navigation.
			recData.facebookCount = "";
			facebookNumHint.setVisibility(View.GONE);
			List<DBSnsAcPo> accounts = DBInstanceController.getSnsAcManager().loadAccounts();
			// Every stored account is checked. A bound Facebook account (status "1") leads to the
			// Facebook find page unless a sync is needed; an unbound one starts binding.
			for (DBSnsAcPo acc : accounts) {
				if (acc.getSnsName().equals(SocialConst.SnsName.Facebook.name)) {
					if (acc.getBindStatus().equals("1")) {
						if (RecommendPresenter.isFbSyncNeeded()) {
							final String uid = acc.getSnsUid();
							final String token = acc.getSnsAccessToken();
							AsyncActionCallback callback = new AsyncActionCallback() {
								@Override
								public void onResult(int retCode, Object obj) {
									if (retCode == 1) {
										openFacebookFind();
									} else if (retCode == 2) {
										bindFacebook();
									}
								}
							};
							FacebookBindPresenter.resetState();
						} else {
							openFacebookFind();
						}
					} else {
						bindFacebook();
					}
				}				
			}
			break;
		case R.id.layout_contacts:
			recData.contactsCount = "";
			contactsNumHint.setVisibility(View.GONE);
			// Without contact authorization the dialog is shown first, and the contacts page opens
			// only from its component click.
			boolean isContactSyncAllowed = GuideDataManager.getInstance().isAuthorizeAllowed();
			
			if(!isContactSyncAllowed) {
				ContactDialog dialog = new ContactDialog(this);
				dialog.listener = new ContactDialog.OnComponentClickListener() {
					@Override
					public void onComponentClick() {
						openContactsFind();
					}
				};
				dialog.show();
			} else {
				openContactsFind();
			}
			break;
		}	
		
	}
	
	/**
	 * Delivered by EventBus on the main thread. Uids not in the list are ignored; a listed user's
	 * follow flag is changed in place and the row stays in the list.
	 */
	public void onEventMainThread(FollowAdapter.ItemValue value) {
		if (value == null || !friendMap.containsKey(value.uid)) {
			return;
		}
		RecFriendBO user = friendMap.get(value.uid);
		user.isFollowed = value.followed;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A null context is ignored, and nothing starts if no base intent is built.
	 */
	public static void start(Context ctx, byte pageFrom) {
		if (ctx == null) {

			return;
		}
		Intent intent = getBaseIntent(ctx, FindFriendsActivity.class, pageFrom);
		if (intent != null)
			ctx.startActivity(intent);
	}
	
	/**
	 * UI work is posted to MainThreadHandler because the callback may run on another thread. Code
	 * 3 shows loading, 1 hides it and opens the Facebook page, and 2 or any other code hides it
	 * and shows a failure toast.
	 */
	final void bindFacebook() {
		facebookPresenter = new FacebookBindPresenter(FindFriendsActivity.this,
				FacebookBindPresenter.MODE_UNBIND, new AsyncActionCallback() {
					@Override
					public void onResult(int retCode, Object obj) {
						switch(retCode) {
							case 1:
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										hideLoading();
									}
								});
								openFacebookFind();
								break;
							case 2:
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										hideLoading();
										showToast(R.string.connect_failure);
									}});
								break;
							case 3:
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										showLoading();
									}});
								break;
							default:
								MainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										hideLoading();
										showToast(R.string.connect_failure);
									}
								});
						}											
					}});
	}
	
	final void loadRecommendations() {
		RecommendPresenter.getInstance().loadRecFriends("recommend", page, new AsyncActionCallback() {
			
			@Override
			public void onResult(int result, Object obj) {
				if (result == 1) {
					if (obj != null && (obj instanceof RecFriendData)) {
						final RecFriendData data = (RecFriendData) obj;
						final List<RecFriendBO> friends = data.friends;
						// 1: has more
						if (!TextUtils.isEmpty(data.hasMore) && !TextUtils.isEmpty(data.cursor)) {
							// Any value other than "1" stops further requests.
							hasMore = data.hasMore.equals("1") ? true : false;
							page++;
						} else {
							page = Integer.parseInt(data.page);						}
						
						// page and hasMore change on the callback thread; the list, badges and
						// adapter change only on the main thread.
						MainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								recData.contactsCount = data.contactsCount;
								recData.facebookCount = data.facebookCount;
								recData.page = "" + page;
								// An empty page still stores the counts and page in recData but
								// leaves the list and badges as they are.
								if (friends == null || friends.size() == 0) {
									MainThreadHandler.postDelayed(new RefreshCompleteTask(FindFriendsActivity.this), 500L);
									return;
								}
								// Already-followed users and uids already shown are skipped.
								// Example: a page with A (followed), B (already listed) and C adds
								// only C.
								for (int i = 0; i < friends.size(); i++) {
									if (!friends.get(i).isFollowed) {
										if (!friendMap.containsKey(friends.get(i).uid)) {
											FindFriendsActivity.this.friends.add(friends.get(i));
											friendMap.put(friends.get(i).uid, friends.get(i));
										}
									}
								}
								if (recommendHint.getVisibility() != View.VISIBLE) {
									recommendHint.setVisibility(View.VISIBLE);
								}
								if (!TextUtils.isEmpty(data.contactsCount)) {
									if (Integer.parseInt(data.contactsCount) != 0) {
										contactsNumHint.setVisibility(View.VISIBLE);
										// Counts of three or more digits show as "..."; "25" shows
										// as is, "120" as "...". A zero count leaves the badge
										// unchanged.
										contactsNumHint.setText(data.contactsCount.length() >= 3 ? "..." : data.contactsCount);
									}
								}
								if (!TextUtils.isEmpty(data.facebookCount)) {
									if (Integer.parseInt(data.facebookCount) != 0) {
										facebookNumHint.setVisibility(View.VISIBLE);
										facebookNumHint.setText(data.facebookCount.length() >= 3 ? "..." : data.facebookCount);
									}
								}
								// On success the refresh ends at once, without the 500 ms delay.
								adapter.notifyDataSetChanged();
								friendListView.onRefreshComplete();
							}
						});
						return;
					}
				}
				// On failure or an unexpected result the refresh ends after 500 ms; page is
				// unchanged, so the next pull-up requests the same page.
				MainThreadHandler.postDelayed(new RefreshCompleteTask(FindFriendsActivity.this), 500L);
			}
		});
	}
	
	final void openFacebookFind() {
		// mPageFrom 3 is passed on as source 2, 1 as source 1, and any other value opens the page
		// without a source.
		if(mPageFrom == 3){
			FindFacebookActivity.startWithSource(this, (byte) 2);
		} else if (mPageFrom == 1){
			FindFacebookActivity.startWithSource(this, (byte) 1);
		} else {
			FindFacebookActivity.start(this);
		}
	}
	
	/**
	 * Uses the same mapping of mPageFrom to source as the Facebook page.
	 */
	private void openContactsFind() {
		if (mPageFrom == 3) {
			FindContactsActivity.start(this, (byte) 2);
		} else if (mPageFrom == 1) {
			FindContactsActivity.start(this, (byte) 1);
		} else {
			FindContactsActivity.start(this);
		}
	}
	
}
