// Jobs 1-9: start, version gate, tutorial, sign up, log in (e-mail, Facebook), log out, lost session, ban.
package io.talk.beta.talkiomobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import com.facebook.Session;
import us.feras.ecogallery.EcoGalleryAdapterView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test relies on state that beforeStart prepares, chosen by the running test's name through
 * the TestName rule.
 */
public class SessionJobsTest extends AppRun {
    @Rule
    public final TestName name = new TestName();

    @Override
    protected boolean beforeStart() throws Exception {
        // Facebook session state is reset for every test, so a token from an earlier test cannot
        // log anyone in.
        Session.reset();
        switch (name.getMethodName()) {
            case "startRestoresSessionAndConnects":
                // Both peers invite user 1, and the chat from user 3 is then set open. The app
                // therefore starts with one open chat and one pending invitation, checked as one
                // entry per list.
                Peer bob = new Peer(backend.port()), carla = new Peer(backend.port());
                bob.session();
                bob.login("bob@example.com", "bob123");
                bob.invite(1);
                carla.session();
                carla.login("carla@example.com", "carla123");
                carla.invite(1);
                backend.chatBetween(3, 1).state = "open";
                backend.setOnline(1, false); // online then means her socket is authenticated
                startAs("anna@example.com", "anna123");
                break;
            case "logoutStartsAnonymousSession":
                startAs("anna@example.com", "anna123");
                break;
            case "versionTooLowClosesApp":
                // The minimum version, 2, is above the app's own 1.0 shown in the test's message.
                // This is the only case that returns false.
                backend.minVersionInt = 2;
                backend.minVersion = "2.0";
                return false;
            case "newerVersionIsAnnounced":
                // The current version, 3, is above the app's own, so the app only announces an
                // update.
                backend.currentVersionInt = 3;
                backend.currentVersion = "3.0";
                break;
            default:
        }
        return true;
    }

    /** A returning user: the app finds the session cookie it saved last time (a fresh process holds none in memory). */
    private void startAs(String email, String pass) throws Exception {
        // A peer logs in to obtain the session token. The in-memory cookie is then cleared and the
        // token is saved in the default shared preferences, so the app has to find it there at
        // start.
        Peer p = new Peer(backend.port());
        p.session();
        p.login(email, pass);
        TalkIoHttpUtils.clearCookie();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cookie_name", Backend.COOKIE).putString("cookie_value", p.token)
                .putString("cookie_domain", "localhost").putString("cookie_path", "/").commit();
    }

