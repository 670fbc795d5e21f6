/*
 * Hosts a user's profile page for the uid passed in the intent, filling the container with
 * UserInfoFragment and recording a visit through VisitorListAct. The static starters differ in
 * their extras and in whether a result is expected. Each one except createIntent returns early on
 * an empty uid and reports a click with its source, unless the uid is the signed-in account.
 * parseIntent copies uid and source into fields that onCreate, onBackPressed and goBackToChat
 * read. dispatchTouchEvent turns a wide rightward swipe into back.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.privatemessage.activity.ChatActivity;
import com.cmcm.privatemessage.activity.ChatDetailActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.visitorlist.activity.VisitorListAct;

import de.greenrobot.event.EventBus;

public class AnchorAct extends BaseActivity {

	private static final String TAG = AnchorAct.class.getCanonicalName();

	/**
	 * Puts the video info in the intent but sets no "onDestroy" extra, unlike
	 * startWithDownloadFlag.
	 */
	public static void start(Context context, String uid,
			VideoDataInfo info, int source) {
		if (context != null) {
			if(TextUtils.isEmpty(uid)){
				return ;
			}
            reportClick(source, uid);
			Intent intent = getBaseIntent(context, AnchorAct.class);
			if (intent != null) {
				intent.putExtra("uid", uid);
				intent.putExtra("source", source);
				intent.putExtra("extra_video_info", info);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Goes through startWithDownload with no video info or wrapper, which ends with "onDestroy"
	 * set to true.
	 */
	public static void startWithSource(Context context, String uid, int source) {
		startWithDownload(context,uid,null,null,source);
	}

    public static void startWithDownload(Context context, String uid,
                                         VideoDataInfo info,VideoListDownloadWrapper wrapper,int source) {
		startWithDownloadFlag(context,uid,info,wrapper,source,true);
    }

	public static void startWithDownloadFlag(Context context, String uid,
									 VideoDataInfo info,VideoListDownloadWrapper wrapper,int source,boolean onDestroy) {
		if (context != null) {
			if (TextUtils.isEmpty(uid)) {
				return;
			}
			reportClick(source, uid);
			Intent intent = getBaseIntent(context, AnchorAct.class);
			if (intent != null) {
				intent.putExtra("uid", uid);
				intent.putExtra("source", source);
				intent.putExtra("onDestroy",onDestroy);
				intent.putExtra("extra_video_info", info);
				if(wrapper  != null) {
					// Only the value returned by wrapper.newRequestId() is put in the intent, not
					// the wrapper itself.
					intent.putExtra("extra_player_video_download",wrapper.newRequestId());
				}
				context.startActivity(intent);
			}
		}
	}

	public static void startForResult(Activity activity, String uid, int requestCode) {
		if(TextUtils.isEmpty(uid)){
			return ;
		}
        // Source 26 is used for both the click report and the extra, so goBackToChat later
        // finishes with a result instead of opening a chat.
        reportClick(26, uid);
		Intent intent = getBaseIntent(activity, AnchorAct.class);
		if (intent != null) {
			intent.putExtra("uid", uid);
			intent.putExtra("source", 26);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void launch(Context context, String uid, int source) {
		if (context != null) {
			if(TextUtils.isEmpty(uid)){
				return ;
			}
            reportClick(source, uid);
			Intent intent = getBaseIntent(context, AnchorAct.class);
			if (intent != null) {
				intent.putExtra("uid", uid);
				intent.putExtra("source", source);
				context.startActivity(intent);
			}
		}
	}

	public static void launchForResult(Activity activity, String uid, int source) {
		if (activity != null) {
			if(TextUtils.isEmpty(uid)){
				return ;
			}
            reportClick(source, uid);
			Intent intent = getBaseIntent(activity, AnchorAct.class);
			if (intent != null) {
				intent.putExtra("uid", uid);
				intent.putExtra("source", source);
				intent.putExtra("onDestroy",true);
				// The cast selects the Parcelable overload of putExtra for the null video info;
				// the request code is fixed at 111.
				intent.putExtra("extra_video_info",(Parcelable) null);
				activity.startActivityForResult(intent, 111);
			}
		}
	}

	/**
	 * Builds the intent without starting it or reporting a click; source is fixed at 19, and the
	 * uid is not checked for emptiness.
	 */
	public static Intent createIntent(Context context,String uid){
		Intent intent = getBaseIntent(context, AnchorAct.class);
		if (intent != null) {
			intent.putExtra("uid", uid);
			intent.putExtra("source", 19);
		}

		return intent;
	}

	private String uid = null;
	private int source;

	private UserInfoFragment userInfoFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_anchor);
		parseIntent();
		// parseIntent must run first so that the fragment gets the uid from the intent.
		userInfoFragment = UserInfoFragment.Companion.newInstance(false,uid);
		getSupportFragmentManager().beginTransaction().replace(R.id.user_page_fra_container,userInfoFragment).commit();
		VisitorListAct.reportVisit(uid);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConfigManager.getInstance().saveBoolean("chat_first_show", true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removes the entry stored under getSaveFragmentTagName from the outgoing state, only when
		// that name is non-empty.
		String s = getSaveFragmentTagName();
		if (!TextUtils.isEmpty(s)) {
			outState.remove(s);
		}
	}

	@Override
	public void onBackPressed() {
		// Posts an event carrying the uid and sets result code 257 before the superclass finishes
		// the activity, so the result reaches the caller.
		EventBus.getDefault().post(new AnchorDialog.AnchorDialogEventBus(uid));
		setResult(257);
		super.onBackPressed();
	}

	@Override
	public boolean parseIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			uid = intent.getStringExtra("uid");
			source = intent.getIntExtra("source", 0);
		}
		return super.parseIntent();
	}

	public final void goBackToChat(){
		// When opened from a chat, finish with a result so the chat screen is shown again
		if(source == 27 || source == 26) {
            ChatDetailActivity.Companion companion = ChatDetailActivity.Companion;
			setResult(ChatDetailActivity.Companion.getResultCode());
			this.finish();
		} else {
			// Any source other than 26 or 27 opens ChatActivity for this uid and leaves this
			// screen open.
			ChatActivity.start(this, uid);
		}
	}

    private static void reportClick(int source, String hostId) {
        // Opening one's own profile sends no report. hostId must be non-null here; each starter
        // that calls this checks TextUtils.isEmpty first.
        if (hostId.equals(AccountManager.getInstance().getUid())) {
            return;
        }
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_110001");
        tracer.put("kid", source)
                .put("hostid", hostId)
                .put("k_con", 0)
                .report();
    }

	private float downX;
	private float downY;
	/**
	 * Set once a move counts as a horizontal swipe, so the matching UP is turned into a CANCEL.
	 */
	private boolean ignoreTouchUp = false;
	private long lastSwipeTime;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				ignoreTouchUp = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float diffY = y - downY;
				float diffX = x - downX;
				// Example: DOWN at x 100, then a MOVE at x 350 with y changed by 40, gives diffX
				// 250, which is over 200 and over 40, so back fires once. Later MOVEs are
				// swallowed and call back again only after more than 200 ms.
				if (Math.abs(diffX) > Math.abs(diffY) && diffX > 200.0F) {
					ignoreTouchUp = true;
					if (System.currentTimeMillis() - lastSwipeTime > 200) {
						lastSwipeTime = System.currentTimeMillis();
						onBackPressed();
						return true;
					}

					return true;
				}
				// A leftward swipe past -200 is consumed and marks its UP for cancelling, but
				// triggers no action.
				if (Math.abs(diffX) > Math.abs(diffY) && diffX < -200.0F) {
					ignoreTouchUp = true;
					if (System.currentTimeMillis() - lastSwipeTime > 200) {
						lastSwipeTime = System.currentTimeMillis();
						return true;
					}

					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (ignoreTouchUp) {
					ignoreTouchUp = false;
					// The child that saw DOWN gets a CANCEL instead, so it neither clicks nor stays pressed.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					return true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
