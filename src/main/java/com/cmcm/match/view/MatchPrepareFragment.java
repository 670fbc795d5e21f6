/*
 * Drives the screen shown before a match starts. It fetches a hot-number pair from the network,
 * counts the displayed figure up in timed steps, and then either hides the profile form or
 * animates it in so the user can set birthday and gender. When the profile is complete, the start
 * button sends message 2 to the activity's handler, after saving any edited profile first. The
 * history and close buttons also act through the activity. onCreate must run before onCreateView,
 * since the view code reads the activity handler and the first-use flag set there.
 */
package com.cmcm.match.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.match.message.MatchInfo;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.match.presenter.bo.MatchHotNumberBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.AttribEditHelper;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.PermissionUtil;
import com.cmcm.view.LowMemImageView;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.Calendar;

public class MatchPrepareFragment extends BaseFra implements View.OnClickListener {


  TextView birthText;
  /**
   * Read from a preference keyed by user id plus "match_use_status", defaulting to true; starting
   * a match sets it to false for later visits.
   */
  private boolean isFirstTime;
  private Handler activityHandler;
  private View rootView;
  private MatchActivity activity;
  private View startLayout;
  private TextView femaleText;
  private TextView maleText;
  private ImageView startImage;
  private ImageView historyImage;
  private LowMemImageView closeButton;
  private TextView numberText;
  private MatchHotNumberBo hotNumberBo;
  /**
   * Value currently shown by the count-up; it starts at hotNumberBo.rank and grows by a fixed step
   * on each tick.
   */
  private int displayNumber;
  private View numberLayout;
  private View infoLayout;
  private View birthLayout;
  AccountInfo accountInfo;
  private DatePickerDialog birthDialog;
  /**
   * Y of numberLayout recorded just before the fill-in animation moves it; 0 means the animation
   * never ran, so nothing is restored.
   */
  private float startY;
  private ObjectAnimator layoutMoveAnimator;
  private ObjectAnimator layoutFadeAnimator;
  private ObjectAnimator infoMoveAnimator;
  private ObjectAnimator infoFadeAnimator;

