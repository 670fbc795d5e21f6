/*
 * Draws one row per account in the list it shares with SnsConnectActivity. Bound rows show the
 * account id, a private marker and, in most cases, a settings gear that opens SnsSettingDialog.
 * Unbound rows show a connect label, and tapping one builds a bind presenter for that row and
 * starts binding. initBindPresenter picks the presenter by row position and stores it in the
 * public presenter field, which the activity reads when activity and permission results arrive.
 * The activity sets callback after construction, and it is handed to the presenters that take one.
 */
package com.cmcm.user.account.social.view.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.presenter.email.EmailBindPresenter;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;
import com.cmcm.user.account.social.presenter.phone.PhoneBindPresenter;
import com.cmcm.user.account.social.presenter.twitter.TwitterBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.youtube.YoutubeBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.account.social.view.ui.SnsSettingDialog;

import java.util.List;

public class SnsConnectAdapter extends BaseAdapter {
	
	private Activity activity = null;
	/**
	 * Set by initBindPresenter on row or gear clicks, so it holds the presenter of the latest
	 * click; the activity reads it in onActivityResult and onRequestPermissionsResult.
	 */
	public IBindPresenter presenter;
	/**
	 * Null until the owning activity assigns it; passed on to dialogs and to presenters that take
	 * a callback.
	 */
	public AsyncActionCallback callback = null;
	/**
	 * The same list instance the activity edits in place, so notifyDataSetChanged shows its edits.
	 */
	private List<SnsAccountBO> accounts = null;
	/**
	 * The same source value the activity filtered with; it decides which position-to-presenter
	 * table initBindPresenter uses.
	 */
	private int source;

	public SnsConnectAdapter(@NonNull Activity context,
			@NonNull List<SnsAccountBO> accounts,int source) {
		this.activity = context;
		this.accounts = accounts;
		this.source = source;
	}

	@Override
	public int getCount() {
		return (accounts != null) ? accounts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (accounts != null) ? accounts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		SnsAccountBO bo = accounts.get(position);
		// A new row is inflated and its child views are cached in a ViewHolder tag; a recycled row
		// reuses the cached views.
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_sns_connect, null);
			
