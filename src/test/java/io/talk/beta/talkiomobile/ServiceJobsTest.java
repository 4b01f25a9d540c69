/*
 * Drives the running app under Robolectric against the test backend through service-level jobs:
 * the browser links, the status notification with id 12345, push registration, reconnect and
 * resync, pings that carry a fingerprint or meet a ban, and closing on idle or from the menu. Each
 * test takes the current user through login or online(), then creates Peer clients that act as
 * other users over the backend's port. Time moves in two ways: tick advances the main looper's
 * clock and then runs the services, and waitTicking polls a condition with 100 ms ticks. Every
 * Peer is recorded in peers and disconnected after each test, so no peer socket carries over into
 * the next test.
 */
package io.talk.beta.talkiomobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.services.TalkIoService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsTest extends AppRun {
    /**
     * Every Peer made by peer() is added here, so stopPeers can disconnect it even when a test
     * fails midway.
     */
    final List<Peer> peers = new ArrayList<>();

    @After
    public void stopPeers() {
        for (Peer p : peers) p.disconnect();
    }

    /** Job 39: the regulations and privacy links in Settings open the browser on the backend's pages. */
    @Test
    public void regulationsAndPrivacyOpenTheBrowser() {
        login("anna@example.com", "anna123");
        menu(R.id.sidemenu_settings_app);
        click(R.id.settings_regulations_tv);
        assertBrowser(backend.base() + "/regulations");
        click(R.id.settings_privacy_policy_tv);
        assertBrowser(backend.base() + "/privacy");
    }

    /** Job 40: notification 12345 follows the invitation and message counts; sound and vibration only when one grew. */
    @Test
    public void notificationFollowsCounts() throws Exception {
        int me = online();
        Peer p = peer();
        // The invite response's data.chatId is kept so this same chat can be closed or written to
        // later.
        int chatId = p.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        // awaitNote returns as soon as the text matches, so the sound, vibration pattern and icon
        // checked below belong to the first post that shows one invitation.
        Notification n = awaitNote(app.getString(R.string.notification_new_invitations, 1));
        assertNotNull(n.sound);
        assertArrayEquals(new long[]{0, 100, 200, 300}, n.vibrate);
        assertEquals(R.drawable.notification_ico, n.icon);

        p.close(chatId, me); // withdrawn: the count falls, silently
        // The empty string matches only a posted notification without EXTRA_TEXT, because noteText
        // gives null when nothing is posted.
        n = awaitNote("");
        assertNull(n.sound);
        assertEquals(R.drawable.ic_launcher, n.icon);

        Peer q = peer();
        chatId = q.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        // Accepting opens the chat, and the peer's serverMessage confirms that the backend saw it.
        // The app then leaves the chat with the back button before the peer writes, so the
        // one-message text must come with a sound.
        waitFor("pop-up", () -> shown(R.id.accept_invitation_btn));
        click(R.id.accept_invitation_btn);
        assertNotNull(q.await("serverMessage", 5000));
        waitFor("chat", () -> shown(R.id.chat_text_et));
        click(TalkIoActivity.BACK_BTN);
        q.send(chatId, me, "hello");
        assertNotNull(awaitNote(app.getString(R.string.notification_new_messages, 1)).sound);
    }

    /** Job 40, settings: sounds off keep the text silent; hidden invitations leave it empty. */
    @Test
    public void notificationFollowsSettings() throws Exception {
        login("anna@example.com", "anna123");
        menu(R.id.sidemenu_settings_app);
        // Tapping the sounds entry and submitting before the socket check means the first
        // invitation must already arrive with neither sound nor vibration.
        click(R.id.settings_notification_sounds_tv);
        click(R.id.settings_submit_btn);
        int me = online();
        peer().invite(me);
        Notification n = awaitNote(app.getString(R.string.notification_new_invitations, 1));
        assertNull(n.sound);
        assertNull(n.vibrate);
        menu(R.id.sidemenu_settings_app);
        // Once invitations are hidden, the second invitation is detected by the chat list growing
        // to two rather than by awaitNote, since the text stays empty and the icon falls back to
        // ic_launcher.
        click(R.id.settings_inviation_to_chat_tv);
        click(R.id.settings_submit_btn);
        peer().invite(me);
        waitFor("second invitation", () -> app.getChatManager().getCopyOfChats().size() == 2);
        assertEquals("", noteText());
        assertEquals(R.drawable.ic_launcher, note().icon);
    }

    /** Job 41: GCM id sent with clientRegisterPush after the socket auth; a push shows its count; logout unregisters. */
    @Test
    public void pushRegisterReceiveUnregister() throws Exception {
        login("anna@example.com", "anna123");
        // This device UUID must match the one the backend stores both for the push device and for
        // the later unregistration.
        String device = app.getDeviceUuidFactory().getDeviceUuid().toString();
        // The clock must keep moving, because the registration goes out only after the socket
        // authenticates.
        waitTicking("push device", () -> !backend.pushDevices().isEmpty());
        assertEquals(1, backend.pushDevices().size());
        assertEquals(device, backend.pushDevices().get(0).get("deviceId").getAsString());
        assertEquals("gcm-io.talk.beta.talkiomobile-YOUR_GCM_SENDER_ID", backend.pushDevices().get(0).get("deviceToken").getAsString());
        assertEquals(1, backend.pushDevices().get(0).get("userId").getAsInt());

        // Two RECEIVE broadcasts, one for each event, must merge into a single notification text
        // that counts one message and one invitation.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", "messageText"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", "invitation"));
        assertNotNull(awaitNote(app.getString(R.string.notification_new_messages_and_invitations, 1, 1)).sound);

        tick(1000); // the send queue's 400 ms loop has run dry, as it has by the time a user taps
        menu(R.id.sidemenu_logout_app);
        waitTicking("unregistered", () -> !backend.pushUnregistered().isEmpty());
        assertEquals(1, backend.pushUnregistered().get(0).get("userId").getAsInt());
        assertEquals(device, backend.pushUnregistered().get(0).get("deviceId").getAsString());
        // the logout ends with a new anonymous session and its grid; a session still loading would land in the next test's app
        waitFor("the anonymous grid", () -> !app.isUserLoggedIn() && app.isApplicationInitialized() && gridCount() > 0);
    }

    /** Job 42: a dropped socket reconnects after the retry delay, authenticates, and one checkMismatch brings back what was missed. */
    @Test
    public void reconnectAndResyncAfterDrop() throws Exception {
        int me = online();
        Peer p = peer();
        int chatId = openChatWith(p, me);
        // Only the app's sockets are dropped and the peers stay connected, so the two messages and
        // the second invitation are stored while the app is away.
        backend.dropSockets(me);
        waitFor("drop", () -> !backend.online(me));
        p.send(chatId, me, "while away 1");
        p.send(chatId, me, "while away 2");
        Peer q = peer();
        int chat2 = q.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        tick(3000); // node list of one: the second pass waits 3 s
        // Polls in 100 ms steps until the socket is back and both the new chat and the second
        // missed message are present. The first message is then checked too, and the new chat must
        // arrive as an incoming invitation.
        waitTicking("resync", () -> backend.online(me) && app.getChatManager().getChat(chat2) != null
                && texts(chatId).contains("while away 2"));
        assertTrue(texts(chatId).contains("while away 1"));
        assertEquals(Chat.ChatStatus.CHAT_INVITATION_INCOMING, app.getChatManager().getChat(chat2).getChatStatus());
    }

    /** Job 42: a connectivity broadcast reconnects at once, without waiting out the retry delay. */
    @Test
    public void connectivityChangeReconnects() throws Exception {
        int me = online();
        backend.dropSockets(me);
        // Waiting for NOT_CONNECTED ensures the app itself saw the drop before the broadcast, so
        // the reconnect below is caused by the broadcast.
        waitFor("the app to see the drop", () -> "NOT_CONNECTED".equals(socketState()));
        Peer q = peer();
        int chatId = q.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        // uptimeMillis is the clock that tick advances, so less than 3000 ms elapsed shows the
        // retry delay was not waited out.
        long t0 = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitTicking("resync", () -> backend.online(me) && app.getChatManager().getChat(chatId) != null);
        assertTrue(SystemClock.uptimeMillis() - t0 < 3000);
    }

    /** Job 43: the first ping carries the fingerprint; the next, 5 minutes later, meets the ban and shows the ban dialog. */
    @Test
    public void pingCarriesFingerprintAndMeetsBan() throws Exception {
        int me = online();
        waitFor("fingerprint", () -> backend.user(me).fp != null);
        // The stored fingerprint is Base64, decoded here with flags 0 and read as UTF-8. Only its
        // ending, a semicolon followed by the device UUID, is checked.
        String fp = new String(Base64.decode(backend.user(me).fp, 0), StandardCharsets.UTF_8);
        assertTrue(fp, fp.endsWith(";" + app.getDeviceUuidFactory().getDeviceUuid()));
        backend.ban(me, "Banned for spam", "Be nice", "2030-01-01");
        // The ping that set the fingerprint came before the ban, so 290 s later there is still no
        // dialog. Another 10 s passes the 300 s mark and brings the next ping.
        tick(290_000);
        assertNull(banDialog());
        tick(10_000);
        waitFor("ban dialog", () -> banDialog() != null && banDialog().isShown());
        assertTrue(app.isUserBanned());
        assertEquals("Be nice", app.getBannedAdminMsg());
    }

    /** Job 43: offline, the next ping fails with the connection-error toast. */
    @Test
    public void offlinePingShowsConnectionError() {
        online();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The broadcast informs the app, and
        // idle() lets it react, but no error toast may appear yet.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNotEquals(app.getString(R.string.api_io_error), lastToast());
        // Advancing 300 s brings the next ping, which must fail with api_io_error.
        tick(300_000);
        waitFor("toast", () -> app.getString(R.string.api_io_error).equals(lastToast()));
    }

    /** Job 44: ten minutes in the background close sockets and clear state; coming back before cancels it. */
    @Test
    public void idleCloseAfterTenMinutesInBackground() {
        int me = online();
        // Nine minutes in the background, then back in the foreground. Two more minutes must
        // neither kill the process nor drop the socket, which shows resuming cancelled the pending
        // close.
        controller.pause().stop();
        tick(540_000);
        controller.restart().resume();
        idle();
        tick(120_000);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(backend.online(me));
        // A second background stay of a full 600 s reaches the close, so the process is marked
        // killed and assertClosed checks the socket and the app state.
        controller.pause().stop();
        tick(600_000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertClosed(me);
    }

    /** Job 45: "disconnect" in the left menu closes sockets, clears state and ends the process. */
    @Test
    public void closeAppFromLeftMenu() {
        int me = online();
        // The menu tap alone must end the process, with no tick in between.
        menu(R.id.sidemenu_disconnect_app);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertClosed(me);
        assertTrue(activity.isFinishing());
    }

    /**
     * Waits until the backend no longer sees the socket, then requires the app to be
     * uninitialized, with no user data and no chats.
     */
    private void assertClosed(int me) {
        waitFor("socket closed", () -> !backend.online(me));
        assertFalse(app.isApplicationInitialized());
        assertNull(app.getSessionManager().getUserData());
        assertEquals(0, app.getChatManager().getCopyOfChats().size());
    }

    /**
     * Requires user data for the current session, then waits until the backend sees that user's
     * socket.
     */
    private int online() {
        int me = app.getSessionManager().getUserData().userId;
        waitFor("socket", () -> backend.online(me));
        return me;
    }

    private Peer peer() throws Exception {
        // Each Peer opens its own session on the backend port before connecting its socket.
        Peer p = new Peer(backend.port());
        peers.add(p);
        p.session();
        p.connect();
        return p;
    }

    /**
     * Invites the app's user, accepts in the pop-up, and waits up to 5000 ms for the peer's
     * serverMessage, so the chat is open on both sides before its id is returned.
     */
    private int openChatWith(Peer p, int me) throws Exception {
        int chatId = p.invite(me).getAsJsonObject("data").get("chatId").getAsInt();
        waitFor("pop-up", () -> shown(R.id.accept_invitation_btn));
        click(R.id.accept_invitation_btn);
        assertNotNull(p.await("serverMessage", 5000));
        return chatId;
    }

    /**
     * Returns a chat's message texts in order. An unknown chat gives an empty list, so a resync
     * wait keeps polling instead of failing.
     */
    private List<String> texts(int chatId) {
        List<String> l = new ArrayList<>();
        Chat c = app.getChatManager().getChat(chatId);
        if (c != null) for (Message m : c.getMessages()) l.add(m.getUserTextMsg());
        return l;
    }

    private void login(String email, String pass) {
        menu(R.id.sidemenu_login_app);
        ((EditText) activity.findViewById(R.id.email_signup_login_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_signup_login_et)).setText(pass);
        click(R.id.login_signup_tv);
        // The settings entry and a filled grid show that the logged-in screen has been built, not
        // just that the session exists.
        waitFor("login", () -> app.isUserLoggedIn() && activity.findViewById(R.id.sidemenu_settings_app).getVisibility() == View.VISIBLE && gridCount() > 0);
        int me = app.getSessionManager().getUserData().userId;
        backend.setOnline(me, false); // seed users show as online; now only the app's socket counts
        // The clock must run here because the socket comes up through delayed work.
        waitTicking("socket as " + email, () -> backend.online(me));
    }

    /** Opens the left menu from the action bar and taps an entry. */
    private void menu(int id) {
        click(TalkIoActivity.BOOKMARKS_BTN);
        click(id);
    }

    /**
     * getNextStartedActivity takes the next started intent in order, so each check must directly
     * follow its own click.
     */
    private void assertBrowser(String url) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    private Notification note() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while no notification with id 12345 is posted.
        return shadowOf(nm).getNotification(12345);
    }

    private String noteText() {
        Notification n = note();
        CharSequence t = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Covers three cases: no notification gives null, one without EXTRA_TEXT gives "", and
        // otherwise the text itself.
        return t == null ? (n == null ? null : "") : t.toString();
    }

    /** Runs the main looper one task at a time and returns notification 12345 as first posted with that text. */
    private Notification awaitNote(String text) throws InterruptedException {
        // Uses a 15 s wall-clock limit. When the looper is idle, services run and the thread
        // sleeps 10 ms so other threads can post. Otherwise exactly one task runs, so the first
        // matching post is caught before a later one replaces it.
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(noteText())) {
            if (System.currentTimeMillis() > end) fail("no notification '" + text + "', last '" + noteText() + "'");
            if (shadowOf(getMainLooper()).isIdle()) {
                runServices();
                Thread.sleep(10);
            } else shadowOf(getMainLooper()).runOneTask();
        }
        return note();
    }

    /** The service's connection state, set on the socket's thread. */
    private String socketState() {
        try {
            Field f = TalkIoService.class.getDeclaredField("mConnectionState");
            f.setAccessible(true);
            // String.valueOf turns the field into text, so a null state reads as "null" and never
            // equals NOT_CONNECTED.
            return String.valueOf(f.get(service.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View banDialog() {
        android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TalkIoActivity.DIALOG_BANNED_TAG);
        // Null when the fragment is absent or has no view yet.
        return f == null ? null : f.getView();
    }

    /** Advances the app's clock by ms, running what falls due. */
    private void tick(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServices();
    }

    /** waitFor while the app's clock runs (the send cache resends on 400 ms ticks). */
    private void waitTicking(String what, BooleanSupplier done) {
        // Each poll first moves the clock 100 ms, so a 400 ms resend comes due after four polls.
        waitFor(what, () -> {
            tick(100);
            return done.getAsBoolean();
        });
    }
}
