/*
 * Drives the contacts screen against a local HTTP server that is started once for the class. Each
 * test seeds account rows in the server's store, sets the signed-in account and session token,
 * registers a fake contacts provider and grants the contacts permission, then builds the activity.
 * The main looper is then idled in short steps while the app's request threads run. Results are
 * checked in the server's store and in the list's adapter and drawn rows. The server and its store
 * outlive single tests, so selected tables are emptied before each test, and the bus registration
 * is undone after each.
 */
package com.cmcm.user.recommend.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.Finger;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.util.PermissionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Find contacts: the phone's contacts are uploaded; those with an account are listed to follow, the rest to invite. */
@RunWith(RobolectricTestRunner.class)
public class FindContactsTest {
    /**
     * Shared by both tests; its store holds the rows the app's requests read and write, and the
     * tests assert against it directly.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 at first; the offline test later restarts it on the port read from the
        // "shorts.server.url" property, so the app's address stays valid.
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts from an empty store (the server is the class's). */
    @org.junit.Before
    public void emptyStore() {
        // Only these two tables are cleared; rows in any other table, such as uploaded contacts,
        // stay from earlier tests.
        for (String table : new String[]{"accounts", "follows"}) {
            server.store.table(table).clear();
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @org.junit.After
    public void endProcess() {
        de.greenrobot.event.EventBus.getDefault().unregister(com.cmcm.prerogative.presenter.PrerogativeTimePresenter.INSTANCE);
    }

    /** The phone's address book: two contacts, each with one mobile number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row is contact id, display name and number; the phones query is filtered by
         * matching the id against the end of its selection.
         */
        static final String[][] CONTACTS = {{"1", "Kai", "+91 98765 43210"}, {"2", "Mom", "+91 98111 22233"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone.CONTENT_URI ends in "/data/phones" and Contacts.CONTENT_URI in "/contacts", so
            // the path decides which kind of rows this query returns.
            boolean phones = uri.getPath().startsWith("/data/phones");
            // A null projection falls back to the columns the app needs for each kind: contact id
            // and number for phones, only _ID for contacts.
            String[] columns = projection != null ? projection : phones
                    ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any other path under the contacts authority gets an empty cursor that still carries
            // the requested columns.
            if (!phones && !uri.getPath().startsWith("/contacts")) {
                return cursor;
            }
            for (String[] c : CONTACTS) {
                // Phone rows are kept only when the selection ends in "=<id>"; for example a
                // selection ending "=2" returns only the second contact's number. Selection
                // arguments are never read.
                if (phones && !selection.endsWith("=" + c[0])) {
                    continue;
                }
                List<Object> row = new ArrayList<>();
                for (String column : columns) {
                    // Each requested column is filled from the contact: either id column gives the
                    // id, the update-timestamp column a fixed value, and any column not listed
                    // here gets null.
                    row.add(column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? c[0]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? c[1]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? c[2]
                            : column.equals(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP) ? "1700000000000" : null);
                }
                cursor.addRow(row.toArray());
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so Robolectric can serve queries from
            // it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsOnTheAppListedToFollowTheOthersToInvite() throws Exception {
        // The signed-in user; this token must match the one set on the session below, or the
        // server rejects the app's requests.
        server.store.insert("accounts", new JSONObject().put("uid", "7901").put("token", "tok7901").put("nickname", "Uma")
                .put("phone", "919000000001"));
        // This account's phone is the first contact's number with the '+' and spaces removed, so
        // the test expects the server to match it by digits and list it to follow.
        server.store.insert("accounts", new JSONObject().put("uid", "7902").put("nickname", "KaiLive").put("phone", "919876543210"));
        AccountInfo me = new AccountInfo();
        me.uid = "7901";
        me.nickName = "Uma";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7901");
        // Registers PhoneContacts under ContactsContract.AUTHORITY, so every contacts query the
        // app makes is answered by it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // the user lets the app read the contacts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.contactsPermissions);

        // setup() runs create, start and resume, which lets the screen begin reading contacts and
        // uploading them.
        FindContactsActivity page = Robolectric.buildActivity(FindContactsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        List<RecContactBO> rows = new ArrayList<>();
        // Polls up to 80 times: each pass advances the looper clock 100 ms, sleeps 100 ms of real
        // time for request threads, and rebuilds rows from the adapter. It stops once an invite
        // row (viewType 2) shows; follow rows are viewType 1.
        for (int i = 0; i < 80 && rows.stream().noneMatch(r -> r.viewType == 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            rows.clear();
            // Adapter items that are not RecContactBO, such as list headers, are skipped.
            for (int j = 0; list.getAdapter() != null && j < list.getAdapter().getCount(); j++) {
                if (list.getAdapter().getItem(j) instanceof RecContactBO) {
                    rows.add((RecContactBO) list.getAdapter().getItem(j));
                }
            }
        }
        // Counts contact rows stored under the uploader's uid, so both provider contacts must have
        // reached the server.
        assertEquals("both contacts were uploaded", 2, server.store.select("contacts", c -> c.optString("uid").equals("7901")).size());
        assertTrue("Kai is on the app: " + rows, rows.stream().anyMatch(r -> r.viewType == 1 && "7902".equals(r.uid) && "KaiLive".equals(r.nickName)));
        assertTrue("Mom is offered the invite", rows.stream().anyMatch(r -> r.viewType == 2 && "Mom".equals(r.contactName)));
        assertTrue("Kai is not offered the invite", rows.stream().noneMatch(r -> r.viewType == 2 && "Kai".equals(r.contactName)));

        // Mom's row shows her number, and its invite button opens the SMS to her
        Finger.check(page);
        // Only children that are currently drawn are searched; the last one matching both the name
        // and an invite button wins.
        View momRow = null;
        for (int j = 0; j < list.getChildCount(); j++) {
            TextView name = list.getChildAt(j).findViewById(R.id.txt_contact_name);
            if (name != null && name.getText().toString().contains("Mom") && list.getChildAt(j).findViewById(R.id.btn_invite) != null) {
                momRow = list.getChildAt(j);
            }
        }
        assertNotNull("Mom's invite row is drawn", momRow);
        // The shown number is cut to digits and one leading 91 is dropped, so "+91 98111 22233"
        // and "9811122233" both pass.
        assertEquals("Mom's number", "9811122233",
                ((TextView) momRow.findViewById(R.id.txt_phone)).getText().toString().replaceAll("\\D", "").replaceFirst("^91", ""));
        // Pressing invite should start an activity; getNextStartedActivity then returns that
        // intent.
        Finger.press(momRow.findViewById(R.id.btn_invite));
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        // Only the trailing digits of the recipient are compared, so a country prefix or
        // separators in the URI do not matter.
        assertTrue("to Mom: " + sms.getData(), sms.getData().getSchemeSpecificPart().replaceAll("\\D", "").endsWith("9811122233"));
    }

    @Test
    public void aFollowThatFailedOfflineCanBeTriedAgain() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7901").put("token", "tok7901").put("nickname", "Uma")
                .put("phone", "919000000001"));
        server.store.insert("accounts", new JSONObject().put("uid", "7902").put("nickname", "KaiLive").put("phone", "919876543210"));
        AccountInfo me = new AccountInfo();
        me.uid = "7901";
        me.nickName = "Uma";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7901");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.contactsPermissions);

        FindContactsActivity page = Robolectric.buildActivity(FindContactsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        // A one-element array lets the lambda below store the button it finds.
        View[] follow = {null};
        // The probe is repeated until a drawn row with the account's nickname gives up its follow
        // button.
        com.cmcm.user.LiveListsTest.waitFor("Kai's follow row is drawn", () -> {
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView name = list.getChildAt(j).findViewById(R.id.txt_nickname);
                if (name != null && name.getText().toString().contains("KaiLive")) {
                    follow[0] = list.getChildAt(j).findViewById(R.id.btn_follow);
                }
            }
            return follow[0] != null;
        });

        // the phone is offline: the follow fails
        String base = System.getProperty("shorts.server.url");
        // With the server down, the follow request pressed next cannot succeed.
        server.stop();
        Finger.press(follow[0]);
        // Waits up to 30 steps of 100 ms while the button stays disabled after the press, until
        // the failure has re-enabled it; if it never became disabled, the loop ends at once.
        for (int i = 0; i < 30 && !follow[0].isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The extra pause and idle let the failure handling finish before the server comes back,
        // so the second tap is a fresh request.
        Thread.sleep(500);
        Finger.idle();

        // back online, the user taps follow again
        server.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        Finger.press(follow[0]);
        // Passes only when a follow row from 7901 to 7902 exists, showing that the second tap
        // reached the server.
        com.cmcm.user.LiveListsTest.waitFor("Kai is followed on the second tap", () -> !server.store.select("follows",
                f -> f.optString("uid").equals("7901") && f.optString("follow_uid").equals("7902")).isEmpty());
    }
}
