/*
 * Shows the signed-in account's own live records. onCreate sets up the title bar and finds the
 * share fragment declared in the layout. It then adds a LiveRecordFragment with the current
 * account and type 1 as arguments, registered with this activity as its callback. When a record is
 * picked, onRecordSelected opens it in the video player, and the back key finishes the activity
 * directly.
 */
package com.cmcm.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.LiveRecordFragment;
import com.cmcm.user.fra.LiveRecordShareFra;
import com.torrovex.tasksystem.TaskBaseActivity;

public class AnchorActivity extends TaskBaseActivity implements LiveRecordFragment.LiveRecordCallBack {

	private LiveRecordShareFra shareFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anchor);

		findViewById(com.cm.crash.R.id.title);

		findViewById(R.id.id_title_layout_left_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView testView = (TextView) findViewById(R.id.id_title_right);
		testView.setVisibility(View.GONE);
		testView = (TextView) findViewById(R.id.id_title_center);
		testView.setText(R.string.my_lives);
		testView.setVisibility(View.VISIBLE);
		testView = (TextView) findViewById(R.id.id_title_right_empty);
		testView.setVisibility(View.GONE);
		// Found by id in the inflated layout rather than added by a transaction.
		shareFragment = (LiveRecordShareFra) getSupportFragmentManager().findFragmentById(R.id.fra_video_share);
		Bundle b = new Bundle();
		b.putParcelable("accountInfo", AccountManager.getInstance().getCurrentAccount());
		b.putInt("type", 1);
		LiveRecordFragment fragment = new LiveRecordFragment();
		// The callback is set on the field before commit, so the fragment can report picks to
		// onRecordSelected.
		fragment.callBack = this;
		fragment.setArguments(b);
		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.add(R.id.id_fragment_container, fragment);
		// The add goes on the back stack, but onKeyDown consumes the back key and finishes, so
		// that key never pops this entry.
		fm.addToBackStack((String) null);
		fm.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_anchor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onRecordSelected(VideoDataInfo itemInfo, Bitmap bitmap){
		// Hands the picked record and its bitmap to CMVideoPlayerFragment.startPlayer with the
		// constant 2.
		CMVideoPlayerFragment.startPlayer(this, itemInfo, bitmap, 2);
	}
}
