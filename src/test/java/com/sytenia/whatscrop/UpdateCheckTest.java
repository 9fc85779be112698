/*
 * Tests the version check that TopActivity and HomeActivity make when they start, by routing the
 * store host to a fresh MockWebServer for each test. Each response is a page built by serve, with
 * the version in the last of count divs of class htlgb. AsyncTask work runs inline, so idling the
 * main looper once delivers the result. Another version with seven divs brings a dialog whose
 * positive button opens the market page. A same version or a six-div page brings none.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Routes the store page (https://play.google.com/...) to a local server; other https URLs keep
 * the JDK's handler. The factory can be set once per JVM, and stays: without a store it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Static because JUnit makes a new instance per test, and the flag must survive across them in
     * one JVM.
     */
    static boolean routed;
    /**
     * Static so the handler, made once, always reaches the current test's server; it is null
     * between tests.
     */
    static MockWebServer store;

    @Before
    public void routeStore() throws Exception {
        if (!routed) {
            routed = true;
            // Made before the factory is installed, so it keeps the JDK's https handler. new
            // URL(jdk, spec) takes that handler for any https spec, which keeps other hosts away
            // from this factory.
            URL jdk = new URL("https://localhost/");
            // Returning null for other protocols leaves them to the JDK's default handlers.
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().equals("play.google.com"))
                        return new URL(jdk, u.toString()).openConnection();
                    if (store == null)
                        throw new IOException("no store");
                    // getFile keeps the path and query, so only scheme, host and port change to
                    // the local server's.
                    return store.url(u.getFile()).url().openConnection();
                }
            });
        }
        // A fresh server each test, so responses and request counts never carry over.
        store = new MockWebServer();
        // The version check runs at once, so its result is on the main looper after setup
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared after shutdown, so any late request gets the "no store" IOException.
        store.shutdown();
        store = null;
    }

    static void serve(int count, String version) {
        // serve(7, "2.0") gives six empty divs, then one holding 2.0. A count of 0 makes
        // repeat(-1) throw IllegalArgumentException.
        String page = "<div class=htlgb></div>".repeat(count - 1) + "<div class=htlgb>" + version + "</div>";
        store.enqueue(new MockResponse().setBody(page));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherVersionOffersUpdateThatOpensMarket() {
        // One response per activity, since each setup makes one request, as the count of 4 in the
        // next test shows.
        serve(7, "2.0");
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // Runs the posted result, which shows the platform AlertDialog read below.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.sytenia.whatscrop", shadowOf(top).getNextStartedActivity().getDataString());

        serve(7, "2.0");
        // HomeActivity shows an androidx AlertDialog, so it is read through ShadowDialog rather
        // than ShadowAlertDialog.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.sytenia.whatscrop", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionOrShortPageOffersNothing() {
        // Count 7 with "1.0" is the same-version case; count 6 with "2.0" is a different version
        // on a page one div short.
        for (int count : new int[]{7, 6}) {
            serve(count, count == 7 ? "1.0" : "2.0");
            Robolectric.buildActivity(TopActivity.class).setup();
            serve(count, count == 7 ? "1.0" : "2.0");
            Robolectric.buildActivity(HomeActivity.class).setup();
        }
        // One idle after all four setups delivers every result. Four requests show each response
        // was fetched, and no dialog was shown for any.
        idle();
        assertEquals(4, store.getRequestCount());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
