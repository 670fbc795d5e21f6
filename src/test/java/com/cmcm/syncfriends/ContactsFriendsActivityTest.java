package com.cmcm.syncfriends;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.util.PermissionUtil;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * Friends from the phone's contacts: without the contacts permission the page asks for it and lists nothing; with it,
 * the contacts are uploaded and the accounts among them are listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class ContactsFriendsActivityTest {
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

    @Test
    public void withoutPermissionAsksForIt() throws Exception {
        // Nothing here grants the contacts permissions, and Robolectric grants none by default, so
        // the page builds with them denied.
        signIn(account(server, "Eve"), "Eve");
        // setup() takes the activity through create, start, resume and visible, so its permission
        // check has already run when the assertions read the views.
        ContactsFriendsActivity page = Robolectric.buildActivity(ContactsFriendsActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_permission_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.recyclerview).getVisibility());
        com.cmcm.Finger.check(page);
    }

    /** The phone's contacts (the system's contacts provider): one contact, "Fay Mobile", with a mobile number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone-number query: one row joining contact id "1" to its number; the id must match
            // the "/contacts" row below or the number would belong to no named contact.
            if (uri.getPath().equals("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The number "+44 7400 123456" has the same digits as the phone stored on the
                // server account ("447400123456"), which is what lets the uploaded contact meet
                // that account.
                phones.addRow(new Object[]{"1", "+44 7400 123456"});
                return phones;
            }
            // Contact query: the single contact whose _ID "1" ties it to the phone row, with a
            // display name and an update time in milliseconds.
            if (uri.getPath().equals("/contacts")) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP});
                contacts.addRow(new Object[]{"1", "Fay Mobile", "1700000000000"});
                return contacts;
            }
            // Any other URI gets a cursor with only an _ID column and zero rows, so such queries
            // see an empty result rather than null; projection, selection and order are ignored on
            // every path.
            return new MatrixCursor(new String[]{ContactsContract.Data._ID});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
    public void withPermissionListsContactsOnTheApp() throws Exception {
        String fay = account(server, "Fay");
        // The first stored account with this uid gets a phone field, so the server can match it to
        // the phone number the app uploads.
        server.store.first("accounts", a -> a.optString("uid").equals(fay)).put("phone", "447400123456");
        String eve = account(server, "Eve");
        signIn(eve, "Eve");
        // The provider must be registered under ContactsContract.AUTHORITY before the page is
        // built, or the page's contact queries would not reach PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        // Granted before the activity is created so the page's permission check takes the listing
        // path instead of the no-permission layout.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.contactsPermissions);

        ContactsFriendsActivity page = Robolectric.buildActivity(ContactsFriendsActivity.class).setup().get();
        // The list fills only after the upload and the server's reply, so the test polls for the
        // name rather than asserting once.
        waitFor(() -> shows(page.findViewById(R.id.recyclerview), "Fay"));
        com.cmcm.Finger.check(page);
        // The uploaded contact is stored against the uploader's uid, so the lookup goes by the
        // signed-in account, not the matched one.
        JSONObject contact = server.store.first("contacts", r -> r.optString("uid").equals(eve));
        assertEquals("Fay Mobile", contact.getString("name"));
        // The stored phone drops the plus, the spaces and the leading country digits: "+44 7400
        // 123456" becomes "7400123456".
        assertEquals("7400123456", contact.getString("phone"));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // It must be the same INSTANCE object that was registered; without this the next test's
        // start would register it a second time on the static default bus, which the bus rejects.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}
