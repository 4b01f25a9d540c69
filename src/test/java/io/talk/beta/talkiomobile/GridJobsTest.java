// Jobs 10-16 of issue 9: the users grid and its pages, filters, the zoom carousel, profiles, chat invitations both ways,
// the left menu's chat list.
package io.talk.beta.talkiomobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import backend.Backend;
import io.talk.beta.talkiomobile.adapters.AllUsersGridAdapter;
import io.talk.beta.talkiomobile.fragments.ChatFragment;
import io.talk.beta.talkiomobile.fragments.UserProfileFragment;
import io.talk.beta.talkiomobile.fragments.UsersGridFragment;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.views.GalleryPage;
import io.talk.beta.talkiomobile.views.GalleryVertical;
import io.talk.beta.talkiomobile.views.OnGalleryImageChangedEvent;
import us.feras.ecogallery.EcoGallery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GridJobsTest extends AppRun {

    /** A finger moving over the view from (x0,y0) to (x1,y1) in n steps of dt ms, then lifted after a pause. */
    static void drag(View v, float x0, float y0, float x1, float y1, int n, int dt) {
        // Every event shares down time t, and move i carries time t + i*dt, so n moves span n*dt
        // ms. For example, n=50 and dt=10 spread the moves over 500 ms and lift at 700 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= n; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * dt, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, 0));
        // With n=0 the loop is skipped, and the finger goes down and up at one spot 200 ms apart,
        // which loggedInDistanceAndHistory uses as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * dt + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Pull-to-refresh on the grid: from the top edge (down) or the bottom edge (up). */
    void pull(View v, boolean down) {
        // A pull during a page load would not start a new one, so it first waits for the app's
        // task list to empty.
        waitFor("no request in flight", () -> app.getRunningAsyncTask().isEmpty());
        // Starts at the view's centre and moves 700 px down for the top edge, or 700 px up for the
        // bottom edge, in 50 steps of 10 ms.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, d = down ? 700 : -700;
        drag(v, x, y, x, y + d, 50, 10);
        idle();
    }

    GridView grid() {
        return ((PullToRefreshGridView) activity.findViewById(R.id.users_grid)).getRefreshableView();
    }

    /** Save once no request is in flight (a page load would refuse the new query as "already in progress"). */
    void save() {
        waitFor("no request in flight", () -> app.getRunningAsyncTask().isEmpty());
        click(R.id.filter_save_tv);
    }

    List<Integer> gridIds() {
        List<Integer> r = new ArrayList<>();
        // Reads user ids in adapter order, which is the order the grid shows.
        for (int i = 0; i < gridCount(); i++) r.add(((UserOnGridGson) grid().getAdapter().getItem(i)).userId);
        return r;
    }

    View tile(int pos) {
        GridView g = grid();
        // setSelection scrolls the position into view. The GridView holds children only for
        // visible cells, so the child index is the position minus the first visible one; for
        // example, position 26 with 20 first visible gives child 6.
        g.setSelection(pos);
        idle();
        return g.getChildAt(pos - g.getFirstVisiblePosition());
    }

    void tapTile(int pos) {
        View t = tile(pos);
        // Fires the grid's item listener as a tap would, passing the adapter's id for that
        // position.
        grid().performItemClick(t, pos, grid().getAdapter().getItemId(pos));
        idle();
    }

    GalleryVertical gallery() {
        return activity.findViewById(R.id.galleryVertical);
    }

    /** A vertical fling on the zoom card, then the frames the screen draws while the card moves. */
    void swipe(boolean up) {
        GalleryVertical g = gallery();
        float x = g.getWidth() / 2f;
        // Drags 200 px in 5 steps of 10 ms: from y 300 to 100 for up, from 100 to 300 for down.
        drag(g, x, up ? 300 : 100, x, up ? 100 : 300, 5, 10);
        // Drawing the card's first child into an 8x8 bitmap twenty times, idling the looper
        // between frames, runs the movement the card performs while drawing, so the selection can
        // change.
        Canvas c = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ((ViewGroup) g).getChildAt(0).draw(c);
            idle();
        }
    }

    void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    Object content() {
        // The fragment in the main content frame; tests use it to tell the grid, profile and chat
        // screens apart.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Job 10: first page online first, offline dimmed; pulls at both edges add the next pages, no user twice. */
    @Test
    public void gridPagesAtBothEdges() throws Exception {
        // seed users matching the default filters (English speakers): online 1,2,3,6,8 then offline 5,7
        assertEquals(List.of(1, 2, 3, 6, 8, 5, 7), gridIds());
        // Position 0 is online, so its dimming overlay is hidden; position 5 is the first offline
        // user and shows the overlay.
        assertFalse(tile(0).findViewById(R.id.transparent_absent_view).isShown());
        assertTrue(tile(5).findViewById(R.id.transparent_absent_view).isShown());
        // Adds 25 anonymous sessions as online users. The counts below show the top pull adding 20
        // of them (7 + 20 = 27) and the bottom pull the other 5 (32).
        for (int i = 0; i < 25; i++) new Peer(backend.port()).session();
        pull(activity.findViewById(R.id.users_grid), true);
        waitFor("page 2", () -> gridCount() > 7);
        assertEquals(27, gridCount());
        // New users are added without reordering the first page's seven.
        assertEquals(List.of(1, 2, 3, 6, 8, 5, 7), gridIds().subList(0, 7));
        // Scrolling to the last tile puts the grid at its bottom edge, so the upward pull below
        // counts as a bottom pull.
        tile(26);
        pull(activity.findViewById(R.id.users_grid), false);
        waitFor("page 3", () -> gridCount() > 27);
        List<Integer> ids = gridIds();
        assertEquals(32, ids.size());
        // A set of the same size proves that no id repeats across pages.
        assertEquals(32, new HashSet<>(ids).size());
        int me = app.getSessionManager().getUserData().userId;
        // The app's own user never appears in the grid.
        assertFalse(ids.contains(me));
        assertFalse(ids.contains(4)); // Dawid speaks Polish only
    }

    /** Job 12 (+ job 10's zoom branch): a tile opens the card, swipes move, the last user loads a page, Close/Back. */
    @Test
    public void zoomCarousel() throws Exception {
        // Three extra sessions give the last loaded user a next page to load: 7 + 3 = 10.
        for (int i = 0; i < 3; i++) new Peer(backend.port()).session();
        tapTile(5);
        assertTrue(shown(R.id.user_zoom_view));
        // The card opens on the tapped position.
        assertEquals(5, gallery().getSelection());
        assertTrue(activity.findViewById(R.id.zoom_start_chat_btn).isSelected()); // Eve is offline
        swipe(true);
        assertEquals(6, gallery().getSelection());
        // Swiping up onto position 6, the last loaded user, starts the next page load.
        waitFor("next page at the last user", () -> gridCount() == 10);
        swipe(false);
        assertEquals(5, gallery().getSelection());
        swipe(false);
        assertEquals(4, gallery().getSelection());
        assertFalse(activity.findViewById(R.id.zoom_start_chat_btn).isSelected()); // Hugo is online
        click(R.id.close_zoom_screnn_btn);
        assertFalse(shown(R.id.user_zoom_view));
        assertTrue(shown(R.id.users_grid));
        tapTile(0);
        assertTrue(shown(R.id.user_zoom_view));
        // Back closes the card just as the Close button does.
        activity.onBackPressed();
        idle();
        assertFalse(shown(R.id.user_zoom_view));
    }

    /** A gallery laid out at an offset, with its listener dropped, then given its adapter: a swipe still moves it. */
    @Test
    public void galleryGetsAdapterAfterLayout() {
        GalleryVertical g = new GalleryVertical(activity);
        g.setOnGalleryImageChangedEvent(new OnGalleryImageChangedEvent() {
            public void galleryImageChangedEvent(int position) {}
            public void swipe(boolean enable) {}
            public void onLayoutFinished() {}
        });
        g.unregisterListeners();
        g.layout(0, 50, 320, 520);
        // The gallery sits at top 50, but its first child's top is relative to the gallery, so it
        // reads 0.
        assertEquals(0, g.getChildAt(0).getTop());
        // The adapter arrives only after layout and after the listener was unregistered; the drawn
        // frames must still move the selection.
        g.setGalleryAdapter(new AllUsersGridAdapter(activity));
        g.updateGallery(2);
        Canvas c = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) g.getChildAt(0).draw(c);
        assertEquals(1, g.getSelection());
    }

    /** A page drawn over an empty list, and a page whose list shrank below its user. */
    @Test
    public void galleryPageOnEmptyAndShrunkLists() {
        AllUsersGridAdapter a = new AllUsersGridAdapter(activity);
        GalleryPage p = new GalleryPage(activity, 320, 470);
        p.setBitmapSource(a);
        // The page points at index 6; clearing the users cache and refreshing the adapter then
        // empties the list under it.
        p.setCenterBitmapIndex(6);
        app.getGridUsersCache().clearUsers();
        a.refresh();
        p.dataChanged();
        // dataChanged must pull the index back into range, which for an empty list is 0.
        assertEquals(0, p.getCenterBitmapIndex());
        GalleryPage empty = new GalleryPage(activity, 320, 470);
        empty.setBitmapSource(new AllUsersGridAdapter(activity));
        // Drawing a page whose source has no users, after the cache was cleared above, must finish
        // without throwing.
        empty.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** Drags the age gallery item by item until it shows that age. */
    void setAge(int id, int age) {
        EcoGallery g = activity.findViewById(id);
        // Each pass drags one item width, left to raise the age or right to lower it, in 10 slow
        // steps of 300 ms. The 30-pass cap ends the loop if the target is never reached.
        for (int i = 0; i < 30 && age(id) != age; i++) {
            float w = g.getSelectedView().getWidth(), x = g.getWidth() / 2f, y = g.getHeight() / 2f;
            drag(g, x, y, age(id) < age ? x - w : x + w, y, 10, 300);
            idle();
        }
    }

    int age(int id) {
        // The gallery's items are Integer ages, so the selected item is cast directly.
        return (Integer) ((EcoGallery) activity.findViewById(id)).getSelectedItem();
    }

    void tapLang(String lang) {
        // Language boxes are found by their tag, the language code. Each call toggles the box.
        activity.findViewById(R.id.filter_languages_v).findViewWithTag(lang).performClick();
    }

    /** Job 11: the right menu's filters; Save loads a matching first page, Clear resets. */
    @Test
    public void filtersFromRightMenu() throws Exception {
        int me = app.getSessionManager().getUserData().userId;
        click(R.id.actionbar_filters_ibtn);
        assertTrue(shown(R.id.filter_save_tv));
        assertFalse(shown(R.id.settings_distance_gallery)); // distance is for logged-in users only
        click(R.id.gender_man_cb);
        click(R.id.gender_not_set_cb);
        click(R.id.gender_woman_cb); // the last gender stays on
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.gender_woman_cb)).isChecked());
        // English starts checked as the device's language, so these two taps leave Polish as the
        // only language.
        tapLang("pl");
        tapLang("en");
        // Raises to to 30 first; moving from past it to 35 drags to along, and lowering from to 20
        // then leaves the range 20 to 35.
        setAge(R.id.settings_age_to_gallery, 30);
        setAge(R.id.settings_age_from_gallery, 35);
        assertEquals(35, age(R.id.settings_age_to_gallery)); // "to" follows so that from <= to
        setAge(R.id.settings_age_from_gallery, 20);
        save();
        waitFor("filtered grid", () -> gridIds().equals(List.of(1, 7)));
        assertFalse(shown(R.id.filter_save_tv));
        // The saved filters reach the backend: age from 20, and men excluded as 0.
        assertEquals(Integer.valueOf(20), backend.user(me).filters.get("filter_age_from"));
        assertEquals(Integer.valueOf(0), backend.user(me).filters.get("filter_sex_male"));
        click(R.id.actionbar_filters_ibtn);
        click(R.id.gender_man_cb);
        click(R.id.gender_woman_cb); // unsaved: man only, until a resume restores the saved filters
        controller.pause().resume();
        idle();
        // The resume restored the saved genders: woman only, with the unsaved switch to man
        // discarded.
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.gender_woman_cb)).isChecked());
        assertFalse(((android.widget.Checkable) activity.findViewById(R.id.gender_man_cb)).isChecked());
        // Adds the status-required box on top of the saved filters; only user 1 has a status.
        click(R.id.properties_empty_status_ctv);
        save();
        waitFor("users with a status", () -> gridIds().equals(List.of(1)));
        click(R.id.actionbar_filters_ibtn);
        click(R.id.filter_clear_tv);
        // Clear resets the age range to 13 through 99.
        assertEquals(13, age(R.id.settings_age_from_gallery));
        assertEquals(99, age(R.id.settings_age_to_gallery));
        save();
        waitFor("full grid", () -> gridIds().equals(List.of(1, 2, 3, 6, 8, 5, 7)));
        click(R.id.actionbar_filters_ibtn);
        click(R.id.properties_anonymous_cb);
        save();
        // Checking the anonymous box drops users 8 and 5, the ones without a photo.
        waitFor("users with a photo", () -> gridIds().equals(List.of(1, 2, 3, 6, 7)));
    }

    /** Clear keeps only the device's language, whichever language alone was checked. */
    @Test
    public void clearFiltersKeepsDeviceLanguage() {
        click(R.id.actionbar_filters_ibtn);
        tapLang("de");
        tapLang("en");
        // English was unchecked by the second tap, so Clear must check it again; this shows it
        // restores the device language rather than keeping the current choice.
        click(R.id.filter_clear_tv);
        View v = activity.findViewById(R.id.filter_languages_v);
        assertFalse(((android.widget.Checkable) v.findViewWithTag("de")).isChecked());
        assertTrue(((android.widget.Checkable) v.findViewWithTag("en")).isChecked());
    }

    List<String> interests() {
        List<String> r = new ArrayList<>();
        // The interests are gathered from whatever TextViews the container holds, in child order.
        collect(activity.findViewById(R.id.user_profile_interests_container), r);
        return r;
    }

    static void collect(View v, List<String> r) {
        // Depth-first walk: a TextView, which includes its subclasses, adds its text; any other
        // ViewGroup is searched child by child.
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), r);
    }

    /** Job 13: "See profile" on the zoom card; interests page by page, then "no more results"; Back to the card. */
    @Test
    public void profileFromZoomCard() throws Exception {
        tapTile(0);
        click(R.id.see_user_profile);
        assertTrue(content() instanceof UserProfileFragment);
        assertEquals("Anna", text(R.id.user_profile_login_tv));
        assertEquals("24", text(R.id.user_profile_age_tv));
        assertTrue(shown(R.id.user_profile_female_iv));
        assertFalse(shown(R.id.user_profile_male_iv));
        assertFalse(shown(R.id.user_location_container_lr)); // not known from the grid
        waitFor("first page of interests", () -> interests().equals(List.of("Cats", "Board games")));
        PullToRefreshScrollView sv = activity.findViewById(R.id.user_profile_sv);
        // Scrolls the inner ScrollView to the bottom of its content, so the upward pull counts as
        // a bottom pull.
        sv.getRefreshableView().scrollTo(0, sv.getRefreshableView().getChildAt(0).getHeight());
        idle();
        pull(sv, false);
        waitFor("second page", () -> interests().equals(List.of("Cats", "Board games", "Mountains")));
        pull(sv, false);
        // A pull past the last page adds nothing and shows the no-more-results toast.
        waitFor("end of the list", () -> app.getString(R.string.no_more_results).equals(lastToast()));
        assertEquals(3, interests().size());
        activity.onBackPressed();
        idle();
        assertTrue(content() instanceof UsersGridFragment);
        // Back from the profile returns to the grid, with the zoom card still open.
        assertTrue(shown(R.id.user_zoom_view));
    }

    int me() {
        int me = app.getSessionManager().getUserData().userId;
        // Returns only once the backend sees the app's socket, since invitations and messages to
        // the app need a live connection.
        waitFor("the app's socket", () -> backend.online(me));
        return me;
    }

    /**
     * Every peer a test creates, all disconnected by stopPeers after the test.
     */
    final List<Peer> peers = new ArrayList<>();

    @After
    public void stopPeers() {
        for (Peer p : peers) p.disconnect();
    }

    Peer peer(String nick) throws Exception {
        Peer p = new Peer(backend.port());
        peers.add(p);
        p.session();
        // Seed accounts use the lowercased nick in both the login and the password. Session, login
        // and connect must run in this order, as openChat does in the game tests.
        p.login(nick.toLowerCase() + "@example.com", nick.toLowerCase() + "123");
        p.connect();
        return p;
    }

    ListView list(int id) {
        // The bookmarks button opens the left menu; two settles advance 1200 ms so its lists fill
        // before the view is returned.
        click(R.id.actionbar_bookmarks_ibtn);
        settle();
        settle();
        return activity.findViewById(id);
    }

    String rowText(ListView l, int pos, int id) {
        View row = l.getAdapter().getView(pos, null, l);
        TextView t = row.findViewById(id);
        // A hidden text view reads as an empty string, so an absent badge compares equal to "".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Job 14 (+ job 10's way home): "Chat" on the zoom card; an offline user gets a toast only. */
    @Test
    public void inviteFromZoomCard() throws Exception {
        int me = me();
        Peer bob = peer("Bob");
        tapTile(1);
        click(R.id.zoom_start_chat_btn);
        waitFor("the chat screen", () -> content() instanceof ChatFragment);
        // A pending chat towards user 2 exists at once, and the chat screen shows it with the text
        // field disabled.
        Backend.Chat c = backend.chatBetween(me, 2);
        assertEquals("pending", c.state);
        assertEquals(c.id, ((ChatFragment) content()).getChatId().intValue());
        assertEquals(me, bob.await("serverInvitation", 5000).getAsJsonObject("userData").get("userId").getAsInt());
        assertFalse(activity.findViewById(R.id.chat_text_et).isEnabled());
        ListView chats = list(R.id.side_menu_chats_lv);
        assertEquals(1, chats.getAdapter().getCount());
        assertEquals("Bob", rowText(chats, 0, R.id.contact_name_tv));
        click(R.id.sideMenuHeader);
        waitFor("home", () -> content() instanceof UsersGridFragment && gridCount() > 0);
        assertFalse(gridIds().contains(2)); // Bob is hidden while invited
        // The tile of user 5 is looked up by id, because hiding user 2 shifted the positions.
        tapTile(gridIds().indexOf(5));
        click(R.id.zoom_start_chat_btn);
        assertEquals(app.getString(R.string.grid_zoom_user_offline_msg), lastToast());
        idle();
        // The offline toast comes without any backend chat being created, and the grid stays on
        // screen.
        assertNull(backend.chatBetween(me, 5));
        assertTrue(content() instanceof UsersGridFragment);
    }

    /** Job 14 error path: statuses 3, 4 and 6 from "Start chat" on a profile show their reasons. */
    @Test
    public void inviteRefusalsShowReason() throws Exception {
        int me = me();
        // Reasons are indexed by the server's refusal status, so status 3 shows entry 3.
        String[] reasons = app.getResources().getStringArray(R.array.invitation_failed_reason);
        tapTile(0);
        click(R.id.see_user_profile);
        for (int st : new int[]{3, 4, 6}) {
            // The status the backend answers with when user 1 is invited; the profile stays open
            // between tries.
            backend.user(1).refuse = st;
            click(R.id.user_profile_start_chat_btn);
            waitFor("reason " + st, () -> reasons[st].equals(lastToast()));
        }
        assertNull(backend.chatBetween(me, 1));
        assertTrue(content() instanceof UserProfileFragment);
    }

    String popupNick() {
        // Returns null while the pop-up is hidden, so waits can compare it with a constant's
        // equals.
        return shown(R.id.incoming_invitation_container_rl) ? text(R.id.invitation_user_name_tv) : null;
    }

    /** Job 15: two invitations arrive; Bob's is refused in the pop-up, Anna's re-shown from the left menu of the recreated activity and accepted. */
    @Test
    public void receiveInvitations() throws Exception {
        int me = me();
        Peer anna = peer("Anna"), bob = peer("Bob");
        int c1 = anna.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor("Anna's pop-up", () -> "Anna".equals(popupNick()));
        int c2 = bob.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor("Bob's pop-up", () -> "Bob".equals(popupNick()));
        // The second invitation replaces the pop-up, while the counter shows both pending.
        assertEquals("2", text(R.id.actionbar_actions_counter_tv));
        click(R.id.refuse_invitation_btn);
        // Refusing sends the inviter a serverMessage with response false.
        assertFalse(bob.await("serverMessage", 5000).getAsJsonObject("data").get("response").getAsBoolean());
        assertEquals("rejected", backend.chat(c2).state);
        activity = controller.recreate().get(); // the activity recreated: the pop-up re-shown from the left menu still answers
        ListView inv = list(R.id.side_menu_invitations_lv);
        assertEquals(1, inv.getAdapter().getCount());
        assertEquals("Anna", rowText(inv, 0, R.id.contact_name_tv));
        // The tapped row reopens the invitation pop-up, now bound to the new activity.
        inv.performItemClick(inv.getChildAt(0), 0, 0);
        idle();
        assertEquals("Anna", popupNick());
        click(R.id.accept_invitation_btn);
        assertTrue(anna.await("serverMessage", 5000).getAsJsonObject("data").get("response").getAsBoolean());
        assertEquals("open", backend.chat(c1).state);
        waitFor("Anna's chat", () -> content() instanceof ChatFragment && activity.findViewById(R.id.chat_text_et).isEnabled());
        assertEquals(c1, ((ChatFragment) content()).getChatId().intValue());
        // The accepted invitation leaves the invitations list and becomes the only chat.
        assertEquals(0, list(R.id.side_menu_invitations_lv).getAdapter().getCount());
        assertEquals(1, list(R.id.side_menu_chats_lv).getAdapter().getCount());
    }

    int accept(Peer p, String nick) throws Exception {
        // Invites the app, accepts in the pop-up, waits for the inviter's reply and for that
        // chat's screen, then returns the chat id for later sends.
        int c = p.invite(me()).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor(nick + "'s pop-up", () -> nick.equals(popupNick()));
        click(R.id.accept_invitation_btn);
        p.await("serverMessage", 5000);
        waitFor(nick + "'s chat", () -> content() instanceof ChatFragment && ((ChatFragment) content()).getChatId() == c);
        return c;
    }

    /** Job 16: messages to the chat not on screen give badges and the counter; a row tap opens that chat. */
    @Test
    public void switchChats() throws Exception {
        Peer anna = peer("Anna"), bob = peer("Bob");
        // The second chat is accepted last, so it is on screen while messages go to the first.
        int c1 = accept(anna, "Anna"), c2 = accept(bob, "Bob");
        anna.send(c1, me(), "hi");
        anna.send(c1, me(), "there?");
        // Two messages to the chat not on screen make the counter read 2.
        waitFor("the counter", () -> "2".equals(text(R.id.actionbar_actions_counter_tv)) && shown(R.id.actionbar_actions_counter_tv));
        ListView chats = list(R.id.side_menu_chats_lv);
        assertEquals(2, chats.getAdapter().getCount());
        // Row order is not fixed, so the first chat's row is found by its name.
        int row = "Anna".equals(rowText(chats, 0, R.id.contact_name_tv)) ? 0 : 1;
        assertEquals("2", rowText(chats, row, R.id.contact_badge_tv));
        assertEquals("", rowText(chats, 1 - row, R.id.contact_badge_tv));
        chats.performItemClick(chats.getChildAt(row), row, 0);
        idle();
        assertEquals(c1, ((ChatFragment) content()).getChatId().intValue());
        settle();
        // Opening the chat and settling hides the counter and clears that row's badge.
        assertFalse(shown(R.id.actionbar_actions_counter_tv));
        assertEquals("", rowText(chats, row, R.id.contact_badge_tv));
        // Job 13 from the chat menu (the location is known once Anna's chat tells it), and "Start chat"
        // there goes back to the open chat
        anna.form(anna.url("editProfile"), "user_location", "Lodz", "user_latitude", "51.7", "user_longitude", "19.4");
        // Waits until the app's users manager holds the new location, so the profile below can
        // show it.
        waitFor("Anna's move", () -> "Lodz".equals(app.getUsersManager().getUser(1).localization));
        click(R.id.actionbar_sidemenu_ibtn);
        click(R.id.chat_see_profile_tv);
        assertTrue(content() instanceof UserProfileFragment);
        assertEquals("Anna", text(R.id.user_profile_login_tv));
        assertEquals("Lodz", text(R.id.user_profile_location_tv));
        click(R.id.user_profile_start_chat_btn);
        idle();
        // Start chat on the profile of someone already chatting returns to that open chat instead
        // of inviting again.
        assertEquals(c1, ((ChatFragment) content()).getChatId().intValue());
        assertNotEquals(c2, c1);
    }

    /** Jobs 11 and 13 logged in: the distance filter, and a profile from chat history. */
    @Test
    public void loggedInDistanceAndHistory() throws Exception {
        Peer gosia = peer("Gosia"), bob = peer("Bob");
        // User 7 invites user 2, and user 2 accepts, so the two share a chat before user 7 logs in
        // on the app.
        int c = gosia.invite(2).getAsJsonObject("data").get("chatId").getAsInt();
        bob.respond(c, 7, true);
        click(R.id.facebook_login_popup_rl);
        ((EditText) activity.findViewById(R.id.email_signup_login_et)).setText("gosia@example.com");
        ((EditText) activity.findViewById(R.id.password_signup_login_et)).setText("gosia123");
        click(R.id.login_signup_tv);
        // User 2 is in a chat with the logged-in user, so the grid leaves them out.
        waitFor("Gosia's grid", () -> app.isUserLoggedIn() && content() instanceof UsersGridFragment && gridCount() > 0 && !gridIds().contains(2));
        click(R.id.actionbar_filters_ibtn);
        View d = activity.findViewById(R.id.settings_distance_gallery);
        assertTrue(d.isShown());
        // A tap two thirds of the way across the distance bar's padded width; the backend check
        // below expects 300.
        float x = d.getPaddingLeft() + (d.getWidth() - d.getPaddingLeft() - d.getPaddingRight()) * 2 / 3f;
        drag(d, x, d.getHeight() / 2f, x, d.getHeight() / 2f, 0, 0);
        save();
        // within 300 km of Poznan, English speakers: Anna (Warsaw) and Franz (Berlin); Bob is in a chat
        waitFor("users nearby", () -> gridIds().equals(List.of(1, 6)));
        assertEquals(Integer.valueOf(300), backend.user(7).filters.get("filter_distance"));
        // Opens the left menu and keeps the chats list, so its count can be checked after the
        // history screen.
        ListView l = list(R.id.side_menu_chats_lv);
        click(R.id.sidemenu_history_log_tv);
        GridView h = ((PullToRefreshGridView) activity.findViewById(R.id.history_grid)).getRefreshableView();
        waitFor("history", () -> h.getAdapter() != null && h.getAdapter().getCount() > 0);
        // Clicks every user entry in the history and skips other items; the last click decides
        // which profile shows.
        for (int i = 0; i < h.getAdapter().getCount(); i++)
            if (h.getAdapter().getItem(i) instanceof UserOnGridGson) h.performItemClick(null, i, 0);
        idle();
        assertTrue(content() instanceof UserProfileFragment);
        assertEquals("Bob", text(R.id.user_profile_login_tv));
        // Visiting the profile from history creates no new chat.
        assertEquals(1, l.getAdapter().getCount());
    }
}