  private AnimatorSet animatorSet = new AnimatorSet();
  /**
   * Milliseconds used for every animator in the fill-in animation and for the set that plays them.
   */
  private static int animDuration = 1000;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // rootView is cached, so later calls reuse the view, and the network fetch and enter event
    // happen once per fragment instance.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fra_match_prepare, container, false);
      numberLayout = rootView.findViewById(R.id.layout_number_prepare);
      startLayout = rootView.findViewById(R.id.layout_match_start);
      infoLayout = rootView.findViewById(R.id.layout_info_prepare);
      birthLayout = rootView.findViewById(R.id.layout_match_bir);
      numberText = (TextView) rootView.findViewById(R.id.tv_number_prepare);
      femaleText = (TextView) rootView.findViewById(R.id.tv_match_female);
      maleText = (TextView) rootView.findViewById(R.id.tv_match_male);
      birthText = (TextView) rootView.findViewById(R.id.tv_match_bir);
      startImage = (ImageView) rootView.findViewById(R.id.img_match_start);
      historyImage = (ImageView) rootView.findViewById(R.id.img_history_prepare);
      closeButton = (LowMemImageView) rootView.findViewById(R.id.match_close);
      historyImage.setOnClickListener(this);
      birthLayout.setOnClickListener(this);
      closeButton.setOnClickListener(this);
      showLoading();
      startImage.setImageResource(R.drawable.match_unstart_ico);
      MatchNetControl.getInstance();
      // The callback may arrive off the main thread, so the result is forwarded as message 3 to
      // the handler, which touches the views.
      MatchNetControl.getHotNumber(new AsyncActionCallback() {
        @Override
        public void onResult(int code, Object obj) {
          Message msg = Message.obtain();
          msg.obj = obj;
          msg.what = 3;
          msg.arg1 = code;
          handler.sendMessage(msg);
        }
      });
      accountInfo = AccountManager.getInstance().getCurrentAccount();
      // The enter event reports isfirst 1 on first use and 2 otherwise; only returning users get
      // the start button refreshed immediately.
      if (isFirstTime) {
        new BaseTracerImpl("shorts_match_enter").putInt("isfirst", 1).report();
      } else {
        refreshStartButton();
        new BaseTracerImpl("shorts_match_enter").putInt("isfirst", 2).report();
      }
    }
    return rootView;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = (MatchActivity) getActivity();
    // The activity's stateHandler receives the commands this screen issues: 7 opens history and 2
    // starts matching.
    activityHandler = activity.stateHandler;
    isFirstTime = ServiceConfigManager.getInstance(activity)
        .getBooleanPref(AccountManager.getInstance().getUid() + "match_use_status", true);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      EventBus.getDefault().unregister(this);
    } else {
      EventBus.getDefault().register(this);
    }
  }

  public void onEventMainThread(MatchInfo evet) {
  }

  /**
   * 刷新开始按钮
   */
  final void refreshStartButton() {
    // The button is shown and clickable only when both birthday and gender are set; otherwise it
    // is removed from layout.
    if (isProfileComplete()) {
      startLayout.setVisibility(View.VISIBLE);
      startImage.setImageResource(R.drawable.match_start_ico);
      startLayout.setClickable(true);
      startLayout.setOnClickListener(this);
    } else {
      startLayout.setClickable(false);
      startLayout.setVisibility(View.GONE);
    }

  }

  private boolean isProfileComplete() {
    // A gender of "-1" counts as unset; elsewhere "1" is treated as male and "0" as female. An
    // empty birthday also makes the profile incomplete.
    return !TextUtils.isEmpty(accountInfo.birthday) && !accountInfo.gender.equals("-1");
  }

  private void refreshGenderBackground() {
    // getResources needs an attached fragment, so this returns early when the fragment is not
    // added.
    if (!isAdded()) {
      return;
    }
    // Any gender other than "1" or "0" leaves both backgrounds unchanged.
    if (accountInfo.gender.equals("1")) {
      maleText.setBackground(getResources().getDrawable(R.drawable.bg_match_gender_male));
      femaleText.setBackground(getResources().getDrawable(R.drawable.bg_match_gender));
    } else if (accountInfo.gender.equals("0")) {
      femaleText.setBackground(getResources().getDrawable(R.drawable.bg_match_gender_female));
      maleText.setBackground(getResources().getDrawable(R.drawable.bg_match_gender));
    }
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.img_history_prepare:
        activityHandler.sendEmptyMessage(7);
        break;
      case R.id.layout_match_bir:
        // The dialog is built once and reused, so its initial date is fixed at first open.
        if (birthDialog == null) {
          int year;
          int month;
          // The picker starts 18 years before today. If reading the calendar fails, it falls back
          // to 1989, month index 3, and day 6; the month index is zero-based, so that is April.
          int day = 6;
          try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -18);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
          } catch (Exception e) {
            year = 1989;
            month = 3;
          }
          birthDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              // The picker's month is zero-based, so one is added. Both parts are zero-padded:
              // year 2000, monthOfYear 0, day 5 becomes "2000-01-05".
              int monthVal = monthOfYear + 1;
              String month;
              String day;
              if (monthVal < 10) {
                month = "0" + String.valueOf(monthVal);
              } else {
                month = String.valueOf(monthVal);
              }
              if (dayOfMonth < 10) {
                day = "0" + String.valueOf(dayOfMonth);
              } else {
                day = String.valueOf(dayOfMonth);
              }
              // The birthday is only changed locally here; it is sent to the server only when the
              // start button is pressed while the form is visible.
              accountInfo.birthday = year + "-" + month + "-" + day;
              birthText.setText(accountInfo.birthday);
              // 修改生日信息
              refreshStartButton();
            }
          }, year, month, day);
          // Limits the picker to dates up to now, so no future birthday can be chosen.
          birthDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        birthDialog.show();
        break;
      case R.id.layout_match_start:
        if (PermissionUtil.hasAnyPermission(PermissionUtil.cameraMicrophonePermissions)) {
          Toast.makeText(
              activity,
              getResources().getString(R.string.permission_denied_desc,
                  PermissionUtil.getPermissionGroupLabels(PermissionUtil.cameraMicrophonePermissions)),
              Toast.LENGTH_SHORT).show();
          return;
        }

        // A visible form means the profile may have been edited, so it is saved before matching. A
        // result code of 1 stores the account and starts; any other code shows the form again with
        // a toast.
        if (infoLayout.getVisibility() == View.VISIBLE) {
          AttribEditHelper.updateInfo(accountInfo, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object msgContent) {
              if (resultCode == 1) {
                AccountManager.getInstance().setAccountInfo(accountInfo);
                activityHandler.sendEmptyMessage(2);
              } else {
                // The click hides the form synchronously further down, so the failure path must
                // put it back on the main thread.
                MainThreadHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    infoLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          });
        } else {
          activityHandler.sendEmptyMessage(2);
        }
        if (isFirstTime) {
          new BaseTracerImpl("shorts_match_start").putInt("isfirst", 1).report();
        } else {
          new BaseTracerImpl("shorts_match_start").putInt("isfirst", 2).report();
        }
        // Clearing the first-use flag means the next visit counts as a returning user and may skip
        // the fill-in animation.
        ServiceConfigManager.getInstance(activity)
            .setBooleanPref(AccountManager.getInstance().getUid() + "match_use_status", false);
        ServiceConfigManager.getInstance(activity)
            .disableMatchVideoStatus(AccountManager.getInstance().getUid());
        // After 600 ms, numberLayout gets back the alpha and Y that the fill-in animation faded
        // and moved.
        MainThreadHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (startY != 0) {
              numberLayout.setAlpha(1.0f);
              numberLayout.setY(startY);
            }
          }
        }, 600);
        infoLayout.setVisibility(View.GONE);
        break;
      case R.id.tv_match_male:
        // Selecting the gender that is already set does nothing; otherwise the account's gender,
        // the backgrounds and the start button are updated together.
        if (!accountInfo.gender.equals("1")) {
          accountInfo.setGender("1");
          refreshGenderBackground();
          refreshStartButton();
        }
        break;
      case R.id.tv_match_female:
        if (!accountInfo.gender.equals("0")) {
          accountInfo.setGender("0");
          refreshGenderBackground();
          refreshStartButton();
        }
        break;
      case R.id.match_close:
        activity.finish();
        break;
    }
  }


  /**
   * Created without a looper argument, so it runs on the thread that builds the fragment. Message
   * 3 handles the network result and message 1 is one tick of the count-up.
   */
  Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 3:
          hideLoading();
          // Any other code or a null object leaves the fixed fallback pair in place, so the
          // counter still has numbers to run.
          if (msg.arg1 == 1 && msg.obj != null) {
            hotNumberBo = (MatchHotNumberBo) msg.obj;
            displayNumber = hotNumberBo.rank;
          } else {
            hotNumberBo = new MatchHotNumberBo();
            hotNumberBo.rank = 10009047;
            hotNumberBo.count = 10009991;
            displayNumber = hotNumberBo.rank;
          }
          handler.sendEmptyMessage(1);
          break;
        case 1:
          numberText.setText((new DecimalFormat(",###")).format(displayNumber));
          // Integer step spread over 24 parts. With the fallback pair, (10009991 - 10009047) / 24
          // = 39 per tick.
          int per = (hotNumberBo.count - hotNumberBo.rank) / 24;
          displayNumber += per;
          animationStep += 1;
          // The counter ticks every 100 ms. On the 21st tick animationStep passes 20, and the
          // count replaces the last stepped value: with the fallback, rank + 780 is replaced by
          // the count.
          if (animationStep > 20) {
            numberText.setText((new DecimalFormat(",###")).format(hotNumberBo.count));
            birthText.setText(accountInfo.birthday);
            refreshGenderBackground();
            // Gender buttons only become clickable once counting ends, so they cannot change the
            // account before the backgrounds are drawn.
            maleText.setOnClickListener(MatchPrepareFragment.this);
            femaleText.setOnClickListener(MatchPrepareFragment.this);
            // Returning users with a complete profile skip the form; everyone else sees the number
            // slide and fade while the form fades in.
            if (isProfileComplete() && !isFirstTime) {
              // 仅显示一行字的样式
              infoLayout.setVisibility(View.GONE);
            } else {
              // 填空动画
              if (animatorSet == null) {
                // onDestroy nulls the set, so it is rebuilt here if needed.
                animatorSet = new AnimatorSet();
              }
              infoLayout.setVisibility(View.VISIBLE);
              startY = numberLayout.getY();
              layoutMoveAnimator = ObjectAnimator
                  .ofFloat(numberLayout, View.Y, startY, DimenUtils.dpToPx(50.0f));
              layoutFadeAnimator = ObjectAnimator.ofFloat(numberLayout, "alpha", 1, 0);
              layoutMoveAnimator.setDuration(animDuration);
              layoutFadeAnimator.setDuration(animDuration);

              infoMoveAnimator = ObjectAnimator
                  .ofFloat(infoLayout, View.Y, infoLayout.getY(),
                      startY - DimenUtils.dpToPx(20.0f));
              infoFadeAnimator = ObjectAnimator.ofFloat(infoLayout, "alpha", 0, 1);
              infoMoveAnimator.setDuration(animDuration);
              infoFadeAnimator.setDuration(animDuration);
              animatorSet
                  .playTogether(layoutMoveAnimator, layoutFadeAnimator, infoMoveAnimator, infoFadeAnimator);
              animatorSet.setDuration(animDuration);
              animatorSet.start();
              // The listener is added after start, but it still fires at the end and then shows
              // the start button if the profile is complete.
              animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);
                  refreshStartButton();
                }
              });
            }
            return;
          }
          handler.sendEmptyMessageDelayed(1, 100);
          break;
      }
    }
  };

  /**
   * Counts count-up ticks; it is reset only when a new fragment is created.
   */
  private double animationStep = 0;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops pending tick messages so the count-up stops updating views after destruction.
    handler.removeCallbacksAndMessages(null);
    EventBus.getDefault().unregister(this);
    if (birthDialog != null) {
      birthDialog.dismiss();
      birthDialog = null;
    }

    if (animatorSet != null) {
      animatorSet.cancel();
      animatorSet = null;
    }
  }

}
