/*
 * Exercises the trivia home page and the live quiz room against a local HTTP server shared by
 * every test in the class. Tests seed server tables such as trivia_games, accounts and
 * trivia_life_packs, sign a user in with signIn, build activities with Robolectric and poll with
 * waitFor until views fed by the server fill in. The store outlives each test, so tests pick fresh
 * uids and set every earlier game's live flag to "0" before adding their own running quiz.
 * quizSays queues IM messages as im_pushes rows for each member of a chat room. Reflection on the
 * server's route map lets one test observe a single endpoint.
 */
package com.cmcm.game.trivia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.live.activity.CMWatchLiveActivity;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.pullnew.message.VerifyInviteCodeMessage;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The trivia home: the next quiz's prize, the player's invite code and lives; a friend using the code adds a life, and
 * once he entered a code, his invite share hands his code's address to other apps. A player out of the running quiz
 * shares the question she was out on.
 */
@RunWith(RobolectricTestRunner.class)
public class TriviaHomeTest {
    /**
     * Holds the store that all tests read and write; rows left by one test are seen by the next.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's start runs its main job, which registers the IM message types (once a process, before any IM use). */
    @Before
    public void startMainJob() {
        // The service is built afresh before each test, and only create() runs on it.
        Robolectric.buildService(com.app.infoc.MainJobService.class).create();
    }