			holder = new ViewHolder();
			holder.container = (ViewGroup)convertView.findViewById(R.id.layout_account_info);
			holder.privateLayout = (ViewGroup)convertView.findViewById(R.id.layout_private);
			holder.logoView = (ImageView)convertView.findViewById(R.id.img_sns_logo);
			holder.settingView = (ImageView)convertView.findViewById(R.id.img_setting);
			holder.nameView = (TextView)convertView.findViewById(R.id.txt_sns);
			holder.accountIdView = (TextView)convertView.findViewById(R.id.txt_account_id);
			holder.freeGoldView = (TextView)convertView.findViewById(R.id.free_gold_dis);
			holder.connectView = (TextView)convertView.findViewById(R.id.txt_connect);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Height is chosen on every bind, since a recycled view may come from another row. An
		// unbound Phone row wraps its content to fit the free-gold text, and every other row is 56dp.
		if (bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Phone.name) && !bo.bindStatus.equals("1"))
		{
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else
		{
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(56.0F)));
		}

		// Bound rows hide the connect label, and a bound Phone row shows a localized name in place
		// of the raw snsName.
		if(bo.bindStatus.equals("1")){		
			holder.logoView.setImageResource(getSnsIconRes(bo, true));
			String snsName = bo.snsName;
			holder.nameView.setText(!TextUtils.isEmpty(snsName) && SocialConst.SnsName.Phone.name.equalsIgnoreCase(snsName)
					? BloodEyeApplication.getInstance().getString(R.string.sns_connect_phone) : snsName);
			holder.container.setVisibility(View.VISIBLE);
			holder.accountIdView.setText(bo.snsUid);	
			holder.connectView.setVisibility(View.GONE);
			// isPublic "2" shows the private marker, and any other value hides it.
			if(bo.isPublic.equals("2")){				
				holder.privateLayout.setVisibility(View.VISIBLE);
			}else {
				holder.privateLayout.setVisibility(View.GONE);
			}
			
			// Under login type 104, a bound Phone row gets no settings gear and no gear listener.
			if (AccountManager.getInstance().getCurrentAccount().loginType.value == 104 && bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Phone.name))
			{
				holder.settingView.setVisibility(View.GONE);
			} else
			{
				holder.settingView.setVisibility(View.VISIBLE);
				holder.settingView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When the network check fails, no dialog is shown.
						if(!((BaseActivity)activity).checkNetwork()){
							return;
						}
						// initBindPresenter sets the presenter field first, so the dialog receives
						// the presenter for this row along with the shared callback.
						initBindPresenter(position);
						SnsAccountBO snsAccount = accounts.get(position);
						new SnsSettingDialog(activity, snsAccount, presenter, callback, false);
					}
				});
			}

			// Tapping a bound row opens its snsLink in a page titled with the network name; an
			// empty link does nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String videoList = accounts.get(position).snsLink;
					if(!TextUtils.isEmpty(videoList)){
						ActivityAct.openPageWithTitle(activity,videoList,accounts.get(position).snsName);
					}
				}
			});
			holder.freeGoldView.setVisibility(View.GONE);
		}
		else{
			
			// Unbound Facebook, Phone and Email rows keep the info area with an "unbound" label,
			// while other networks hide it.
			if(bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Facebook.name) ||
					bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Phone.name) ||
					bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Email.name)){
				holder.container.setVisibility(View.VISIBLE);
				holder.privateLayout.setVisibility(View.GONE);
				holder.accountIdView.setText(BloodEyeApplication.getInstance().getResources().getString(R.string.account_private_UnBind));
			}
			else{
				holder.container.setVisibility(View.GONE);
			}			

			holder.logoView.setImageResource(getSnsIconRes(bo, false));
			holder.nameView.setText(bo.snsName);
			if (bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Phone.name)){
				holder.freeGoldView.setVisibility(View.VISIBLE);
				// Both HTML strings are parsed on every bind, and an anchor level of 9 or higher
				// selects the grade-9 text.
				Spanned txtFreeGold = Html.fromHtml(activity.getResources().getString(R.string.connect_p_free_coins_item_dis));
				Spanned txtFree9Gold = Html.fromHtml(activity.getResources().getString(R.string.connect_p_9_grade_item_dis));
				holder.freeGoldView.setText(AccountManager.getInstance().getCurrentAccount().anchor_level >= 9 ? txtFree9Gold : txtFreeGold);
			}
			// Every row except Phone hides the free-gold text.
			if (!bo.snsName.equalsIgnoreCase(SocialConst.SnsName.Phone.name)){
				holder.freeGoldView.setVisibility(View.GONE);
			}
			// The connect label is shown and the gear hidden, because a recycled bound row may
			// have left the gear visible.
			holder.connectView.setVisibility(View.VISIBLE);
			holder.settingView.setVisibility(View.GONE);
			// Tapping an unbound row checks the network, builds the row's presenter and calls
			// start4. It then reports a code from 1 (Twitter) to 5 (Phone) with 3 as the second
			// argument, and Email rows report nothing.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(!((BaseActivity)activity).checkNetwork()){
						return;
					}
					initBindPresenter(position);
					
					if(presenter != null){
						
						presenter.start4();
						
						if(presenter instanceof TwitterBindPresenter){
							IBindPresenter.reportShortsConnected(1, 3);
						}else if(presenter instanceof YoutubeBindPresenter){
							IBindPresenter.reportShortsConnected(2, 3);
						}else if(presenter instanceof InstagramBindPresenter){
							IBindPresenter.reportShortsConnected(3, 3);
						}else if(presenter instanceof FacebookBindPresenter){
							IBindPresenter.reportShortsConnected(4, 3);
						}else if(presenter instanceof PhoneBindPresenter){
							IBindPresenter.reportShortsConnected(5, 3);
						}
					}
				}
			});
		}
			
		return convertView;
	}
	
	/**
	 * Child views cached as the row's tag, so findViewById runs only when a row is first inflated.
	 */
	final class ViewHolder{
		
		ViewGroup container;
		ViewGroup privateLayout;
		TextView nameView;
		TextView accountIdView;	
		ImageView logoView;
		ImageView settingView;
		TextView connectView;
		TextView freeGoldView;
	}

	/**
	 * Names are matched exactly and case-sensitively, unlike getView's case-insensitive checks;
	 * TextUtils.equals also accepts a null name. An unknown name falls back to the connected
	 * Instagram icon.
	 */
	private static int getSnsIconRes(SnsAccountBO bo, boolean isConnected) {
		if (TextUtils.equals(bo.snsName, SocialConst.SnsName.Instagram.name)) {
			if (isConnected) {
				return R.drawable.ic_sns_instagram_connected;
			} else {
				return R.drawable.ic_sns_instagram_disconnected;
			}
		} else if (TextUtils.equals(bo.snsName, SocialConst.SnsName.Twitter.name)) {
			if (isConnected) {
				return R.drawable.ic_sns_twitter_connected;
			} else {
				return R.drawable.ic_sns_twitter_disconnected;
			}
		} else if (TextUtils.equals(bo.snsName, SocialConst.SnsName.YouTube.name)) {
			if (isConnected) {
				return R.drawable.ic_sns_youtube_connected;
			} else {
				return R.drawable.ic_sns_youtube_disconnected;
			}
		} else if (TextUtils.equals(bo.snsName, SocialConst.SnsName.Facebook.name)) {
			if (isConnected) {
				return R.drawable.ic_sns_fb_connected;
			} else {
				return R.drawable.ic_sns_fb_disconnected;
			}
		} else if (TextUtils.equals(bo.snsName, SocialConst.SnsName.Email.name)) {
			if (isConnected) {
				return R.drawable.ic_email_connected;
			} else {
				return R.drawable.ic_email_unconnected;
			}
		} else if (TextUtils.equals(bo.snsName, SocialConst.SnsName.Phone.name)) {
			if (isConnected) {
				return R.drawable.ic_phone_connected;
			} else {
				return R.drawable.ic_phone_disconnected;
			}
		}
		return R.drawable.ic_sns_instagram_connected;
	}

	/**
	 * Login type 108 is the same value for which the activity drops the Email row.
	 */
	private static boolean isSpecialLogin() {
		return AccountManager.getInstance().getCurrentAccount().loginType.value == 108;
	}

	/**
	 * Chooses by row position, not by the row's snsName, so it depends on the order the activity's
	 * filter produced. For sources 0 and 1, positions 0 to 5 map to Instagram, Twitter, YouTube,
	 * Facebook, Email (Phone under login type 108) and Phone. Any other source maps 0 to Email
	 * (Phone under 108) and 1 to Phone. Example: source 2 with a 108 login leaves the Phone row
	 * alone at position 0, and case 0 gives a PhoneBindPresenter. A position with no case keeps
	 * the previous presenter.
	 */
	private void initBindPresenter(int position) {
		if(source != 0 && source != 1)
		{
			switch (position) {
                case 0:
                    presenter = isSpecialLogin() ?
                            new PhoneBindPresenter(activity, callback) : new EmailBindPresenter(activity);
                    break;
                case 1:
                    presenter = new PhoneBindPresenter(activity, callback);
                    break;
            }

		}else{
			
			switch(position){
			case 0:
				presenter = new InstagramBindPresenter(activity, callback);
				break;
			case 1:
				presenter = new TwitterBindPresenter(activity, callback);
				break;
			case 2:
				// YoutubeBindPresenter needs the BaseActivity type, so the activity is cast here.
				presenter = new YoutubeBindPresenter((BaseActivity) activity, callback);
				break;
			case 3:
				presenter = new FacebookBindPresenter(activity, FacebookBindPresenter.MODE_BIND, callback);
				break;
            case 4:
                presenter = isSpecialLogin() ?
                        new PhoneBindPresenter(activity, callback) : new EmailBindPresenter(activity);
                break;
			case 5:
				presenter = new PhoneBindPresenter(activity, callback);
				break;
            }		
		}
		
	}
	
}
