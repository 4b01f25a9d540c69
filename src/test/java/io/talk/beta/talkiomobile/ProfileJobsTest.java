// Jobs 31-38: own status, avatar, profile data, location, chat history, e-mail, password, notification settings.
package io.talk.beta.talkiomobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import backend.Backend;
import io.talk.beta.talkiomobile.adapters.LanguagesListAdapter;
import io.talk.beta.talkiomobile.api.PostEditProfileApiHandler;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.views.GalleryVelocity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the Geo shadow so the location picker always gets one fixed address, whatever the
 * query.
 */
@Config(shadows = ProfileJobsTest.Geo.class)
public class ProfileJobsTest extends AppRun {
    @Test
    public void editStatusTextAndEmoticon() {
        click(R.id.status_bar_edit_btn);
        waitFor("the status screen", () -> shown(R.id.change_status_value_et));
        type(R.id.change_status_value_et, "Reading a book");
        // After the 14 characters of "Reading a book" the counter reads 126.
        assertEquals("126", text(R.id.edit_status_chars_left_tv));
        GalleryVelocity g = activity.findViewById(R.id.status_emoticons_gallery);
        // Taps the centre of the gallery's second child; dy 0 makes touch() a plain tap.
        View c = g.getChildAt(1);
        touch(g, (c.getLeft() + c.getRight()) / 2f, (c.getTop() + c.getBottom()) / 2f, 0);
        assertEquals(1, g.getSelectedItemPosition());
        // Keeps the selected emoticon so its id can be compared with what the backend stores.
        StatusEmoticonGson emo = (StatusEmoticonGson) g.getSelectedItem();
        click(R.id.edit_status_publish_btn);
        Backend.User me = backend.user(myId());
        // Both conditions are needed: the backend has the new status, and the status screen has
        // closed after saving.
        waitFor("the status saved", () -> "Reading a book".equals(me.status) && !shown(R.id.change_status_value_et));
        assertEquals(Integer.valueOf(emo.id), me.emoticon);
        assertEquals("Reading a book", text(R.id.status_bar_description_tv));
        assertTrue(shown(R.id.status_bar_emoticon_iv));
    }

    @Test
    public void statusScreenKeepsChosenTabOverPause() {
        click(R.id.status_bar_edit_btn);
        waitFor("the status screen", () -> shown(R.id.change_status_value_et));
        // Switches the status screen to its photo tab, which shows the profile submit button.
        click(R.id.edit_status_change_photo_btn);
        assertTrue(shown(R.id.my_profile_submit_btn));
        // After a pause and resume the photo tab must still be the one shown, not the status text
        // tab.
        controller.pause().resume();
        idle();
        assertTrue(shown(R.id.my_profile_submit_btn));
        assertFalse(shown(R.id.change_status_value_et));
    }

