/*
 * Chat screen for private chats, group chats (userType 4) and userType 2 conversations. It loads
 * stored messages from DataController page by page and turns them into LetterChatInfo rows on
 * uiHandler. It sends text, image, voice, video and gift messages through the keyboard callback
 * and LetterChatMessageHandler. Every background answer (history pages, account or group details,
 * relation state, gallery folders, the recording tick) arrives as a numbered message on uiHandler,
 * which drops it once the screen is finishing. Voice recording ties the hold-to-talk listener,
 * AmrAudioEngine and the 201 tick together. A static counter and the LetterChatSingle event keep
 * only the newest screen open, and onDestroy undoes the registrations made in onCreate.
 */
package com.cmcm.letter.view.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.letter.Presenter.GroupMemberManager;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.Presenter.util.MessageConst;
import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.MessageRecord;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.letter.gallery.utils.PhotoContentObserver;
import com.cmcm.letter.message.GroupInfoMessage;
import com.cmcm.letter.message.PingLetterServerMessage;
import com.cmcm.letter.message.RejectedInfoMessage;
import com.cmcm.letter.message.ReportSendStrangerMessage;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.util.AmrAudioEngine;
import com.cmcm.letter.util.AudioPlyerUtil;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.util.LetterUtil;
import com.cmcm.letter.util.LetterVersionUtil;
import com.cmcm.letter.view.BO.ChatInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.letter.view.activity.GroupAtMemberActivity;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.activity.GroupMemeberListActivity;
import com.cmcm.letter.view.activity.MsgSetActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.presenter.LetterVidInfo;
import com.cmcm.shortvideo.presenter.ShortVidReporter;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.TextLineCacheWorkaround;
import com.cmcm.view.PressAlphaImageView;
import com.lib.utils.IoUtils;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.money.util.Gift;
import com.torrovex.push.notification.NotifiShowManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import de.greenrobot.event.EventBus;

import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;

/**
 * Acts as its own click listener, DataController notify target, adapter callback and CropHandler.
 * In onCreate the adapter's callBack is first set to this and then replaced by a forwarding object
 * that calls the same four callback methods.
 */
