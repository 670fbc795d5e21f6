package com.cmcm.letter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** What the message tests share: accounts on the stand-in server, a signed-in user, waiting, what a view shows. */
public final class MsgTestSupport {
    private MsgTestSupport() {
    }

    /**
     * Robolectric's JobScheduler only records enqueued work: the work of DataJobIntentService (the message store) runs
     * here as JobIntentService runs it, one intent at a time on a background thread through onHandleWork.
     */
    @Implements(JobIntentService.class)
    public static class ShadowJobIntentService {
        private static final ExecutorService worker = Executors.newSingleThreadExecutor();

        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
            worker.execute(() -> {
                try {
                    Object service = cls.getDeclaredConstructor().newInstance();
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** An account on the stand-in server (what the log-in job leaves there); returns its uid. */
    public static String account(StandInServer server, String nickname) throws Exception {
        String uid = nickname.toLowerCase() + System.nanoTime();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid)
                .put("nickname", nickname).put("sex", "1"));
        return uid;
    }

    /** The app holds this account and its session, as after the log-in. */
    public static void signIn(String uid, String nickname) {
        AccountInfo info = new AccountInfo();
        info.uid = uid;
        info.nickName = nickname;
        AccountManager.getInstance().setAccountInfo(info);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    /** Scrolls a group's info page to its foot, presses quit (or dismiss) and confirms. */
    public static void pressQuitOrDismiss(com.cmcm.letter.view.activity.GroupInfoActivity page) throws InterruptedException {
        android.widget.ListView rows = page.findViewById(com.cmcm.shorts.R.id.group_info_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
        rows.setSelection(rows.getAdapter().getCount() - 1);
        com.cmcm.Finger.idle();
        com.cmcm.Finger.press(page.findViewById(com.cmcm.shorts.R.id.tv_info_dismiss));
        com.cmcm.Finger.press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.cmcm.shorts.R.id.button1));
    }

    /**
     * Logs in as uid on this phone (logIn), and opens the group notices once the one of type has come in, read from its
     * store as the notices screen reads them on a fresh start (the list held in memory was the phone's previous user's).
     */
    public static com.cmcm.letter.view.activity.MyFamNoticeActivity noticesOf(String uid, String nickname, int type)
            throws InterruptedException {
        logIn(uid, nickname);
        waitFor(() -> com.cmcm.letter.data.database2.GroupNoticeManager.getInstance().getNotices(20, 0).msgList.stream()
                .anyMatch(m -> m.type == type));
        com.cmcm.letter.Presenter.MsgPresenter.getInstance().loadUnFolUserPage(0);
        return org.robolectric.Robolectric.buildActivity(com.cmcm.letter.view.activity.MyFamNoticeActivity.class).setup().get();
    }

    /** Logs in as uid on this phone: its own message store, and the IM connected for it. */
    public static void logIn(String uid, String nickname) {
        com.cmcm.letter.data.DatabaseHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).releaseIfIdle();
        signIn(uid, nickname);
        com.cmcm.letter.util.ConnectionManager.getInstance().disconnect(org.robolectric.RuntimeEnvironment.getApplication());
        com.cmcm.letter.util.ConnectionManager.getInstance().connect();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first TextView in view's tree whose text is text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view lies whole in its window as the screen stands, with no scrolling. */
    public static boolean onScreen(View view) {
        com.cmcm.Finger.idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        return view != null && view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    /** True when a TextView in view's tree shows text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The texts shown under view that are just a name of two or more words: a view id's ("Txt hint" for txt_hint), or a
     * string resource's, its arguments after it ("Score format 2" for score_format); and the placeholder "Text".
     */
    public static java.util.List<String> idNames(View view) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            String text = (textView.getText().length() > 0 ? textView.getText() : String.valueOf(textView.getHint()))
                    .toString().trim();
            String name = text.toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
            String words = text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
            if (name.contains("_") && view.getResources().getIdentifier(name, "id", view.getContext().getPackageName()) != 0
                    || "Text".equals(text) || stringName(words) != null) {
                names.add(text);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            names.addAll(idNames(((ViewGroup) view).getChildAt(i)));
        }
        return names;
    }

    private static final java.lang.reflect.Field[] STRINGS = com.cmcm.shorts.R.string.class.getFields();

    /** The app's string name of two or more words that words (a text's words joined by "_") start with, or null. */
    private static String stringName(String words) {
        for (java.lang.reflect.Field field : STRINGS) {
            String name = field.getName();
            if (name.contains("_") && (words.equals(name) || words.startsWith(name + "_"))) {
                return name;
            }
        }
        return null;
    }
}
