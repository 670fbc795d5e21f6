/*
 * Shows a user's usable, today and total earnings, and links to the earnings record screen and an
 * authenticated withdrawal page. The activity is the view for EarningsPresenter: onCreate wires
 * every view, hides both the content and the no-network panel, then asks the presenter to load,
 * and the presenter answers through the show and hide methods. The last bean shown is kept so
 * click tracking can report the usable count.
 */
package com.cmcm.user.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bean.EarningsBean;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.presenter.EarningsPresenter;
import com.cmcm.view.presenter.NoNetViewPresenter;

public class EarningsActivity extends BaseActivity implements View.OnClickListener, EarningsPresenter.EarningsView {
	EarningsPresenter presenter;

	private View backButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	private TextView usableCheezText;
	private TextView todayCheezText;
	private TextView totalCheezText;
	private View withdrawView;
	private View noNetContainer;
	private View contentLayout;
	private NoNetViewPresenter noNetPresenter;
	private EarningsBean earningsBean;

	public static void start(Context context) {
		// A null context is ignored instead of building an intent.
		if (context == null) {
			return;
		}
		Intent homeIntent = getBaseIntent(context, EarningsActivity.class);
		context.startActivity(homeIntent);
	}

    @Override
    public void onCreate(Bundle savedInstanceStatae) {
        super.onCreate(savedInstanceStatae);
        setContentView(R.layout.activity_earnings);
		presenter = new EarningsPresenter(this);
		backButton = findViewById(R.id.back_button);
		backButton.setVisibility(View.VISIBLE);
		titleLeftText = (TextView) findViewById(R.id.live_title_view);
		titleLeftText.setText(getResources().getString(R.string.title_earnings_left));
		titleRightText = (TextView) findViewById(R.id.live_location);
		titleRightText.setVisibility(View.VISIBLE);
		titleRightText.setText(getResources().getString(R.string.title_earnings_right));
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		titleRightText.setOnClickListener(this);

		noNetContainer = findViewById(R.id.no_result_panel);
		// Both panels start hidden; showContent or showError reveals one once loading reports
		// back.
		noNetContainer.setVisibility(View.GONE);
		contentLayout = findViewById(R.id.rl_content);
		contentLayout.setVisibility(View.GONE);
		usableCheezText = (TextView) findViewById(R.id.tv_usable);
		usableCheezText.setOnClickListener(this);
		todayCheezText = (TextView) findViewById(R.id.tv_today);
		totalCheezText = (TextView) findViewById(R.id.tv_total);

		noNetPresenter = new NoNetViewPresenter(noNetContainer);
		noNetPresenter.init();
		// Retry on the no-network panel re-runs the same load.
		noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != presenter) {
					presenter.loadEarnings();
				}
			}
		});

		withdrawView = findViewById(R.id.tv_wd);
		// The withdraw view gets a click listener and is shown only when the cloud config allows
		// money display. Otherwise it is hidden and never listens for clicks.
		if (CloudConfigDefine.isMoneyShow()) {
			withdrawView.setOnClickListener(this);
			withdrawView.setVisibility(View.VISIBLE);
		} else {
			withdrawView.setVisibility(View.GONE);
		}

		// Stays disabled until showEarnings sees a positive usable count, whether it is visible or
		// not.
		withdrawView.setEnabled(false);
		if (presenter != null) {
			presenter.loadEarnings();
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				onBack();
				break;
			// Tapping the right title text or the usable amount both open the record screen. The
			// tracker reports action 1 here and action 2 for withdrawal, with 0 as the amount when
			// no earnings have loaded yet.
			case R.id.live_location:
			case R.id.tv_usable:
				EarningsRecordActivity.start(this);
				new BaseTracerImpl("shorts_earing_action").putInt("action", 1).putLong("cheez", earningsBean != null ? earningsBean.getUsableCheezCount() : 0).report();
				break;
			case R.id.tv_wd:
				ActivityAct.openPage(EarningsActivity.this, Commons.getAuthenticatedUrl(), true);
				new BaseTracerImpl("shorts_earing_action").putInt("action", 2).putLong("cheez", earningsBean != null ? earningsBean.getUsableCheezCount() : 0).report();
				break;
			default:
				break;
		}
	}

	private void onBack() {
		finish();
	}

	@Override
	public final void showError(int error) {
		if (noNetPresenter == null) {
			return;
		}
		// Only error code 2 sets the network-error text and retry label. Any other code shows the
		// panel with whatever text it already holds.
		switch (error) {
			case 2:
				noNetPresenter.setErrorText(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
				break;
		}
		noNetPresenter.show();
	}

	@Override
	public final void hideNoNetView() {
		if (noNetPresenter != null) {
			noNetPresenter.hide();
		}
	}

	@Override
	public final void showEarnings(EarningsBean bean) {
		if (bean == null) {
			return;
		}
		earningsBean = bean;
		usableCheezText.setText(bean.getUsableCheez());
		todayCheezText.setText(bean.getTodayCheez());
		totalCheezText.setText(bean.getTotalCheez());
		// This is the only place the button is enabled, and nothing disables it again. A later
		// bean with zero usable earnings therefore leaves it enabled if an earlier one had some.
		if (bean.getUsableCheezCount() > 0) {
			withdrawView.setEnabled(true);
		}
	}

	@Override
	public final void showProgress() {
		showLoading();
	}

	@Override
	public final void hideProgress() {
		hideLoading();
	}

	@Override
	public final void showContent() {
		if (contentLayout != null) {
			contentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void hideContent() {
		if (contentLayout != null) {
			contentLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public final Context getHostContext() {
		return this;
	}
}