    @Test
    public void startRestoresSessionAndConnects() {
        // The restored cookie makes the app start as user 1 with no login. Notification id 12345
        // being the last foreground one shows the service was put in the foreground.
        assertEquals(1, me());
        waitFor("the socket", () -> backend.online(1));
        assertEquals("Coffee first", text(R.id.status_bar_description_tv));
        assertTrue(shown(R.id.status_bar_emoticon_iv));
        // waitRunning is needed because the left menu fills on a delayed refresh.
        waitRunning("the chat list", () -> count(R.id.side_menu_chats_lv) == 1 && count(R.id.side_menu_invitations_lv) == 1);
        assertEquals(12345, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    /** The activity recreated (e.g. after a configuration change) on the grid: the guest still sees the login pop-up. */
    @Test
    public void loginPopupAfterRecreation() {
        // The guest's login pop-up must survive recreation. activity is reassigned so later
        // lookups reach the new instance.
        assertTrue(shown(R.id.facebook_login_popup_rl));
        activity = controller.recreate().get();
        waitFor("the grid", () -> gridCount() > 0);
        assertTrue(shown(R.id.facebook_login_popup_rl));
    }

    @Test
    public void versionTooLowClosesApp() {
        String msg = "This version (1.0) is no longer supported. Please update to version 2.0 or newer.";
        waitFor("the dialog", () -> alert(msg) != null);
        AlertDialog d = alert(msg);
        // The dialog cannot be cancelled, and its positive button must finish the activity with no
        // grid and no service.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, gridCount());
        assertNull(service);
    }

    @Test
    public void newerVersionIsAnnounced() {
        AlertDialog d = alert("A new version is available: 3.0");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the market page for the app's package.
        assertEquals("market://details?id=io.talk.beta.talkiomobile", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tutorialShowsOnceAndCloses() {
        waitFor("the tutorial", () -> shown(R.id.tutorial_first_page));
        // The tutorial greets the current user by nick. After accept, the tutorial_shown flag in
        // default preferences is true.
        assertEquals(backend.user(me()).nick, text(R.id.tutorial_nickname_tv));
        click(R.id.tutorial_next_page_btn);
        assertFalse(shown(R.id.tutorial_first_page));
        assertTrue(shown(R.id.tutorial_last_page));
        click(R.id.tutorial_accept_btn);
        assertFalse(shown(R.id.tutorial_last_page));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tutorial_shown", false));
    }

    @Test
    public void signUpRegistersAndShowsAccountMenu() {
        // Signing up from a guest session must register the same user id that me() gives, with the
        // e-mail and password the backend stores.
        click(R.id.facebook_login_popup_rl);
        click(R.id.not_logged_register_tv);
        form("new@example.com", "secret1");
        waitFor("the sign-up", () -> "Account created".equals(lastToast()));
        assertTrue(backend.user(me()).registered);
        assertEquals("new@example.com", backend.user(me()).email);
        assertEquals("secret1", backend.user(me()).password);
        assertFalse(shown(R.id.facebook_login_popup_rl));
        assertTrue(menuItem(R.id.sidemenu_logout_app) && menuItem(R.id.sidemenu_history_log_tv) && menuItem(R.id.sidemenu_settings_app));
        assertFalse(menuItem(R.id.sidemenu_login_app));
    }

    @Test
    public void signUpFormChecksAndServerErrors() {
        click(R.id.facebook_login_popup_rl);
        click(R.id.not_logged_register_tv);
        // Empty e-mail and empty password are rejected at once with a toast and no wait. Only the
        // third form reaches the server, which refuses an e-mail already in use.
        form("", "");
        assertEquals(app.getString(R.string.api_invalid_email), lastToast());
        form("new@example.com", "");
        assertEquals(app.getString(R.string.api_invalid_password), lastToast());
        form("anna@example.com", "secret1");
        waitFor("the server's answer", () -> "E-mail already registered".equals(lastToast()));
        assertFalse(backend.user(me()).registered);
        assertFalse(app.isUserLoggedIn());
    }

    @Test
    public void signUpFormKeepsConsentAndWorksAfterRotation() {
        click(R.id.facebook_login_popup_rl);
        click(R.id.not_logged_register_tv);
        // The ticked consent box reads unchecked after pause-resume and after recreation. form()
        // does not tick it again, and the sign-up must still succeed.
        click(R.id.accept_regulations_chbx);
        controller.pause().resume();
        idle();
        assertFalse(((CheckBox) activity.findViewById(R.id.accept_regulations_chbx)).isChecked());
        activity = controller.recreate().get();
        idle();
        assertFalse(((CheckBox) activity.findViewById(R.id.accept_regulations_chbx)).isChecked());
        form("new@example.com", "secret1");
        waitFor("the sign-up", () -> "Account created".equals(lastToast()));
        assertTrue(backend.user(me()).registered);
    }

    @Test
    public void loginFromMenuStartsSessionAsUser() {
        // User 1 is marked offline first, so backend.online(1) turns true only through the app's
        // own socket.
        backend.setOnline(1, false);
        click(R.id.sidemenu_login_app);
        form("anna@example.com", "anna123");
        waitRunning("Anna's session", () -> userId() == 1 && gridCount() > 0 && backend.online(1));
        assertTrue(app.isUserLoggedIn());
        assertFalse(shown(R.id.facebook_login_popup_rl));
        assertTrue(menuItem(R.id.sidemenu_logout_app));
        click(R.id.status_bar_edit_btn);
        assertEquals(1 + 6, ((EcoGalleryAdapterView<?>) activity.findViewById(R.id.status_emoticons_gallery)).getCount());
    }

    @Test
    public void loginWithWrongPasswordShowsServerMessage() {
        int guest = me();
        click(R.id.facebook_login_popup_rl);
        form("anna@example.com", "wrong");
        waitFor("the server's answer", () -> "Wrong e-mail or password".equals(lastToast()));
        assertEquals(guest, me());
        assertFalse(app.isUserLoggedIn());
    }

    @Test
    public void facebookLoginStartsSessionAsTokenOwner() {
        // Giving user 2 the default Facebook access token makes the Facebook login resolve to that
        // user.
        backend.user(2).fbToken = Session.DEFAULT_ACCESS_TOKEN;
        click(R.id.facebook_login_popup_rl);
        click(R.id.login_with_fb_on_login_tv);
        waitFor("Bob's session", () -> userId() == 2 && gridCount() > 0);
        assertTrue(app.isUserLoggedIn());
        assertTrue(menuItem(R.id.sidemenu_logout_app));
    }

    @Test
    public void logoutStartsAnonymousSession() {
        // The logout is tapped only after the push device is stored and one more second of running
        // clock, so an unregistration for user 1 can follow.
        waitRunning("Anna's push device", () -> device(1));
        long t = System.currentTimeMillis() + 1000;
        waitRunning("the push registration to settle", () -> System.currentTimeMillis() > t);
        click(R.id.sidemenu_logout_app);
        // A guest session has an id above 1 and must have its own socket online.
        waitRunning("a guest session", () -> userId() > 1 && gridCount() > 0 && backend.online(userId()));
        assertFalse(backend.user(me()).registered);
        assertTrue(backend.pushUnregistered().stream().anyMatch(d -> d.get("userId").getAsInt() == 1));
        assertTrue(shown(R.id.facebook_login_popup_rl));
        assertTrue(menuItem(R.id.sidemenu_login_app));
        assertFalse(menuItem(R.id.sidemenu_logout_app) || menuItem(R.id.sidemenu_settings_app));
    }

    @Test
    public void lostSessionDialogStartsNewSession() {
        // Recording the guest id first lets the new session be recognized by a larger id.
        int guest = me();
        firstPing();
        // The ping has already happened, so the single request from callServer is the one that
        // meets the dropped session.
        backend.dropSessions(guest);
        callServer();
        String msg = app.getString(R.string.lost_session_msg_txt);
        waitFor("the dialog", () -> alert(msg) != null);
        AlertDialog d = alert(msg);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("a new session", () -> userId() > guest && gridCount() > 0);
        assertFalse(d.isShowing());
    }

    @Test
    public void banDialogShowsBanUntilRefreshSucceeds() {
        int me = me();
        firstPing();
        backend.ban(me, "Your account is banned", "Spamming", "2030-01-01");
        callServer();
        waitFor("the ban dialog", () -> banDialog() != null && banDialog().getDialog().isShowing());
        View v = banDialog().getView();
        assertEquals("Your account is banned", ((TextView) v.findViewById(R.id.banned_dialog_message_tv)).getText().toString());
        assertEquals("Spamming", ((TextView) v.findViewById(R.id.banned_dialog_reason_tv)).getText().toString());
        assertEquals("2030-01-01", ((TextView) v.findViewById(R.id.banned_dialog_end_date_tv)).getText().toString());
        v.findViewById(R.id.banned_dialog_refresh_tv).performClick();
        // Refreshing while banned leaves no user data, so userId() reads -1 and the dialog shows
        // again. After the unban, a refresh closes it and brings back the same user.
        waitFor("the ban notice again", () -> userId() == -1 && banDialog() != null && banDialog().getDialog().isShowing());
        backend.unban(me);
        banDialog().getView().findViewById(R.id.banned_dialog_refresh_tv).performClick();
        waitFor("the ban dialog to close", () -> banDialog() == null && gridCount() > 0);
        assertEquals(me, me());
        assertFalse(app.isUserBanned());
    }

    /** waitFor with the app's clock running, so its delayed posts (the left menu's 500 ms refresh) come due. */
    private void waitRunning(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private int me() {
        return app.getSessionManager().getUserData().userId;
    }

    /** The service pings once it connects; waits for that, so a later ban or lost session is seen by one call. */
    private void firstPing() {
        waitFor("the first ping", () -> backend.user(me()).fp != null);
    }

    private int userId() {
        // -1 stands for no user data, a case where me() would fail on the null.
        return app.getSessionManager().getUserData() == null ? -1 : me();
    }

    /** Fills the login / sign-up form and taps its button. */
    private void form(String email, String pass) {
        ((EditText) activity.findViewById(R.id.email_signup_login_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_signup_login_et)).setText(pass);
        click(R.id.login_signup_tv);
    }

    /** A tap that makes the app call the backend: a filter changed and saved (a new grid query). */
    private void callServer() {
        // Toggling the empty-status filter and saving makes a new grid query.
        click(R.id.properties_empty_status_ctv);
        click(R.id.filter_save_tv);
    }

    /** The shown AlertDialog with that message (the app's progress dialogs are AlertDialogs too), or null. */
    private AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    private DialogFragment banDialog() {
        // Null while no ban dialog is attached under that tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TalkIoActivity.DIALOG_BANNED_TAG);
    }

    private boolean device(int userId) {
        // True once the backend has stored a push device for that user.
        return backend.pushDevices().stream().anyMatch(d -> d.get("userId").getAsInt() == userId);
    }

    private boolean menuItem(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int count(int listId) {
        ListView l = activity.findViewById(listId);
        // Counts the adapter's items and fails if the list has no adapter set.
        return l.getAdapter().getCount();
    }
}
