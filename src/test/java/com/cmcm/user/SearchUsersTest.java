package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Searching users by name from the search screen: the names that hold the words typed, in any case. */
@RunWith(RobolectricTestRunner.class)
public class SearchUsersTest {
    /**
     * Started once before the class's tests and stopped after them; the seeded rows live in its
     * store.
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

    /**
     * Up to 80 rounds of 100 ms virtual looper time plus 100 ms real sleep, about 8 s, then
     * asserts with the message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Collects text from TextViews that carry an id, skipping EditTexts so the typed "LE" is not
     * counted. The filter keeps only the seeded names; "Zoe" passes it, so a wrong match would
     * raise the count above two.
     */
    private static void names(View view, Set<String> into) {
        if (view instanceof TextView && !(view instanceof EditText) && view.getId() != View.NO_ID) {
            String text = ((TextView) view).getText().toString();
            if (text.startsWith("Le") || text.startsWith("le") || text.equals("Zoe")) {
                into.add(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Adds the text of every shown view with the ID label's id; it does not look inside a matching
     * view.
     */
    private static void ids(View view, Set<String> into) {
        if (view.getId() == R.id.tv_id && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ids(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static Set<String> names(SearchActivity screen) {
        Set<String> names = new TreeSet<>();
        // Only the fragment container is searched, so text in the toolbar is not collected.
        names(screen.findViewById(R.id.discover_fra_container), names);
        return names;
    }

    @Test
    public void typedNameListsMatchingUsers() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "751").put("token", "tok751").put("nickname", "Ria"));
        // Leo has a short_id and lena does not, so the two rows exercise both branches of the ID
        // label.
        server.store.insert("accounts", new JSONObject().put("uid", "752").put("nickname", "Leo").put("short_id", "88752"));
        server.store.insert("accounts", new JSONObject().put("uid", "753").put("nickname", "lena"));
        server.store.insert("accounts", new JSONObject().put("uid", "754").put("nickname", "Zoe"));
        AccountInfo me = new AccountInfo();
        me.uid = "751";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok751");

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        com.cmcm.Finger.press(screen.findViewById(R.id.discover_search));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.search_edit)).setText("LE");
        waitFor("two users match", () -> names(screen).size() == 2);
        assertEquals(Set.of("Leo", "lena"), names(screen));
        com.cmcm.Finger.check(screen);
        // each row shows the user's ID: the account's short one, else its uid
        Set<String> ids = new TreeSet<>();
        ids(screen.findViewById(R.id.discover_fra_container), ids);
        String label = screen.getString(R.string.search_users_ID);
        // Leo's row shows its short ID 88752, and lena's falls back to the uid 753.
        assertEquals(Set.of(label + "88752", label + "753"), ids);
    }
}
