/*
 * Hosts MsgVisitListFra to show either visitor history or share history, chosen by the page_type
 * extra. openVisitList and openShareList put the PageType into the intent. onCreate rejects a
 * missing type, hides the standard title bars, sets the matching tip text and passes the type to
 * the fragment in its arguments.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.view.fragment.MsgVisitListFra;
import com.cmcm.shorts.R;

/**
 * 
 * 访客列表
 */
public class MsgVisitListActivity extends BaseActivity {

	/**
	 * Read from the intent in onCreate and not null after that point.
	 */
	private MsgVisitListFra.PageType pageType;

	public static void openVisitList(Activity activity){
		Intent intent = new Intent(activity, MsgVisitListActivity.class);
		intent.putExtra("page_type", MsgVisitListFra.PageType.VISIT);
		activity.startActivity(intent);		
	}
	
	
	public static void openShareList(Activity activity){
		Intent intent = new Intent(activity, MsgVisitListActivity.class);
		intent.putExtra("page_type", MsgVisitListFra.PageType.SHARE);
		activity.startActivity(intent);		
	}	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置Content
		setContentView(R.layout.activity_msg_visit);

		pageType = (MsgVisitListFra.PageType)getIntent().getSerializableExtra("page_type");
		if(pageType==null){
			// An intent built without openVisitList or openShareList has no page_type and stops
			// here.
			throw new IllegalArgumentException("bad PAGE_TYPE param");
		}
		
		// 处理Title
		{
			// 隐藏掉原有的Title
			findViewById(R.id.global_title_bar).setVisibility(View.GONE);
			// Both stock title views are hidden because this layout supplies its own back button
			// and tip text.
			findViewById(R.id.title_new).setVisibility(View.GONE);
			// 返回
			findViewById(R.id.msg_back_left_iv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		
		// 开始显示内容
		{
			TextView msgTip = (TextView) findViewById(R.id.msg_tip_tv);
			msgTip.setVisibility(View.VISIBLE);
			
			if (pageType == MsgVisitListFra.PageType.VISIT) {
				msgTip.setText(R.string.msg_visitor_history);
			} else if (pageType == MsgVisitListFra.PageType.SHARE) {
				msgTip.setText(R.string.msg_share_history);
			}
			
			Fragment fragment = new MsgVisitListFra();

			Bundle bundle = new Bundle();
			// Any type other than VISIT is passed on as SHARE, so the fragment only ever receives
			// these two values.
			bundle.putSerializable("page_type", pageType == MsgVisitListFra.PageType.VISIT ? 
					MsgVisitListFra.PageType.VISIT : MsgVisitListFra.PageType.SHARE);
			fragment.setArguments(bundle);

			// Adds the fragment into R.id.content under the tag "visit".
			getSupportFragmentManager().beginTransaction()
			.add(R.id.content, fragment, "visit")
			.commit();			
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_favor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