    /**
     * Writes the account on both sides: a server row with token "tok" + uid, and the app's
     * AccountManager and SessionManager with the same uid and token. Switching users mid-test is
     * just another call, and each call inserts a further accounts row.
     */
    private static void signIn(String uid, String name) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", name));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = name;
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    @Test
    public void showsPrizeCodeAndLives() throws Exception {
        // Times are in seconds: a start_time one hour ahead and live "0" make this the upcoming
        // quiz, with a prize of "5000".
        server.store.insert("trivia_games", new JSONObject().put("vid", "q1")
                .put("start_time", System.currentTimeMillis() / 1000 + 3600).put("money", "5000").put("live", "0"));
        signIn("991", "Lea");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView code = page.findViewById(R.id.invite_code);
        // The result is not asserted here; if the wait timed out, the equality check on the code
        // text below fails instead.
        waitFor(() -> code.getText().length() > 1 ? code : null);
        // The code shown must match the invite_codes row the server holds for uid 991.
        String leaCode = server.store.first("invite_codes", r -> r.optString("uid").equals("991")).getString("code");
        assertEquals(leaCode, code.getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.current_life)).getText().toString());
        assertEquals(true, ((TextView) page.findViewById(R.id.tip_get_money)).getText().toString().contains("5"));
        assertEquals("no code entered yet", View.VISIBLE, page.findViewById(R.id.rl_enter_code).getVisibility());
        balanceAndTimesCome(page);
        com.cmcm.Finger.check(page);

        // a friend enters Lea's code
        signIn("992", "Max");
        // A one-element array lets the callback lambda write the result code, which the test
        // thread then polls; 0 means no answer yet, and 1 is the value taken as accepted.
        int[] done = {0};
        // The code is verified through HttpManager directly, while the friend is signed in, not
        // through the page's dialog.
        HttpManager.getInstance().add(new VerifyInviteCodeMessage(leaCode, (c, r) -> done[0] = c));
        waitFor(() -> done[0] != 0 ? done : null);
        assertEquals(1, done[0]);

        signIn("991", "Lea");
        // A new activity loads the lives again, so the added life shows.
        PersonlTriviaActivity again = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView lives = again.findViewById(R.id.current_life);
        assertNotNull(waitFor(() -> "1".contentEquals(lives.getText()) ? lives : null));

        // the friend, a code entered, invites in turn: the share hands his code's address from the server to other apps
        signIn("992", "Max");
        PersonlTriviaActivity his = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        // isShown needs the view and all its ancestors to be visible, so this waits until the
        // invite button is actually on screen.
        View invite = waitFor(() -> his.findViewById(R.id.trival_invate).isShown() ? his.findViewById(R.id.trival_invate) : null);
        com.cmcm.Finger.press(invite);
        // getLatestDialog gives the most recently shown dialog, or null until one exists.
        Dialog sheet = waitFor(() -> ShadowDialog.getLatestDialog());
        com.cmcm.Finger.check(sheet);
        com.cmcm.Finger.press(sheet.getWindow().getDecorView().findViewWithTag(ShareMgr.TARGET_MORE));
        // The "more" target starts a chooser; its EXTRA_INTENT is the send intent, whose
        // EXTRA_TEXT carries the shared message.
        String text = ((Intent) shadowOf(his).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String maxCode = server.store.first("invite_codes", r -> r.optString("uid").equals("992")).getString("code");
        // The server's base address comes from the shorts.server.url system property, and the text
        // must hold that base + "/share/invite?id=" + the friend's code.
        assertTrue(text, text.contains(System.getProperty("shorts.server.url") + "/share/invite?id=" + maxCode));
    }

    @Test
    public void guestLogsInFromThePage() throws Exception {
        // An empty AccountInfo leaves no one signed in.
        AccountManager.getInstance().setAccountInfo(new AccountInfo());
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(page.findViewById(R.id.login_btn));
        // Pressing the login button must start LoginMainActivity next.
        assertEquals(com.cmcm.user.login.view.activity.LoginMainActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runningQuizOpensAndAFriendsCodeAddsALife() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // q8 began 60 s ago and is live, so it is running; q9 starts in two hours and is the next
        // one.
        server.store.insert("trivia_games", new JSONObject().put("vid", "q8").put("start_time", now - 60).put("money", "5000").put("live", "1"));
        server.store.insert("trivia_games", new JSONObject().put("vid", "q9").put("start_time", now + 7200).put("money", "700").put("live", "0"));
        signIn("994", "Jay");
        // Jay opens the page first so that his invite code is on screen, ready to be typed into
        // Ivy's dialog below.
        PersonlTriviaActivity jays = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView jayCode = jays.findViewById(R.id.invite_code);
        waitFor(() -> jayCode.getText().length() > 1 ? jayCode : null);

        signIn("993", "Ivy");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView now_ = page.findViewById(R.id.come_soon_now);
        String live = page.getString(R.string.trivia_now);
        // The running quiz's label must read the trivia_now string.
        assertNotNull("the running quiz shows beside the next one", waitFor(() -> live.contentEquals(now_.getText()) ? now_ : null));
        assertEquals(View.VISIBLE, page.findViewById(R.id.live_enter).getVisibility());
        balanceAndTimesCome(page);
        com.cmcm.Finger.check(page);
        View enter = page.findViewById(R.id.rl_enter_code);

        com.cmcm.Finger.press(enter);
        // The dialog is read at once after the press, without waiting; a different latest dialog
        // fails the cast.
        TriviaEnterCodeDialog dialog = (TriviaEnterCodeDialog) ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(dialog);
        ((EditText) dialog.findViewById(R.id.code_edit)).setText(jayCode.getText().toString());
        com.cmcm.Finger.press(dialog.findViewById(R.id.confirm));
        // The wait ends when the dialog stops showing, which is taken as the code being accepted.
        // The invites row then ties Ivy (993) to the code's owner, Jay (994).
        assertNotNull("the code is taken", waitFor(() -> dialog.isShowing() ? null : dialog));
        assertNotNull(server.store.first("invites", row -> row.optString("uid").equals("993") && row.optString("owner").equals("994")));

        // Ivy, who has entered a code, invites: the share sheet shows her code; a tap outside the sheet closes it
        PersonlTriviaActivity ivys = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        // A new page is built for Ivy so that the invite view reflects the code she has entered.
        View invite = waitFor(() -> ivys.findViewById(R.id.trival_invate).isShown() ? ivys.findViewById(R.id.trival_invate) : null);
        com.cmcm.Finger.press(invite);
        // The sheet is a fragment found by its "ShareDialog" tag, and waitFor polls until the
        // manager has it.
        TriviaShareDialogFragment sheet = waitFor(() -> (TriviaShareDialogFragment) ivys.getSupportFragmentManager().findFragmentByTag("ShareDialog"));
        com.cmcm.Finger.check(sheet.getDialog());
        assertEquals(server.store.first("invite_codes", r -> r.optString("uid").equals("993")).getString("code"),
                ((TextView) sheet.getDialog().findViewById(R.id.invite_code)).getText().toString());
        // The wait after this press ends once the fragment is no longer added.
        com.cmcm.Finger.press(sheet.getDialog().findViewById(R.id.share_root_layout));
        assertNotNull("the sheet closed", waitFor(() -> sheet.isAdded() ? null : sheet));

        signIn("994", "Jay");
        PersonlTriviaActivity again = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView lives = again.findViewById(R.id.current_life);
        // Jay's count goes from 0 to 1 because Ivy used his code.
        assertNotNull("Jay has a life more", waitFor(() -> "1".contentEquals(lives.getText()) ? lives : null));
    }

    @Test
    public void runningQuizOpensWithItsHost() throws Exception {
        // the operator ends the earlier quizzes and runs one hosted by Hal
        for (JSONObject game : server.store.select("trivia_games", row -> true)) {
            game.put("live", "0");
        }
        server.store.insert("accounts", new JSONObject().put("uid", "996").put("token", "tok996").put("nickname", "Hal"));
        // insert returns the row, which is kept so the quiz can be ended at the test's close; uid
        // 996 names its host.
        JSONObject quiz = server.store.insert("trivia_games", new JSONObject().put("vid", "q10").put("uid", "996")
                .put("start_time", System.currentTimeMillis() / 1000 - 60).put("money", "3000").put("live", "1")
                .put("live_url", System.getProperty("shorts.server.url") + "/live/q10.flv"));
        signIn("997", "Zoe");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        // With a live quiz, opening the home page starts the watch activity by itself; the intent
        // is polled from the shadow's started activities.
        Intent room = waitFor(() -> shadowOf(page).getNextStartedActivity());
        assertNotNull("the running quiz's room opens", room);
        assertEquals(CMWatchLiveActivity.class.getName(), room.getComponent().getClassName());
        LiveInfo live = room.getParcelableExtra("liveinfo");
        assertEquals("q10", live.vid);
        // The host uid comes from the game's uid field, not from the signed-in player.
        assertEquals("its host is Hal, not Zoe", "996", live.hostUid);
        // Later tests share the store, so leaving q10 live would give them a second running quiz.
        quiz.put("live", "0"); // the quiz ends
    }

    @Test
    public void outPlayerSharesTheQuestion() throws Exception {
        for (JSONObject game : server.store.select("trivia_games", row -> true)) {
            game.put("live", "0");
        }
        // Starting one second ago means the quiz is running when the page opens.
        server.store.insert("trivia_games", new JSONObject().put("vid", "q12").put("uid", "996").put("money", "3000")
                .put("start_time", System.currentTimeMillis() / 1000 - 1).put("live", "1")
                .put("live_url", System.getProperty("shorts.server.url") + "/live/q12.flv"));
        signIn("998", "Uma");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        Intent intent = waitFor(() -> shadowOf(page).getNextStartedActivity());
        com.cmcm.Finger.check(page);
        // Robolectric only records a started activity, so the room is built here from the captured
        // intent.
        CMWatchLiveActivity room = Robolectric.buildActivity(CMWatchLiveActivity.class, intent).setup().get();
        // Waits until the server lists Uma in chatroom_members for the room; quizSays sends only
        // to those members, so messages sent earlier would reach no one.
        waitFor(() -> server.store.first("chatroom_members", m -> m.optString("uid").equals("998")));

        // the quiz asks its room a question (its IM message, kept for Uma); she picks a wrong answer within its 10 s
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames, and so the countdown, at the clock's pace
        // The two-argument quizSays targets room "q12", this test's quiz.
        quizSays("app:trivianextquestion", new JSONObject().put("id", 41).put("group_id", "7").put("index", 1)
                .put("totals", 12).put("ask", "Which planet is red?").put("select_items", "[\"Mars\",\"Venus\"]"));
        RecyclerView answers = room.findViewById(R.id.trivia_answer_question_recycler);
        // Waits until the answer list binds both options; child 1 is the second item, Venus.
        View venus = waitFor(() -> {
            com.cmcm.Finger.idle();
            return answers.getChildCount() == 2 ? answers.getChildAt(1).findViewById(R.id.trivia_answer_question_progress) : null;
        });
        com.cmcm.Finger.check(room);
        com.cmcm.Finger.press(venus);
        // The server has stored her answer once a trivia_answers row for 998 exists.
        assertNotNull(waitFor(() -> server.store.first("trivia_answers", row -> row.optString("uid").equals("998"))));

        // the right answer is Mars: Uma is out, and shares the question she was out on
        quizSays("app:triviapublishanswer", new JSONObject().put("gid", "7").put("index", "1").put("rightIndex", "0")
                .put("answerlist", "[1,1]"));
        // rightIndex "0" marks the first item, Mars, so the Venus pick was wrong. Unlike waitFor's
        // plain idle, each round here moves the clock by 1 s so delayed UI steps run. The out
        // dialog is told apart from other dialogs by its share view.
        Dialog out = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.out_dialog_bottom_share) != null ? d : null;
        });
        com.cmcm.Finger.check(out);
        com.cmcm.Finger.press(out.findViewById(R.id.out_dialog_bottom_share));
        TriviaShareDialogFragment sheet = waitFor(() -> (TriviaShareDialogFragment) room.getSupportFragmentManager().findFragmentByTag("ShareDialog"));
        com.cmcm.Finger.check(sheet.getDialog());
        com.cmcm.Finger.press(sheet.getDialog().getWindow().getDecorView().findViewWithTag(ShareMgr.TARGET_MORE));
        Intent chooser = waitFor(() -> shadowOf(room).getNextStartedActivity());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Picks the first http address in the text whose path is /share/trivia followed by a
        // query.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("http://\\S+/share/trivia\\?\\S+").matcher(text);
        assertTrue(text, url.find());
        // The page at that address is fetched from the server and must show the question as its
        // h1; try-with-resources closes the stream.
        try (java.io.InputStream in = new java.net.URL(url.group()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Which planet is red?</h1>"));
        }
    }

    @Test
    public void aQuestionSoonAfterTheLastStaysOpen() throws Exception {
        for (JSONObject game : server.store.select("trivia_games", row -> true)) {
            game.put("live", "0");
        }
        server.store.insert("trivia_games", new JSONObject().put("vid", "q14").put("uid", "996").put("money", "3000")
                .put("start_time", System.currentTimeMillis() / 1000 - 1).put("live", "1")
                .put("live_url", System.getProperty("shorts.server.url") + "/live/q14.flv"));
        signIn("999", "Ned");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        Intent intent = waitFor(() -> shadowOf(page).getNextStartedActivity());
        CMWatchLiveActivity room = Robolectric.buildActivity(CMWatchLiveActivity.class, intent).setup().get();
        waitFor(() -> server.store.first("chatroom_members", m -> m.optString("uid").equals("999")));
        // Frames are paused as in the test above, so the countdown follows the Robolectric clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        RecyclerView answers = room.findViewById(R.id.trivia_answer_question_recycler);
        TextView title = room.findViewById(R.id.trivia_answer_question_title);

        // Ned answers question 1 right; 10 s on the quiz tells the answer and asks question 2 at once
        quizSays("q14", "app:trivianextquestion", new JSONObject().put("id", 51).put("group_id", "8").put("index", 1)
                .put("totals", 12).put("ask", "Which planet is red?").put("select_items", "[\"Mars\",\"Venus\"]"));
        // Messages go to room q14, this test's game, through the three-argument form; child 0 of
        // the bound list is Mars, the right answer.
        View mars = waitFor(() -> {
            com.cmcm.Finger.idle();
            return answers.getChildCount() == 2 ? answers.getChildAt(0).findViewById(R.id.trivia_answer_question_progress) : null;
        });
        com.cmcm.Finger.press(mars);
        assertNotNull(waitFor(() -> server.store.first("trivia_answers", row -> row.optString("uid").equals("999"))));
        // The 10 s answer window passes on the paused clock before the result and the next
        // question arrive back to back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        quizSays("q14", "app:triviapublishanswer", new JSONObject().put("gid", "8").put("index", "1").put("rightIndex", "0")
                .put("answerlist", "[1,0]"));
        quizSays("q14", "app:trivianextquestion", new JSONObject().put("id", 52).put("group_id", "8").put("index", 2)
                .put("totals", 12).put("ask", "Which planet is biggest?").put("select_items", "[\"Jupiter\",\"Venus\"]"));
        assertNotNull(waitFor(() -> {
            com.cmcm.Finger.idle();
            // The question title starts with its index, so "2." means question 2 is shown.
            return title.getText().toString().startsWith("2.") ? title : null;
        }));

        // 3 s into question 2 (13 s after question 1) he answers it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Child 0 is now Jupiter.
        com.cmcm.Finger.press(answers.getChildAt(0).findViewById(R.id.trivia_answer_question_progress));
        // Only a row with index "2" counts, so the answer to question 1 alone does not end the
        // wait.
        assertNotNull("the answer to question 2 is taken", waitFor(() -> server.store.first("trivia_answers",
                row -> row.optString("uid").equals("999") && row.optString("index").equals("2"))));
    }

    @Test
    public void aLifeGainedInTheRoomChecksThatQuiz() throws Exception {
        for (JSONObject game : server.store.select("trivia_games", row -> true)) {
            game.put("live", "0");
        }
        server.store.insert("trivia_games", new JSONObject().put("vid", "q16").put("uid", "996").put("money", "3000")
                .put("start_time", System.currentTimeMillis() / 1000 - 1).put("live", "1")
                .put("live_url", System.getProperty("shorts.server.url") + "/live/q16.flv"));
        signIn("1001", "Ola");
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        Intent intent = waitFor(() -> shadowOf(page).getNextStartedActivity());
        CMWatchLiveActivity room = Robolectric.buildActivity(CMWatchLiveActivity.class, intent).setup().get();
        // Waits for Ola to join the room before any IM message is queued for it.
        waitFor(() -> server.store.first("chatroom_members", m -> m.optString("uid").equals("1001")));
        com.cmcm.Finger.check(room);

        // the quiz each check the server gets names is noted; the stand-in still answers it
        Field routes = StandInServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        @SuppressWarnings("unchecked")
        StandInServer.Route initCheck = ((Map<String, StandInServer.Route>) routes.get(server)).get("/trivia/initCheck");
        // The list is copy-on-write because the handler may append from the server's request
        // thread while the test thread reads it.
        List<String> asked = new CopyOnWriteArrayList<>();
        // The wrapper records each request's vid parameter, or "" when it is absent, then answers
        // with the original handler.
        server.route("/trivia/initCheck", request -> {
            asked.add(request.param("vid", ""));
            return initCheck.handle(request);
        });
        try {
            // a friend used Ola's code: the quiz tells her room her lives, and the room checks its own quiz again
            quizSays("q16", "app:livegametriviauserlife", new JSONObject().put("current_life", 1));
            assertNotNull("the room's check names its quiz", waitFor(() -> asked.contains("q16") ? asked : null));
        } finally {
            // The original route is restored in finally, so later tests get it back even when the
            // assertion fails.
            server.route("/trivia/initCheck", initCheck);
        }
    }

    /** Waits until the page shows the balance and the quiz times, both from the server. */
    private static void balanceAndTimesCome(PersonlTriviaActivity page) throws InterruptedException {
        waitFor(() -> ((TextView) page.findViewById(R.id.current_money)).length() > 0
                && ((TextView) page.findViewById(R.id.trivia_time1)).length() > 0 ? page : null);
    }

    /** The quiz's server sends its room a message by the IM: kept for each one in the room. */
    private static void quizSays(String type, JSONObject content) throws Exception {
        // The default room is q12, the quiz used by outPlayerSharesTheQuestion.
        quizSays("q12", type, content);
    }

    private static void quizSays(String room, String type, JSONObject content) throws Exception {
        // Inserts one im_pushes row per member of the room, and nothing if the room has no
        // members. Each row gets a fresh id from nextId, sender 996, the message type as
        // objectName, the content as a JSON string, a sentTime in milliseconds and delivered
        // false.
        for (JSONObject member : server.store.select("chatroom_members", m -> m.optString("room").equals(room))) {
            server.store.insert("im_pushes", new JSONObject().put("id", server.store.nextId()).put("uid", member.optString("uid"))
                    .put("conversationType", "CHATROOM").put("targetId", room).put("senderUserId", "996").put("objectName", type)
                    .put("content", content.toString()).put("sentTime", System.currentTimeMillis()).put("delivered", false));
        }
    }

    @Test
    public void livesAreBoughtWithCos() throws Exception {
        // A pack costing "30" that gives two lives.
        server.store.insert("trivia_life_packs", new JSONObject().put("money", "30").put("life", 2));
        signIn("995", "Kim");
        // An income of 50 gives Kim a balance above the pack's price of 30.
        server.store.insert("incomes", new JSONObject().put("uid", "995").put("money", "50").put("description", "sign-in").put("time", 0));
        PersonlTriviaActivity page = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView lives = page.findViewById(R.id.current_life);
        waitFor(() -> "0".contentEquals(lives.getText()) ? lives : null);

        View extra = page.findViewById(R.id.ll_extra_lives);
        balanceAndTimesCome(page);
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(extra);
        // The instanceof check skips earlier dialogs until the pack list appears.
        BuyLivesDialog packs = waitFor(() -> ShadowDialog.getLatestDialog() instanceof BuyLivesDialog ? (BuyLivesDialog) ShadowDialog.getLatestDialog() : null);
        RecyclerView list = packs.findViewById(R.id.recycler_view);
        // Waits until the list binds a row; its first row is the pack inserted above.
        View pack = waitFor(() -> {
            com.cmcm.Finger.idle();
            return list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.content_layout) : null;
        });
        com.cmcm.Finger.check(packs);
        com.cmcm.Finger.press(pack);
        // The confirm dialog is read right after the press, without waiting.
        Dialog confirm = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(confirm);
        com.cmcm.Finger.press(confirm.findViewById(R.id.rl_comfirm));
        assertNotNull("two lives bought", waitFor(() -> server.store.first("trivia_lives", row -> row.optString("uid").equals("995"))));
        // Of this uid's income rows, index 1 is the one after the 50 inserted above and must be
        // the charge of -30.
        assertEquals("-30", server.store.select("incomes", row -> row.optString("uid").equals("995")).get(1).getString("money"));

        PersonlTriviaActivity again = Robolectric.buildActivity(PersonlTriviaActivity.class).setup().get();
        TextView more = again.findViewById(R.id.current_life);
        // Lives go from 0 to 2, the pack's count.
        assertNotNull(waitFor(() -> "2".contentEquals(more.getText()) ? more : null));
    }

    /**
     * Each round here only runs main-looper tasks already due and does not move the clock, so
     * steps delayed on the clock need an explicit idleFor, as in the room tests. It makes up to
     * 100 rounds with 100 ms sleeps, then returns null.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}
