/*
 * Exercises TopActivity's ads loading against a local MockWebServer. Before each test, the server
 * starts and NativeClient's base URL is pointed at it; afterwards the default URL is restored, the
 * server is shut down and Glide is torn down. Each test queues a JSON body built by list and ad,
 * opens TopActivity and waits for the result through TestUtil.waitFor.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sytenia.whatscrop.custom_ads.nativead.NativeClient;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    MockWebServer server = new MockWebServer();

    @Before
    public void pointAdsAtServer() throws Exception {
        server.start();
        // Must be set before TopActivity opens, because NativeClient builds Retrofit from baseUrl
        // at call time.
        NativeClient.baseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        NativeClient.baseUrl = "http://localhost:8099/";
        server.shutdown();
        Glide.tearDown();
    }

    /**
     * For example, list(true, ad("a")) gives {"status":true,"datass":[{...}]}, and an empty ads
     * string gives an empty datass array.
     */
    static String list(boolean status, String ads) {
        return "{\"status\":" + status + ",\"datass\":[" + ads + "]}";
    }

    static String ad(String name) {
        return "{\"ads_package_name\":\"com.example." + name + "\",\"ads_name\":\"" + name
                + "\",\"ads_url\":\"market://details?id=com.example." + name + "\"}";
    }

    TopActivity openTop(String body) {
        server.enqueue(new MockResponse().setBody(body));
        return Robolectric.buildActivity(TopActivity.class).setup().get();
    }

    @Test
    public void adsButtonOffersTheAdNotInstalledAndInstallOpensItsUrl() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.owned";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The owned package is installed, so only fresh should remain in the list.
        TopActivity top = openTop(list(true, ad("owned") + "," + ad("fresh")));
        TestUtil.waitFor(() -> top.adsImage.getVisibility() == View.VISIBLE);
        assertEquals(1, TopActivity.adsList.size());

        top.adsImage.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("fresh", ((TextView) dialog.findViewById(R.id.ads_name)).getText().toString());
        dialog.findViewById(R.id.installbtn).performClick();
        assertEquals("market://details?id=com.example.fresh", shadowOf(top).getNextStartedActivity().getDataString());
    }

    @Test
    public void falseStatusOrEmptyListAddsNothingAndFailureSaysSo() throws Exception {
        TopActivity first = openTop(list(false, ad("fresh")));
        // Waits until the first activity has taken the first queued body, so the second activity
        // is served the second body.
        server.takeRequest();
        openTop(list(true, ""));
        TestUtil.waitFor(() -> "No Data!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TopActivity.adsList.isEmpty());
        assertEquals(View.GONE, first.adsImage.getVisibility());

        // With the server down, the next request fails and the failure toast appears.
        server.shutdown();
        Robolectric.buildActivity(TopActivity.class).setup();
        TestUtil.waitFor(() -> "Failed to load".equals(ShadowToast.getTextOfLatestToast()));
    }
}
