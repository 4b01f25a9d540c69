// Jobs 25-30: chat games between the app's user and Bob (a Peer), from the messages menu's break-ice tab.
package io.talk.beta.talkiomobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

import backend.Backend;
import io.talk.beta.talkiomobile.api.GetGameInvitationApiHandler;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GameJobsTest extends AppRun {
    static {
        // A zone half an hour off whole hours, as the countdowns must not depend on the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * The partner's connection, created only by openChat; tests that never open a chat leave it
     * null, which is why stopPeer checks it first.
     */
    Peer peer;
    /**
     * Both are set by openChat: the chat id from the partner's invitation reply, and the app
     * user's id from the session. Tests that skip openChat leave both at zero.
     */
    int chatId, me;

    @After
    public void stopPeer() {
        // Runs after every test so the partner's socket never outlives it.
        if (peer != null) peer.disconnect();
    }

    /** Bob invites the app's user, who accepts in the pop-up: the chat is open on screen. */
    private void openChat() throws Exception {
        // Read first, because the partner needs this id to invite, and the backend is polled for
        // this user's socket.
        me = app.getSessionManager().getUserData().userId;
        peer = new Peer(backend.port());
        peer.session();
        peer.login("bob@example.com", "bob123");
        // The partner connects and invites only after the backend reports the app's socket online,
        // so the invitation is pushed to a live connection.
        waitFor("the app's socket", () -> backend.online(me));
        peer.connect();
        // The new chat's id comes from the invite reply under data.chatId. Every later backend
        // lookup in the test is keyed on it.
        chatId = peer.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor("the invitation pop-up", () -> shown(R.id.accept_invitation_btn));
        click(R.id.accept_invitation_btn);
        // Both conditions are needed: the backend must mark the chat open, and the messages-menu
        // button must be on screen before games() clicks it.
        waitFor("the open chat", () -> "open".equals(backend.chat(chatId).state) && shown(R.id.chat_show_msgs_menu));
        settle();
    }

    private void settle() {
        // Advances the main looper by 600 ms of virtual time, so delayed posts and animations
        // finish. A plain idle only runs what is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Messages menu → break-ice tab; returns the games pop-up's view with that id. */
    private View games(int id) {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        // Opens the menu only when no pop-up is showing, so repeated calls within a test read the
        // same pop-up instead of clicking through the menu again.
        if (p == null || !p.isShowing()) {
            click(R.id.chat_show_msgs_menu);
            click(R.id.msgs_menu_break_ice_tv);
        }
        // Fetches the latest pop-up again, because the clicks above may have created a new one.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Taps a game row; waits for the "waiting for Bob" bar. */
    private Backend.Game invite(int rowId) {
        games(rowId).performClick();
        waitFor("the waiting bar", () -> shown(R.id.cancel_sending_chat_invitation_game_btn));
        // Returns the backend's live game record for this chat, so tests can reread its status,
        // questions and answers after later steps.
        return backend.chat(chatId).game;
    }

    private TextView dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was ever shown or the latest one is dismissed, so waitFor
        // conditions can poll it without failing early.
        return d == null || !d.isShowing() ? null : (TextView) d.findViewById(id);
    }

    private boolean dialogShows(int id) {
        TextView v = dialogView(id);
        // isShown also requires every ancestor to be visible, not only the view itself.
        return v != null && v.isShown();
    }

    private void tapInDialog(int id) {
        // Throws a NullPointerException when no dialog is up; callers use it only after a waitFor
        // has seen the dialog.
        dialogView(id).performClick();
        idle();
    }

    /** The newest row of the chat's message list, as the adapter renders it; an empty view while the chat has none. */
    private View lastRow() {
        // The pull-to-refresh view wraps the real ListView, and that list wraps its adapter, so
        // both layers are peeled to reach the chat's own adapter.
        ListView l = ((PullToRefreshListView) activity.findViewById(R.id.chat_messages_lv)).getRefreshableView();
        ListAdapter a = ((WrapperListAdapter) l.getAdapter()).getWrappedAdapter();
        // The row is built fresh with no convert view, so it reflects current data even before the
        // list lays out. An empty chat yields a bare View whose findViewById finds nothing, so
        // waitFor conditions stay false instead of throwing.
        return a.getCount() == 0 ? new View(activity) : a.getView(a.getCount() - 1, null, l);
    }

    private static String text(View row, int id) {
        // Throws when the row lacks that id; callers use it only after a waitFor found the view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int question(Backend.Game g, int i) {
        // The game's answers map is keyed by question id, not by position, so an index is
        // converted through the questions list.
        return g.questions.get(i).get("id").getAsInt();
    }

    @Test
    public void inviteFromBreakIceTab() throws Exception {
        openChat();
        Backend.Game g = invite(R.id.msgs_menu_would_you_rather_ll);
        assertTrue(text(R.id.chat_game_information_tv).contains("waiting for Bob"));
        // While an invitation is pending, the other game rows are disabled.
        assertFalse(games(R.id.msgs_menu_who_am_i_game_ll).isEnabled());
        assertEquals("Waiting for approval…", ((TextView) games(R.id.chat_games_cancel_ivitation_wyr_text_tv)).getText().toString());
        // Type 0 is what the would-you-rather row sends; from is the app's user, and status stays
        // 0 while the invitation is pending.
        assertEquals(0, g.type);
        assertEquals(me, g.from);
        assertEquals(0, g.status);
        // The partner must receive the same game id with active true; await gives up after 5000
        // ms.
        JsonObject inv = peer.await("serverGameInvitation", 5000);
        assertEquals(g.id, inv.get("gameId").getAsInt());
        assertTrue(inv.get("active").getAsBoolean());
    }

    /** A cooldown refusal sends nothing: the row counts down, and no "waiting" bar comes back when the app does. */
    @Test
    public void cooldownRowShowsCountdown() throws Exception {
        openChat();
        // Index 1 is the game type the who-am-I row uses (the partner sends type 1 for it in
        // playWhoAmI). A cooldown 90 s ahead makes the app refuse the invitation before sending
        // anything.
        backend.chat(chatId).cooldown[1] = System.currentTimeMillis() + 90_000;
        games(R.id.msgs_menu_who_am_i_game_ll).performClick();
        waitFor("the countdown", () -> games(R.id.msgs_menu_who_am_i_game_waiting_ll).isShown());
        assertFalse(games(R.id.msgs_menu_who_am_i_game_ll).isShown());
        // Between 0 and 10 s pass before the text is read, so 90 s shows between 1:30 and 1:20.
        // The pattern accepts exactly 1:20 through 1:30.
        assertTrue(((TextView) games(R.id.msgs_menu_who_am_i_game_waiting_tv)).getText().toString().matches("1:(2\\d|30)"));
        // No game record on the backend shows that nothing was sent.
        assertNull(backend.chat(chatId).game);
        // Pausing and resuming reruns the activity's resume path; the waiting bar must stay
        // hidden, because no invitation exists.
        controller.pause().resume();
        settle();
        assertFalse(shown(R.id.cancel_sending_chat_invitation_game_btn));
    }

    /** The server refuses while another game runs in this chat: the toast, and the rows stay usable. */
    @Test
    public void refusedInvitationToasts() throws Exception {
        openChat();
        Backend.Game busy = new Backend.Game();
        // A record already at status 2, the status an accepted game reaches in
        // respondToInvitation, makes the chat busy on the server.
        busy.status = 2;
        backend.chat(chatId).game = busy;
        games(R.id.msgs_menu_crazy_quiz_ll).performClick();
        waitFor("the toast", () -> "The game invitation could not be sent".equals(lastToast()));
        assertNull(app.getChatManager().getChat(chatId).getGame());
        assertFalse(shown(R.id.cancel_sending_chat_invitation_game_btn));
        // The backend kept the same busy object, so the refused invitation replaced nothing.
        assertSame(busy, backend.chat(chatId).game);
    }

    /** The server accepts the invitation of a chat the app no longer holds: a failure, not a crash. */
    @Test
    public void invitationAnswerForDroppedChat() throws Exception {
        Bundle b = new Bundle();
        b.putInt("chat_id", 404);
        GetGameInvitationApiHandler h = new GetGameInvitationApiHandler();
        // Feeds the handler a success reply for chat 404, which no test opened; the result must be
        // unsuccessful rather than a crash.
        h.handle(b, null, jsonResponse("{\"status\":1,\"data\":{\"gameId\":0,\"limitTimeout\":30}}"));
        assertFalse(h.getResult().isSuccess());
    }

    @Test
    public void respondToInvitation() throws Exception {
        openChat();
        // Type 0 matches the would-you-rather row, so accepting opens the two-answer dialog.
        JsonObject inv = peer.gameInvite(chatId, 0);
        Backend.Game g = backend.game(inv.getAsJsonObject("data").get("gameId").getAsInt());
        waitFor("the invitation bar", () -> shown(R.id.accept_chat_invitation_game_btn));
        assertTrue(text(R.id.chat_game_invitation_tv).contains("Bob"));
        click(R.id.accept_chat_invitation_game_btn);
        waitFor("the question", () -> dialogShows(R.id.chat_game_wyr_first_answer_btn));
        assertFalse(shown(R.id.chat_game_invitation_container_rl));
        // After the accept, the backend moves the game to status 2, and the first button shows the
        // first answer of question 0.
        assertEquals(2, g.status);
        assertEquals(g.questions.get(0).getAsJsonArray("answers").get(0).getAsString(), dialogView(R.id.chat_game_wyr_first_answer_btn).getText().toString());
        // An accept reaches the partner as response true.
        assertTrue(peer.await("serverGameInvitationResponse", 5000).get("response").getAsBoolean());
    }

    /** Rejecting hides the bar; as the inviter, the partner's refusal shows the "refused" bar. */
    @Test
    public void rejectAndRefusal() throws Exception {
        openChat();
        JsonObject inv = peer.gameInvite(chatId, 1);
        Backend.Game g = backend.game(inv.getAsJsonObject("data").get("gameId").getAsInt());
        waitFor("the invitation bar", () -> shown(R.id.reject_chat_invitation_game_btn));
        click(R.id.reject_chat_invitation_game_btn);
        assertFalse(shown(R.id.chat_game_invitation_container_rl));
        // The rejection reaches the backend asynchronously, hence a wait rather than an immediate
        // assert.
        waitFor("the rejection", () -> g.status == 1);
        assertFalse(peer.await("serverGameInvitationResponse", 5000).get("response").getAsBoolean());

        // Roles swap here: the app invites, and the partner refuses with false.
        Backend.Game mine = invite(R.id.msgs_menu_crazy_quiz_ll);
        peer.await("serverGameInvitation", 5000);
        peer.gameRespond(chatId, mine.id, me, false);
        waitFor("the refused bar", () -> text(R.id.chat_game_information_tv).contains("refused"));
        assertTrue(shown(R.id.chat_game_information_container_ll));
        // After a refusal the row is enabled again, unlike while the invitation was pending.
        assertTrue(games(R.id.msgs_menu_crazy_quiz_ll).isEnabled());
        assertEquals(1, mine.status);
    }

    @Test
    public void playWouldYouRather() throws Exception {
        openChat();
        Backend.Game g = invite(R.id.msgs_menu_would_you_rather_ll);
        // true accepts the invitation, after which the app shows question 0.
        peer.gameRespond(chatId, g.id, me, true);
        waitFor("the question", () -> dialogShows(R.id.chat_game_wyr_second_answer_btn));
        tapInDialog(R.id.chat_game_wyr_second_answer_btn);
        waitFor("the waiting view", () -> shown(R.id.chat_game_information_waiting_view));
        // As inviter, the app's choice is stored under from. The second button counts as answer 2,
        // which maps to index 1 of the answers array.
        assertEquals(2, g.answers.get(question(g, 0)).get("from").getAsInt());
        // The partner also picks 2, so both sides of the result row show answers[1].
        peer.gameAnswer(chatId, g.id, question(g, 0), 2);
        // The row is checked only once the information bar is gone, meaning the game has ended on
        // screen.
        waitFor("the result row", () -> !shown(R.id.chat_game_information_container_ll) && lastRow().findViewById(R.id.chat_game_wai_my_answer_first) != null);
        String second = g.questions.get(0).getAsJsonArray("answers").get(1).getAsString();
        assertEquals(second, text(lastRow(), R.id.chat_game_wai_my_answer_first));
        assertEquals(second, text(lastRow(), R.id.chat_game_wai_other_answer_first));
        // The filter skips other serverMessage events; the partner must also get a chat message of
        // type 22.
        assertEquals(22, peer.await("serverMessage", m -> m.get("type").getAsInt() == 22, 5000).get("type").getAsInt());
        assertEquals(3, g.status);
        // After the game, the row shows the same waiting view that cooldownRowShowsCountdown sees
        // for a cooldown.
        assertTrue(games(R.id.msgs_menu_would_you_rather_waiting_ll).isShown());
    }

    /** A question without translations shows its plain answers. */
    @Test
    public void wouldYouRatherWithoutTranslations() {
        WYRQuestionGson q = WYRQuestionGson.fromString("{\"id\":1,\"answers\":[\"Tea\",\"Coffee\"]}");
        // With no translations in the JSON, the call still yields the plain second entry.
        assertEquals("Coffee", q.getAnswer(1, "en_US", 1));
    }

    @Test
    public void playWhoAmI() throws Exception {
        openChat();
        JsonObject inv = peer.gameInvite(chatId, 1);
        Backend.Game g = backend.game(inv.getAsJsonObject("data").get("gameId").getAsInt());
        waitFor("the invitation bar", () -> shown(R.id.accept_chat_invitation_game_btn));
        click(R.id.accept_chat_invitation_game_btn);
        // Status 2 means the backend has filled the questions, so the loop below can read them.
        waitFor("the questions", () -> g.status == 2);
        // The app's answers to the three questions: 1 taps Yes, 0 taps No.
        int[] mine = {1, 0, 1};
        for (int q = 0; q < 3; q++) {
            String asked = "Am I " + g.questions.get(q).get("question").getAsString() + "?";
            // Matching the dialog text to the "Am I …?" wording of question q keeps the loop from
            // answering a dialog left over from the previous question.
            waitFor("question " + q, () -> dialogShows(R.id.chat_game_answer_yes_btn) && asked.equals(dialogView(R.id.chat_game_wai_question).getText().toString()));
            tapInDialog(mine[q] == 1 ? R.id.chat_game_answer_yes_btn : R.id.chat_game_answer_no_btn);
            int qid = question(g, q);
            // Waits until the backend stores this answer before expecting the next dialog.
            waitFor("answer " + q, () -> g.answers.containsKey(qid));
        }
        waitFor("the waiting view", () -> shown(R.id.chat_game_information_waiting_view));
        // The partner answers 0 to all three questions.
        for (int q = 0; q < 3; q++) peer.gameAnswer(chatId, g.id, question(g, q), 0);
        waitFor("the result row", () -> lastRow().findViewById(R.id.chat_game_wai_my_answer_third) != null);
        View row = lastRow();
        assertEquals(g.questions.get(2).get("question").getAsString(), text(row, R.id.chat_game_wai_my_answer_third));
        // Question 0 got Yes from the app, so its first box is checked; question 1 got No, so the
        // second box is not. The partner's 0 leaves their first box unchecked.
        assertTrue(((Checkable) row.findViewById(R.id.chat_game_wai_my_answer_first)).isChecked());
        assertFalse(((Checkable) row.findViewById(R.id.chat_game_wai_my_answer_second)).isChecked());
        assertFalse(((Checkable) row.findViewById(R.id.chat_game_wai_other_answer_first)).isChecked());
        // Here the app is the invitee, so its Yes (1) for question 0 lands under to, whereas
        // playWouldYouRather stores the inviting app's answer under from.
        assertEquals(1, g.answers.get(question(g, 0)).get("to").getAsInt());
    }

    @Test
    public void playCrazyQuiz() throws Exception {
        openChat();
        Backend.Game g = invite(R.id.msgs_menu_crazy_quiz_ll);
        peer.gameRespond(chatId, g.id, me, true);
        waitFor("the question", () -> dialogShows(R.id.chat_game_cq_send_answer_tv));
        assertEquals(g.questions.get(0).get("question").getAsString(), dialogView(R.id.chat_game_cq_question_tv).getText().toString());
        // With an empty answer, the send button starts disabled.
        assertFalse(dialogView(R.id.chat_game_cq_send_answer_tv).isEnabled());
        EditText answer = (EditText) dialogView(R.id.chat_game_cq_answer_et);
        answer.setText("a fox");
        // Typing enables it, and clearing disables it again, so enablement follows the text's
        // length.
        assertTrue(dialogView(R.id.chat_game_cq_send_answer_tv).isEnabled());
        answer.setText("");
        assertFalse(dialogView(R.id.chat_game_cq_send_answer_tv).isEnabled());
        answer.setText("   "); // spaces pass the app's length check, and count as an answer
        tapInDialog(R.id.chat_game_cq_send_answer_tv);
        waitFor("the waiting view", () -> shown(R.id.chat_game_information_waiting_view));
        peer.gameAnswer(chatId, g.id, question(g, 0), "an owl");
        waitFor("the result row", () -> lastRow().findViewById(R.id.chat_game_cq_other_answer_tv) != null);
        // The partner's result row shows the question text, a space, and the partner's answer.
        assertEquals(g.questions.get(0).get("question").getAsString() + " an owl", text(lastRow(), R.id.chat_game_cq_other_answer_tv));
        // The three spaces are stored unchanged under from, the inviter's side.
        assertEquals("   ", g.answers.get(question(g, 0)).get("from").getAsString());
    }

    @Test
    public void cancelInvitation() throws Exception {
        openChat();
        Backend.Game g = invite(R.id.msgs_menu_who_am_i_game_ll);
        click(R.id.cancel_sending_chat_invitation_game_btn);
        waitFor("the bar to go", () -> !shown(R.id.chat_game_information_container_ll));
        assertTrue(games(R.id.msgs_menu_who_am_i_game_ll).isEnabled());
        // A cancelled pending invitation ends at status 1, the same status a rejection leaves.
        assertEquals(1, g.status);
        // The partner must receive a second serverGameInvitation, this one with active false.
        assertFalse(peer.await("serverGameInvitation", m -> !m.get("active").getAsBoolean(), 5000) == null);
    }

    /** Back in the question leaves "back to game", which reopens it; the partner cancelling shows its bar, closed with X. */
    @Test
    public void backToGameAndPartnerCancels() throws Exception {
        openChat();
        Backend.Game g = invite(R.id.msgs_menu_would_you_rather_ll);
        peer.gameRespond(chatId, g.id, me, true);
        waitFor("the question", () -> dialogShows(R.id.chat_game_wyr_first_answer_btn));
        Dialog d = ShadowDialog.getLatestDialog();
        // Back is sent as a down and up pair, because a Dialog acts on the key's release.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("back to game", () -> shown(R.id.go_back_to_game_btn));
        assertFalse(d.isShowing());
        // The bar's text changes to the back-to-game wording, and its button reopens the same
        // question.
        assertEquals("Back to game", text(R.id.chat_game_information_tv));
        click(R.id.go_back_to_game_btn);
        waitFor("the question again", () -> dialogShows(R.id.chat_game_wyr_first_answer_btn));
        // The partner cancels while the question dialog is open again; the dialog must close, and
        // the bar switches to the cancelled message with a close icon.
        peer.gameCancel(chatId, g.id);
        waitFor("the cancelled bar", () -> shown(R.id.chat_information_close_iv));
        assertTrue(text(R.id.chat_game_information_tv).contains("cancel"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.chat_information_close_iv);
        assertFalse(shown(R.id.chat_game_information_container_ll));
        assertTrue(games(R.id.msgs_menu_would_you_rather_ll).isEnabled());
        // Status 4 marks a game cancelled after it started, unlike the status 1 seen in
        // cancelInvitation and partnerRevokesInvitation.
        assertEquals(4, g.status);
    }

    @Test
    public void partnerRevokesInvitation() throws Exception {
        openChat();
        // Type 2 belongs to the crazy-quiz row, which is why that row is checked below.
        JsonObject inv = peer.gameInvite(chatId, 2);
        int gid = inv.getAsJsonObject("data").get("gameId").getAsInt();
        waitFor("the invitation bar", () -> shown(R.id.accept_chat_invitation_game_btn));
        // The partner revokes before the app answers, so the app must drop the invitation bar and
        // show a toast.
        peer.gameCancel(chatId, gid);
        waitFor("the toast", () -> "The game invitation was cancelled".equals(lastToast()));
        assertFalse(shown(R.id.chat_game_invitation_container_rl));
        assertTrue(games(R.id.msgs_menu_crazy_quiz_ll).isEnabled());
        // A revoked invitation leaves the game at status 1.
        assertEquals(1, backend.game(gid).status);
    }
}
