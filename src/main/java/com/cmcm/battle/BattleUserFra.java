/*
 * Shows a paged list of the users who picked one option of a battle, with a header drawn for side
 * A or side B. onCreate reads the battle id, option id and side from the arguments, and
 * onCreateView builds the views and a recycler that loads more at the bottom, then asks for the
 * first page. loadUsers sends a BattleUserMsg for the current page through HttpManager. Its
 * callback runs on the main thread, appends the users to the adapter and moves to the next page.
 * The shared loading flag lets only one request run at a time, whether it comes from the first
 * load, retry or load-more.
 */
package com.cmcm.battle;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.battle.message.BattleUserMsg;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.util.List;

public class BattleUserFra extends BaseFra implements View.OnClickListener {

   private View rootView;

   private TextView titleView;

   private RefreshRecyclerView refreshRecyclerView;

   private RecyclerView recyclerView;

   private BattleUserAdapter adapter;

   private LinearLayoutManager layoutManager;

   private View emptyView;

   private NoNetViewPresenter noNetPresenter;

   /**
    * One-based page to request next. It only advances after a successful, non-empty response, so a
    * failed or empty page is asked for again on the next load.
    */
   private int page = 1;

   private String battleId;

   private String optionId;

   private String type;

   /**
    * True from the moment loadUsers sends a request until its callback runs on the main thread.
    * The load-more listener reports it to the recycler library.
    */
   boolean loading = false;

   private String title;

   /**
    * Packs the values into the fragment's argument Bundle so they come back when the fragment is
    * recreated. The keys must match the ones read in onCreate.
    */
   public static BattleUserFra newInstance(String tid, String optionId, int height,
      String type, String title) {
      BattleUserFra fragment = new BattleUserFra();
      Bundle bundle = new Bundle();
      bundle.putString("tid", tid);
      bundle.putString("option_id", optionId);
      bundle.putInt("height", height);
      bundle.putString("type", type);
      bundle.putString("title", title);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         battleId = getArguments().getString("tid", "");
         optionId = getArguments().getString("option_id", "");
         // Any type other than "a", including a missing one, is drawn as side B below.
         type = getArguments().getString("type", "a");
         title = getArguments().getString("title", "");
      }
   }

   @Nullable @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable
   Bundle bundle) {
      rootView = inflater.inflate(R.layout.fra_battle_user, null);
      rootView.findViewById(R.id.battle_user_empty).setOnClickListener(this);
      rootView.findViewById(R.id.battle_user_list_close).setOnClickListener(this);
      titleView = (TextView) rootView.findViewById(R.id.battle_user_title);
      // Example: with type "a" the header gets the A background and "A" in the title string, while
      // "b" or any other value gets the B background and "B".
      titleView.setBackgroundResource(
          "a".equals(type) ? R.drawable.battle_list_a_bg : R.drawable.battle_list_b_bg);
      titleView.setText(act.getResources()
          .getString(R.string.battle_user_title, "a".equals(type) ? "A" : "B"));
      emptyView = rootView.findViewById(R.id.battle_user_empty);
      // Error view for a list that has nothing loaded yet. Its retry button calls loadUsers, which
      // does nothing while a request is still pending.
      noNetPresenter = new NoNetViewPresenter(rootView.findViewById(R.id.cl_error));
      noNetPresenter.init();
      noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            loadUsers();
         }
      });
      refreshRecyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.battle_recycler);
      refreshRecyclerView.setNestedScrollingEnabled(true);
      refreshRecyclerView.setNestedScroll(true);
      adapter = new BattleUserAdapter(act, type, battleId);
      layoutManager = new LinearLayoutManager(getContext());
      RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
      // BOTTOM mode puts the rotating loader at the end of the list, and reaching it calls
      // onLoadMore.
      manager.mode = RecyclerMode.BOTTOM;
      RefreshRecyclerAdapterManager loadingManager =
          manager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
      loadingManager.onLoadMoreListener = new OnLoadMoreListener() {
         @Override public void onLoadMore() {
            loadUsers();
         }

         @Override public boolean isLoadingMore() {
            return loading;
         }
      };
      getContext();
      loadingManager.attachTo(refreshRecyclerView);
      recyclerView = refreshRecyclerView.recyclerView;
      RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
      // Turning off change animations stops rows from cross-fading each time notifyDataSetChanged
      // redraws them after a page is appended.
      if (itemAnimator instanceof SimpleItemAnimator) {
         ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
      }
      loadUsers();

      return rootView;
   }

   /**
    * Sends one request for the current page, or returns at once if one is already in flight.
    */
   final void loadUsers() {
      if (loading) {
         return;
      }
      loading = true;
      // The page number is sent as text, for example "1" on the first load.
      BattleUserMsg msg = new BattleUserMsg(battleId, optionId, page + "",
          new AsyncActionCallback() {
             @Override public void onResult(final int result, final Object obj) {
                // Posting to the main thread keeps the view updates and the reset of loading on
                // the thread that owns the views.
                MainThreadHandler.post(new Runnable() {
                   @Override public void run() {
                      // The flag is cleared before any early return, so an empty page cannot leave
                      // further loads blocked.
                      loading = false;
                      refreshRecyclerView.onRefreshComplete();
                      if (result == 1) {
                         noNetPresenter.hide();
                         refreshRecyclerView.setVisibility(View.VISIBLE);
                         List users = (List) obj;
                         // An empty or null page leaves the list and the page number as they are,
                         // so the next load-more asks for the same page.
                         if (users == null || users.isEmpty()) {
                            return;
                         }
                         // Example: if page 1 returns 20 users, they are added after the existing
                         // rows and the next request asks for page 2.
                         page++;
                         adapter.users.addAll(users);
                         adapter.notifyDataSetChanged();
                      } else if (adapter.users.isEmpty()) {
                         noNetPresenter.show();
                         refreshRecyclerView.setVisibility(View.GONE);
                      }
                   }
                });
             }
          });
      HttpManager.getInstance().add(msg);
   }

   @Override public void onClick(View v) {
      switch (v.getId()) {
         // Tapping the empty area and tapping the close button both fall through to the activity's
         // back action.
         case R.id.battle_user_empty:
         case R.id.battle_user_list_close:
            act.onBackPressed();
            break;
      }
   }
}
