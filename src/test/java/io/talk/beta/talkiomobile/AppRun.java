// Base of the job tests: the backend replacement on a free port, the app started from its launcher activity
// against it, the main looper's clock moved on while the app's background work runs.
package io.talk.beta.talkiomobile;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import de.greenrobot.event.EventBus;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.Response;
import io.talk.beta.talkiomobile.services.TalkIoService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * One backend per JVM, shared by every test of every subclass; startApp resets it before each
     * test instead of restarting it.
     */
    protected static final Backend backend;

    static {
        try {
            backend = Backend.start(0);
        } catch (Exception e) {
            // If the backend cannot start, the class cannot load, so every test that extends it
            // errors.
            throw new ExceptionInInitializerError(e);
        }
        // Set once, before any test builds the activity, to localhost with the port the backend
        // reports.
        System.setProperty("talkio.api.host", "localhost:" + backend.port());
    }

    protected ActivityController<TalkIoActivity> controller;
    protected TalkIoActivity activity;
    protected TalkIoApplication app;
    /** The running TalkIoService, or null (runServices). */
    protected ServiceController<TalkIoService> service;
    /**
     * Numbers the start commands of the current test; JUnit makes a fresh instance per test, so it
     * begins at 0 each time.
     */
    private int startId;

    @Before
    public void startApp() throws Exception {
        backend.reset();
        boolean grid = beforeStart();
        // Clearing EventBus's static default instance makes getDefault build a fresh bus, so
        // subscribers registered in earlier tests receive nothing.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        EventBus.getDefault().register(TalkIoApplication.getInstance()); // it registered in onCreate, on the bus just dropped
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(TalkIoActivity.class).setup();
        activity = controller.get();
        app = TalkIoApplication.getInstance();
        // With the default hook, the test body starts only after the user grid holds at least one
        // item.
        if (grid) waitFor("the grid", () -> gridCount() > 0);
    }

    /** Runs after the backend reset, before the app starts (preset backend or prefs here); false: don't wait for the grid. */
    protected boolean beforeStart() throws Exception {
        return true;
    }

    @After
    public void stopApp() {
        // The looper is idled after the post so the disconnect handlers run before the test ends.
        EventBus.getDefault().post(new io.talk.beta.talkiomobile.events.Events.DisconnectSocketsEvent());
        idle();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected void waitFor(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, while each pass moves the looper clock only 20 ms; the
        // sleep gives the app's background threads real time to progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets 20 ms of the app's clock pass (its send queue, socket retries and delayed UI work run on it) and runs its services. */
    protected void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        runServices();
    }

    /** Runs the services the app started as Android would: created once, a start command per start, destroyed on stopSelf. */
    protected void runServices() {
        // A service that stopped itself is destroyed first, so a later start intent builds a new
        // one through create.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent i;
        // Drains every queued start intent; the app check covers calls made before startApp
        // assigns it. Each intent gets the next startId, e.g. 1, 2, 3 for three starts.
        while (app != null && (i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(TalkIoService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    protected int gridCount() {
        PullToRefreshGridView grid = activity.findViewById(R.id.users_grid);
        GridView g = grid == null ? null : grid.getRefreshableView();
        // Gives 0 until the grid is inflated and has an adapter, so waitFor can poll it while the
        // screen is still loading.
        return g == null || g.getAdapter() == null ? 0 : g.getAdapter().getCount();
    }

    /** Whether the view with that id is on screen. */
    protected boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    protected String text(int id) {
        // The id must name a TextView in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        View v = activity.findViewById(id);
        v.performClick();
        // Idles afterwards, so work the click posts to the looper has run when click returns.
        idle();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A 200 reply with that JSON body, as the app's API handlers take it. */
    protected static Response jsonResponse(String json) throws IOException {
        BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        r.setEntity(new StringEntity(json, "UTF-8"));
        return new Response(r);
    }
}
