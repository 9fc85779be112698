/*
 * Checks HomeActivity's camera and gallery buttons and the rating dialog shown on back, whose
 * choices either set the locked preference or leave it unset. A fresh activity is built before
 * each test; back() presses back and returns the latest dialog shown, which is an earlier one when
 * back shows none.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    HomeActivity home;

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    boolean locked() {
        return home.prefs.getBoolean("locked", false);
    }

    Dialog back() {
        home.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cameraAndGalleryOpenCropWithTheirSource() {
        View[] buttons = {home.cameraButton, home.galleryButton};
        // Source 1 goes with the camera button and 2 with the gallery button;
        // TopActivityTest.assertCrop checks the started crop intent carries it.
        for (int source = 1; source <= 2; source++) {
            buttons[source - 1].performClick();
            TopActivityTest.assertCrop(shadowOf(home).getNextStartedActivity(), source);
        }
    }

    @Test
    public void ratingLocksOpensMarketAndFinishes() {
        Dialog d = back();
        ((RatingBar) d.findViewById(R.id.ratingBar1)).setRating(4);
        assertTrue(locked());
        assertEquals("market://details?id=" + home.getPackageName(),
                shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());

        // once locked, back finishes without asking
        Dialog before = ShadowDialog.getLatestDialog();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Getting the same dialog as before means back showed no new one once locked.
        assertEquals(before, back());
        assertTrue(home.isFinishing());
    }

    @Test
    public void notInterestedLocksAndMaybeLaterDoesNot() {
        back().findViewById(R.id.maybelay).performClick();
        assertFalse(locked());
        assertTrue(home.isFinishing());

        // Rebuilds the activity for the second case; maybe later did not lock, so back still shows
        // the dialog.
        setUp();
        back().findViewById(R.id.notInlay).performClick();
        assertTrue(locked());
        assertTrue(home.isFinishing());
        // Not interested locks and finishes without starting any activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
