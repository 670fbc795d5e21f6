/*
 * Shows a prompt for syncing the user's videos and runs the sync request. Tapping the ready text,
 * when it is visible and the network is up, switches to the uploading state and queues a
 * SynVideosMessage on HttpManager. Tapping the close icon stores 1 under click_syn_video_user and
 * hides the layout. A successful result stores 0 under the same key; a failed one posts a message
 * that shows a failure toast. Five seconds after loading starts, the layout hides itself whatever
 * the outcome.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.crash.SharePreferenceUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.SynVideosMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;

public class SynVideoLoadingLayout extends RelativeLayoutWrapper implements View.OnClickListener
{
	private TextView readyText;
	private TextView uploadingText;
	private ImageView closeIcon;
	private Context context;

	public SynVideoLoadingLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
	}

	public SynVideoLoadingLayout(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public SynVideoLoadingLayout(Context context)
	{
		super(context);
		this.context = context;
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		inflate(context, R.layout.act_syn_video_layout, this);

		uploadingText = (TextView) findViewById(R.id.syn_uploading_text);
		readyText = (TextView) findViewById(R.id.syn_ready_text);
		readyText.setOnClickListener(this);
		closeIcon = (ImageView) findViewById(R.id.syn_close_ico);
		closeIcon.setOnClickListener(this);

	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.syn_close_ico:
			setSynVideo(1);
			setVisibility(GONE);
			break;
		case R.id.syn_ready_text:
			if (!NetworkUtil.isNetworkAvailable(context))
			{
				Toast.makeText(context, getResources().getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
				return;
			}
			if (readyText.getVisibility() == VISIBLE)
				startSync();
			break;
		default:
			break;
		}
	}

	/**
	 * The preferences file is named from the package name plus "_preferences" and is opened lazily
	 * on the first write; the edit is saved through SharePreferenceUtil.commitEditor.
	 */
	private void setSynVideo(int mSyn)
	{
		if (prefs == null)
		{
			prefs = context.getSharedPreferences(new String(context.getPackageName() + "_" + PREFERENCES_NAME), Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(KEY_FOR_CHECKBOX, mSyn);
		SharePreferenceUtil.commitEditor(edit);
	}

	private SharedPreferences prefs;
	private static final String KEY_FOR_CHECKBOX = "click_syn_video_user";
	private static final String PREFERENCES_NAME = "preferences";

	public final void startSync()
	{
		showLoading();
		SynVideosMessage synVideosMessage = new SynVideosMessage(new AsyncActionCallback()
		{
			@Override
			public void onResult(int code, Object object)
			{
				if (code == 1)
				{
					setSynVideo(0);
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			}
		});
		HttpManager.getInstance().add(synVideosMessage);
	}

	/**
	 * 展示loading
	 */
	private void showLoading()
	{
		// Also makes the layout itself visible, so startSync works while the layout is hidden; the
		// delayed message hides it again later.
		setVisibility(VISIBLE);
		uploadingText.setVisibility(VISIBLE);
		readyText.setVisibility(GONE);
		closeIcon.setVisibility(GONE);
		handler.sendEmptyMessageDelayed(MSG_SYN_SHOW_FAIL, 5000);
	}

	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates the view, so
	 * both messages, including the failure toast posted from onResult, are handled on that thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case MSG_SYN_SHOW_FAIL:
				setVisibility(GONE);
				break;
			case MSG_SHOW_SYN_FAIL:
				Toast.makeText(context, getResources().getString(R.string.account_syn_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private static final int MSG_SYN_SHOW_FAIL = 1;
	private static final int MSG_SHOW_SYN_FAIL = 2;



}
