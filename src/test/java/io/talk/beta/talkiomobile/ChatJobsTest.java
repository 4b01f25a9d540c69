/*
 * Runs user-level chat scenarios against the backend replacement, with a second client, Peer,
 * acting as the other user. bob waits for the app's socket and then logs the peer in; openChat
 * builds on it to leave an accepted chat on screen. Both set the shared fields me, peer and chatId
 * that later steps and stopPeer use. Most tests drive the real views and then check what the
 * screen shows, what the peer receives through await with an event name, filter and timeout, and
 * what the backend stored. A few call parsing and cache code directly.
 */
package io.talk.beta.talkiomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.talk.beta.talkiomobile.managers.ChatEmoticonsCache;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.model.MessageData;
import io.talk.beta.talkiomobile.model.MessageType;
import io.talk.beta.talkiomobile.model.api.ServerMessageDeliveryStatusGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppRun {
    /**
     * Null until bob runs, which is why stopPeer checks it.
     */
    Peer peer;
    /**
     * me is the app user's id; chatId is set by openChat or by receiveUpdates.
     */
    int me, chatId;

    @After
    public void stopPeer() {
        if (peer != null) peer.disconnect();
    }

    /** Bob invites the app's user, who accepts in the pop-up: the chat is open on screen. */
    private void openChat() throws Exception {
        bob();
        // The invitation reply carries the new chat's id under data.chatId.
        chatId = peer.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor("pop-up", () -> shown(R.id.accept_invitation_btn));
        click(R.id.accept_invitation_btn);
        // A serverMessage reaching Bob after the tap shows the acceptance went through the
        // backend.
        assertNotNull(peer.await("serverMessage", 5000));
        settle(() -> shown(R.id.chat_text_et) && activity.findViewById(R.id.chat_text_et).isEnabled()
                && activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_tag") == null); // the screen's delayed setup closes "Loading"
        settle(() -> app.getRunningAsyncTask().isEmpty()); // the history that setup fetches is on the list
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800)); // and the list has scrolled to it
    }

    private void bob() throws Exception {
        me = app.getSessionManager().getUserData().userId;
        // The peer logs in only after the backend counts the app's user online; session, login and
        // connect then run in that order.
        waitFor("app socket", () -> backend.online(me));
        peer = new Peer(backend.port());
        peer.session();
        peer.login("bob@example.com", "bob123");
        peer.connect();
    }

    /** Like waitFor, letting the app's delayed work and the list's layout run. */
    private void settle(java.util.function.BooleanSupplier cond) {
        // Each check first moves the looper 250 ms on top of waitFor's own 20 ms, so a post
        // delayed 600 ms has run by the third check (3 × 270 = 810 ms).
        waitFor("the screen", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return cond.getAsBoolean();
        });
    }

    private ListView list() {
        return ((PullToRefreshListView) activity.findViewById(R.id.chat_messages_lv)).getRefreshableView();
    }

    /** The shown message row whose view `id` reads text, or null. */
    private View row(int id, String text) {
        ListView l = list();
        // Only rows currently laid out as list children are searched, and the text must match
        // exactly.
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i).findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return l.getChildAt(i);
        }
        return null;
    }

    /**
     * Sets the field directly and taps send; click idles once afterwards.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.chat_text_et)).setText(text);
        click(R.id.chat_send_tv);
    }

    @Test
    public void sendText() throws Exception {
        openChat();
        synchronized (backend) { // the backend answers only after the row is checked
            send("Hello Bob");
            settle(() -> row(R.id.user_msg_tv, "Hello Bob") != null);
            // The backend's reply is still held back by the lock, so the row shows its progress
            // bar while the input is already cleared.
            assertTrue(row(R.id.user_msg_tv, "Hello Bob").findViewById(R.id.chat_progress_bar_txt_msg_pb).isShown());
            assertEquals("", text(R.id.chat_text_et));
        }
        // The first type 1 serverMessage Bob gets must carry the sent text.
        assertEquals("Hello Bob", peer.await("serverMessage", p -> p.get("type").getAsInt() == 1, 5000).get("message").getAsString());
        // Once the backend answers, the progress bar goes away.
        settle(() -> !row(R.id.user_msg_tv, "Hello Bob").findViewById(R.id.chat_progress_bar_txt_msg_pb).isShown());
        assertEquals("Hello Bob", backend.messages(chatId).get(backend.messages(chatId).size() - 1).get("message").getAsString());
        assertNull(row(R.id.system_msg_tv, backend.user(me).nick + " accepted your invitation.")); // that row is the inviter's
        // Counts taken before the empty send: neither the list nor the backend may grow.
        int n = list().getCount(), stored = backend.messages(chatId).size();
        send(""); // an empty field sends nothing
        settle(() -> true);
        assertEquals(n, list().getCount());
        assertEquals(stored, backend.messages(chatId).size());
        send("   "); // spaces pass the app's check, and reach Bob
        assertEquals("   ", peer.await("serverMessage", p -> p.get("type").getAsInt() == 1, 5000).get("message").getAsString());
    }

    /** Delivery statuses whose error code is negative, or holds no digits. */
    @Test
    public void deliveryStatusErrorCodes() throws Exception {
        // A negative code survives parsing; a boolean code becomes null while chatId is still
        // read.
        assertEquals(Integer.valueOf(-2), ServerMessageDeliveryStatusGson.fromJsonObject(new JSONObject("{\"chatId\":3,\"errorCode\":-2}")).errorCode);
        ServerMessageDeliveryStatusGson s = ServerMessageDeliveryStatusGson.fromJsonObject(new JSONObject("{\"chatId\":3,\"errorCode\":true}"));
        assertNull(s.errorCode);
        assertEquals(3, s.chatId);
    }

    @Test
    public void emoticons() throws Exception {
        openChat();
        click(R.id.chat_show_msgs_menu);
        click(R.id.msgs_menu_show_emoticons_tv);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = popup.getContentView().findViewById(R.id.emoticons_grid);
        // The popup's grid fills after layout, so the test waits for a first child before tapping
        // it.
        settle(() -> grid.getChildCount() > 0);
        ((EditText) activity.findViewById(R.id.chat_text_et)).setText("Hi ");
        // The first emoticon inserts its :) after the existing "Hi ", giving "Hi :)".
        grid.getChildAt(0).findViewById(R.id.item).performClick();
        idle();
        assertEquals("Hi :)", text(R.id.chat_text_et));
        click(R.id.chat_send_tv);
        settle(() -> row(R.id.user_msg_tv, "Hi :)") != null);
        TextView tv = row(R.id.user_msg_tv, "Hi :)").findViewById(R.id.user_msg_tv);
        ReplacementSpan[] img = ((Spanned) tv.getText()).getSpans(0, 5, ReplacementSpan.class);
        assertEquals(1, img.length);
        // Characters 3 to 5 are the :). Their span must be wider than 2 dp plus 1 px, e.g. over 5
        // px at density 2, so a real image is drawn in their place.
        assertTrue("emoticon image drawn", img[0].getSize(tv.getPaint(), tv.getText(), 3, 5, null) > 2 * tv.getResources().getDisplayMetrics().density + 1);
        // Bob gets the plain text, not the image.
        assertEquals("Hi :)", peer.await("serverMessage", p -> p.get("type").getAsInt() == 1, 5000).get("message").getAsString());
    }

    /** Emoticons filled again, as a new session's locale does: the count follows the new list. */
    @Test
    public void emoticonsRefilled() throws Exception {
        ChatEmoticonsCache cache = app.getChatEmoticonsCache();
        String src = "http://localhost:" + backend.port() + "/img/emot/20/1.png";
        // The definitions object gives emoticon 1 a source, text and mapping, and the array lists
        // it by id.
        cache.fillEmoticons(new JSONObject("{\"1\":{\"src\":\"" + src + "\",\"text\":\"smile\",\"map\":[\":)\"]}}"),
                new JSONArray("[{\"map\":\":)\",\"id\":1}]"), null);
        // A single entry shows the new list replaced whatever the cache held before.
        assertEquals(1, cache.size());
        assertEquals(":)", cache.getEmoticonAt(cache.size() - 1).map[0]);
    }

    /** Answers the gallery pick the app started with a file of that MIME type; a null file: the provider has no row. */
    private void pick(File f, String mime) {
        Uri uri = Uri.parse("content://picker.test/" + (f == null ? "gone" : f.getName()));
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            // A null file makes moveToFirst fail, so getString, which would read its path, is
            // never reached.
            public boolean moveToFirst() { return f != null; }
            // The DATA column sits at index 0 and yields the path; every other column is answered
            // with the MIME type.
            public int getColumnIndex(String c) { return c.equals(MediaStore.Images.Media.DATA) ? 0 : 1; }
            public String getString(int i) { return i == 0 ? f.getPath() : mime; }
            public void close() { }
        });
        // The app must have started a pick activity. Taking it off the queue is why each pick
        // needs a fresh menu tap.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private ImageView photo() {
        ListView l = list();
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i).findViewById(R.id.user_uploaded_photo_iv);
            // Returns the first laid-out row whose uploaded-photo view is shown; hidden ones are
            // skipped.
            if (v != null && v.isShown()) return (ImageView) v;
        }
        return null;
    }

    @Test
    public void sendPhoto() throws Exception {
        openChat();
        click(R.id.chat_show_msgs_menu);
        click(R.id.msgs_menu_send_photo_tv);
        File txt = File.createTempFile("note", ".txt");
        ShadowToast.reset();
        pick(txt, "text/plain"); // not an image: dropped
        click(R.id.msgs_menu_send_photo_tv);
        pick(txt, null); // no MIME type: dropped
        click(R.id.msgs_menu_send_photo_tv);
        pick(null, "image/png"); // no row: dropped
        assertEquals(0, ShadowToast.shownToastCount());
        click(R.id.msgs_menu_send_photo_tv);
        File big = File.createTempFile("big", ".jpg");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over 5 MB, which must bring the
            // too-large toast naming 5.
            r.setLength(5 * 1024 * 1024 + 1);
        }
        pick(big, "image/jpeg");
        assertEquals(activity.getString(R.string.image_file_to_large, "5"), lastToast());
        click(R.id.msgs_menu_send_photo_tv);
        File png = File.createTempFile("pick", ".png");
        Files.copy(Paths.get("stubs/server/data/img/avatar/bob.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        pick(png, "image/png");
        // A type 4 serverMessage to Bob carries the upload's mediaUrl.
        JsonObject m = peer.await("serverMessage", p -> p.get("type").getAsInt() == 4, 5000);
        String url = m.getAsJsonObject("data").get("mediaUrl").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            // The bytes served at that URL must equal the picked file.
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
        settle(() -> photo() != null && activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_tag") == null);
        // Only the last pick stored a type 4 message; the rejected and oversized ones stored none.
        assertEquals(1, backend.messages(chatId).stream().filter(f -> f.get("type").getAsInt() == 4).count());
        txt.delete();
        big.delete();
        png.delete();
    }

    @Test
    public void receiveUpdates() throws Exception {
        bob();
        GridView g = ((PullToRefreshGridView) activity.findViewById(R.id.users_grid)).getRefreshableView();
        // Walks the grid's adapter to Bob's position, so the grid must list him.
        int pos = 0;
        while (!"Bob".equals(((UserOnGridGson) g.getAdapter().getItem(pos)).nickname)) pos++;
        // A click by position with no view must open his zoom screen.
        g.performItemClick(null, pos, 0);
        settle(() -> shown(R.id.zoom_start_chat_btn));
        click(R.id.zoom_start_chat_btn);
        chatId = peer.await("serverInvitation", 5000).get("chatId").getAsInt();
        settle(() -> shown(R.id.chat_text_et));
        // The input stays disabled until Bob answers the invitation.
        assertFalse(activity.findViewById(R.id.chat_text_et).isEnabled());
        peer.respond(chatId, me, true); // invitation answer
        settle(() -> activity.findViewById(R.id.chat_text_et).isEnabled() && row(R.id.system_msg_tv, "Bob accepted your invitation.") != null);
        peer.send(chatId, me, "Hi from Bob");
        settle(() -> row(R.id.user_msg_tv, "Hi from Bob") != null);
        peer.form(peer.url("editProfile"), "user_nick", "Bobby"); // profile change
        settle(() -> text(R.id.actionbar_screen_name_tv).equals("Bobby") && row(R.id.system_msg_tv, "Bob is now known as Bobby.") != null);
        // Back leaves the chat, so Bob's next message counts as unread: the counter reads 1 and
        // the notification speaks of one new message.
        activity.onBackPressed();
        peer.send(chatId, me, "Still there?");
        settle(() -> text(R.id.actionbar_actions_counter_tv).equals("1") && shown(R.id.actionbar_actions_counter_tv));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        assertEquals(app.getString(R.string.notification_new_messages, 1), shadowOf(n).getContentText());
        click(R.id.actionbar_bookmarks_ibtn);
        ListView chats = activity.findViewById(R.id.side_menu_chats_lv);
        // The side menu must list the one chat with its unread badge.
        settle(() -> chats.getChildCount() == 1 && shown(R.id.contact_badge_tv));
        assertEquals("1", ((TextView) chats.getChildAt(0).findViewById(R.id.contact_badge_tv)).getText().toString());
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        // Opening the chat from the menu shows the message and resets the counter to 0.
        settle(() -> row(R.id.user_msg_tv, "Still there?") != null && text(R.id.actionbar_actions_counter_tv).equals("0"));
        peer.close(chatId, me); // the partner leaves
        // Bob leaving disables the input, and the backend marks the chat closed.
        settle(() -> !activity.findViewById(R.id.chat_text_et).isEnabled());
        assertEquals("closed", backend.chat(chatId).state);
    }

    /** A text message whose data carries a link preview keeps it. */
    @Test
    public void textMessageKeepsLinkPreview() throws Exception {
        MessageData.ChatMessageText d = (MessageData.ChatMessageText) MessageData.createFromJSON(MessageType.chatMessageText,
                new JSONObject("{\"linkscrapper\":{\"title\":\"News\",\"url\":\"x.example\"}}"));
        // The preview object is kept and prints back as the same compact JSON, keys in their
        // original order.
        assertEquals("{\"title\":\"News\",\"url\":\"x.example\"}", String.valueOf(d.linkscrapper));
    }

    @Test
    public void loadOlderMessages() throws Exception {
        openChat(); // an empty chat: its history is fetched
        peer.send(chatId, me, "Newest");
        settle(() -> count("Newest") == 1);
        // Each insert goes to index 0 with a datetime i minutes back, so the stored order becomes
        // Old 3, Old 2, Old 1, then the earlier messages.
        List<JsonObject> msgs = backend.chat(chatId).msgs; // older messages the app never saw
        for (int i = 1; i <= 3; i++)
            msgs.add(0, JsonParser.parseString(Peer.GSON.toJson(Map.of("type", 1, "message", "Old " + i, "from", peer.id, "to", me,
                    "chatId", chatId, "hash", "old" + i, "datetime", io.talk.beta.talkiomobile.Constants.RFC_2822_DATE_FORMAT.format(new Date(System.currentTimeMillis() - 60000 * i))))).getAsJsonObject());
        PullToRefreshListView pull = activity.findViewById(R.id.chat_messages_lv);
        for (int k = 0; k < 2; k++) { // pulled twice: inserted once
            list().setSelection(0); // scrolled to the top
            // setSelection applies on layout, so the test waits until the first row is in view
            // before pulling.
            settle(() -> list().getFirstVisiblePosition() <= 1);
            pullDown(pull);
            assertTrue(pull.isRefreshing());
            // Waits for the refresh to end; count runs over the whole adapter, so it catches
            // duplicates as well as hidden rows.
            settle(() -> count("Old 1") == 1 && count("Old 3") == 1 && !pull.isRefreshing());
        }
        // The first item after the headers must be the oldest, Old 3.
        assertEquals("Old 3", ((Message) list().getItemAtPosition(list().getHeaderViewsCount())).getUserTextMsg());
        assertEquals(1, count("Old 2"));
    }

    /** A finger pulling the list down from its top. */
    private void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends 16 events at x 100: DOWN at y 10, a MOVE every 40 px from 50 to 570, and UP at
        // 610, a 600 px drag. All share one timestamp.
        for (int y = 10; y <= 610; y += 40)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : y == 610 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
    }

    /** How many rows of the open chat read this text. */
    private int count(String text) {
        int n = 0;
        // Counts over the adapter's full count, not only visible rows, and skips items that are
        // not a Message.
        for (int i = 0; i < list().getCount(); i++)
            if (list().getItemAtPosition(i) instanceof Message && text.equals(((Message) list().getItemAtPosition(i)).getUserTextMsg())) n++;
        return n;
    }

    @Test
    public void imagePreview() throws Exception {
        openChat();
        peer.photo(chatId, Files.readAllBytes(Paths.get("stubs/server/data/img/avatar/anna.png")));
        settle(() -> photo() != null);
        // The preview URL comes from the message the backend stored last, Bob's photo.
        String url = backend.messages(chatId).get(backend.messages(chatId).size() - 1).getAsJsonObject("data").get("previewUrl").getAsString();
        photo().performClick();
        idle();
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Tapping the photo must show a DialogFragment tagged "dialog".
        assertTrue(d.getDialog().isShowing());
        WebView web = d.getDialog().findViewById(R.id.image_preview_wv);
        assertEquals(url, web.getTag(Constants.TAG_URL)); // AQuery's web image of that photo
        d.getDialog().findViewById(R.id.close_image_preview_screen_btn).performClick();
        idle();
        // The close button must remove the fragment again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void closeChatFromChatMenu() throws Exception {
        openChat();
        click(R.id.actionbar_sidemenu_ibtn);
        click(R.id.chat_leave_tv);
        // Bob gets a type 3 serverMessage whose text mentions leaving.
        assertTrue(peer.await("serverMessage", p -> p.get("type").getAsInt() == 3, 5000).get("message").getAsString().contains("left"));
        // The app drops the chat and returns to a filled user grid.
        settle(() -> app.getChatManager().getChat(chatId) == null && gridCount() > 0 && shown(R.id.users_grid));
        assertEquals("closed", backend.chat(chatId).state);
    }

    @Test
    public void closeClosedChatFromLeftMenu() throws Exception {
        openChat();
        peer.close(chatId, me);
        click(R.id.actionbar_bookmarks_ibtn);
        ListView chats = activity.findViewById(R.id.side_menu_chats_lv);
        // After Bob closes, the chat's row in the side menu must show its close icon.
        settle(() -> chats.getChildCount() == 1 && chats.getChildAt(0).findViewById(R.id.side_menu_close_chat_iv).isShown());
        chats.getChildAt(0).findViewById(R.id.side_menu_close_chat_iv).performClick();
        settle(() -> app.getChatManager().getChat(chatId) == null && !chats.isShown());
        // The backend must record the app's user among those who left.
        assertTrue(backend.chat(chatId).left.contains(me));
    }

    @Test
    public void reportAbuse() throws Exception {
        openChat();
        click(R.id.actionbar_sidemenu_ibtn);
        click(R.id.chat_report_user_tv);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Offensive language", d.getListView().getAdapter().getItem(1));
        shadowOf(d).clickOnItem(1);
        settle(() -> backend.reports().size() == 1);
        settle(() -> activity.getString(R.string.abuse_reported).equals(lastToast()));
        // Item 1 (Offensive language) must store reason 2; below, item 0 (Fake profile) must store
        // reason 1.
        assertEquals(List.of("chat", chatId, 2), report(0));
        assertTrue(shown(R.id.chat_text_et));
        click(R.id.actionbar_sidemenu_ibtn);
        click(R.id.chat_see_profile_tv);
        settle(() -> shown(R.id.user_profile_report_user_btn));
        // Cleared so the wait below sees the second report's toast, not the first.
        ShadowToast.reset();
        click(R.id.user_profile_report_user_btn);
        AlertDialog u = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fake profile", u.getListView().getAdapter().getItem(0));
        shadowOf(u).clickOnItem(0);
        settle(() -> backend.reports().size() == 2 && activity.getString(R.string.abuse_reported).equals(lastToast()));
        assertEquals(List.of("user", peer.id, 1), report(1));
    }

    private List<Object> report(int i) {
        // Checks that the reporter is the app's user, then returns kind, target and reason for one
        // list comparison.
        JsonObject r = backend.reports().get(i);
        assertEquals(me, r.get("reporter").getAsInt());
        return List.of(r.get("kind").getAsString(), r.get("target").getAsInt(), r.get("reason").getAsInt());
    }
}
