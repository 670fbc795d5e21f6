/*
 * Shows the user's phone contacts in one list: recommended contacts (viewType 1) first, then
 * contacts to invite (viewType 2), each section under a header row. When contacts permission is
 * held, onCreate calls uploadContacts. That method either syncs contacts on a background thread
 * through RecommendPresenter or goes straight to loadRecommendContacts. Both paths fill
 * mContactList on the main thread and then call loadInviteContacts for the first invite page.
 * InviteContactsRunnable fetches invite pages off the main thread and InviteContactsResultTask
 * merges them, sharing mContactList, mContactKeys, inviteOffset, inviteState, isLoadingMore and
 * hasMoreInvites with the activity; scrolling near the end requests more pages.
 */
package com.cmcm.syncfriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.util.PermissionUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsFriendsActivity extends BaseActivity {
    private ViewGroup emptyLayout = null;
    /**
     * Besides backing the list, its selectedPosition is set to the number of recommended rows
     * added, which onDestroy reports.
     */
    ContactsFriendsAdapter adapter = null;
    private TextView footerView;
    /**
     * Cleared after the first empty page that is not the first invite page, so the end marker row
     * (viewType 3) is appended at most once.
     */
    boolean hasMoreInvites = true;
    private TextView hintView;
    /**
     * Offset passed to ContactsManager.getRecContacts; InviteContactsRunnable advances it by 20 on
     * every fetch, whether or not that page had rows.
     */
    int inviteOffset = 0;
    /**
     * 0 before any invite load, 3 while a page is loading, 1 after a page has been merged;
     * loadInviteContacts reads it to decide whether to start a fetch.
     */
    int inviteState = 0;
    /**
     * Set by the scroll listener before it requests a page and cleared by
     * InviteContactsResultTask, so repeated scroll callbacks do not start overlapping requests.
     */
    boolean isLoadingMore = false;
    /**
     * Keys made of contact name followed by the country-code-formatted phone, each mapped to 0,
     * for every recommended contact received. InviteContactsResultTask skips invite rows whose key
     * is present; while this map is null, no invite row is filtered.
     */
    Map<String, Integer> mContactKeys = null;
    /**
     * Backing list shared with the adapter; rows are told apart by viewType: 0 header, 1
     * recommended, 2 invite, 3 end marker.
     */
    List<RecContactBO> mContactList = new ArrayList();
    private RecyclerView mRecyclerView;
    private LinearLayout mTitleBar;
    private ViewGroup noPermissionLayout = null;
    private Button permissionButton;
    private List<RecContactBO> recommendContacts = null;
    /**
     * Read from the "source" extra and 0 when absent; onDestroy reports the show event only when
     * it is non-zero.
     */
    private int sourceType;
    private TextView titleView;
    /**
     * Maps a uid to the row object already in mContactList, so a recommended contact is added once
     * and follow events can update that row in place.
     */
    private Map<String, RecContactBO> uidToContact = new HashMap();

    /**
     * Launches the activity without a "source" extra, so sourceType stays 0 and no show event is
     * reported on destroy.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ContactsFriendsActivity.class));
    }

    /**
     * The adapter is bound to mContactList before uploadContacts runs, so later changes to the
     * list only need notifyDataSetChanged.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            this.sourceType = intent.getIntExtra("source", 0);
        }
        setContentView(R.layout.activity_contacts_friends);
        // Undone in onDestroy; without it onEventMainThread would receive no follow changes.
        EventBus.getDefault().register(this);
        // Only a state of 1 counts as granted; any other value shows the no-permission layout and
        // skips loading.
        if (PermissionUtil.checkPermissionState(this, PermissionUtil.contactsPermissions) == 1) {
            hasPermission = true;
        } else {
            hasPermission = false;
        }
        this.mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        this.permissionButton = (Button) findViewById(R.id.permission_button);
        this.noPermissionLayout = (ViewGroup) findViewById(R.id.no_permission_layout);
        this.emptyLayout = (ViewGroup) findViewById(R.id.layout_empty_contact);
        this.mTitleBar = (LinearLayout) findViewById(R.id.title_bar);
        this.titleView = (TextView) findViewById(R.id.title_text);
        this.hintView = (TextView) findViewById(R.id.hint_text);
        this.footerView = (TextView) findViewById(R.id.footer_text);
        this.mTitleBar.setVisibility(View.VISIBLE);
        this.titleView.setVisibility(View.VISIBLE);
        this.hintView.setVisibility(View.INVISIBLE);
        this.footerView.setVisibility(View.INVISIBLE);
        this.titleView.setText(R.string.contact);
        // The whole title bar acts as a back control.
        this.mTitleBar.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ContactsFriendsActivity.this.finish();
            }
        });
        if (hasPermission) {
            setNoPermissionState(false);
        } else {
            setNoPermissionState(true);
        }
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.adapter = new ContactsFriendsAdapter(this.mContactList, this);
        this.mRecyclerView.setAdapter(this.adapter);
        if (hasPermission) {
            uploadContacts();
        }
        // Passes the contacts permissions, an intent for this same activity and request code 2000,
        // which onActivityResult matches.
        this.permissionButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PermissionUtil.startActivityForResultWithPermissions(ContactsFriendsActivity.this, new Intent(ContactsFriendsActivity.this, ContactsFriendsActivity.class), PermissionUtil.contactsPermissions, 2000);
            }
        });
        // Pages invite contacts on downward scrolls only (dy > 0). Example: with 40 items and the
        // last visible position at 36, 40 < 41, so a page is requested unless one is already
        // loading.
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemCount = linearLayoutManager.getItemCount();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (dy > 0) {
                    ContactsFriendsActivity contactsFriendsActivity = ContactsFriendsActivity.this;
                    // Load the next page once the last visible item comes within five of the end.
                    if (itemCount < lastVisibleItemPosition + 5 && !contactsFriendsActivity.isLoadingMore) {
                        contactsFriendsActivity.isLoadingMore = true;
                        contactsFriendsActivity.loadInviteContacts(false, (AsyncActionCallback) null);
                    }
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread when a follow state changes; only contacts already in
     * uidToContact are updated, and then the whole list is redrawn.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
        if (event != null && this.uidToContact.containsKey(event.getUid())) {
            this.uidToContact.get(event.getUid()).isFollowed = event.getFavored();
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so the value is shared by every instance of the activity until onCreate writes it
     * again.
     */
    private static boolean hasPermission = true;

    /**
     * Swaps between the list and the no-permission layout; the empty layout is left as it is.
     */
    public final void setNoPermissionState(boolean noPermission) {
        if (noPermission) {
            this.mRecyclerView.setVisibility(View.GONE);
            this.noPermissionLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.mRecyclerView.setVisibility(View.VISIBLE);
        this.noPermissionLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the empty layout and hides both the list and the no-permission layout; each view is
     * null-checked first.
     */
    public final void showEmptyState() {
        if (this.emptyLayout != null) {
            this.emptyLayout.setVisibility(View.VISIBLE);
        }
        if (this.noPermissionLayout != null) {
            this.noPermissionLayout.setVisibility(View.GONE);
        }
        if (this.mRecyclerView != null) {
            this.mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the source and adapter.selectedPosition (0 if there is no adapter) only for launches
     * that carried a non-zero source, then unsubscribes from EventBus.
     */
    public void onDestroy() {
        super.onDestroy();
        int i = 0;
        if (this.adapter != null) {
            i = this.adapter.selectedPosition;
        }
        if (this.sourceType != 0) {
            new BaseTracerImpl("shorts_friend_show").set("source", this.sourceType).set("freindnum", i).report();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles only request code 2000. If permission is still missing, the no-permission layout is
     * shown; otherwise uploadContacts is started and this instance finishes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            if (PermissionUtil.checkPermissionState(this, PermissionUtil.contactsPermissions) != 1) {
                setNoPermissionState(true);
                return;
            }
            uploadContacts();
            finish();
        }
    }

    /**
     * Shows loading unless a non-empty cached contact list exists. Then it syncs contacts when
     * isContactsSyncNeeded returns true, or else goes straight to loadRecommendContacts.
     */
    private void uploadContacts() {
        // Posted so showLoading runs on the main thread; the cache is held through a
        // WeakReference, so a collected or missing cache counts as empty.
        MainThreadHandler.post(new Runnable() {
            public final void run() {
                WeakReference<List<RecContactBO>> weakReference = RecommendPresenter.getInstance().contactCache;
                if (weakReference == null || weakReference.get() == null || weakReference.get().isEmpty()) {
                    ContactsFriendsActivity.this.showLoading();
                }
            }
        });
        if (RecommendPresenter.isContactsSyncNeeded()) {
            BackgroundThreadPool.execute(new Runnable() {
                public final void run() {
                    // Last contacts update time for the current uid. Zero keeps allOrLatest true;
                    // any other value sets it false, and the timestamp is passed to
                    // uploadContacts2.
                    long contactsLatestUpdateTimestamp = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getContactsLatestUpdateTimestamp(AccountManager.getInstance().getUid());
                    boolean allOrLatest = true;
                    if (contactsLatestUpdateTimestamp != 0) {
                        allOrLatest = false;
                    }
                    StringBuilder sb = new StringBuilder("FindContactsActivity :: run() timeStamp: ");
                    sb.append(contactsLatestUpdateTimestamp);
                    sb.append(" allOrLatest = ");
                    sb.append(allOrLatest);
                    // Result codes: 1 builds the list from objParam, 2 falls back to
                    // loadRecommendContacts, 8 shows the permission-refused state, and 3 or any
                    // other code does nothing.
                    RecommendPresenter.getInstance().uploadContacts2(allOrLatest, contactsLatestUpdateTimestamp, new AsyncActionCallback() {
                        public final void onResult(final int i, final Object objParam) {
                            Runnable runnable;
                            new StringBuilder("FindContactsActivity :: uploadContacts onResult() params: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                            if (i == 1) {
                                new StringBuilder("FindContactsActivity :: uploadContacts onResult() RESULT_OK: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                                runnable = new Runnable() {
                                    public final void run() {
                                        // A null objParam on success skips this block and falls
                                        // back to loadRecommendContacts at its end.
                                        if (!(objParam == null)) {
                                            recommendContacts = (List) objParam;
                                            // The header row is added before the contacts and
                                            // removed again when the response is empty or no
                                            // contact is added after it.
                                            final RecContactBO header = new RecContactBO();
                                            header.viewType = 0;
                                            header.hint = getString(R.string.contact_friends_on_cheez);
                                            mContactList.add(header);
                                            if (recommendContacts == null || recommendContacts.size() == 0) {
                                                mContactList.remove(header);
                                            } else {
                                                // Keys are recorded for every contact in the
                                                // response, including those skipped as already
                                                // present, so the invite filter excludes them too.
                                                // Example: name A with formatted phone P gives the
                                                // key AP.
                                                mContactKeys = new HashMap();
                                                int i = 0;
                                                for (RecContactBO contact : recommendContacts) {
                                                    // A contact already keyed by uid is not added again,
                                                    // so building the list a second time does not
                                                    // duplicate rows.
                                                    if (!uidToContact.containsKey(contact.uid)) {
                                                        contact.viewType = 1;
                                                        mContactList.add(contact);
                                                        uidToContact.put(contact.uid, contact);
                                                        i++;
                                                    }
                                                    if (i == 0) {
                                                        mContactList.remove(header);
                                                    }
                                                    mContactKeys.put(contact.contactName + ContactsManager.formatWithCountryCode(contact.countryCode, contact.phone), 0);
                                                }
                                                // The count of recommended rows added in this pass,
                                                // later reported by onDestroy.
                                                adapter.selectedPosition = i;
                                                ContactsFriendsActivity.this.hideLoading();
                                            }
                                            StringBuilder sb = new StringBuilder("FindContactsActivity :: handleRecommendContactsOnUI() params: mContactList = [");
                                            sb.append(mContactList.size());
                                            sb.append("]");
                                            adapter.notifyDataSetChanged();
                                            // The first invite page is requested only after
                                            // mContactKeys is filled, so its filter can use it.
                                            // The callback hides loading and shows the empty state
                                            // if no row was added at all.
                                            loadInviteContacts(true, new AsyncActionCallback() {
                                                public final void onResult(int i, Object obj) {
                                                    new StringBuilder("FindContactsActivity :: getInviteContacts onResult() params: result = [").append(i).append("], objParam = [").append(obj).append("]");
                                                    MainThreadHandler.post(new Runnable() {
                                                        public final void run() {
                                                            ContactsFriendsActivity.this.hideLoading();
                                                            if (mContactList.size() == 0) {
                                                                ContactsFriendsActivity.this.showEmptyState();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            return;
                                        }
                                        ContactsFriendsActivity.this.loadRecommendContacts();
                                    }
                                };
                            } else if (i == 2) {
                                new StringBuilder("FindContactsActivity :: uploadContacts onResult() RESULT_FAILED: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                                runnable = new Runnable() {
                                    public final void run() {
                                        ContactsFriendsActivity.this.loadRecommendContacts();
                                    }
                                };
                            } else if (i == 3) {
                                new StringBuilder("FindContactsActivity :: uploadContacts onResult() RESULT_LOADING: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                                // Code 3 leaves the loading state as it is.
                                return;
                            } else if (i != 8) {
                                return;
                            } else {
                                // showEmptyState hides the no-permission layout and
                                // setNoPermissionState then shows it again, so both the empty and
                                // no-permission layouts end up visible and the list hidden.
                                new StringBuilder("FindContactsActivity :: uploadContacts onResult() RESULT_PERMISSION_REFUSE: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                                runnable = new Runnable() {
                                    public final void run() {
                                        ContactsFriendsActivity.this.showEmptyState();
                                        ContactsFriendsActivity.this.setNoPermissionState(true);
                                    }
                                };
                            }
                            MainThreadHandler.post(runnable);
                        }
                    });
                }
            });
            return;
        }
        // When no sync is needed, recommended contacts are loaded directly.
        loadRecommendContacts();
    }

    /**
     * Example: inviteState 0 with isFirstInvoke false (a scroll before the first page) does
     * nothing. inviteState 1 with false starts a fetch and sets the state to 3 until
     * InviteContactsResultTask sets it back to 1.
     */
    final void loadInviteContacts(boolean isFirstInvoke, AsyncActionCallback callback) {
        new StringBuilder("FindContactsActivity :: getInviteContacts() params: isFirstInvoke = [").append(isFirstInvoke).append("]");
        // Skip while a page is loading; later pages load only after the first one was requested.
        if (this.inviteState != 3) {
            if (isFirstInvoke || this.inviteState != 0) {
                this.inviteState = 3;
                BackgroundThreadPool.execute(new InviteContactsRunnable(this, isFirstInvoke, callback));
            }
        }
    }

    /**
     * Loads recommended contacts through RecommendPresenter. On code 1 it builds the list as the
     * sync path does and loads the first invite page; code 2 shows a connection-failure toast and
     * the empty layout, code 3 only hides loading, and other codes are ignored.
     */
    private void loadRecommendContacts() {
        RecommendPresenter.getInstance().loadRecContacts(new AsyncActionCallback() {
            public final void onResult(int i, final Object objParam) {
                Runnable runnable;
                new StringBuilder("FindContactsActivity :: getRecommendContacts onResult() params: result = [").append(i).append("], objParam = [").append(objParam).append("]");
                if (i == 1) {
                    runnable = new Runnable() {
                        public final void run() {
                            // Unlike the sync path, a null objParam here is treated like an empty
                            // list: the header is added and removed, and invite loading still goes
                            // ahead.
                            recommendContacts = (List) objParam;
                            final RecContactBO header = new RecContactBO();
                            header.viewType = 0;
                            header.hint = getString(R.string.contact_friends_on_cheez);
                            mContactList.add(header);
                            if (recommendContacts == null || recommendContacts.size() == 0) {
                                mContactList.remove(header);
                            } else {
                                // Same key format as in the sync path, so invite rows for these
                                // contacts are filtered out.
                                mContactKeys = new HashMap();
                                int i = 0;
                                for (RecContactBO contact : recommendContacts) {
                                    if (!uidToContact.containsKey(contact.uid)) {
                                        contact.viewType = 1;
                                        mContactList.add(contact);
                                        uidToContact.put(contact.uid, contact);
                                        i++;
                                    }
                                    if (i == 0) {
                                        mContactList.remove(header);
                                    }
                                    mContactKeys.put(contact.contactName + ContactsManager.formatWithCountryCode(contact.countryCode, contact.phone), 0);
                                }
                                adapter.selectedPosition = i;
                                ContactsFriendsActivity.this.hideLoading();
                            }
                            StringBuilder sb = new StringBuilder("FindContactsActivity :: handleRecommendContactsOnUI() params: mContactList = [");
                            sb.append(mContactList.size());
                            sb.append("]");
                            adapter.notifyDataSetChanged();
                            // Requested even when no recommended contact arrived, so the invite
                            // section still loads.
                            loadInviteContacts(true, new AsyncActionCallback() {
                                public final void onResult(int i, Object obj) {
                                    new StringBuilder("FindContactsActivity :: getInviteContacts onResult() params: result = [").append(i).append("], objParam = [").append(obj).append("]");
                                    MainThreadHandler.post(new Runnable() {
                                        public final void run() {
                                            ContactsFriendsActivity.this.hideLoading();
                                            if (mContactList.size() == 0) {
                                                ContactsFriendsActivity.this.showEmptyState();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                } else if (i == 2) {
                    runnable = new Runnable() {
                        public final void run() {
                            ContactsFriendsActivity.this.showToast(R.string.connect_failure);
                            ContactsFriendsActivity.this.showEmptyState();
                        }
                    };
                } else if (i != 3) {
                    return;
                } else {
                    runnable = new Runnable() {
                        public final void run() {
                            ContactsFriendsActivity.this.hideLoading();
                        }
                    };
                }
                // Every handled code touches views, so each runnable is posted to the main thread.
                MainThreadHandler.post(runnable);
            }
        });
    }
}