    @Test
    public void changeAvatarWithCamera() throws Exception {
        openProfileTab();
        // Registers MediaScanner under the media authority so the avatar flow's provider call on
        // the shot file gets an answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        click(R.id.edit_photo_take_snapshot_btn);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        // The app picks where the camera should write; the test writes a PNG there itself,
        // standing in for the camera.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(shot)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        String before = backend.user(myId()).avatar;
        // The result carries no data intent, so the app has to read the picture from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits until the stored avatar URL changes and the photo screen closes.
        waitFor("the avatar saved", () -> !backend.user(myId()).avatar.equals(before) && !shown(R.id.edit_photo_take_snapshot_btn));
        String url = backend.user(myId()).avatar;
        // Fetches the uploaded image from the backend over HTTP to check its stored size.
        BufferedImage img = ImageIO.read(new URL(url));
        assertEquals(400, img.getWidth());
        // A 1200 by 900 shot is stored as 400 by 279.
        assertEquals(279, img.getHeight());
        ImageView bar = activity.findViewById(R.id.status_bar_avatar_iv);
        // Waits until the status bar shows a bitmap whose height matches the stored avatar.
        waitFor("the status bar avatar", () -> bar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bar.getDrawable()).getBitmap().getHeight() == 279);
    }

    @Test
    public void changeAvatarFromGalleryAfterCancel() throws Exception {
        openProfileTab();
        click(R.id.edit_photo_choose_from_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        // The gallery request is a chooser wrapping a GET_CONTENT intent.
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        // Cancelling first must leave the photo screen open and the avatar unchanged; the same
        // request is then answered again with a file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        String before = backend.user(myId()).avatar;
        assertTrue(shown(R.id.edit_photo_choose_from_gallery));
        File f = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The picked file comes back as a file Uri in the result's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitFor("the avatar saved", () -> !backend.user(myId()).avatar.equals(before) && !shown(R.id.edit_photo_choose_from_gallery));
        BufferedImage img = ImageIO.read(new URL(backend.user(myId()).avatar));
        assertEquals(400, img.getWidth());
        // A 300 by 600 pick ends up 400 by 279 too, the same as the camera shot.
        assertEquals(279, img.getHeight());
    }

    @Test
    public void editProfileData() {
        login("eve@example.com", "eve123");
        openProfileTab();
        type(R.id.tutorial_nickname_et, "Evelyn");
        type(R.id.my_profile_age_et, "27");
        ((Spinner) activity.findViewById(R.id.my_profile_gender_spinner)).setSelection(2);
        // Ticking Polski adds "pl" after the "en" the user already speaks, giving ["en", "pl"] in
        // the backend.
        language("Polski").performClick();
        click(R.id.my_profile_submit_btn);
        Backend.User me = backend.user(myId());
        waitFor("the profile saved", () -> "Evelyn".equals(me.nick) && !shown(R.id.my_profile_submit_btn));
        assertEquals(27, me.age);
        assertEquals(2, me.sex);
        assertEquals(List.of("en", "pl"), me.speak);
        // Reopening the tab shows the saved age and language straight away.
        openProfileTab();
        assertEquals("27", text(R.id.my_profile_age_et));
        assertTrue(language("Polski").isChecked());
        activity.onBackPressed();
        idle();
        openProfileTab(); // no refresh pending now: the screen shows the values it loads itself
        // The gender spinner must show position 2 from the screen's own load, not only from the
        // values just typed.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.my_profile_gender_spinner)).getSelectedItemPosition());
    }

    /** A saved profile whose answer lists no spoken languages (an empty array) leaves none. */
    @Test
    public void editProfileAnswerWithoutLanguages() throws Exception {
        PostEditProfileApiHandler h = new PostEditProfileApiHandler();
        // An answer whose user_speak is an empty array still counts as success and leaves the
        // session's language list empty.
        h.handle(new Bundle(), null, jsonResponse("{\"status\":true,\"user_speak\":[]}"));
        assertTrue(h.getResult().isSuccess());
        assertTrue(app.getSessionManager().getUserData().userSpeak.isEmpty());
    }

    /** The languages checklist reloads the session's languages when refreshed. */
    @Test
    public void languagesListRefreshKeepsLanguages() {
        LanguagesListAdapter a = new LanguagesListAdapter(activity);
        int n = a.getCount();
        assertTrue(n > 0);
        // A refresh must reload the same number of languages, not clear or duplicate them.
        a.refresh();
        assertEquals(n, a.getCount());
    }

    @Test
    public void profileValidationsAndSuggestedNicks() {
        openProfileTab();
        String nick = text(R.id.tutorial_nickname_et);
        // One character is refused before any request is made.
        type(R.id.tutorial_nickname_et, "A");
        click(R.id.my_profile_submit_btn);
        assertEquals("Your nickname must be at least 2 characters long", lastToast());
        // 12 and 100 fall outside the allowed range, and "x1" is not a number; all three give the
        // same age message.
        for (String age : new String[]{"12", "100", "x1"}) {
            type(R.id.tutorial_nickname_et, "Bob");
            type(R.id.my_profile_age_et, age);
            click(R.id.my_profile_submit_btn);
            assertEquals("Age must be between 13 and 99", lastToast());
        }
        // An empty age passes validation, but "Bob" is taken, so the answer is a toast plus a
        // dialog of suggested nicks, and the stored nick stays as it was.
        type(R.id.my_profile_age_et, "");
        click(R.id.my_profile_submit_btn);
        waitFor("the suggestions", () -> "Nickname is already taken".equals(lastToast()) && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(nick, backend.user(myId()).nick);
        // Choosing the first suggestion, "Bob1", fills the nickname field and leaves the profile
        // screen open for another submit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Bob1", text(R.id.tutorial_nickname_et));
        assertTrue(shown(R.id.my_profile_submit_btn));
    }

    @Test
    public void pickAndRemoveLocation() {
        login("eve@example.com", "eve123");
        openProfileTab();
        click(R.id.my_profile_location_value_tv);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pick_location_dialog_fragment_tag");
        assertNotNull(d);
        ((EditText) d.getView().findViewById(R.id.location_query_et)).setText("Poznan");
        ListView list = d.getView().findViewById(R.id.locations_lv);
        waitFor("the addresses", () -> list.getAdapter().getCount() == 1);
        // Clicks the only address row as if the user tapped it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals("Poznan, Poland", text(R.id.my_profile_location_value_tv));
        assertTrue(shown(R.id.my_profile_remove_location_btn));
        click(R.id.my_profile_submit_btn);
        Backend.User me = backend.user(myId());
        waitFor("the location saved", () -> "Poznan, Poland".equals(me.location) && !shown(R.id.my_profile_submit_btn));
        // The coordinates come from Geo's fixed address.
        assertEquals(52.41, me.lat, 1e-9);
        assertEquals(16.93, me.lon, 1e-9);
        openProfileTab();
        assertEquals("Poznan, Poland", text(R.id.my_profile_location_value_tv));
        // Removing clears the field at once; the submit then clears both location and coordinates
        // in the backend.
        click(R.id.my_profile_remove_location_btn);
        assertEquals("", text(R.id.my_profile_location_value_tv));
        click(R.id.my_profile_submit_btn);
        waitFor("the location removed", () -> me.location == null && me.lat == null);
    }

    @Test
    public void chatHistory() throws Exception {
        login("eve@example.com", "eve123");
        // Each peer invites this user, which creates one chat per peer.
        Peer[] peers = {peer(), peer()};
        String[] nicks = {backend.user(peers[0].id).nick, backend.user(peers[1].id).nick};
        int[] chats = new int[2];
        for (int i = 0; i < 2; i++) chats[i] = peers[i].invite(myId()).getAsJsonObject("data").get("chatId").getAsInt();
        // Moves the first chat's last activity back 86400000 ms, one day, so it is listed under
        // yesterday's header.
        backend.chat(chats[0]).last -= 86400000L;
        click(R.id.sidemenu_history_log_tv);
        PullToRefreshGridView pull = activity.findViewById(R.id.history_grid);
        waitFor("the history", () -> cells(pull).size() == 8);
        // Newest day first: today's header, a blank cell, the second peer's nick and a blank, then
        // yesterday's header with the first peer's nick between blanks.
        assertEquals(List.of(day(0), "", nicks[1], "", day(-1), "", nicks[0], ""), cells(pull));
        Peer p = peer();
        p.invite(myId());
        // Drags down 500 px from the top of the grid, a pull that reloads the history and brings
        // in the third peer's new chat.
        touch(pull, pull.getWidth() / 2f, 10, 500);
        String third = backend.user(p.id).nick;
        waitFor("the next page", () -> cells(pull).contains(third));
        // The refresh indicator must be gone once the new page has arrived.
        assertFalse(pull.isRefreshing());
        GridView g = pull.getRefreshableView();
        int pos = cells(pull).indexOf(nicks[0]);
        // Tapping a partner's cell opens that user's profile.
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, 0);
        waitFor("the profile", () -> shown(R.id.user_profile_login_tv));
        assertEquals(nicks[0], text(R.id.user_profile_login_tv));
    }

    @Test
    public void changeEmail() throws Exception {
        login("eve@example.com", "eve123");
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_email_et));
        assertEquals("eve@example.com", text(R.id.settings_email_et));
        // The address is taken by another account, so saving fails with a toast and the stored
        // e-mail is unchanged.
        type(R.id.settings_email_et, "anna@example.com");
        click(R.id.settings_submit_btn);
        waitFor("the error", () -> "E-mail already registered".equals(lastToast()));
        assertEquals("eve@example.com", backend.user(myId()).email);
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_email_et));
        type(R.id.settings_email_et, "evelyn@example.com");
        // Turns the notification-sounds option off in the same submit as the new e-mail; the
        // preference is checked after saving.
        click(R.id.settings_notification_sounds_tv);
        click(R.id.settings_submit_btn);
        waitFor("the e-mail saved", () -> "evelyn@example.com".equals(backend.user(myId()).email)
                && "Your e-mail address has been saved".equals(lastToast()) && !shown(R.id.settings_submit_btn));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SETTINGS_NOTIFICATION_SOUNDS_PREFS_KEY, true));
        // A fresh peer logs in with the new e-mail and the unchanged password, proving the backend
        // switched the login.
        assertTrue(peer().login("evelyn@example.com", "eve123").get("status").getAsBoolean());
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_email_et));
        assertEquals("evelyn@example.com", text(R.id.settings_email_et));
    }

    @Test
    public void changePassword() throws Exception {
        login("eve@example.com", "eve123");
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_change_password_tv));
        click(R.id.settings_change_password_tv);
        // The dialog's own OK view uses the same id as the settings row that opens it, so it is
        // looked up inside the dialog's view.
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View ok = d.getView().findViewById(R.id.settings_change_password_tv);
        // Submitting an empty password gives a toast and leaves the dialog open.
        ok.performClick();
        idle();
        assertEquals("Please enter a new password", lastToast());
        assertTrue(d.isAdded());
        ((EditText) d.getView().findViewById(R.id.settings_change_password_et)).setText("secret9");
        ok.performClick();
        // A successful change closes both the dialog and the settings screen.
        waitFor("the password saved", () -> "Your password has been changed".equals(lastToast()) && !shown(R.id.settings_email_et));
        assertFalse(d.isAdded());
        assertEquals("secret9", backend.user(myId()).password);
    }

    @Test
    public void settingsAndPasswordDialogWorkAfterRotation() throws Exception {
        login("eve@example.com", "eve123");
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_change_password_tv));
        // recreate() returns a new activity, so the field is reassigned before the helpers look up
        // views again.
        activity = controller.recreate().get();
        idle();
        click(R.id.settings_change_password_tv);
        waitFor("the dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // Recreating again while the dialog is open must bring it back under the same tag and keep
        // it working.
        activity = controller.recreate().get();
        idle();
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) d.getView().findViewById(R.id.settings_change_password_et)).setText("secret9");
        d.getView().findViewById(R.id.settings_change_password_tv).performClick();
        waitFor("the password saved", () -> "secret9".equals(backend.user(myId()).password));
    }

    @Test
    public void notificationSettings() throws Exception {
        login("eve@example.com", "eve123");
        click(R.id.sidemenu_settings_app);
        waitFor("settings", () -> shown(R.id.settings_notification_sounds_tv));
        // Turns incoming messages and sounds off; the invitations option is left on.
        click(R.id.settings_incoming_msgs_tv);
        click(R.id.settings_notification_sounds_tv);
        click(R.id.settings_submit_btn);
        waitFor("settings closed", () -> !shown(R.id.settings_submit_btn));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean(Constants.SETTINGS_SHOW_INCOMING_MESSAGES_PREFS_KEY, true));
        assertFalse(prefs.getBoolean(Constants.SETTINGS_NOTIFICATION_SOUNDS_PREFS_KEY, true));
        assertTrue(prefs.getBoolean(Constants.SETTINGS_SHOW_INVITATIONS_PREFS_KEY, false));
        // The invite is sent only once the app's socket is online, so the app receives it and can
        // post a notification.
        waitFor("the app's socket", () -> backend.online(myId()));
        peer().invite(myId());
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for the notification to exist and to have non-empty text.
        waitFor("the notification", () -> nm.getNotification(12345) != null
                && !nm.getNotification(12345).extras.getString(Notification.EXTRA_TEXT, "").isEmpty());
        assertEquals("1 new chat invitations", nm.getNotification(12345).extras.getString(Notification.EXTRA_TEXT));
        // With sounds off the notification carries no sound.
        assertNull(nm.getNotification(12345).sound);
    }

    private Peer peer() throws Exception {
        // A new anonymous peer against the test backend; session() gives it its own user and
        // cookie.
        Peer p = new Peer(backend.port());
        p.session();
        return p;
    }

    /** The history grid's cells in order: day headers, partners' nicks, "" for blank cells. */
    private List<String> cells(PullToRefreshGridView pull) {
        ListAdapter a = pull.getRefreshableView().getAdapter();
        List<String> r = new ArrayList<>();
        // The adapter can be null before the first load, which yields an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Chat entries show their nickname, header views their text, and anything else counts
            // as a blank cell.
            r.add(o instanceof UserOnGridGson ? ((UserOnGridGson) o).nickname : o instanceof TextView ? ((TextView) o).getText().toString() : "");
        }
        return r;
    }

    private static String day(int offset) {
        // Uses the default time zone; day(-1) is the date exactly 24 hours before now.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private void login(String email, String pass) {
        click(R.id.sidemenu_login_app);
        waitFor("the login form", () -> shown(R.id.email_signup_login_et));
        type(R.id.email_signup_login_et, email);
        type(R.id.password_signup_login_et, pass);
        click(R.id.login_signup_tv);
        // Waits until the session holds this e-mail and the main grid has loaded, so later steps
        // act on a ready screen.
        waitFor("the login", () -> app.isUserLoggedIn() && email.equals(app.getSessionManager().getUserData().userEmail) && gridCount() > 0);
    }

    private void openProfileTab() {
        click(R.id.status_bar_avatar_iv);
        waitFor("the profile tab", () -> shown(R.id.my_profile_submit_btn));
    }

    private CheckBox language(String name) {
        ListView l = activity.findViewById(R.id.my_profile_languages_lv);
        // Looks only at the list's current child views and throws AssertionError when no row has
        // that text.
        for (int i = 0; i < l.getChildCount(); i++)
            if (((CheckBox) l.getChildAt(i)).getText().toString().equals(name)) return (CheckBox) l.getChildAt(i);
        throw new AssertionError("no language " + name);
    }

    /** The system's media scanner, which a camera intent with a file output asks for the file's uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call with the file Uri of the path passed as arg under EXTRA_STREAM,
         * whatever the method name.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }

        /**
         * Returns true so the provider counts as started; the other operations do nothing.
         */
        public boolean onCreate() { return true; }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        public String getType(Uri u) { return null; }

        public Uri insert(Uri u, ContentValues v) { return null; }

        public int delete(Uri u, String s, String[] a) { return 0; }

        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The platform geocoder: any query finds one address in Poznan. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected static boolean isPresent() {
            // Returning true makes the app treat a geocoder as available, so it queries it.
            return true;
        }

        @Implementation
        protected void getFromLocationName(String q, int max, Geocoder.GeocodeListener l) {
            Address a = new Address(Locale.US);
            // The query text becomes the address line, e.g. "Poznan" becomes "Poznan, Poland".
            a.setAddressLine(0, q + ", Poland");
            a.setLatitude(52.41);
            a.setLongitude(16.93);
            // Calls the listener synchronously with a single address.
            l.onGeocode(List.of(a));
        }
    }

    private int myId() {
        // The logged-in user's id from the session, used to look that user up in the backend.
        return app.getSessionManager().getUserData().userId;
    }

    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
        // Lets queued main-thread work, such as text watchers, run before the next step.
        idle();
    }

    /** A finger on v: down at (x, y), then moved by dy in steps (a tap if 0), then up. */
    private void touch(View v, float x, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is split into 20 steps 10 ms apart; for dy 500 each step goes 25 px further,
        // and the finger lifts at 300 ms.
        for (int i = 1; dy != 0 && i <= 20; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + (dy == 0 ? 0 : 300), MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }
}
