/*
 * Shows the settings for one conversation, either with a user or with a system account, and
 * applies what the user picks. onCreate reads the chat type and UserInfo that start packed into
 * the intent, fills in the header and loads the stored no-disturb state into notifyEnabled.
 * onClick sends each tapped view to a switch toggle, a confirm dialog or the profile page. System
 * chats (type 2) hide the block row, ignore block, report and profile taps, and keep one boolean
 * pref per account. Other chats keep a comma-joined id list and also tell the server. A successful
 * clear sets a flag in resultIntent, which finish returns with RESULT_OK.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.letter.Presenter.util.MessageConst;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.FlagResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.letter.util.NotifiSettingManager;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.notification.NotifiManagerUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 会话设置；
 * 可以设置：免打扰、清空消息、不聊、举报。
 */

public class MsgSetActivity extends BaseActivity implements OnClickListener{
	private TextView usernameView, reportView, clearView, blockView;
	private RoundImageView userImageView;
	private ImageView switchView,backView;
	/**
	 * Conversation kind from the intent: 2 is a system chat, while 1 and 4 choose different clear
	 * paths. Any other value acts like a user chat, except that clearing does nothing.
	 */
	private int chatType;
	private LinearLayout blockLayout;
	/**
	 * Conversation partner from the intent. It is replaced by a copy built from AccountInfo
	 * whenever the lookup in onResume succeeds.
	 */
	UserInfo targetUser;
	private Dialog dialog;
	/**
	 * Starts false, so the block dialog offers blocking until the onResume lookup returns. After
	 * that it flips only when a block or unblock call succeeds.
	 */
	boolean blocked = false;
	/**
	 * For system chats this is the isTypeEnabled value, and for user chats it is whether the id is
	 * in the no-disturb list. Each switch tap inverts it before saving.
	 */
	private boolean notifyEnabled = false;
	/**
	 * Holds the partner's id for the clear and delete calls, which take a list. It stays empty for
	 * system chats.
	 */
	private ArrayList<String> userIds = new ArrayList<String>();
	/**
	 * Clear callbacks put msg_set_result=1 here, and finish hands this intent back to the caller.
	 */
	private final Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_set);

		usernameView = (TextView)findViewById(R.id.msg_set_username);
		userImageView = (RoundImageView)findViewById(R.id.msg_set_userimg);
		switchView = (ImageView)findViewById(R.id.msg_set_switch);
		clearView = (TextView)findViewById(R.id.msg_set_clear);
		blockLayout = (LinearLayout) findViewById(R.id.msg_set_block_ll);
		blockView = (TextView)findViewById(R.id.msg_set_block);
		reportView = (TextView)findViewById(R.id.msg_set_report);
		backView = (ImageView)findViewById(R.id.msg_set_backIv);

		// chat type 2 is a system conversation
		chatType = getIntent().getIntExtra("msg_chat_type", 2);
		targetUser = getIntent().getParcelableExtra("account");
		// Only non-system chats with a user get an id here. Type 2 is the default when the extra
		// is absent.
		if (chatType != 2 && targetUser != null) {
			if (userIds.size() > 1) {
				userIds.clear();
			}
			userIds.add(targetUser.userId);
		}

		// Reports the page view with the partner's id and the current user's uid.
		new BaseTracerImpl("shorts_pmessage_mset")
				.put("kid", LetterChatAct.getTracerKid(targetUser))
				.put("uid", targetUser.userId)
				.put("userid2", AccountManager.getInstance().getUid()).report();

		switchView.setOnClickListener(this);
		clearView.setOnClickListener(this);
		backView.setOnClickListener(this);

		// System chats take their title and icon from MessageConst by account id and set verify
		// type 3 on the avatar. Only the switch, clear and back views get listeners.
		if (chatType == 2) {
			blockLayout.setVisibility(View.GONE);
			usernameView.setText(MessageConst.getSystemTitle(targetUser.userId));

			notifyEnabled = NotifiSettingManager.getInstance(this).isTypeEnabled(targetUser.userId);
			applySwitchState(notifyEnabled);

			userImageView.setImageResource(MessageConst.getSystemIcon(targetUser.userId));
			userImageView.setVirefiedType(3);
		} else {
			if (targetUser != null) {
				usernameView.setText(targetUser.userNickName);
				userImageView.loadImage(targetUser.icon, R.drawable.default_icon);
				userImageView.setVirefiedType(targetUser.verifyType);

				// Here the switch shows whether the partner is in the no-disturb list, and
				// profile, block and report taps are enabled.
				notifyEnabled = NotifiSettingManager.getInstance(this).isInNoDisturbList(targetUser.userId);
				blockView.setOnClickListener(this);
				reportView.setOnClickListener(this);
				usernameView.setOnClickListener(this);
				userImageView.setOnClickListener(this);

				applySwitchState(notifyEnabled);
			}
		}
	}

	public static void start(Activity activity, int type, UserInfo user) {
		Intent intent = new Intent(activity, MsgSetActivity.class);
		intent.putExtra("msg_chat_type", type);
		intent.putExtra("account", user);
		// Starts for a result with request code 11. The extra keys must match the ones onCreate
		// reads.
		activity.startActivityForResult(intent, 11);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.msg_set_username:
			case R.id.msg_set_userimg:
				// The profile page opens only for user chats.
				if (chatType == 2)
					return;
				AnchorAct.start(this, targetUser.userId, null, 0);
				return;
			case R.id.msg_set_switch:
				// Flips the state first so the image and the saved value agree. applySwitchState
				// also reports tracer kid 0 when the switch turns on.
				notifyEnabled = !notifyEnabled;
				applySwitchState(notifyEnabled);
				if (chatType == 2) {
					NotifiSettingManager manager = NotifiSettingManager.getInstance(this);
					String userId = targetUser.userId;
					boolean enabled = notifyEnabled;
					// each system account has its own no-disturb key; any other id returns before
					// the write
					String key;
					switch (userId) {
						case "1":
							key = "notifi_system_disturb";
							break;
						case "790643910363185152":
							key = "notifi_liveme_disturb";
							break;
						case "790647015033274368":
							key = "notifi_shopme_disturb";
							break;
						case "790648249609879552":
							key = "notifi_eventme_disturb";
							break;
						default:
							return;
					}
					// Saves the flag under the chosen key. For example, account id "1" writes
					// notifi_system_disturb.
					ServiceConfigManager.getInstance(manager.appContext).setBooleanPref(key, enabled);
				} else {
					NotifiSettingManager manager = NotifiSettingManager.getInstance(this);
					String userId = targetUser.userId;
					boolean enabled = notifyEnabled;
					StringBuilder builder = new StringBuilder();
					// Reloads the list from storage before editing, so the change is applied to
					// the saved state rather than to an older copy held by the manager.
					manager.noDisturbList = manager.loadNoDisturbList();
					if (enabled) {
						if (manager.noDisturbList == null) {
							manager.noDisturbList = new ArrayList<>();
						}
						// ArrayList.add does not check for duplicates, so an id already in the
						// list would be added again.
						manager.noDisturbList.add(userId);
					} else {
						manager.noDisturbList.remove(userId);
					}
					// stored as a comma separated list of user ids
					if (manager.noDisturbList != null && manager.noDisturbList.size() > 0) {
						// Each id is followed by a comma, so ids a and b give "a,b,", and an empty
						// list writes an empty string.
						Iterator iterator = manager.noDisturbList.iterator();
						while (iterator.hasNext()) {
							builder.append((String) iterator.next() + ",");
						}
					}
					ServiceConfigManager.getInstance(manager.appContext).setStringPref("notifi_no_disturb", builder.toString());

					// Mirrors the local setting on the server: on mutes the partner's messages and
					// off unmutes them. Both results are ignored.
					if (notifyEnabled) {
						NotifiManagerUtils.setUserMessageOff(
								AccountManager.getInstance().getUid(), 2,
								targetUser.userId, 0, 0,
								new AsyncActionCallback() {

									@Override
									public void onResult(int resultCode, Object t) {

									}
								});
					} else {
						NotifiManagerUtils.setUserMessageOn(
								AccountManager.getInstance().getUid(), 2,
								targetUser.userId, new AsyncActionCallback() {

									@Override
									public void onResult(int resultCode, Object t) {

									}
								});
					}
				}
				return;
			case R.id.msg_set_clear: {
				// Reports the clear tap as tracer kid 1 before asking for confirmation.
				new BaseTracerImpl("shorts_pmessage_msetcl").put("kid", 1).report();
				dialog = DialogUtils.createClearMessageDialog(this,
						new AsyncActionCallback() {

					@Override
					public void onResult(int resultCode, Object t) {
						// Only a confirm result of 1 goes on; any other result does nothing.
						if (resultCode != 1) {
							return;
						}

						new BaseTracerImpl("shorts_clearm_sh").report();

						// System chats clear through a queued DataJobIntentService request of type
						// 8 for the account id. FlagResultReceiver passes the outcome to onFlag.
						if (chatType == 2) {
							DataController controller = DataController.getInstance();
							String userId = targetUser.userId;
							DataController.DataControllCb callback = new DataController.DataControllCb() {
								@Override
								public void onFlag(boolean b) {
									if (b) {
										new BaseTracerImpl("shorts_clearm_cl")
												.put("click", 1)
												.report();
										resultIntent.putExtra("msg_set_result", 1);
										// Posted through MainThreadHandler so the toast runs on
										// the main thread, whatever thread delivered the result.
										MainThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												showToast(R.string.history_deleted);
											}
										});
									}
								}
							};
							// An empty id queues nothing, so no result flag is ever set.
							if (!TextUtils.isEmpty(userId)) {
								Intent intent = new Intent();
								intent.setClass(controller.context, DataJobIntentService.class);
								intent.putExtra("request_userid", userId);
								intent.putExtra("result_call_back", new FlagResultReceiver(controller, callback));
								intent.putExtra("request_type", 8);
								DataJobIntentService.enqueue(controller.context, intent);
							}
						} else if (chatType == 1) {
							// Type 1 calls markMessagesRead on the partner's messages, then
							// deletes the conversation. The delete is issued at once, not after
							// the callback.
							DataController.getInstance().markMessagesRead(userIds, false, new DataController.DataControllCb() {
								@Override
								public void onBoolResult(boolean r) {
									if (r) {
										resultIntent.putExtra("msg_set_result", 1);
										new BaseTracerImpl("shorts_clearm_cl")
												.put("click", 1)
												.report();
										MainThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												showToast(R.string.history_deleted);
											}
										});
									}
								}
							});
							DataController.getInstance().deleteConversations(userIds);
						} else if (chatType == 4) {
							// Type 4 deletes the messages and then the conversation, with the same
							// result flag and toast on success.
							DataController.getInstance().deleteMessages(userIds, false, new DataController.DataControllCb() {

								@Override
								public void onSuccess(boolean result) {
									if (result) {
										resultIntent.putExtra("msg_set_result", 1);
										new BaseTracerImpl("shorts_clearm_cl")
												.put("click", 1)
												.report();
										MainThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												showToast(R.string.history_deleted);
											}
										});
									}
								}
							});
							DataController.getInstance().deleteConversations(userIds);
						}
					}});
				dialog.show();
				} return;
			case R.id.msg_set_block:
				// Blocking is not offered for system chats.
				if (chatType == 2)
					return;

				dialog = DialogUtils.createBlockDialog(this,
						DialogUtils.TYPE_NONE, blocked, new AsyncActionCallback() {

							@Override
							public void onResult(int resultCode, Object t) {
								if (resultCode == 1) {
									// The dialog was built with the current blocked value, so
									// confirming does the opposite: unblock when blocked, block
									// otherwise.
									if (blocked) {
										new BaseTracerImpl("shorts_pmessage_msetcl").put("kid", 3).report();
										BlacklistManager.getInstance().unblockUser(targetUser.userId, new AsyncActionCallback() {

											@Override
											public void onResult(int resultCode, Object t) {
												if (resultCode == 1) {
													// The state flips only after the server call
													// succeeds. updateBlockText then refreshes the label
													// on the main thread.
													blocked = !blocked;
													updateBlockText();
													MainThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															showToast(R.string.removed_block);
														}
													});
												} else {
													MainThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															showToast(R.string.removed_block_failed);
														}
													});
												}
											}
										});
									} else {
										new BaseTracerImpl("shorts_pmessage_msetcl").put("kid", 2).report();
										BlacklistManager.getInstance().blockUser(targetUser.userId, new AsyncActionCallback() {

											@Override
											public void onResult(int resultCode, Object t) {
												if (resultCode == 1) {
													blocked = !blocked;
													updateBlockText();
													MainThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															showToast(R.string.added_block);
														}
													});
												} else {
													MainThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															showToast(R.string.added_block_failed);
														}
													});
												}
											}
										});
									}
								}
							}
				});
				dialog.show();
				return;
			case R.id.msg_set_report:
				if (chatType == 2)
					return;
				// Reports the report tap as tracer kid 4 before showing the reason dialog.
				new BaseTracerImpl("shorts_pmessage_msetcl").put("kid", 4).report();
				dialog = DialogUtils.createReportDialog(this,
						DialogUtils.TYPE_NONE, false,
						new AsyncActionCallback() {
							@Override
							public void onResult(int resultCode, Object t) {
								if (resultCode == 1) {
									// send report
									String reason = (String) t;
									// Sends an empty first argument, the reporter's uid, the
									// partner id, type 1 and the reason. Only success shows a
									// toast.
									NetVideoStatUtils.postVideoComment("",
										AccountManager.getInstance().getUid(),
										targetUser.userId, 1, reason, new AsyncActionCallback() {

											@Override
											public void onResult(int resultCode, Object t) {
												if (resultCode == 1) {
													MainThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															showToast(R.string.report_submit);
														}
													});
												}
											}
									});
								}
							}
				});
				dialog.show();
				return;

			case R.id.msg_set_backIv:
				// finish is overridden to attach resultIntent.
				finish();
				break;

			default:
				return;
		}
	}

	/**
	 * Picks the label for the blocked value at call time, then posts the change to the main thread
	 * so network callbacks can call it.
	 */
	final void updateBlockText() {
		MainThreadHandler.post(blocked ? new Runnable() {
			@Override
			public void run() {
				blockView.setText(R.string.remove_block_list);
			}
		} : new Runnable() {
			@Override
			public void run() {
				blockView.setText(R.string.add_block_list);
			}
		});
	}

	/**
	 * Only sets the switch image and, when on, reports tracer kid 0. It saves nothing.
	 */
	private void applySwitchState(boolean enabled) {
		if (enabled) {
			switchView.setImageResource(R.drawable.check_on);
			new BaseTracerImpl("shorts_pmessage_msetcl").put("kid", 0).report();
		} else {
			switchView.setImageResource(R.drawable.check_off);
		}
	}

	@Override
	public void finish() {
		// Each call to finish, including back, returns RESULT_OK. The caller must check
		// msg_set_result to learn whether history was cleared.
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}

    @Override
    public void onResume() {
        super.onResume();

        // For user chats, reloads the partner from the server on each resume. Success updates
        // targetUser and the blocked flag (blockState 1 means blocked), refreshes the label and
        // makes the block view clickable.
        if (!TextUtils.isEmpty(targetUser.userId) && chatType != 2)
		AccountActionUtil.getAccountInfo(targetUser.userId, new AsyncActionCallback() {
			@Override
			public void onResult(int resultCode, Object t) {
				if (resultCode == 1) {
					AccountInfo info = (AccountInfo)t;
					targetUser = UserInfo.fromAccountInfo(info);
					blocked = info.blockState == 1;
					blockView.setClickable(true);
					updateBlockText();
				}
			}
		});
    }
}