public class LetterChatAct extends BaseActivity implements
        View.OnClickListener,
        DataController.DataOperateNotify,
        LetterChatAdapter.ILetterChatAdapterCallBack,
        CropHandler {

    /**
     * Each new instance posts one of these on EventBus in onCreate, carrying its hashCode. Every
     * registered instance whose hash differs finishes itself in onEventMainThread, so only the
     * most recently created chat screen stays open.
     */
    public static class LetterChatSingle {
        public int activityHash;

        public LetterChatSingle(int hash) {
            this.activityHash = hash;
        }
    }

    /**
     * Counts the screens alive in the process: incremented in onCreate and decremented in
     * onDestroy. Only when it drops to 0 does onDestroy clear the shared ImageSelectObservable
     * lists, so closing one chat does not wipe the picker state of another.
     */
    private static int instanceCount;
    public LetterChatAdapter chatAdapter;
    public LinearLayout atMeLayout;
    public RoundImageView atMeAvatar;
    public ImageView backView;
    public TextView titleText;
    public TextView groupTitleText;
    public TextView groupNumText;
    public ImageView anchorView;
    public PressAlphaImageView setupView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Offset for the next history query. It grows by the raw size of each returned page, including
     * rows that message 101 filters out, so with a page size of 30 the second query starts at 30.
     */
    public int loadedCount = 0;
    /**
     * Guards loadHistory against overlapping queries. It is set before the DataController call and
     * cleared in the query callback, before message 101 is handled.
     */
    public boolean isLoading = false;
    /**
     * Cleared when a history page comes back null or empty.
     */
    public boolean hasMore = true;
    /**
     * True for the load started in onCreate and false for every pull-to-refresh. Message 101 uses
     * it to decide whether pending sends are merged, and passes it on to addMessages.
     */
    public boolean isFirstLoad = true;
    /**
     * Set by onRelationChanged and consumed once in the next onResume.
     */
    public boolean followChanged = false;
    /**
     * Source code from the intent extra msg_chat_from, 0 when absent. It is saved in
     * onSaveInstanceState and sent with the tracer reports.
     */
    public int chatFrom;
    /**
     * Added to the adapter's pendingCount for the total reported in onStop, then reset to 0 there.
     */
    public int sentMessageCount;
    // Set by the adapter when a chat row leads to a live: 1 when a live card is bound, 2 when one is opened.
    public int liveEnterType;
    /**
     * Long-press popup for a message. The scroll listener, the touch-down callback and both tip
     * actions dismiss it and set it to null.
     */
    public PopupWindow tipPopup;
    public boolean isPullRefresh;
    private LetterLinearLayout rootLayout;
    private LetterChatRecyclerView recyclerView;
    LetterChatKeyboardView keyboardView;
    private LinearLayout liveLayout;
    private RoundImageView liveAvatar;
    private LetterChatMessageHandler messageHandler;
    UserInfo userInfo;
    /**
     * Filled in onCreate: for userType 1 with the own and peer UserInfo keyed by uid, for groups
     * with the own info only.
     */
    private Map<String, UserInfo> userMap = new HashMap<>();
    private ClipboardManager clipboardManager;
    /**
     * Returned by getCropParams to CropHelper; built once in onCreate.
     */
    private CropParams cropParams;
    /**
     * updateChatHeader copies this into the adapter only when it is not null.
     */
    List<GroupDetailBo.AtMeInfo> atMeInfos;
    private AmrAudioEngine audioEngine;
    private File audioFile;
    private LinearLayout audioRecordLayout;
    private LinearLayout audioReleaseLayout;
    private LetterAudioLightView audioLightView;
    private LinearLayout audioLongTimeLayout;
    private TextView audioTimeText;
    /**
     * Elapsed recording time in ms. It advances by 1000 on each 201 tick and is reset to 0 in
     * canStart.
     */
    private int recordTime = 0;
    /**
     * State from the last relation answer (message 106). A value of 1 makes canStart refuse
     * recording with the rejected tip, and sendGift copies it into offOn.
     */
    private int followOff = 0;
    /**
     * 109 dp converted to pixels once, when the activity object is built.
     */
    public int popupOffset = DimenUtils.dpToPx(109.0F);
    /**
     * Reported in onDestroy for group chats when it is not 0.
     */
    public int atMeClickCount = 0;
    Runnable emptyTask = new Runnable() {
        @Override
        public final void run() {
        }
    };

    /**
     * Actions offered by the message long-press tip. Both handlers dismiss and clear tipPopup at
     * the end whatever the input, including a null chatInfo.
     */
    LetterTipBuilder.OnLetterTipClickListener tipClickListener = new LetterTipBuilder.OnLetterTipClickListener() {
        @Override
        public final void onSaveClick(LetterChatInfo chatInfo) {
            // Saving needs non-empty content. Text types go to the clipboard and image types save
            // the picture; any other type only closes the popup.
            if (chatInfo != null && !TextUtils.isEmpty(chatInfo.content)) {
                // 1 and 1048577 are the types sendMessage treats as private and group text;
                // 1048584 is copied the same way.
                if (chatInfo.type == 1
                        || chatInfo.type == 1048577
                        || chatInfo.type == 1048584) {
                    // The ClipboardManager is fetched on first use and kept for later copies.
                    if (clipboardManager == null) {
                        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    }
                    final ClipData cd = ClipData.newPlainText("letter_clipboard_key_text", chatInfo.content);
                    clipboardManager.setPrimaryClip(cd);
                } else if (chatInfo.type == 5
                        || chatInfo.type == 1048581
                        || chatInfo.type == 1048592
                        || chatInfo.type == 1048595) {
                    // The picture URL comes from the image JSON in extra1; when parsing returns
                    // null, a null URL is passed to preloadImage.
                    final MessageTools.ImgMsg mPicMsg = MessageTools.parseImgMsg(chatInfo.extra1);
                    final String picUrl = mPicMsg != null ? mPicMsg.remoteUri : null;
                    // Loads through the same preloadImage call the send path uses, then writes the
                    // bitmap out in the callback.
                    Commons.preloadImage(picUrl, true, new Commons.preloadImageCallback() {
                        @Override
                        public final void onLoaded(String s, View view, Bitmap bitmap) {
                            ImageUtils image = new ImageUtils(LetterChatAct.this);
                            // Nothing is saved when the loader hands back a null bitmap, and
                            // onFailed saves nothing either.
                            if (bitmap != null) {
                                // The picture is written to a ChatPhotos folder at the root of
                                // external storage, which is created on first use.
                                File dir = new File(Environment.getExternalStorageDirectory(), "ChatPhotos");
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                                String name = "";
                                String fileName = !TextUtils.isEmpty(name) && name.contains("/")
                                        ? name.substring(name.lastIndexOf("/") + 1).replace("jpg", "jpeg")
                                        : System.currentTimeMillis() + ".jpeg";
                                File file = new File(dir, fileName);
                                FileOutputStream stream = null;
                                try {
                                    stream = new FileOutputStream(file);
                                    // Saved as a JPEG at quality 100. The toast with the absolute
                                    // path shows only after a successful write; any IO error is
                                    // printed, and the stream is closed quietly in finally.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.flush();
                                    stream.close();
                                    Toast.makeText(image.context, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    IoUtils.closeQuietly(stream);
                                }
                                try {
                                    // The bitmap is also inserted into the MediaStore image table.
                                    // That failure is caught on its own, so a failed insert still
                                    // leaves the file on disk.
                                    image.savedImageUrl = MediaStore.Images.Media.insertImage(
                                            image.context.getContentResolver(), bitmap, "", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // let the media scanner pick up the saved picture
                                image.scannerConnection = new MediaScannerConnection(image.context, image);
                                image.scannerConnection.connect();
                            }
                        }

                        @Override
                        public final void onFailed(String s, View view, FailReason failReason) {
                        }
                    });
                }
            }
            if (tipPopup != null) {
                tipPopup.dismiss();
                tipPopup = null;
            }
        }

        @Override
        public final void onDeleteClick(LetterChatInfo chatInfo) {
            if (chatInfo != null) {
                // Key for the stored record. In a userType 1 chat, a message sent by the current
                // account is filed under its receiver rid and a received one under its sender sid,
                // so both directions resolve to the peer's id. Other chat types always use sid.
                String id = (userInfo.userType == 1
                        && TextUtils.equals(chatInfo.sid, AccountManager.getInstance().getUid())) ? chatInfo.rid
                        : chatInfo.sid;
                // Passes the chat type, chat id, resolved id, server time and content to
                // DataController with an empty callback, then drops the row from the adapter.
                DataController.getInstance().addGroupMessage(userInfo.userType, userInfo.userId, id,
                        chatInfo.severTime, chatInfo.content, new DataController.DataControllCb() {
                        });
                chatAdapter.removeMessage(chatInfo);
                // 20 and 1048596 are the types sendVoice uses. Playback stops only when the shared
                // player is playing exactly this message's file path.
                if (chatInfo.type == 20
                        || chatInfo.type == 1048596) {
                    MessageTools.VoiceMsg voiceMsg = MessageTools.parseVoiceMsg(chatInfo.extra1);
                    AudioPlyerUtil audioPlyer = AudioPlyerUtil.getInstance();
                    String path = voiceMsg.path;
                    boolean isPlaying = audioPlyer.mediaPlayer != null && audioPlyer.mediaPlayer.isPlaying()
                            && audioPlyer.currentPath != null && audioPlyer.currentPath.equals(path);
                    if (isPlaying) {
                        AudioPlyerUtil.getInstance().stopPlaying();
                    }
                }
            }
            if (tipPopup != null) {
                tipPopup.dismiss();
                tipPopup = null;
            }
        }
    };
    private boolean isRecording = false;
    /**
     * Gesture callbacks from the hold-to-talk button. canStart begins a recording, and
     * onMoveToCancel and onReturnFromCancel only swap hint panels and button text. onCancel
     * discards the recording, while onSend stops it with true so it is kept.
     */
    private LetterChatAudioSendView.AudioViewMoveListener audioMoveListener =
            new LetterChatAudioSendView.AudioViewMoveListener() {
        @Override
        public final boolean canStart() {
            // Recording is refused when the last relation answer set followOff to 1, or when the
            // first-chat rule blocks voice. Both checks run before any recording state is touched.
            if (followOff == 1) {
                showRejectedTip();
                return false;
            }

            if (isFirstChatBlocked()) {
                return false;
            }

            // All state is reset here before the engine starts, so a failed start still leaves
            // recordTime at 0 and the adapter with voice playback off until onRecordCanceled turns it back on.
            chatAdapter.setAudioDisabled(true);
            recordTime = 0;
            if (AudioPlyerUtil.isPlaying()) {
                AudioPlyerUtil.getInstance().stopPlaying();
            }
            isRecording = true;
            // Restarts the once-a-second 201 tick that drives the countdown and the 60 s cutoff.
            uiHandler.removeMessages(201);
            uiHandler.sendEmptyMessageDelayed(201, 1000L);
            audioRecordLayout.setVisibility(View.VISIBLE);
            audioReleaseLayout.setVisibility(View.GONE);
            audioLongTimeLayout.setVisibility(View.GONE);

            // The light view is handed the engine, and its handler is restarted with message 0;
            // stopUpdates in the cancel and send paths ends it.
            LetterAudioLightView lightView = audioLightView;
            lightView.audioEngine = audioEngine;
            lightView.handler.removeCallbacksAndMessages(null);
            lightView.handler.sendEmptyMessage(0);

            keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_down);
            // The engine and its listener are created once per activity and reused for later
            // recordings.
            if (audioEngine == null) {
                audioEngine = new AmrAudioEngine(LetterChatAct.this);
                audioEngine.listener = new AmrAudioEngine.OnAmrAudioListener() {

                    @Override
                    public final void onRecordFinished(long time) {
                        isRecording = false;
                        // time is in ms. Above 60000 it is truncated by integer division (60400
                        // gives 60). Below 800 nothing is sent and the too-short toast shows.
                        // Otherwise it is rounded: 1600 gives 2, 800 gives 1, and exactly 60000
                        // gives 60.
                        if (time > 60000L) {
                            sendVoice(audioFile, Math.round(time / 1000L));
                        } else if (time < 800L) {
                            showToast(R.string.letter_chat_audio_time_short);
                        } else {
                            sendVoice(audioFile, Math.round(time / 1000.0));
                        }
                        // onSend runs after every finish to stop the meter and the tick and to
                        // restore the panels and button text.
                        audioMoveListener.onSend();
                        chatAdapter.setAudioDisabled(false);
                    }

                    @Override
                    public final void onRecordCanceled() {
                        chatAdapter.setAudioDisabled(false);
                        uiHandler.removeMessages(201);
                        isRecording = false;
                        audioRecordLayout.setVisibility(View.GONE);
                        audioReleaseLayout.setVisibility(View.GONE);
                        audioLongTimeLayout.setVisibility(View.GONE);

                        audioLightView.stopUpdates();

                        keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_up);
                        // A failed start also ends here, so it asks for the microphone permission
                        // with request code 4, which onRequestPermissionsResult handles.
                        PermissionUtil.requestPermissions(LetterChatAct.this, PermissionUtil.microphonePermissions, 4);
                    }

                };
            }
            audioLightView.audioEngine = audioEngine;
            // Every recording writes to the file getRecordFile returns, and a leftover file at
            // that path is deleted first.
            audioFile = AmrAudioEngine.getRecordFile();
            final AmrAudioEngine engine = audioEngine;
            File recordFile = audioFile;
            try {
                if (recordFile.exists() && recordFile.isFile()) {
                    recordFile.delete();
                }
                // The MediaRecorder is created on first use and reset before every configuration.
                if (engine.mediaRecorder == null) {
                    engine.mediaRecorder = new MediaRecorder();
                }
                // mute playing music while recording
                if (engine.audioManager.isMusicActive()) {
                    engine.volumeReduced = true;
                    // The music stream's current volume is kept in
                    // musicVolume so restoreMusic can put it back after recording or in onDestroy.
                    engine.savedVolume = engine.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    engine.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
                }
                engine.mediaRecorder.reset();
                // The literal codes are MediaRecorder's constants for the microphone source, the
                // AMR-NB output format and the AMR-NB encoder, recorded mono at 8000 Hz.
                engine.mediaRecorder.setAudioSource(1);
                engine.mediaRecorder.setOutputFormat(3);
                engine.mediaRecorder.setAudioChannels(1);
                engine.mediaRecorder.setAudioSamplingRate(8000);
                engine.mediaRecorder.setAudioEncoder(1);
                engine.mediaRecorder.setOutputFile(recordFile.getPath());
                // 60500 ms is a hard cap just past the 60 s that the 201 tick enforces. If the
                // recorder reaches it first, the info listener stops with true, the flag onSend
                // uses.
                engine.mediaRecorder.setMaxDuration(60500);
                engine.mediaRecorder.prepare();
                engine.mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            engine.stopRecording(true);
                        }
                    }
                });
                engine.mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        // A recorder error stops with false, the flag onCancel uses.
                        engine.stopRecording(false);
                    }
                });
                engine.mediaRecorder.start();
                // startTime is stamped only after start has succeeded.
                engine.startTime = System.currentTimeMillis();
            } catch (Exception e) {
                engine.release();
                if (engine.listener != null) {
                    engine.listener.onRecordCanceled();
                }
                if (recordFile.exists()) {
                    recordFile.delete();
                }
                engine.restoreVolume();
            }
            return true;
        }

        @Override
        public final void onMoveToCancel() {
            audioRecordLayout.setVisibility(View.GONE);
            audioReleaseLayout.setVisibility(View.VISIBLE);
            audioLongTimeLayout.setVisibility(View.GONE);

            keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_moveback);
        }

        @Override
        public final void onReturnFromCancel() {
            audioRecordLayout.setVisibility(View.VISIBLE);
            audioReleaseLayout.setVisibility(View.GONE);

            keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_down);
        }

        @Override
        public final void onCancel() {
            // The pending tick is removed before stopping, so no late 201 message can call onSend
            // after a cancel.
            uiHandler.removeMessages(201);
            if (audioEngine != null) {
                audioEngine.stopRecording(false);
            }
            audioRecordLayout.setVisibility(View.GONE);
            audioReleaseLayout.setVisibility(View.GONE);
            audioLongTimeLayout.setVisibility(View.GONE);

            audioLightView.stopUpdates();

            keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_up);
            chatAdapter.setAudioDisabled(false);
        }

        @Override
        public final void onSend() {
            // onSend is also reached from the 60 s tick and from onRecordFinished, so it stops the
            // engine only when one exists.
            uiHandler.removeMessages(201);
            if (audioEngine != null) {
                audioEngine.stopRecording(true);
            }

            audioLightView.stopUpdates();

            audioRecordLayout.setVisibility(View.GONE);
            audioReleaseLayout.setVisibility(View.GONE);
            audioLongTimeLayout.setVisibility(View.GONE);

            keyboardView.getLetterChatAudioSendView().setText(R.string.letter_chat_audio_up);
            chatAdapter.setAudioDisabled(false);
        }
    };
    /**
     * Created with the activity on the main thread, so every callback result posted here runs on
     * the UI thread. Codes: 101 history page, 102 full folder list, 103 account or group info, 104
     * a single folder, 105 live owner account, 106 relation state, 201 recording tick.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive once the screen is finishing are dropped; onDestroy also
            // empties the queue.
            if (isFinish2()) {
                return;
            }

            switch (msg.what) {
                case 101: {
                    if (msg.obj != null) {
                        List messageList = (List) msg.obj;
                        // The offset grows by the page size before filtering, so later queries
                        // never read the dropped rows again.
                        loadedCount += messageList.size();
                        LetterChatAdapter adapter = chatAdapter;
                        boolean isPull = isPullRefresh;
                        if (messageList != null) {
                            List<LetterChatInfo> chatInfoList = new ArrayList<LetterChatInfo>();
                            int size = messageList.size();
                            for (int i = 0; i < size; i++) {
                                // Worked cases: in a group chat every non-null row is kept; in a
                                // userType 1 chat, rows of any type other than 2 and 3 pass, and a
                                // type 2 or 3 row stays only when its text equals
                                // letter_follow_self formatted with either nickname.
                                BaseMessage baseMessage = (BaseMessage) messageList.get(i);
                                // in a private chat, system tips are only kept when they are follow notices
                                if (baseMessage == null
                                        || !(adapter.chatUser.userType != 1
                                                || (baseMessage.type != 3 && baseMessage.type != 2)
                                                || (adapter.chatUser.userNickName != null
                                                        && adapter.context.getString(R.string.letter_follow_self,
                                                                adapter.chatUser.userNickName).equals(baseMessage.msgText))
                                                || adapter.context.getString(R.string.letter_follow_self,
                                                        adapter.selfAccount.nickName).equals(baseMessage.msgText))) {
                                    continue;
                                }

                                LetterChatInfo info = null;
                                if (baseMessage != null) {
                                    info = new LetterChatInfo();
                                    // sendOrReceive 2 builds an incoming row (postionType 1,
                                    // sender friendId, the peer's face and verify type). 1 builds
                                    // an outgoing row with the adapter's own uid and face. Any
                                    // other value leaves both sides unset.
                                    if (baseMessage.sendOrReceive == 2) {
                                        info.postionType = 1;
                                        info.rid = adapter.chatUser.userId;
                                        info.sid = baseMessage.friendId;
                                        info.face = adapter.chatUser.icon;
                                        info.verify = adapter.chatUser.verifyType;
                                    } else if (baseMessage.sendOrReceive == 1) {
                                        info.postionType = 0;
                                        info.rid = adapter.chatKey;
                                        info.sid = adapter.selfUid;
                                        info.face = adapter.selfAccount.headImgUrl;
                                    }
                                    // The display name comes from the adapter's user map keyed by
                                    // the sender id, and stays unset when there is no entry.
                                    if (adapter.userInfoMap != null) {
                                        UserInfo user = adapter.userInfoMap.get(info.sid);
                                        if (user != null) {
                                            info.uname = user.userNickName;
                                        }
                                    }
                                    info.type = baseMessage.type;
                                    info.gid = baseMessage.groupId;
                                    info.extra = baseMessage.extra;
                                    info.extra1 = baseMessage.extra1;
                                    // Rich payloads are parsed once here by type: types 2 and 3
                                    // read extra, types 4 to 7 read extra1, and other types keep
                                    // only the raw strings.
                                    if (baseMessage.type == 2) {
                                        info.mSysSkipInfos = LetterChatInfo.parseSysSkipInfos(info.extra);
                                    } else if (baseMessage.type == 3) {
                                        info.mLevelMsg = LetterChatInfo.LevelMsg.parse(info.extra);
                                    } else if (baseMessage.type == 4) {
                                        info.mVerifiedMsg = LetterChatInfo.VerifiedMsg.parse(info.extra1);
                                    } else if (baseMessage.type == 5) {
                                        info.mImageTextMsg = LetterChatInfo.ImageTextMsg.parse(info.extra1);
                                    } else if (baseMessage.type == 6) {
                                        info.mRectImageAndText =
                                                LetterChatInfo.RectImageAndText.parse(info.extra1);
                                    } else if (baseMessage.type == 7) {
                                        info.mRoundImageAndText =
                                                LetterChatInfo.RoundImageAndText.parse(info.extra1);
                                    }
                                    info.severTime = baseMessage.msgOnlineTime;
                                    info.localTime = baseMessage.msgLocalTime;
                                    info.content = baseMessage.msgText;
                                    info.sendMsgStatus = baseMessage.sendStatus;
                                    info.needDisplayTime = baseMessage.needDisplayTime;
                                    info.miniversion = baseMessage.miniVersion;
                                    info.version = baseMessage.version;
                                }
                                // On the first load, a row that equals a pending local message
                                // takes that message's send status. sentMessages is cleared after
                                // every page, so later pages never merge.
                                if (isFirstLoad && adapter.sentMessages != null && adapter.sentMessages.size() != 0) {
                                    int indexOf = adapter.sentMessages.indexOf(info);
                                    if (indexOf != -1) {
                                        info.sendMsgStatus = adapter.sentMessages.get(indexOf).sendMsgStatus;
                                    }
                                }
                                chatInfoList.add(info);
                            }
                            // Pending local sends are cleared after each page, whether or not any
                            // of them matched.
                            adapter.sentMessages.clear();
                            adapter.addMessages(chatInfoList, isFirstLoad, isPull);
                        }
                        // The spinner stops for a non-null page; for a null page only hasMore
                        // changes.
                        refreshLayout.setRefreshing(false);
                        if (messageList.size() == 0) {
                            hasMore = false;
                        }
                    } else {
                        hasMore = false;
                    }
                }
                break;
                // Replaces the shared selected-folder list with the delivered folders (an empty
                // list when obj is null) and redraws the picker.
                case 102: {
                    ImageSelectObservable observable = ImageSelectObservable.getInstance();
                    Collection imageFolderBeans = (Collection) msg.obj;
                    observable.selectedFolders.clear();
                    if (imageFolderBeans != null) {
                        observable.selectedFolders.addAll(imageFolderBeans);
                    }
                    keyboardView.refreshImageAdapter();
                    break;
                }
                case 103: {
                    // For a group, arg1 4 shows the disbanded dialog. arg1 1 is a successful
                    // answer: its obj is an AccountInfo for userType 1 or a GroupDetailBo for
                    // groups.
                    if (msg.arg1 == 4 && userInfo.userType == 4) {
                        DialogUtils.createFamilyFrozenDialog(LetterChatAct.this,
                                getResources().getString(R.string.group_disbanded)).show();
                    }
                    if (msg.arg1 == 1) {
                        if (userInfo.userType == 1) {
                            AccountInfo info = (AccountInfo) msg.obj;
                            // userInfo is replaced by a new object here. updateChatHeader below
                            // hands it to the adapter and to messageHandler, and message 106 later
                            // hands it to the keyboard.
                            userInfo = UserInfo.fromAccountInfo(info);
                            userInfo.userType = 1;
                            // AccountInfo.age stays "" when the account answer has no age (its default)
                            userInfo.age = info.age.isEmpty() ? 0 : Integer.parseInt(info.age);
                            // Relation details for the peer come back through message 106.
                            RejectedInfoMessage request = new RejectedInfoMessage(userInfo.userId,
                                    new AsyncActionCallback() {
                                        @Override
                                        public void onResult(int result, Object obj) {
                                            Message message = uiHandler.obtainMessage(106);
                                            message.arg1 = result;
                                            message.obj = obj;
                                            uiHandler.sendMessage(message);
                                        }
                                    });
                            HttpManager.getInstance().add(request);

                            // The fetched account also becomes the adapter's card account.
                            chatAdapter.cardAccount = info;
                        } else if (userInfo.userType == 4) {
                            GroupDetailBo groupInfo = (GroupDetailBo) msg.obj;
                            if (groupInfo != null && groupInfo.mGroupUserInfo != null) {
                                userInfo.userNickName = groupInfo.mGroupUserInfo.userNickName;
                                userInfo.icon = groupInfo.mGroupUserInfo.icon;
                                userInfo.role = groupInfo.mRoleInGroup;
                                userInfo.memberCount = groupInfo.memberCount;
                                userInfo.ownerId = groupInfo.ownerId;
                                // Frozen takes precedence: the left-group dialog for role -1 shows
                                // only when the group is not frozen.
                                if (groupInfo.frozen == 1) {
                                    DialogUtils
                                            .createFamilyFrozenDialog(
                                                    LetterChatAct.this,
                                                    getResources().getString(
                                                            R.string.group_frozen)).show();
                                } else if (userInfo.role == -1) {
                                    DialogUtils.createFamilyFrozenDialog(LetterChatAct.this,
                                            getResources().getString(R.string.group_left)).show();
                                }
                            }
                        }
                        // Runs for any arg1 1 answer, including a group answer whose payload was
                        // null.
                        updateChatHeader();
                    }
                }
                break;
                case 104: {
                    // Adds one folder at the front of the shared list unless an equal one is
                    // already there, then redraws the picker.
                    ImageFolderBean imageFolderBean = (ImageFolderBean) msg.obj;
                    if (!ImageSelectObservable.getInstance().selectedFolders.contains(imageFolderBean)) {
                        ImageSelectObservable.getInstance().selectedFolders.add(0, imageFolderBean);
                    }
                    keyboardView.refreshImageAdapter();
                    break;
                }
                case 105: {
                    // Shows the live owner's large avatar in the live banner.
                    if (msg.arg1 == 1) {
                        AccountInfo accountInfo = (AccountInfo) msg.obj;
                        userInfo.ownerIcon = accountInfo.bigHeadImgUrl;
                        liveAvatar.loadImage(userInfo.ownerIcon, R.drawable.default_icon);
                    }
                    break;
                }
                case 106: {
                    if (msg.arg1 == 1) {
                        ChatInfo chatInfo = (ChatInfo) msg.obj;
                        // Copies the relation answer into userInfo, saves it with updateUserInfo
                        // and gives it to the keyboard; followOff also sets the keyboard's
                        // follow-off state.
                        followOff = chatInfo.state;
                        keyboardView.setFollowoff(followOff);

                        userInfo.followStatus = chatInfo.count;
                        userInfo.ridSendToSid = ChatInfo.getMutedValue(chatInfo);
                        userInfo.sidSendToSid = ChatInfo.getPinnedValue(chatInfo);
                        userInfo.sendStrangerGT20 = chatInfo.hidden;
                        userInfo.isFirseChat = chatInfo.blocked;
                        DataController.getInstance().updateUserInfo(userInfo);
                        keyboardView.setUserInfo(userInfo);
                    }
                }
                break;
                case 201: {
                    // recording timer, ticks once a second
                    recordTime += 1000;
                    // Worked case: ticks land at 1000, 2000 and so on. From 51000 to 59000 the
                    // long-time panel counts down from 9 to 1 ((60000 - 51000) / 1000 = 9). At
                    // 60000 onSend stops and sends, and no further tick is queued. Every branch
                    // below 60000 queues the next tick.
                    if (recordTime >= 60000) {
                        audioRecordLayout.setVisibility(View.GONE);
                        audioReleaseLayout.setVisibility(View.GONE);
                        audioLongTimeLayout.setVisibility(View.GONE);

                        audioMoveListener.onSend();
                    } else if (recordTime > 50000) {
                        audioRecordLayout.setVisibility(View.GONE);
                        audioReleaseLayout.setVisibility(View.GONE);
                        audioLongTimeLayout.setVisibility(View.VISIBLE);
                        audioTimeText.setText(""
                                + (60000 - recordTime) / 1000);
                        uiHandler.sendEmptyMessageDelayed(
                                201, 1000L);
                    } else {
                        uiHandler.sendEmptyMessageDelayed(
                                201, 1000L);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Single entry point for outgoing content. Types 1, 5, 14 and 20 build private letters, while
     * 1048577, 1048581, 1048590 and 1048596 build group messages. sendImageUri, sendVideoInfo and
     * sendVoice choose the type from userInfo.userType and call sendMessage here.
     */
    LetterChatKeyboardView.ILetterChatKeyboardViewCallBack keyboardCallback =
            new LetterChatKeyboardView.ILetterChatKeyboardViewCallBack() {
                @Override
                public final void sendMessage(Object content, int type) {
                    // Nothing is sent until onCreate has built messageHandler.
                    if (messageHandler != null) {
                        switch (type) {
                            case 1: {
                                // Text checks the sending quota without the stranger report.
                                if (!canSendMessage(false)) {
                                    CustomToast.show(LetterChatAct.this,
                                            getString(R.string.letter_chat_tip_too_many), 1000);
                                    return;
                                }
                                LetterChatMessageHandler handler = messageHandler;
                                SendLetterMessage lettersend = new SendLetterMessage(handler.selfId,
                                        handler.peerId, (String) content, type);
                                lettersend.clientTime = System.currentTimeMillis();
                                // The local echo uses the same clientTime as the outgoing letter so
                                // the two can be matched.
                                LetterDispatcher.getInstance().sendLetter(lettersend, new LetterChatMessageHandler$1(handler));
                                // The local echo is appended right after the dispatch, before any
                                // server result comes back.
                                if (handler.msgHandler != null) {
                                    handler.msgHandler.appendMessage(content, "", type, lettersend.clientTime);
                                }
                            }
                            break;
                            case 5:
                            case 14:
                            case 20: {
                                // Media sends check the quota and also report a stranger send
                                // until one report succeeds.
                                if (!canSendMessage(true)) {
                                    CustomToast.show(LetterChatAct.this,
                                            getString(R.string.letter_chat_tip_too_many), 1000);
                                    return;
                                }

                                final LetterMsg letterMsg = LetterUtil.buildLetterMsg(type, userInfo);
                                if (type == 5) {
                                    final ImageMessage imgMsg = new ImageMessage();
                                    imgMsg.setRemoteUri(Uri.parse((String) content));
                                    // The image is sent only after it has loaded, so its width and
                                    // height can go into extra1. The early return below skips the
                                    // common send call.
                                    Commons.preloadImageCallback callback
                                            = new Commons.preloadImageCallback() {
                                        @Override
                                        public final void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                                            String extra = "";
                                            if (loadedImage != null) {
                                                int width = loadedImage.getWidth();
                                                int height = loadedImage.getHeight();

                                                File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                                if (file != null) {
                                                    int degree = ImageUtils.readPictureDegree(file.getAbsolutePath());
                                                    // An EXIF rotation of 90 or 270 swaps the sides: a
                                                    // 4000 x 3000 bitmap whose cached file reads 90 is
                                                    // sent as 3000 x 4000. With no cached file, the
                                                    // bitmap's own size is used.
                                                    if (degree == 90 || degree == 270) {
                                                        width = loadedImage
                                                                .getHeight();
                                                        height = loadedImage
                                                                .getWidth();
                                                    }
                                                }
                                                extra = MessageTools.buildImageExtra(imgMsg, width, height);
                                            } else {
                                                extra = MessageTools.buildImageExtra(imgMsg, 0, 0);
                                            }
                                            letterMsg.extra1 = extra;
                                            messageHandler.sendBaseMsg(letterMsg, false);
                                        }

                                        @Override
                                        public final void onFailed(String imageUri, View view, FailReason reason) {
                                            // A failed load still sends the image, with 0 x 0 in
                                            // the image extra.
                                            letterMsg.extra1 = MessageTools.buildImageExtra(imgMsg, 0, 0);
                                            messageHandler.sendBaseMsg(letterMsg, false);
                                        }
                                    };
                                    Commons.preloadImage((String) content, true,
                                            callback);

                                    return;
                                } else if (type == 20) {
                                    // Voice and video put their payload JSON into extra1; a null
                                    // payload sends the message without it.
                                    VoiceMessage voice = (VoiceMessage) content;
                                    if (voice != null) {
                                        letterMsg.extra1 = MessageTools.buildVoiceExtra(voice, letterMsg);
                                    }
                                } else if (type == 14) {
                                    LetterVidInfo videoInfo = (LetterVidInfo) content;
                                    if (videoInfo != null) {
                                        letterMsg.extra1 = MessageTools.vidInfoToJson(videoInfo);
                                    }
                                }
                                messageHandler.sendBaseMsg(letterMsg, false);
                            }
                            break;
                            case 1048577:
                            case 1048581:
                            case 1048590:
                            case 1048596: {
                                LetterChatKeyboardView view = keyboardView;
                                // atAll is true when atList contains an AtData built from the
                                // R.string.all label with id -1. The explicit mention list comes
                                // from getAtList.
                                final GroupMsg groupMsg = LetterUtil.buildGroupMsg(type, userInfo,
                                        view.atList.contains(view.new AtData(
                                                view.context.getString(R.string.all), "-1")),
                                        keyboardView.getAtList());
                                if (type == 1048577) {
                                    groupMsg.content = (String) content;
                                } else {
                                    if (type == 1048581) {
                                        final ImageMessage imgMsg = new ImageMessage();
                                        imgMsg.setRemoteUri(Uri.parse((String) content));
                                        Commons.preloadImageCallback callback
                                                = new Commons.preloadImageCallback() {
                                            @Override
                                            public final void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                                                String extra = "";
                                                if (loadedImage != null) {
                                                    int width = loadedImage.getWidth();
                                                    int height = loadedImage.getHeight();

                                                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                                    if (file != null) {
                                                        int degree = ImageUtils.readPictureDegree(file.getAbsolutePath());
                                                        if (degree == 90 || degree == 270) {
                                                            width = loadedImage
                                                                    .getHeight();
                                                            height = loadedImage
                                                                    .getWidth();
                                                        }
                                                    }
                                                    extra = MessageTools.buildImageExtra(imgMsg, width, height);
                                                } else {
                                                    extra = MessageTools.buildImageExtra(imgMsg, 0, 0);
                                                }
                                                groupMsg.extra1 = extra;

                                                // The frozen flag is read again from userInfo inside
                                                // the callback. A frozen group drops the image and
                                                // shows a toast posted through MainThreadHandler.
                                                GroupDetailBo groupDetailBo = new GroupDetailBo();
                                                groupDetailBo.mGroupUserInfo = userInfo;
                                                groupDetailBo
                                                        .parseExtraInfo();
                                                if (groupDetailBo.frozen == 1) {
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(LetterChatAct.this,
                                                                    getString(
                                                                            R.string.group_frozen),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                                messageHandler.sendBaseMsg(groupMsg, false);
                                            }

                                            @Override
                                            public final void onFailed(String imageUri, View view, FailReason reason) {
                                                groupMsg.extra1 = MessageTools.buildImageExtra(imgMsg, 0, 0);

                                                GroupDetailBo groupDetailBo = new GroupDetailBo();
                                                groupDetailBo.mGroupUserInfo = userInfo;
                                                groupDetailBo
                                                        .parseExtraInfo();
                                                if (groupDetailBo.frozen == 1) {
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(LetterChatAct.this,
                                                                    getString(
                                                                            R.string.group_frozen),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                                messageHandler.sendBaseMsg(groupMsg, false);
                                            }
                                        };
                                        Commons.preloadImage((String) content, true,
                                                callback);
                                        return;
                                    } else if (type == 1048596) {
                                        VoiceMessage audio = (VoiceMessage) content;
                                        if (audio != null) {
                                            groupMsg.extra1 = MessageTools.buildVoiceExtra(audio, groupMsg);
                                        }
                                    } else if (type == 1048590) {
                                        LetterVidInfo videoInfo = (LetterVidInfo) content;
                                        if (videoInfo != null) {
                                            groupMsg.extra1 = MessageTools.vidInfoToJson(videoInfo);
                                        }
                                    }
                                }
                                // Text, voice and video group sends check the frozen flag right
                                // away; a frozen group shows the toast, sends nothing and leaves
                                // atList as it is.
                                GroupDetailBo groupDetailBo = new GroupDetailBo();
                                groupDetailBo.mGroupUserInfo = userInfo;
                                groupDetailBo.parseExtraInfo();
                                if (groupDetailBo.frozen == 1) {
                                    Toast.makeText(LetterChatAct.this,
                                            getString(R.string.group_frozen),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    // An @all send lowers the stored at_count for this group and
                                    // account by one and stamps at_time with the current time.
                                    // Both keys join the prefix, the group id and the uid.
                                    if (groupMsg.atAll) {
                                        ServiceConfigManager push = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                                        String groupId = groupMsg.gid;
                                        String uid = AccountManager.getInstance().getUid();
                                        int atCount = push.getAtCount(groupId, uid);
                                        push.setIntPref("at_count" + groupId + uid, atCount - 1);

                                        push = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                                        groupId = groupMsg.gid;
                                        uid = AccountManager.getInstance().getUid();
                                        long atTime = System.currentTimeMillis();
                                        push.setLongPref("at_time" + groupId + uid, atTime);
                                    }

                                    messageHandler.sendBaseMsg(groupMsg, false);
                                    // atList is cleared only on this path; the image path returns
                                    // earlier and keeps its mentions.
                                    keyboardView.atList.clear();
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public final void sendGift(Gift gift, LetterChatMessageHandler.ISendMsgResultCallback back) {
                    // Builds a type 24 letter from the current account's profile and the peer's
                    // follow status; the gift extra is added only for a non-null gift.
                    AccountInfo account = AccountManager.getInstance().getCurrentAccount();
                    final LetterMsg letterMsg = new LetterMsg();
                    letterMsg.sid = account.uid;
                    letterMsg.rid = userInfo.userId;
                    letterMsg.localTime = System.currentTimeMillis();
                    letterMsg.time = "" + letterMsg.localTime;
                    letterMsg.type = 24;
                    letterMsg.uname = account.nickName;
                    letterMsg.level = (int) account.mUserLevel;
                    letterMsg.sex = account.gender;
                    letterMsg.face = account.headImgUrl;
                    letterMsg.verify = account.is_verified;
                    letterMsg.relation = userInfo.followStatus;
                    letterMsg.version = LetterVersionUtil.version;
                    letterMsg.miniversion = LetterVersionUtil.miniVersion;
                    letterMsg.content =
                            "[" + getResources().getString(R.string.gift_sent) + "]";
                    MessageTools.ChatGiftMsg extra = new MessageTools.ChatGiftMsg();
                    if (gift != null) {
                        extra.restCoin = account.gold;
                        // The expiry is the local send time plus 24 h: 24 * 60 * 60 * 1000 =
                        // 86,400,000 ms, kept as a decimal string.
                        String expirDate =
                                "" + (letterMsg.localTime + 24 * 60 * 60 * 1000);
                        extra.expire = expirDate;
                        extra.addExg = gift.gold;
                        extra.giftInfo =
                                new MessageTools.ChatGiftMsg.GiftInfo();
                        extra.giftInfo.id = gift.giftId;
                        extra.giftInfo.name = gift.giftName;
                        extra.giftInfo.gold = gift.gold;
                        extra.giftInfo.img = gift.imageUrl;
                        extra.giftInfo.animationType = gift.animationType;
                        letterMsg.extra = MessageTools.buildGiftExtra(extra, letterMsg);
                    }
                    letterMsg.offOn = followOff;
                    // The callback is stored on messageHandler before sending, so the result of
                    // this gift send reaches the caller's callback.
                    messageHandler.resultCallback = back;
                    messageHandler.sendBaseMsgToUser(letterMsg, false, gift.giftId);
                }

                @Override
                public final void onKeyboardVisibilityChanged(boolean isShowing) {
                    LetterChatAdapter adapter = chatAdapter;
                    // scrollReady follows the keyboard state, and opening the keyboard also jumps
                    // to the newest row once the adapter has a RecyclerView.
                    adapter.scrollReady = isShowing;
                    if (isShowing && adapter.recyclerView != null) {
                        adapter.scrollToBottom();
                    }
                }

                @Override
                public final void onAtRequested() {
                    // The @ member picker opens only for group chats.
                    if (userInfo.userType == 4) {
                        GroupAtMemberActivity.launch(LetterChatAct.this, userInfo.userId);
                    }
                }
            };
    ArrayList<String> userIdList = new ArrayList<>();
    /**
     * Answer about the live state. A VideoDataInfo with a non-empty videoId and status 0 fetches
     * the owner's account (message 105) and shows the live banner, which opens the player when
     * tapped. Any other successful answer hides the banner, and a failed result changes nothing.
     * View changes go through MainThreadHandler.
     */
    private AsyncActionCallback liveStatusCallback = new AsyncActionCallback() {
        @Override
        public final void onResult(int result, final Object obj) {
            if (result == 1) {
                Runnable runnable;
                if (obj instanceof VideoDataInfo && !TextUtils.isEmpty(((VideoDataInfo) obj).videoId)
                        && ((VideoDataInfo) obj).status == 0) {
                    AccountActionUtil.getAccountInfo(userInfo.ownerId, new AsyncActionCallback() {
                        @Override
                        public void onResult(int code, Object data) {
                            Message message = uiHandler.obtainMessage(105);
                            message.arg1 = code;
                            message.obj = data;
                            uiHandler.sendMessage(message);
                        }
                    });
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            liveLayout.setVisibility(View.VISIBLE);
                            liveLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    VideoDataInfo videoInfo = (VideoDataInfo) obj;
                                    CMVideoPlayerFragment.startPlayer(LetterChatAct.this, videoInfo, null, 0);
                                }
                            });
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            liveLayout.setVisibility(View.GONE);
                        }
                    };
                }
                MainThreadHandler.post(runnable);
            }
        }
    };
    private int lastPosition = 0;
    private int lastOffset = 0;

    /**
     * Opens the chat for a result with requestCode; the caller reads the extras that finish sets.
     */
    public static void startChat(Activity context, int requestCode, UserInfo userInfo, int supId) {
        startChatWithFirst(context, requestCode, userInfo, supId, false);
    }

    public static void startChatWithFirst(Activity context, int requestCode, UserInfo userInfo,
            int supId, boolean first) {
        // A null context or user opens nothing. The three extras are the ones onCreate reads back.
        if (null == context || null == userInfo) {
            return;
        }

        Intent it = new Intent();
        it.setClass(context, LetterChatAct.class);
        it.putExtra("msg_user_info", userInfo);
        it.putExtra("msg_chat_from", supId);
        it.putExtra("msg_chat_first", first);

        context.startActivityForResult(it, requestCode);
    }

    /**
     * Converts the account into a UserInfo and opens it as userType 1; a null account or a null
     * conversion result opens nothing.
     */
    public static void startChatWithAccount(Activity context, int requestCode,
            AccountInfo userInfo, int supId) {
        if (userInfo == null) {
            return;
        }

        UserInfo targetUser = UserInfo.fromAccountInfo(userInfo);

        if (targetUser == null) {
            return;
        }

        targetUser.userType = 1;
        LetterChatAct.startChat(context, requestCode, targetUser, supId);
    }

    /**
     * Uses the same conversion but opens the chat as userType 2, with request code 4097 and source
     * 1.
     */
    public static void startStrangerChat(Activity context, AccountInfo user) {
        if (user == null) {
            return;
        }

        UserInfo targetUser = UserInfo.fromAccountInfo(user);

        if (targetUser == null) {
            return;
        }

        targetUser.userType = 2;
        LetterChatAct.startChat(context, 4097, targetUser, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_letter_chat);

        instanceCount++;

        // These parameters are what getCropParams() returns to the CropHandler callbacks.
        cropParams = new CropParams(BloodEyeApplication.getInstance(), "", "ChatPhotoCropper");
        cropParams.cacheFolder = "ChatPhotoCropper";
        cropParams.enable = false;
        cropParams.compress = true;

        boolean validate = true;

        Intent intent = this.getIntent();
        // The intent's user wins. Saved state is read only when the intent user fails
        // isUserInfoValid, and a second invalid user finishes the activity.
        chatFrom = intent.getIntExtra("msg_chat_from", 0);
        if (intent != null) {
            userInfo = (UserInfo) intent.getParcelableExtra("msg_user_info");
            if (!isUserInfoValid()) {
                if (null == savedInstanceState) {
                    validate = false;
                } else {
                    chatFrom = savedInstanceState.getInt("msg_chat_from", 0);
                    userInfo = (UserInfo) savedInstanceState.getParcelable("msg_user_info");
                    if (!isUserInfoValid()) {
                        finish();
                        validate = false;
                    }
                }
            }
        }

        if (validate) {
            AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
            // The own and peer profiles seed userMap; the peer is added only for userType 1.
            if (userInfo != null & accountInfo != null) {
                UserInfo my = UserInfo.fromAccountInfo(accountInfo);
                if (userInfo.userType == 1) {
                    userMap.put(accountInfo.uid, my);
                    userMap.put(userInfo.userId, userInfo);
                } else if (userInfo.userType == 4) {
                    userMap.put(accountInfo.uid, my);
                }
            }
            if (userInfo != null) {
                // For userType 2 and 1, opening the conversation zeroes its unread count in the
                // matching MsgPresenter list, and refreshes or re-sorts that list only when the
                // count was not already 0.
                if (userInfo.userType == 2) {
                    MsgPresenter presenter = MsgPresenter.getInstance();
                    MsgBO bo = presenter.systemData.getMsg(2, userInfo.userId);
                    if (bo != null && bo.unreadCount != 0) {
                        bo.unreadCount = 0;
                        presenter.refreshUnFolUi();
                    }
                } else if (userInfo.userType == 1) {
                    MsgPresenter presenter = MsgPresenter.getInstance();
                    MsgBO bo = presenter.strangerData.getMsg(1, userInfo.userId);
                    if (bo != null && bo.unreadCount != 0) {
                        bo.unreadCount = 0;
                        presenter.refreshStrangerData();
                    }
                    MsgPresenter pipPresenter = MsgPresenter.getInstance();
                    MsgBO pipBo = pipPresenter.followedData.getMsg(1, userInfo.userId);
                    if (pipBo != null && pipBo.unreadCount != 0) {
                        pipBo.unreadCount = 0;
                        pipPresenter.followedData.sortMsgs();
                    }
                    // The peer's account answer comes back as message 103.
                    AccountActionUtil.getAccountInfo(userInfo.userId, 0, new AsyncActionCallback() {
                        @Override
                        public final void onResult(int result, Object obj) {
                            Message message = uiHandler.obtainMessage(103);
                            message.arg1 = result;
                            message.obj = obj;
                            uiHandler.sendMessage(message);
                        }
                    });
                } else if (userInfo.userType == 4) {
                    // 群通知移除
                    MsgPresenter.getInstance().clearGroupUnread(userInfo.userId);

                    // Group details also come back as message 103; queryUserInfo is started as
                    // well, with an empty callback.
                    GroupInfoMessage infoMsg = new GroupInfoMessage(userInfo.userId, new AsyncActionCallback() {
                        @Override
                        public final void onResult(int result, Object obj) {
                            Message message = uiHandler.obtainMessage(103);
                            message.arg1 = result;
                            message.obj = obj;
                            uiHandler.sendMessage(message);
                        }
                    });
                    HttpManager.getInstance().add(infoMsg);
                    DataController.getInstance().queryUserInfo(
                            userInfo.userId, 4, new DataController.DataControllCb() {
                            });
                }

                // Only userType 1 chats register for DataController notifications; onDestroy
                // unregisters them.
                if (userInfo.userType == 1) {
                    List<String> users = new ArrayList<String>();
                    users.add(userInfo.userId);
                    DataController.getInstance().registerNotify(this, users);
                }

                // Notification type passed to cancelNotisByUid: userType 2 maps to 1, 1 to 2, 4 to
                // 4, and anything else to 2.
                int messageType = userInfo.userType == 2 ? 1
                        : (userInfo.userType == 1 ? 2
                                : (userInfo.userType == 4 ? 4
                                        : 2));

                NotifiShowManager.getInstance().cancelNotisByUid(messageType, userInfo.userId);
                HttpManager.getInstance().add(new PingLetterServerMessage(PingLetterServerMessage.PING_URL));
            }
        }

        backView = (ImageView) findViewById(R.id.letter_chat_back);
        backView.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.title_text_name);
        titleText.setOnClickListener(this);

        anchorView = (ImageView) findViewById(R.id.letter_chat_anchor);
        anchorView.setOnClickListener(this);

        setupView = (PressAlphaImageView) findViewById(R.id.letter_chat_setup);
        setupView.setOnClickListener(this);
        // userType 2 chats hide the anchor button here and the whole keyboard below, so nothing
        // can be typed in them.
        if (userInfo.userType == 2) {
            titleText.setText(MessageConst.getSystemTitle(userInfo.userId));
            anchorView.setVisibility(View.GONE);
        }
        // Groups switch to the group title bar, whose name, count, setup and back views all share
        // this activity's onClick.
        if (userInfo.userType == 4) {
            findViewById(R.id.chat_private_title_layout).setVisibility(View.GONE);
            findViewById(R.id.chat_group_title_layout).setVisibility(View.VISIBLE);
            groupTitleText = (TextView) findViewById(R.id.title_left_group);
            groupNumText = (TextView) findViewById(R.id.title_left_group_num);
            groupTitleText.setOnClickListener(this);
            groupNumText.setOnClickListener(this);

            findViewById(R.id.letter_chat_group_setup).setOnClickListener(this);
            findViewById(R.id.img_left_group).setOnClickListener(this);
        } else {
            findViewById(R.id.chat_private_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.chat_group_title_layout).setVisibility(View.GONE);
        }
        atMeLayout = (LinearLayout) findViewById(R.id.chat_at_me_layout);
        atMeLayout.setOnClickListener(this);
        atMeAvatar = (RoundImageView) findViewById(R.id.chat_at_me_avatar);

        liveLayout = (LinearLayout) findViewById(R.id.chat_live_layout);
        liveAvatar = (RoundImageView) findViewById(R.id.chat_live_avatar);

        rootLayout = (LetterLinearLayout) findViewById(R.id.letter_chat_root);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        // Pull-to-refresh loads the next older page, then hides the keyboard and the tools menu
        // 100 ms later.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory();

                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard(true);
                    }
                }, 100);
            }
        });
        refreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        refreshLayout.setOnClickListener(this);

        recyclerView = (LetterChatRecyclerView) findViewById(R.id.chat_listview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Scrolling or touching the list closes an open tip popup.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (null != tipPopup && tipPopup.isShowing()) {
                    tipPopup.dismiss();
                    tipPopup = null;
                }
            }
        });

        recyclerView.setOnTouchEventCallBack(new LetterChatRecyclerView.IOnTouchEventCallBack() {
            @Override
            public void onTouchDown() {
                if (null != tipPopup && tipPopup.isShowing()) {
                    tipPopup.dismiss();
                    tipPopup = null;
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts adapter position 0 at the bottom of the screen, next to the input
        // box.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(false);

        recyclerView.setLayoutManager(linearLayoutManager);
        keyboardView = (LetterChatKeyboardView) findViewById(R.id.chat_msg_input_box);
        keyboardView.setILetterChatKeyboardViewCallBack(keyboardCallback);
        keyboardView.setUserInfo(userInfo);
        keyboardView.setHandler(uiHandler);
        LetterChatKeyboardView view = keyboardView;
        // watch the gallery so the image picker stays up to date
        if (view.handler != null) {
            // Folder loading and the photo observer report through the keyboard's handler, which
            // setHandler has just set to uiHandler. The observer is unregistered in onDestroy.
            ImageUtils.loadImageFolders(view.context, view.handler);
            view.photoObserver = new PhotoContentObserver(view.context, view.handler);
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            view.context.getContentResolver().registerContentObserver(uri, false, view.photoObserver);
        }
        keyboardView.setDefaultKeyboard(userInfo);
        if (userInfo.userType == 2) {
            keyboardView.setVisibility(View.GONE);
        } else {
            keyboardView.setVisibility(View.VISIBLE);
        }

        audioRecordLayout = (LinearLayout) findViewById(R.id.chat_audio_recod);
        audioReleaseLayout = (LinearLayout) findViewById(R.id.chat_audio_release);
        audioLongTimeLayout = (LinearLayout) findViewById(R.id.chat_audio_longtime);
        audioTimeText = (TextView) findViewById(R.id.t_chat_audio_time);
        audioLightView = (LetterAudioLightView) findViewById(R.id.v_show_audio_light);
        // Hold-to-talk gestures on the keyboard's audio button reach audioMoveListener.
        keyboardView.getLetterChatAudioSendView().setAudioViewMoveListener(audioMoveListener);
        messageHandler = new LetterChatMessageHandler();
        // The receiver stays registered until onDestroy removes it.
        LetterDispatcher.getInstance().addReceiver(messageHandler);
        // messageHandler and the adapter are wired both ways: the adapter sends through the
        // handler, and the handler's peerId and msgHandler point back at this chat.
        chatAdapter = new LetterChatAdapter(this, userInfo.userType, userInfo.userId, messageHandler, recyclerView);
        chatAdapter.callBack = this;
        chatAdapter.contentClickListener = new LetterChatAct$21(this);
        recyclerView.setAdapter(chatAdapter);
        messageHandler.peerId = userInfo.userId;
        messageHandler.msgHandler = chatAdapter;
        // Replaces the callBack set two lines up with a forwarding object; both routes end in this
        // activity's four callback methods.
        chatAdapter.callBack = new LetterChatAdapter.ILetterChatAdapterCallBack() {
            @Override
            public final void onItemClick(LetterChatInfo chatInfo) {
                LetterChatAct.this.onItemClick(chatInfo);
            }

            @Override
            public final void onItemLongClick(LetterChatInfo chatInfo) {
                LetterChatAct.this.onItemLongClick(chatInfo);
            }

            @Override
            public final void onBeforeFollow() {
                showLoading();
            }

            @Override
            public final void onAfterFollow() {
                hideLoading();
            }
        };
        // The header is set up first, then the first history page loads with isFirstLoad true.
        updateChatHeader();
        isFirstLoad = true;
        loadHistory();

        Log.getStackTraceString(new Throwable());

        userIdList.add(userInfo.userId);
        DataController.getInstance().queryUserList(
                userInfo.userType, userIdList,
                new DataController.DataControllCb() {
                });

        // Registered before posting, so this instance also receives its own LetterChatSingle,
        // whose hash matches and is ignored.
        EventBus.getDefault().register(this);
        LetterChatSingle sChatSAct = new LetterChatSingle(hashCode());
        EventBus.getDefault().post(sChatSAct);

        ShortVidReporter.reportShow();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these two keys back when the intent user is invalid.
        outState.putInt("msg_chat_from", chatFrom);
        outState.putParcelable("msg_user_info", userInfo);

        // The fragment state entry named by getSaveFragmentTagName is removed from the bundle when
        // that name is non-empty.
        String fragmentTag = getSaveFragmentTagName();
        if (!TextUtils.isEmpty(fragmentTag)) {
            outState.remove(fragmentTag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Voice playback stops whenever the screen pauses.
        if (AudioPlyerUtil.isPlaying()) {
            AudioPlyerUtil.getInstance().stopPlaying();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set by onRelationChanged. With chatType 1, the item at dataList index 0 is removed
        // and the last adapter position is notified.
        if (followChanged) {
            LetterChatAdapter adapter = chatAdapter;
            if (adapter.chatType == 1) {
                int posIndex = adapter.getItemCount();
                if (posIndex >= 0) {
                    adapter.messages.remove(0);
                    adapter.notifyItemRemoved(posIndex - 1);
                }
            }
            followChanged = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        AudioPlyerUtil.getInstance();
        if (AudioPlyerUtil.isPlaying()) {
            AudioPlyerUtil.getInstance().stopPlaying();
        }
        // A recording still running when the screen stops is ended with true, the flag onSend
        // uses.
        if (isRecording && audioEngine != null) {
            audioEngine.stopRecording(true);
        }

        super.onStop();
        // The sum of pendingCount and sentMessageCount is reported only when positive, and both
        // are zeroed afterwards, so each stop reports only what happened since the last one.
        int total = chatAdapter.pendingCount + sentMessageCount;
        if (isUserInfoValid() && total > 0) {
            new BaseTracerImpl("shorts_pmessage_num")
                    .put("uid", userInfo.userId)
                    .put("userid2", AccountManager.getInstance().getUid())
                    .put("total", total).report();
        }
        chatAdapter.pendingCount = 0;
        sentMessageCount = 0;

        // For userType 2, one shorts_pmessage_sh report goes out per displayed message, and the
        // list is then cleared so the next stop does not repeat them.
        if (isUserInfoValid() && userInfo.userType == 2) {
            List chatList = chatAdapter.displayedMessages;

            for (int i = 0; i < chatList.size(); i++) {
                LetterChatInfo chatInfo = (LetterChatInfo) chatList.get(i);
                new BaseTracerImpl("shorts_pmessage_sh")
                        .put("kid", "" + chatInfo.severTime)
                        .put("type1", getUserIdCode(userInfo.userId))
                        .put("type2", chatInfo.type)
                        .put("type3", LetterChatInfo.parseMsgType(chatInfo.extra1))
                        .report();
            }
            chatList.clear();
        }
    }

    /**
     * Valid means a non-null user with a non-empty id and a userType that DataDef.isMessageType
     * accepts.
     */
    final boolean isUserInfoValid() {
        return userInfo != null
                && !TextUtils.isEmpty(userInfo.userId)
                && DataDef.isMessageType(userInfo.userType);
    }

    /**
     * Returns -1 when the user is not valid.
     */
    public final int getUserType() {
        if (isUserInfoValid()) {
            return userInfo.userType;
        }
        return -1;
    }

    public final void sendVoice(File file, long audioTime) {
        // A non-VIP account under the dispatcher's send limit gets the too-frequent tip and sends
        // nothing; the tracer at the end is skipped as well.
        if (!AccountManager.getInstance().getCurrentAccount().isVip()
                && LetterDispatcher.getInstance().isSendLimited()) {
            showTooFrequentTip();
            return;
        }

        if (null != file) {
            // The duration arrives in whole seconds from onRecordFinished. Private chats send type
            // 20 and groups 1048596; other chat types send nothing but still reach the tracer.
            VoiceMessage voice = VoiceMessage.obtain(Uri.fromFile(file), (int) audioTime);
            if (userInfo.userType == 1) {
                this.keyboardCallback.sendMessage(voice, 20);
            } else if (userInfo.userType == 4) {
                this.keyboardCallback.sendMessage(voice, 1048596);
            }
        }
        new BaseTracerImpl("shorts_fam027").put("kid", "1").put("num", 0).report();
    }

    private void updateChatHeader() {
        // Pushes the current userInfo to the adapter and to messageHandler, because message 103
        // may have replaced it.
        chatAdapter.setChatUser(userInfo);
        if (atMeInfos != null) {
            chatAdapter.atMeInfos = atMeInfos;
        }
        messageHandler.setUserInfo(userInfo);
        if (userInfo.userType == 2) {
            titleText.setText(MessageConst.getSystemTitle(userInfo.userId));
        } else if (userInfo.userType == 1) {
            titleText.setText(userInfo.userNickName);
            anchorView.setVisibility(View.VISIBLE);
        } else if (userInfo.userType == 4) {
            if (!TextUtils.isEmpty(userInfo.userNickName)) {
                groupTitleText.setText(userInfo.userNickName);
                groupTitleText.setVisibility(View.VISIBLE);
                // The member count shows only when it is non-zero: 12 members display as " (12)".
                if (userInfo.memberCount != 0)
                    groupNumText.setText(" " + "(" + userInfo.memberCount + ")");
            }
            anchorView.setVisibility(View.VISIBLE);
        }
        // Reported on every call, so once from onCreate and again for each successful message 103.
        new BaseTracerImpl("shorts_pmessage_mcl")
                .put("uid", userInfo.userId)
                .put("userid2", AccountManager.getInstance().getUid())
                .put("kid", getTracerKid(userInfo))
                .put("source", chatFrom).report();
    }

    public final void hideKeyboard(boolean hideTools) {
        // Failures of hideSoftInputFromWindow are caught and printed.
        try {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(keyboardView.getSendView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tools menu is closed with showToolsMenu, the same call onBackPressed makes while the
        // menu is visible.
        if (hideTools && keyboardView != null && keyboardView.toolsMenu.getVisibility() == View.VISIBLE) {
            keyboardView.showToolsMenu();
        }
    }

    public final void refreshHistory() {
        // Pull-to-refresh pages are not first loads, so message 101 skips the pending-send merge
        // for them.
        isFirstLoad = false;
        loadHistory();
    }

    private void loadHistory() {
        // A second request while one is still running only stops the spinner.
        if (isLoading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        if (userInfo == null) {
            return;
        }

        isLoading = true;

        // Asks for 30 records starting at loadedCount.
        DataController.getInstance().queryMessageRecordsOf(userInfo.userType, userInfo.userId, 30, loadedCount,
                new DataController.DataControllCb() {
                    // the page of stored letters goes to the list as message 101 (null: nothing more)
                    @Override
                    public void onMessageRecord(int page, int offset, MessageRecord record) {
                        isLoading = false;
                        Message message = uiHandler.obtainMessage(101);
                        message.obj = record != null ? record.msgList : null;
                        uiHandler.sendMessage(message);
                    }
                });
    }

    public final void showRejectedTip() {
        CustomToast.show(this, getString(R.string.letter_chat_tip_rejected), 1000);
    }

    public final void showTooFrequentTip() {
        CustomToast.show(this, getString(R.string.letter_chat_tip_too_frequently), 1000);
    }

    @Override
    public void finish() {
        // The result carries the adapter's last message plus the chat id and type for the caller.
        if (chatAdapter != null && userInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("letter_chat_last_msg", chatAdapter.getLastMessage());
            intent.putExtra("key_receiveuid", userInfo.userId);
            intent.putExtra("key_page_type", userInfo.userType);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        instanceCount--;
        int roleCode = 1;
        // Detaches from the dispatcher, DataController, EventBus, the gallery observer and the
        // adapter's letter sender before any audio is released.
        LetterDispatcher.getInstance().removeReceiver(messageHandler);
        DataController.getInstance().unregisterNotify(this);
        EventBus.getDefault().unregister(this);
        LetterChatKeyboardView view = keyboardView;
        view.context.getContentResolver().unregisterContentObserver(view.photoObserver);
        LetterChatAdapter adapter = chatAdapter;
        LetterDispatcher.getInstance().removeSender(adapter.letterSender);
        if (userInfo.userType == 4) {
            // The member cache for this group is replaced with an empty list.
            GroupMemberManager manager = GroupMemberManager.getInstance();
            manager.membersByGroup.put(userInfo.userId, new ArrayList<>());
        }
        // The shared player is released and its singleton field set to null; a listener is told of
        // the stop first if audio is playing.
        AudioPlyerUtil util = AudioPlyerUtil.getInstance();
        if (util.mediaPlayer != null) {
            if (util.mediaPlayer.isPlaying() && util.listener != null) {
                util.listener.onPlayStop(util.currentPath);
            }
            util.mediaPlayer.release();
            util.mediaPlayer = null;
        }
        util.listener = null;
        AudioPlyerUtil.instance = null;
        // The engine gets restoreVolume, its player is stopped and released, and its state goes
        // back to 0.
        if (audioEngine != null) {
            AmrAudioEngine engine = audioEngine;
            engine.restoreVolume();
            if (engine.mediaPlayer != null) {
                if (engine.mediaPlayer.isPlaying()) {
                    engine.mediaPlayer.stop();
                }
                engine.mediaPlayer.release();
                engine.mediaPlayer = null;
            }
            engine.state = 0;
        }
        super.onDestroy();
        if (userInfo.userType == 4) {
            new BaseTracerImpl("shorts_fam015").put("source", chatFrom).report();
            if (atMeClickCount != 0) {
                new BaseTracerImpl("shorts_fam016").put("kid", atMeClickCount).report();
            }
            LetterChatMessageHandler handler = messageHandler;
            // Role code for the tracers: role 0 gives 1, 1 gives 2, 2 gives 3, and any other role
            // gives 0. The text and media send counts come from messageHandler.
            switch (handler.userInfo.role) {
                case 0:
                    break;
                case 1:
                    roleCode = 2;
                    break;
                case 2:
                    roleCode = 3;
                    break;
                default:
                    roleCode = 0;
                    break;
            }
            new BaseTracerImpl("shorts_fam017").put("kid", roleCode).put("num", handler.textSendCount).report();
            new BaseTracerImpl("shorts_fam018").put("kid", roleCode).put("num", handler.mediaSendCount).report();
        }
        messageHandler.release();
        // Only the last open chat screen clears the shared picker lists.
        if (instanceCount == 0) {
            ImageSelectObservable observable = ImageSelectObservable.getInstance();
            observable.previewImages.clear();
            observable.allImages.clear();
            ImageSelectObservable.getInstance().selectedFolders.clear();
            ImageSelectObservable.getInstance().selectedImages.clear();
        }
        // Removes queued results and any pending 201 tick from the handler.
        uiHandler.removeCallbacksAndMessages(null);
        TextLineCacheWorkaround.clearCache();
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the private title both close the chat, as does the group back image.
        switch (v.getId()) {
            case R.id.letter_chat_back:
            case R.id.title_text_name: {
                hideKeyboard(true);
                finish();
            }
            break;
            case R.id.letter_chat_setup: {
                openSettings();
            }
            break;
            case R.id.letter_chat_group_setup: {
                GroupInfoActivity.startForResult(this, userInfo.userId);
            }
            break;
            case R.id.letter_chat_anchor: {
                openAnchor();
            }
            break;
            case R.id.title_left_group:
            case R.id.title_left_group_num: {
                // The member list opens with a GroupDetailBo built from userInfo, whose ownerId is
                // set to the group id.
                GroupDetailBo groupInfo = new GroupDetailBo();
                groupInfo.ownerId = userInfo.userId;
                groupInfo.setGroupIcon(userInfo.icon);
                groupInfo.mGroupUserInfo = userInfo;
                GroupMemeberListActivity.start(this, groupInfo, 0);
            }
            break;
            case R.id.img_left_group: {
                hideKeyboard(true);
                finish();
            }
            break;
            case R.id.chat_at_me_layout: {
                // The @-me banner asks the adapter to refresh its @-me state with the flags false,
                // true, true.
                if (chatAdapter != null) {
                    chatAdapter.refreshAtMe(
                            false,
                            true,
                            true);
                }
            }
            break;
            default:
                break;
        }
    }

    private void openSettings() {
        MsgSetActivity.start(this, userInfo.userType, userInfo);
    }

    private void openAnchor() {
        AnchorAct.start(this, userInfo.userId, null, 0);
    }

    @Override
    public final void onItemClick(LetterChatInfo chatInfo) {
        // Row tap by chat type: userType 2 opens settings, groups open the sender's profile, and
        // types 1 and 3 open the peer's profile.
        if (userInfo.userType == 2) {
            openSettings();
            return;
        }
        if (userInfo.userType == 4) {
            AnchorAct.start(this, chatInfo.sid, null, 0);
            return;
        }
        if (userInfo.userType == 3) {
            openAnchor();
            return;
        }
        if (userInfo.userType == 1) {
            openAnchor();
        }
    }

    @Override
    public final void onItemLongClick(LetterChatInfo chatInfo) {
        // A long press on a group row mentions its sender. Audio mode switches back to text first.
        // Then "@name" plus spaceChar is inserted at the cursor, and an AtData is added so the
        // next group send carries the mention.
        if (userInfo.userType == 4) {
            // insert an @ mention for the member into the input box
            LetterChatKeyboardView view = keyboardView;
            String uname = chatInfo.uname;
            String sid = chatInfo.sid;
            if (view.audioMode) {
                view.audioMode = false;
                view.messageEdit.setVisibility(View.VISIBLE);
                view.audioSendView.setVisibility(View.GONE);
                view.audioButton.setImageResource(R.drawable.chat_add_audio);
                view.saveKeyboardState();
            }
            view.chooserGroup.setVisibility(View.GONE);
            view.showToolsMenu();
            view.sendButton.setVisibility(View.VISIBLE);
            view.messageEdit.getText().insert(view.messageEdit.getSelectionStart(), "@" + uname + view.spaceChar);
            view.messageEdit.requestFocus();
            view.atList.add(view.new AtData(uname, sid));
            new BaseTracerImpl("shorts_fam023").put("userid2", sid).put("num", 1).report();
            ((InputMethodManager) view.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view.messageEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public final void onBeforeFollow() {
        showLoading();
    }

    @Override
    public final void onAfterFollow() {
        hideLoading();
    }

    @Override
    public final void onRelationChanged(String uid, int followStatus, int i) {
        // Only a userType 3 chat reacts, and only when this peer goes from not followed to
        // followed; onResume applies the change.
        if (userInfo.userType == 3 && !TextUtils.isEmpty(uid) && TextUtils.equals(uid, userInfo.userId)) {
            boolean wasFollowed = AccountInfo.isFollowTypeActive(userInfo.followStatus);
            if (AccountInfo.isFollowTypeActive(followStatus) && !wasFollowed) {
                userInfo.followStatus = followStatus;
                if (chatAdapter != null) {
                    followChanged = true;
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 11 with msg_set_result 1 rebuilds the list. A stranger tip is added only
            // while the adapter has chatType 1 and following is not active.
            if (11 == requestCode && data != null && data.getIntExtra("msg_set_result", -1) == 1) {
                LetterChatAdapter adapter = chatAdapter;
                if (adapter.chatType == 1
                        && !AccountInfo.isFollowTypeActive(adapter.chatUser.followStatus)) {
                    adapter.messages.clear();
                    adapter.addLastPlaceholder();
                    adapter.addUserHeader();
                } else {
                    adapter.messages.clear();
                    adapter.addUserHeader();
                }
                adapter.notifyDataSetChanged();
            }
            // Camera results are processed on a new thread and crop results on the calling thread;
            // either way onCompressed posts the send to the main thread.
            if (requestCode == CropHelper.REQUEST_CAMERA) {
                new Thread() {
                    @Override
                    public void run() {
                        CropHelper.handleResult(LetterChatAct.this, requestCode, resultCode, data);
                    }
                }.start();

            } else if (requestCode == CropHelper.REQUEST_CROP) {
                CropHelper.handleResult(this, requestCode, resultCode, data);
            }

            // For request 203, a missing group closes the chat. Otherwise the title takes the
            // returned name, and the stored member count is shown again.
            if (requestCode == 203) {
                if (data != null) {
                    GroupDetailBo groupInfo = (GroupDetailBo) data.getParcelableExtra("group");
                    if (null == groupInfo) {
                        finish();
                        return;
                    }
                    if (groupInfo == null || groupTitleText == null) {
                        return;
                    }
                    userInfo.userNickName = groupInfo.mGroupUserInfo.userNickName;
                    groupTitleText.setText(userInfo.userNickName);
                    groupTitleText.setVisibility(View.VISIBLE);

                    if (userInfo.memberCount != 0)
                        groupNumText.setText(" " + "(" + userInfo.memberCount + ")");
                }
            } else if (requestCode == 204) {
                // For request 204, the chosen member's name plus spaceChar is inserted at the
                // cursor and an AtData is recorded. Unlike the long-press path, no "@" is added
                // here.
                UserInfo atUser =
                        (UserInfo) data.getParcelableExtra("userinfo");
                if (null != atUser) {
                    LetterChatKeyboardView view = keyboardView;
                    String userNickName = atUser.userNickName;
                    String userId = atUser.userId;
                    view.messageEdit.getText().insert(view.messageEdit.getSelectionStart(), userNickName + view.spaceChar);
                    view.messageEdit.requestFocus();
                    view.atList.add(view.new AtData(userNickName, userId));
                    new BaseTracerImpl("shorts_fam024").put("userid2", userId).put("num", 1).report();
                }
            } else if (requestCode == 205 && data != null) {
                // For request 205, a returned LetterVidInfo is sent as a video message.
                LetterVidInfo videoInfo =
                        (LetterVidInfo) data.getParcelableExtra("param_vid_info");
                if (null != videoInfo) {
                    sendVideoInfo(videoInfo);
                }
            }
        }
    }

    /**
     * Videos delivered over EventBus take the same send path as request 205.
     */
    public void onEventMainThread(LetterVidInfo info) {
        if (info != null) {
            sendVideoInfo(info);
        }
    }

    /**
     * Tracer kid: for userType 2 the four fixed ids map to 1, 4, 6 and 5 in the order listed, and
     * any other id to -1. For userType 1 it is 2 when following is active and 3 otherwise. Other
     * types give -1.
     */
    public static int getTracerKid(UserInfo info) {
        if (info.userType == 2) {
            switch (info.userId) {
                case "1":
                    return 1;
                case "790643910363185152":
                    return 4;
                case "790648249609879552":
                    return 6;
                case "790647015033274368":
                    return 5;
                default:
                    return -1;
            }
        } else if (info.userType == 1) {
            return AccountInfo.isFollowTypeActive(info.followStatus) ? 2 : 3;
        }
        return -1;
    }

    /**
     * 返回聊天消息来源编号
     *
     * @param info
     * @return -1 非法传入参数
     */
    public static int getChatSourceCode(UserInfo info) {
        // Uses the same fixed ids as getTracerKid, except that "1" maps to 0 here and the userType
        // 1 codes are 1 and 2.
        if (info.userType == 2) {
            switch (info.userId) {
                case "1":
                    return 0;
                case "790643910363185152":
                    return 4;
                case "790648249609879552":
                    return 6;
                case "790647015033274368":
                    return 5;
                default:
                    return -1;
            }
        } else if (info.userType == 1) {
            return AccountInfo.isFollowTypeActive(info.followStatus) ? 1 : 2;
        }
        return -1;
    }

    /**
     * 返回用户标识编号
     *
     * @param userId
     * @return -1 非法传入参数
     */
    public static int getUserIdCode(String userId) {
        // The same four ids map to 1, 2, 4 and 3 in the listed order; a null userId throws from
        // the string switch.
        switch (userId) {
            case "1":
                return 1;
            case "790643910363185152":
                return 2;
            case "790648249609879552":
                return 4;
            case "790647015033274368":
                return 3;
            default:
                return -1;
        }
    }

    /**
     * 返回用户标识编号
     *
     * @param userId
     * @return -1 非法传入参数
     */
    public static int getUserIdCodeAlias(String userId) {
        return getUserIdCode(userId);
    }

    /**
     * 返回类型编号
     *
     * @param type
     * @param userId
     * @return -1 非法传入参数
     */
    public static int getTypeCode(int type, String userId) {
        // Type 1 maps the fixed ids (the listed order differs, but the values match getTracerKid),
        // type 2 always gives 2, and any other type gives -1.
        if (type == 1) {
            switch (userId) {
                case "790648249609879552":
                    return 6;
                case "1":
                    return 1;
                case "790643910363185152":
                    return 4;
                case "790647015033274368":
                    return 5;
                default:
                    return -1;
            }
        } else if (type == 2) {
            return 2;
        }
        return -1;
    }

    public void onEventMainThread(LetterChatSingle letterChatSingle) {
        // Finishes this screen when another instance announces itself; this instance's own
        // announcement has a matching hash.
        if (null != letterChatSingle && letterChatSingle.activityHash != this.hashCode()) {
            finish();
        }
    }

    @Override
    public final CropParams getCropParams() {
        return cropParams;
    }

    @Override
    public final void onCompressed(final Uri uri) {

        // Posted through MainThreadHandler, so the send and the picker change run there whatever
        // thread calls onCompressed.
        Runnable myRunnable = new Runnable() {
            @Override
            public final void run() {
                sendImageUri(uri);
                keyboardView.chooserGroup.setVisibility(View.GONE);// 关闭选图界面
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));// 扫描图片
            }
        };
        MainThreadHandler.post(myRunnable);
    }

    /**
     * 发送选定的图片
     */
    public final void sendImageUri(Uri mCurrentPhotoUri) {
        // Private chats send type 5 and groups 1048581; a null uri or any other chat type sends
        // nothing.
        if (mCurrentPhotoUri != null) {
            if (userInfo.userType == 1) {
                this.keyboardCallback.sendMessage(mCurrentPhotoUri.toString(), 5);
            } else if (userInfo.userType == 4) {
                this.keyboardCallback.sendMessage(mCurrentPhotoUri.toString(),
                        1048581);
            } else {
                return;
            }
        }
    }

    private void sendVideoInfo(LetterVidInfo info) {
        if (info != null) {
            // Private chats send type 14 and groups 1048590; other chat types send nothing.
            if (userInfo.userType == 1) {
                this.keyboardCallback.sendMessage(info, 14);
            } else if (userInfo.userType == 4) {
                this.keyboardCallback.sendMessage(info, 1048590);
            } else {
                return;
            }
        }
    }

    /**
     * 图片列表选择完毕
     */
    public void onEventMainThread(final ImageFolderBean model) {
        // Only the folder's isRecentPhotos flag is passed on to sendSelectedImages.
        keyboardView.sendSelectedImages(model.isRecentPhotos);
    }

    @Override
    public void onBackPressed() {
        // Back closes the image chooser first, then the tools menu, and leaves the screen only
        // when neither is visible.
        if (keyboardView.chooserGroup.getVisibility() == View.VISIBLE) {
            keyboardView.chooserGroup.setVisibility(View.GONE);
        } else if (keyboardView.toolsMenu.getVisibility() == View.VISIBLE) {
            keyboardView.showToolsMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 4 comes from onRecordCanceled. When any microphone permission is held, the
        // permission dialog opens with code 291; otherwise the letter_chat_audio_benused toast
        // shows.
        if (requestCode == 4) {
            if (PermissionUtil.hasAnyPermission(PermissionUtil.microphonePermissions)) {
                PermissionUtil.showPermissionDialog(LetterChatAct.this,
                        PermissionUtil.microphonePermissions, false,
                        291);
            } else {
                showToast(R.string.letter_chat_audio_benused);
            }
        }
    }

    // 判断是否达到发送额度
    public final boolean canSendMessage(boolean needReportStangerMessageSend) {
        UserInfo user = userInfo;
        // followStatus 50008 skips every check, the stranger report included.
        if (user != null && userInfo.followStatus == 50008) {
            return true;
        }

        if (needReportStangerMessageSend) {
            // The stranger report is sent on each media send until one succeeds, because
            // strangerReported is set only on result 1.
            if (!chatAdapter.strangerReported) {
                ReportSendStrangerMessage report = new ReportSendStrangerMessage(userInfo.userId,
                        new AsyncActionCallback() {
                            @Override
                            public final void onResult(int result, Object obj) {
                                if (result == 1) {
                                    chatAdapter.strangerReported = true;
                                }
                            }
                        });
                HttpManager.getInstance().add(report);
            }
        }

        LetterChatInfo lastMessageInfo = chatAdapter.getLastMessage();
        // Worked case for a non-VIP account with sendStrangerGT20 set: sending is refused when the
        // newest row is outgoing (postionType not 1) or has type 0, 21, 2 or 3. A received row of
        // another type, such as an incoming text, allows it. VIP accounts always pass this check.
        if (!AccountManager.getInstance().getCurrentAccount().isVip()) {
            if (lastMessageInfo.postionType != 1
                    || lastMessageInfo.type == 0 || lastMessageInfo.type == 21
                    || lastMessageInfo.type == 2 || lastMessageInfo.type == 3) {
                if (userInfo.sendStrangerGT20) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The CropHandler and DataOperateNotify callbacks from here on take no action in this screen.
     */
    @Override
    public final void onFailed(String message) {
    }

    @Override
    public final void handleIntent(Intent intent) {
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConversationChanged(int userType, ArrayList<String> userIds) {
    }

    @Override
    public final void onPhotoCropped(Uri imageUri) {
    }

    @Override
    public final void onUserChanged(UserInfo userInfo) {

    }

    @Override
    public final void onUserAdded(UserInfo userInfo) {

    }

    @Override
    public final void onUserRemoved(UserInfo userInfo) {

    }

    /**
     * 首次聊天且双方尚未互发消息时禁止发送语音
     *
     * @return true 禁止发送
     */
    public final boolean isFirstChatBlocked() {
        // canStart calls this before a recording begins. The toast is shown here, so callers only
        // need the boolean.
        if (userInfo != null && userInfo.isFirseChat
                && (userInfo.ridSendToSid == 0 || userInfo.sidSendToSid == 0)) {
            CustomToast.show(LetterChatAct.this, getString(R.string.letter_chat_tip_first_type), 1000);
            return true;
        }
        return false;
    }

}
