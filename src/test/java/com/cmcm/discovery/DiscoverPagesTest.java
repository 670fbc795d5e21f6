/*
 * Drives the discover page (SearchActivity) and the pages it opens against one StandInServer per
 * class, whose listed tables are emptied before each test. Each test seeds rows, signs a user in,
 * builds an activity directly or from the intent a previous activity recorded, and polls with
 * waitFor until the expected texts show. The read helpers scroll a RecyclerView to each adapter
 * position, idle the main looper so the row is bound, and collect the shown texts under that row.
 * The tests cover the H5 game list and its play counter, the banner and sections with the Top 50
 * ranking, the games and battles rows, the New section's details, a category, a banner's tag page
 * and a topic's campaign page.
 */
package com.cmcm.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.discovery.activity.GameListActivity;
import com.cmcm.discovery.activity.GameWebViewActivity;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** The discover page and the pages it opens: the H5 games, a section's details, a topic's campaign, a category. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverPagesTest {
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

    /** Each test starts from an empty store (the server is the class's). */
    @Before
    public void emptyStore() {
        // Only these tables are cleared, so rows in any other table, such as "files" written by
        // the battles test, stay for the rest of the class.
        for (String table : new String[]{"accounts", "videos", "likes", "activities", "banners", "h5_games", "video_flags", "battles"}) {
            server.store.table(table).clear();
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Up to 80 rounds, each 100 ms of main-looper time plus 100 ms of real sleep, about 8 s of
     * real time, and it returns early once done holds. The final assert calls done once more, so a
     * late success still passes and a failure reports what.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The texts of the shown views with this id, in layout order. */
    static List<String> texts(View view, int id) {
        // Returns a new list each call, filled by a depth-first walk, so the order follows the
        // view tree; it is empty when no shown view has the id.
        List<String> into = new ArrayList<>();
        collect(view, id, into);
        return into;
    }

    private static void collect(View view, int id, List<String> into) {
        // A matching view's children are not searched, and the match is cast to TextView, so the
        // id must belong to a TextView. isShown also requires every ancestor to be visible, so
        // rows hidden by a parent are skipped.
        if (view.getId() == id && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    /**
     * Two games are stored with play_num as strings; optInt reads a numeric string as a number, so
     * "4" counts as 4. Opening Snake must raise its count to 5, a volume key must leave it at 5,
     * and the back button must bring it to 4 and finish the page.
     */
    @Test
    public void h5GameOpensAndClosesInItsOwnProcess() throws Exception {
        server.store.insert("h5_games", new JSONObject().put("id", "g1").put("introduction", "Snake")
                .put("content", "http://127.0.0.1:1/snake.html").put("img", "").put("play_num", "4"));
        server.store.insert("h5_games", new JSONObject().put("id", "g2").put("introduction", "Tetris")
                .put("content", "http://127.0.0.1:1/tetris.html").put("img", "").put("play_num", "0"));

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        GameListActivity.start(home);
        GameListActivity list = Robolectric.buildActivity(GameListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View grid = list.findViewById(R.id.game_recyclerView);
        // Waits until both names are bound, then checks that they appear in store order.
        waitFor("the server's games show", () -> texts(grid, R.id.game_name).size() == 2);
        assertEquals(List.of("Snake", "Tetris"), texts(grid, R.id.game_name));

        com.cmcm.Finger.check(list);
        // findViewById returns the first match in tree order, here the Snake cell, and its parent
        // is the cell that is pressed.
        com.cmcm.Finger.press((View) list.findViewById(R.id.game_name).getParent());
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), open.getComponent().getClassName());
        // Reads the process named for the game activity in the manifest; the assertion needs it to
        // differ from the application's process name.
        ActivityInfo info = list.getPackageManager().getActivityInfo(open.getComponent(), 0);
        assertNotEquals("the game runs in a process of its own: its exit on close leaves the app running",
                list.getApplicationInfo().processName, info.processName);
        GameWebViewActivity game = Robolectric.buildActivity(GameWebViewActivity.class, open).setup().get();
        // The test keeps the stored JSONObject itself, so the waits below succeed only if the
        // server updates that same object in place.
        JSONObject snake = server.store.first("h5_games", g -> "g1".equals(g.optString("id")));
        // Opening the game takes Snake from the stored 4 to 5.
        waitFor("one more plays", () -> snake.optInt("play_num") == 5);
        com.cmcm.Finger.check(game);

        // a volume key is no leaving: the play still counts
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        // One second of looper and real time gives any count change from the key event time to
        // land before the check that it is still 5.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(5, snake.optInt("play_num"));

        // its back button closes it (its onDestroy then ends that process, which Robolectric can't run apart from
        // the test's: the test stops at the close)
        com.cmcm.Finger.press(game.findViewById(R.id.back_view));
        // Leaving through back takes the count from 5 back to 4.
        waitFor("the player left", () -> snake.optInt("play_num") == 4);
        assertTrue(game.isFinishing());
    }

    /**
     * Adds a server account whose token is "tok" plus uid and sets the same uid and token on the
     * client, so signIn("9601") pairs uid 9601 with tok9601 on both sides.
     */
    static void signIn(String uid) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", "Me"));
        com.cmcm.user.account.AccountInfo me = new com.cmcm.user.account.AccountInfo();
        me.uid = uid;
        me.nickName = "Me";
        me.loginType.value = 104;
        com.cmcm.user.account.AccountManager.getInstance().setAccountInfo(me);
        com.cmcm.user.account.SessionManager.getInstance().setToken("tok" + uid);
    }

    /** A published video ("videos" as the publish route keeps them), liked by likes users. */
    static void video(String feedId, String uid, String title, long addTime, String activity, int likes) throws Exception {
        // The row follows the fields the test uses for a published video; likes adds that many
        // "likes" rows with uids fan0, fan1 and so on, so video("f2", ..., 3) gives f2 three likes
        // from fan0 to fan2.
        JSONObject row = new JSONObject().put("feed_id", feedId).put("vid", "v" + feedId).put("uid", uid).put("title", title)
                .put("video_url", "http://127.0.0.1:1/" + feedId + ".mp4").put("image_url", "").put("add_time", addTime);
        // A null activity leaves the key out rather than storing JSON null, so such a video
        // belongs to no topic.
        if (activity != null) {
            row.put("activity", activity);
        }
        server.store.insert("videos", row);
        for (int i = 0; i < likes; i++) {
            server.store.insert("likes", new JSONObject().put("feed_id", feedId).put("uid", "fan" + i));
        }
    }

    /** The non-empty texts with this id of every row of the list, scrolled to one by one. */
    static List<String> rows(android.support.v7.widget.RecyclerView list, int id) {
        List<String> shown = new ArrayList<>();
        // Visits every adapter position in order. Each scroll is followed by an idle so the row
        // gets bound, and a position that still has no holder is skipped. Texts keep position
        // order, and within a row they keep layout order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v7.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) {
                shown.addAll(shownTexts(row.itemView, id));
            }
        }
        return shown;
    }

    static List<String> shownTexts(View root, int id) {
        List<String> shown = texts(root, id);
        // Drops empty texts, so bound but unfilled labels such as a blank ranking badge are not
        // counted.
        shown.removeIf(String::isEmpty);
        return shown;
    }

    /**
     * The discover page must show the banner header and then three sections in the order Top 50,
     * New and Summer, where Summer is the title of activity a1. Opening Top 50 must list all four
     * videos with ranking labels on the first three only.
     */
    @Test
    public void discoverPageShowsTheBannerAndTheServersSections() throws Exception {
        signIn("9601");
        server.store.insert("accounts", new JSONObject().put("uid", "9602").put("nickname", "Uma"));
        server.store.insert("activities", new JSONObject().put("id", "a1").put("title", "Summer").put("num", 1).put("uid", "9602"));
        // Four videos by 9602 with add_time 100 to 400 and 0, 3, 2 and 1 likes; only f1 is in
        // topic a1.
        video("f1", "9602", "Beach", 100, "a1", 0);
        video("f2", "9602", "Sunset", 200, null, 3);
        video("f3", "9602", "Snow", 300, null, 2);
        video("f4", "9602", "Rain", 400, null, 1);
        server.store.insert("banners", new JSONObject().put("sub_type", "1").put("content", "http://127.0.0.1:1/event").put("img", ""));

        com.cmcm.user.SearchActivity screen = Robolectric.buildActivity(com.cmcm.user.SearchActivity.class).setup().get();
        View page = screen.findViewById(R.id.discover_recyclerView);
        android.support.v7.widget.RecyclerView list = ((com.cmcm.recyclelibrary.RefreshRecyclerView) page).recyclerView;
        // Scrolls to position 0 on every poll and waits until that position holds the adapter's
        // HeaderViewHolder, meaning the banner heads the list.
        waitFor("the banner heads the page", () -> {
            list.scrollToPosition(0);
            return list.findViewHolderForAdapterPosition(0) instanceof com.cmcm.user.adapter.DiscoveryListAdapter.HeaderViewHolder;
        });
        waitFor("the sections show", () -> rows(list, R.id.discovery_title_left).size() == 3);
        assertEquals(List.of("Top 50", "New", "Summer"), rows(list, R.id.discovery_title_left));
        // Returns to the top after rows scrolled through the whole list, so position 1 has a bound
        // holder when it is read below.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        com.cmcm.Finger.check(screen);

        // Top 50: the most liked first, a badge on the first three, each a cover
        View top = list.findViewHolderForAdapterPosition(1).itemView;
        // Position 1, just under the header, must be the Top 50 section; pressing its title
        // container opens the details page built next.
        assertEquals(List.of("Top 50"), texts(top, R.id.discovery_title_left));
        com.cmcm.Finger.press(top.findViewById(R.id.discovery_title_container));
        Activity details = Robolectric.buildActivity(com.cmcm.user.discovery.DiscoveryDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView cells =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) details.findViewById(R.id.details_list_refreshRecyclerView)).recyclerView;
        // There are four items but only three ranking texts: rows removes empty labels, so exactly
        // the first three rows carry a rank.
        waitFor("the four videos show, ranked", () -> cells.getAdapter() != null && cells.getAdapter().getItemCount() == 4
                && rows(cells, R.id.ranking).size() == 3);
        assertEquals(List.of("No. 1", "No. 2", "No. 3"), rows(cells, R.id.ranking));
        com.cmcm.Finger.check(details);
    }

    @Test
    public void discoverPageShowsFiveGamesAndItsGamesRowOpensTheGameList() throws Exception {
        signIn("9641");
        for (String name : new String[]{"Snake", "Tetris", "Chess", "Pong", "Golf"}) {
            server.store.insert("h5_games", new JSONObject().put("id", name).put("introduction", name)
                    .put("content", "http://127.0.0.1:1/" + name + ".html").put("img", "").put("play_num", "0"));
        }

        com.cmcm.user.SearchActivity screen = Robolectric.buildActivity(com.cmcm.user.SearchActivity.class).setup().get();
        android.support.v7.widget.RecyclerView sections =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) screen.findViewById(R.id.discover_recyclerView)).recyclerView;
        // The five games are stored in this order and must appear in the same order inside the
        // discover page's games row.
        waitFor("the games show", () -> rows(sections, R.id.game_name).size() == 5);
        assertEquals(List.of("Snake", "Tetris", "Chess", "Pong", "Golf"), rows(sections, R.id.game_name));
        com.cmcm.Finger.check(screen);
        // Pressing the Games title must start GameListActivity; the intent is only checked, and no
        // activity is built from it.
        com.cmcm.Finger.press(titleRow(sections, "Games"));
        assertEquals(GameListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts the rows whose search_battle_img1 ImageView holds a drawable. A row without a holder,
     * or without that view, adds 0; each position is scrolled to and idled first so its image can
     * bind.
     */
    static int covers(android.support.v7.widget.RecyclerView list) {
        int covers = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v7.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            View cover = row == null ? null : row.itemView.findViewById(R.id.search_battle_img1);
            covers += cover != null && ((android.widget.ImageView) cover).getDrawable() != null ? 1 : 0;
        }
        return covers;
    }

    /** The section title's row, scrolled to, as a user presses it. */
    static View titleRow(android.support.v7.widget.RecyclerView sections, String title) {
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            sections.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = sections.findViewHolderForAdapterPosition(i).itemView;
            if (texts(row, R.id.discovery_title_left).contains(title)) {
                return row.findViewById(R.id.discovery_title_container);
            }
        }
        return null;
    }

    /**
     * Two battles by the signed-in user each get a video on their first side whose cover is an
     * image served from the "files" table. The discover page must list both battle titles with
     * their covers, and the Battles title must open BattleActivity.
     */
    @Test
    public void discoverPageListsTheBattlesAndItsTitleOpensTheBattleList() throws Exception {
        signIn("9651");
        // Sets up the application's image loader for this test, because the wait below requires
        // the cover ImageViews to have drawables.
        com.cmcm.BloodEyeApplication.initImageLoader(org.robolectric.RuntimeEnvironment.getApplication());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 × 8 RGB PNG written with ImageIO is stored as base64 under the name cover.png; each
        // battle video's image_url points at that name on the server.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        server.store.insert("files", new JSONObject().put("name", "cover.png").put("data", java.util.Base64.getEncoder().encodeToString(png.toByteArray())));
        // two battles, each with a video published to its first side (its cover shows on the battle's card)
        for (String[] battle : new String[][]{{"b1", "Tea or coffee?"}, {"b2", "Sea or hills?"}}) {
            server.store.insert("battles", new JSONObject().put("id", battle[0]).put("uid", "9651").put("title", battle[1])
                    .put("a", "Yes").put("b", "No"));
            video("f" + battle[0], "9651", battle[1], 100, null, 0);
            // first returns the stored row, so put changes it in place. The video gets tid equal
            // to the battle id and option_id equal to that id plus "a", for example "b1a", tying
            // it to the battle's first side.
            server.store.first("videos", v -> v.optString("feed_id").equals("f" + battle[0])).put("tid", battle[0])
                    .put("option_id", battle[0] + "a").put("image_url", System.getProperty("shorts.server.url") + "/file?name=cover.png");
        }

        com.cmcm.user.SearchActivity screen = Robolectric.buildActivity(com.cmcm.user.SearchActivity.class).setup().get();
        android.support.v7.widget.RecyclerView sections =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) screen.findViewById(R.id.discover_recyclerView)).recyclerView;
        waitFor("the battles show with their covers", () -> rows(sections, R.id.search_battle_txt).size() == 2 && covers(sections) == 2);
        // Neither battle has a time field and both videos have add_time 100, so this expects b2,
        // stored second, to be listed before b1.
        assertEquals("the newest first", List.of("Sea or hills?", "Tea or coffee?"), rows(sections, R.id.search_battle_txt));
        com.cmcm.Finger.check(screen);
        com.cmcm.Finger.press(titleRow(sections, "Battles"));
        assertEquals(com.cmcm.user.discovery.BattleActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newSectionsMoreListsTheNewestVideos() throws Exception {
        signIn("9631");
        server.store.insert("accounts", new JSONObject().put("uid", "9632").put("nickname", "Uma"));
        // f31 is older with 2 likes and f32 is newer with 1, so newest first gives the like texts
        // ["1", "2"].
        video("f31", "9632", "Beach", 100, null, 2);
        video("f32", "9632", "Sunset", 200, null, 1);

        // the "New" section's title row of the discover page, as a user presses it
        com.cmcm.user.SearchActivity screen = Robolectric.buildActivity(com.cmcm.user.SearchActivity.class).setup().get();
        android.support.v7.widget.RecyclerView sections =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) screen.findViewById(R.id.discover_recyclerView)).recyclerView;
        waitFor("the sections show", () -> rows(sections, R.id.discovery_title_left).contains("New"));
        // Same search as titleRow, written out inline: the loop stops at the first row whose title
        // is New, right after pressing its title container.
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            sections.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = sections.findViewHolderForAdapterPosition(i).itemView;
            if (texts(row, R.id.discovery_title_left).contains("New")) {
                com.cmcm.Finger.press(row.findViewById(R.id.discovery_title_container));
                break;
            }
        }
        Activity details = Robolectric.buildActivity(com.cmcm.user.discovery.DiscoveryDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView list =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) details.findViewById(R.id.details_list_refreshRecyclerView)).recyclerView;
        // the newest first, each with its likes
        waitFor("the videos show", () -> rows(list, R.id.like_count_tv).size() == 2);
        assertEquals(List.of("1", "2"), rows(list, R.id.like_count_tv));
        com.cmcm.Finger.check(details);
    }

    /** Every non-empty text shown in the rows of the list. */
    static List<String> allRowTexts(android.support.v7.widget.RecyclerView list) {
        // Like rows, but it collects every shown non-empty TextView text in each bound row,
        // whatever its id; positions without a holder are skipped.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v7.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) {
                allTexts(row.itemView, shown);
            }
        }
        return shown;
    }

    private static void allTexts(View view, List<String> into) {
        // A TextView, including a subclass such as Button, is a leaf here: its own text is added
        // when non-empty and shown, and other groups are walked child by child.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                allTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Only f11 carries the flag "fun", so the category page opened for "fun" must show its owner
     * Uma and must not show Vic, the owner of f12.
     */
    @Test
    public void categoryPageListsItsVideos() throws Exception {
        signIn("9611");
        server.store.insert("accounts", new JSONObject().put("uid", "9612").put("nickname", "Uma"));
        server.store.insert("accounts", new JSONObject().put("uid", "9613").put("nickname", "Vic"));
        video("f11", "9612", "Beach", 100, null, 0);
        video("f12", "9613", "Sunset", 200, null, 0);
        server.store.first("videos", v -> "f11".equals(v.optString("feed_id"))).put("flag", "fun");

        // as a category of the discover page opens it
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cmcm.user.VideoTagActivity.class)
                .putExtra("custom_tag", "fun").putExtra(com.cmcm.user.VideoTagActivity.EXTRA_TAG_TITLE, "fun")
                .putExtra("custom_tag_title", "Fun");
        // The page is built directly from an intent holding the category extras, the same way the
        // discover page's category opens it.
        Activity page = Robolectric.buildActivity(com.cmcm.user.VideoTagActivity.class, open).setup().get();
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.recycler_view);
        waitFor("the category's video shows, by its owner", () -> allRowTexts(list).contains("Uma"));
        // The negative check runs only after the wait has seen Uma, so the list has already loaded
        // when Vic is looked for.
        assertTrue("only the category's", !allRowTexts(list).contains("Vic"));
        com.cmcm.Finger.check(page);
    }

    @Test
    public void bannersTagPageListsTheTaggedVideos() throws Exception {
        signIn("9641");
        server.store.insert("accounts", new JSONObject().put("uid", "9642").put("nickname", "Uma"));
        server.store.insert("accounts", new JSONObject().put("uid", "9643").put("nickname", "Vic"));
        video("f41", "9642", "Beach", 100, null, 0);
        video("f42", "9643", "Snow", 200, null, 0);
        // the tags the two videos were published with
        server.store.first("videos", v -> "f41".equals(v.optString("feed_id"))).put("tag_name", "#Summer Fun,#sea");
        server.store.first("videos", v -> "f42".equals(v.optString("feed_id"))).put("tag_name", "#winter");
        server.store.insert("banners", new JSONObject().put("sub_type", "1").put("content", "#summer fun").put("img", ""));

        // the discover page's banner, as a user presses it
        com.cmcm.user.SearchActivity screen = Robolectric.buildActivity(com.cmcm.user.SearchActivity.class).setup().get();
        android.support.v7.widget.RecyclerView sections =
                ((com.cmcm.recyclelibrary.RefreshRecyclerView) screen.findViewById(R.id.discover_recyclerView)).recyclerView;
        // Waits for the header at position 0 and for the flowBanner's first child to have a banner
        // view in it.
        waitFor("the banner shows", () -> {
            sections.scrollToPosition(0);
            android.support.v7.widget.RecyclerView.ViewHolder head = sections.findViewHolderForAdapterPosition(0);
            return head instanceof com.cmcm.user.adapter.DiscoveryListAdapter.HeaderViewHolder
                    && ((ViewGroup) ((ViewGroup) head.itemView.findViewById(R.id.flowBanner)).getChildAt(0)).getChildCount() > 0;
        });
        // The pressed banner is the first child of the flowBanner's first child, the same view
        // whose presence the wait checked.
        View banner = ((ViewGroup) ((ViewGroup) sections.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.flowBanner)).getChildAt(0)).getChildAt(0);
        com.cmcm.Finger.press(banner);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.cmcm.user.VideoTagActivity.class.getName(), open.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(com.cmcm.user.VideoTagActivity.class, open).setup().get();
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.recycler_view);
        waitFor("the tagged video shows, by its owner", () -> allRowTexts(list).contains("Uma"));
        assertTrue("only the tagged ones", !allRowTexts(list).contains("Vic"));
        com.cmcm.Finger.check(page);
    }

    @Test
    public void campaignPageListsTheTopicsVideos() throws Exception {
        signIn("9621");
        server.store.insert("accounts", new JSONObject().put("uid", "9622").put("nickname", "Uma"));
        server.store.insert("accounts", new JSONObject().put("uid", "9623").put("nickname", "Vic"));
        // Topic a21 holds only f21 by Uma; f22 is stored without an activity, so it is in no
        // topic.
        server.store.insert("activities", new JSONObject().put("id", "a21").put("title", "Summer").put("num", 1).put("uid", "9622"));
        video("f21", "9622", "Beach", 100, "a21", 0);
        video("f22", "9623", "Snow", 200, null, 0);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // startFromPage only records the intent on home; the campaign activity is built from it on
        // the next line.
        com.cmcm.user.VideoFunctionActivity.startFromPage(home, "a21");
        Activity page = Robolectric.buildActivity(com.cmcm.user.VideoFunctionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView list = page.findViewById(R.id.recycler_view);
        TextView title = page.findViewById(R.id.title_text);
        waitFor("the topic's title shows", () -> "Summer".equals(title.getText().toString()));
        // its header card and the topic's one video (the other video is in no topic)
        assertEquals(2, list.getAdapter().getItemCount());
        com.cmcm.Finger.check(page);
    }
}
