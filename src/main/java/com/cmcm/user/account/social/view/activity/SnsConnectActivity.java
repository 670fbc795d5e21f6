/*
 * Shows the current user's social and contact accounts, with a row filter picked by a source code
 * passed in the launch intent. onCreate loads the accounts stored on the device, filters them and
 * hands the list to SnsConnectAdapter, then asks SnsBindPresenter to refresh bind state for a copy
 * of the current account. A refresh result is copied field by field into the same row objects the
 * adapter holds, and then the list is redrawn. The adapter passes this activity's callback to the
 * bind presenters it creates, so their results drive the loading indicator, the row refresh and
 * failure toasts. The Instagram bind state is read at create and again at destroy, and an
 * InsBindEvent is posted on EventBus only when the two differ.
 */
package com.cmcm.user.account.social.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.ListView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.InsBindEvent;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.email.EmailBindPresenter;
import com.cmcm.user.account.social.presenter.phone.PhoneBindPresenter;
import com.cmcm.user.account.social.presenter.util.BeanUtil;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.youtube.YoutubeBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.account.social.view.adapter.SnsConnectAdapter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.util.PermissionUtil;
import com.torrovex.db.DBInstanceController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SnsConnectActivity extends BaseActivity{
	
	private static final String TAG = SnsConnectActivity.class.getCanonicalName();
	
	private SnsConnectAdapter adapter = null;
	private ListView listView = null;
	
	/**page title**/
	private ActCustomTitleLayout titleLayout = null;
	
	private AccountInfo accountInfo = null;
	/**sns account */
	private List<SnsAccountBO> accounts = null;
	
	/**
	 * Row filter read from the "key_source" extra; 0 is also the default when the extra is absent.
	 * Values 0, 1 and 2 have rules in filterAccounts, and any other value gives an empty list, so
	 * no rows show.
	 */
	private int source;
	
	/**
	 * Instagram bind state as stored when the page opened, compared with a fresh read in
	 * onDestroy.
	 */
	private boolean wasBound;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	setContentView(R.layout.activity_sns_connect);
        	// Read before any binding can happen on this page, so the baseline is the state at
        	// open.
        	wasBound = hasInstagramBound();
            titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
            titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.me_connect_social_account));
            
            titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked(){

				@Override
				public void onComponentClick(byte componentId) {
					// component 2 closes the page
					switch(componentId){
        			case 2:
        				finish();
        				break;
        			default:
        				break;
        			}
				}
            });
        
            listView = (ListView)findViewById(R.id.list_sns);
            
            Intent intent = getIntent();
            if(intent != null){
            	source  = intent.getIntExtra("key_source", 0);
            }

            // The refresh gets a copy of the current account, so it works on this copy; a current
            // account must exist here.
            accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
            
            accounts = SnsBindPresenter.getInstance().getLocalBindAccounts();
            // Local rows pass through the same filter as refreshed results, so that updateAccounts
            // can match the two lists by index.
            accounts = filterAccounts(accounts);
            adapter = new SnsConnectAdapter(this, accounts, source);
            // The adapter passes this callback to each presenter it builds, so bind results from
            // any row come back here.
            adapter.callback = callback;
            listView.setAdapter(adapter);
            
            SnsBindPresenter.getInstance().refreshBindInfo(accountInfo, new AsyncActionCallback() {
				
				@Override
				public void onResult(int resultCode, final Object result) {
					// Only resultCode 1 is acted on, and any other result keeps the rows from
					// local storage. The post makes the list and adapter update on the main
					// thread, whatever thread the callback runs on.
					if(resultCode == 1){
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								updateAccounts(result);
							}
						});
					}
				}
			})
			;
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
        // A fresh read is compared with the value from onCreate. For example, false at open and
        // true now posts InsBindEvent(true), while an unchanged state posts nothing.
        boolean nowBound = hasInstagramBound();
        if (nowBound != wasBound) {
            EventBus.getDefault().post(new InsBindEvent(nowBound));
        }
        super.onDestroy();
    }



    /**
     * Scans every stored account row and returns true when any Instagram row has bindStatus "1". A
     * null or empty store gives false. The store is read on the calling thread, which is the main
     * thread in onCreate and onDestroy.
     */
    private static boolean hasInstagramBound() {
        ArrayList<DBSnsAcPo> lst = DBInstanceController.getSnsAcManager().loadAccounts();
        boolean b = false;
        if (lst != null && !lst.isEmpty()) {
            for (int i = 0; i < lst.size(); i++) {
                SnsAccountBO bo = BeanUtil.fromDbPo(lst.get(i));
                if (bo.snsName.equals(SocialConst.SnsName.Instagram.name)) {
                    if (bo.bindStatus.equals("1")) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }


    @Override
    public void onBackPressed() {
    		// While the loading indicator is up (shown by the callback on resultCode 3), back
    		// presses are ignored until a later result hides it.
    		if(isShowLoading()){
    			return;
    		}

    		super.onBackPressed();

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		// The adapter's presenter comes from the most recent row or gear click, and it is null
    		// if no row has been clicked yet.
    		IBindPresenter presenter = adapter.presenter;
        	if(presenter != null){
        		
        		// For phone and email binding, the rows are rebuilt from local storage before the
        		// presenter handles the result. Other presenters update the rows only through the
        		// callback.
        		if(presenter instanceof PhoneBindPresenter || presenter instanceof EmailBindPresenter){
        			List<SnsAccountBO> accounts = new ArrayList<SnsAccountBO>();
        			ArrayList<DBSnsAcPo> list = DBInstanceController.getSnsAcManager().loadAccounts();
        			if(list != null){
        				for(int i=0; i< list.size(); i++){
        					accounts.add(BeanUtil.fromDbPo(list.get(i)));
        				}
        			}
        			

    				updateAccounts(accounts);
        		}
        		
    			// Forwarded for every presenter type, not just phone and email.
    			presenter.onActivityResult(requestCode, resultCode, data);
        	}
        	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Overwrites each field of the existing row objects by index instead of replacing the list,
     * because the adapter holds this same list instance. The filtered result must be in the same
     * order and have no more entries than accounts, and rows past its length keep their old
     * values. The cast is unchecked, so result must be a List of SnsAccountBO.
     */
    private void updateAccounts(Object result){
		@SuppressWarnings("unchecked")
		List<SnsAccountBO> list = filterAccounts((List<SnsAccountBO>) result);
		
		for(int i=0; i<list.size(); i++){
			accounts.get(i).snsName = list.get(i).snsName;
			accounts.get(i).uid = list.get(i).uid;
			accounts.get(i).snsAccessToken = list.get(i).snsAccessToken;
			accounts.get(i).snsUid = list.get(i).snsUid;
			accounts.get(i).snsLink = list.get(i).snsLink;
			accounts.get(i).extra = list.get(i).extra;
			accounts.get(i).bindStatus = list.get(i).bindStatus;
			accounts.get(i).isPublic = list.get(i).isPublic;
		}
		 adapter.notifyDataSetChanged();
    }
    
    /**
     * Shared with the adapter and every presenter that takes a callback. Code 1 hides loading and
     * refreshes the rows from the result list, code 3 shows loading, and any other code hides
     * loading and shows the connect-failure toast. Each branch posts to mainHandler so the UI
     * calls run on the main thread.
     */
    private AsyncActionCallback callback = new AsyncActionCallback() {
		
		@Override
		public void onResult(final int resultCode, final Object result) {
			if(resultCode == 1){
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						hideLoading();
						updateAccounts(result);
					}
				});
			}else if(resultCode == 3){	
				mainHandler.post(new Runnable() {
				
					@Override
					public void run() {
						showLoading();
					}
				});
			}else{
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            showToast(getString(R.string.connect_failure));
                        }
                    });
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so it runs posted Runnables on the main looper.
	 */
	Handler mainHandler = new Handler(){			
	};
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 0 is handled. When hasAnyPermission returns true for the contacts
		// permissions, a permission dialog is posted with request code 291 and binding does not
		// start. Otherwise, a YouTube presenter from the last row click starts binding and reports
		// the same (2, 3) pair the adapter uses for YouTube.
		if (requestCode == 0)
		{
			if (PermissionUtil.hasAnyPermission(PermissionUtil.contactsPermissions))
			{
				MainThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						PermissionUtil.showPermissionDialog(SnsConnectActivity.this, PermissionUtil.contactsPermissions, false, 291);
					}
				});
				return;
			} else
			{
				IBindPresenter presenter = adapter.presenter;
				if (presenter != null && presenter instanceof YoutubeBindPresenter)
				{
					presenter.start4();
					IBindPresenter.reportShortsConnected(2, 3);
				}
			}
		}
	}
	
	/**
	 * Puts no "key_source" extra, so onCreate falls back to source 0. A null context is ignored.
	 */
	public static void launch(Context context){
		
		if(context == null){
			return;
		}
		
		Intent intent = new Intent(context,SnsConnectActivity.class);	
		context.startActivity(intent);
	}
	
	/**
	 * Like launch, but stores source for onCreate to read; only 0, 1 and 2 produce rows.
	 */
	public static void launchWithSource(Context context, int source){
		
		if(context == null){
			return;
		}
		
		Intent intent = new Intent(context,SnsConnectActivity.class);	
		intent.putExtra("key_source", source);	
		context.startActivity(intent);
	}
	
	/**
	 * Builds a new list and leaves the input unchanged. Source 0 keeps all rows except Email when
	 * the login type value is 108, source 1 drops Phone and Email, and source 2 keeps Phone plus
	 * Email unless the login type is 108. Example: source 2 with input [Facebook, Email, Phone]
	 * gives [Email, Phone] under login type 104 and [Phone] under 108.
	 */
	private List filterAccounts(List<SnsAccountBO> accounts){
		List<SnsAccountBO> results = new ArrayList<SnsAccountBO>();
		if(source==0){
			for(int i=0; i<accounts.size(); i++){
				AccountInfo ai = AccountManager.getInstance().getCurrentAccount();
				if(ai.loginType.value == 108 && accounts.get(i).snsName.equals(SocialConst.SnsName.Email.name)){
					continue;
				}
				results.add(accounts.get(i));
			}
		}else if(source== 1){
			for(int i=0; i<accounts.size(); i++){
				if(accounts.get(i).snsName.equals(SocialConst.SnsName.Phone.name) ||
						accounts.get(i).snsName.equals(SocialConst.SnsName.Email.name)){
					continue;
				}
				results.add(accounts.get(i));
			}
		}
		else if(source== 2){
			for(int i=0; i<accounts.size(); i++){
				// Phone is tested before the login type, so under a 108 login Phone is the only
				// row that survives.
				if(accounts.get(i).snsName.equals(SocialConst.SnsName.Phone.name)){
					results.add(accounts.get(i));
				}else {
					AccountInfo ai = AccountManager.getInstance().getCurrentAccount();
					if(ai.loginType.value == 108){
						continue;
					}
					if(accounts.get(i).snsName.equals(SocialConst.SnsName.Email.name))
					{
						results.add(accounts.get(i));
					}
				}

			}
		}
		
		return results;
	}
}
