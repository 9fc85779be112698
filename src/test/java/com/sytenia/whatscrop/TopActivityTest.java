/*
 * Drives TopActivity through clicks, permission results, dialogs and its popup menu. Each test
 * gets a fresh activity from setUp. Helpers feed results straight into onRequestPermissionsResult
 * and read started intents after idling the main looper. Request code 51 belongs to selecting a
 * photo and 52 to my creations, and the denial tests check how each code's denial is answered.
 */
package com.sytenia.whatscrop;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    /**
     * Built anew before each test, so state left by one test never reaches another.
     */
    TopActivity top;

    @Before
    public void setUp() {
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
    }

    /**
     * The permission request itself starts the system prompt as an activity, so it is taken off
     * the queue first; later calls to started() then see only intents from the activity under
     * test.
     */
    int requested() {
        started(); // the system's permission prompt
        return shadowOf(top).getLastRequestedPermission().requestCode;
    }

    /**
     * Result 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The idle lets
     * work posted by the handler, such as dialogs or starts, run before the caller asserts.
     */
    void answer(int code, int result) {
        top.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles first so starts posted to the main looper have happened; returns null if nothing was
     * started.
     */
    Intent started() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(top).getNextStartedActivity();
    }

    static void assertCrop(Intent i, int source) {
        assertEquals(CropAreasEditActivity.class.getName(), i.getComponent().getClassName());
        // The default 0 matches neither source 1 nor 2, so a missing extra fails the check.
        assertEquals(source, i.getIntExtra("source", 0));
    }

    void pick(int id) {
        // Clicks a view by id in whichever dialog was shown last, here the source chooser.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void selectPhotoAsksPermissionThenGalleryUnpacksDataOnce() {
        top.selectPhotoButton.performClick();
        assertEquals(51, requested());
        // Granted in the shadow app before the result arrives, so later permission checks agree
        // with the granted answer.
        shadowOf(top.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(51, 0);
        pick(R.id.ivGallery);
        // The gallery path does its work off the main thread, so this waits until an intent is
        // queued. Peek leaves the intent in place for started() below.
        TestUtil.waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertCrop(started(), 2);
        assertTrue(new File(top.getFilesDir(), "data/gradient").isDirectory());
        assertTrue(top.isSaveDataEnabled());

        // The permission is already granted, so no new request is consumed. The camera pick starts
        // the crop screen with source 1 and shows no progress dialog.
        top.selectPhotoButton.performClick();
        pick(R.id.ivCamera);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertCrop(started(), 1);
    }

    @Test
    public void deniedShowsRetryWithRationaleElseSettings() {
        // With rationale allowed, a denial of code 51 shows the retry alert, and its positive
        // button asks again with the same code.
        shadowOf(top.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(51, -1);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Denied", shadowOf(retry).getTitle());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(51, requested());

        shadowOf(top.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // Without rationale, a denial of code 52 shows an androidx dialog instead, whose positive
        // button opens the app's details in system settings.
        answer(52, -1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void myCreationOpensAfterPermission() {
        top.myCreationButton.performClick();
        assertEquals(52, requested());
        shadowOf(top.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(52, 0);
        assertEquals(MyCreationActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void moreMenuRatesSharesAndOpensPrivacyPolicy() {
        top.moreButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        String[] expected = {"details?id=", "WhatsCrop", "privacy_policy"};
        // Each of the first three items is fed straight to the click listener. toUri(0) includes
        // action, data and extras, so a fragment may match any of them: the store details link,
        // the app name in share text, then the privacy policy.
        for (int i = 0; i < 3; i++) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            Intent intent = started();
            assertTrue(intent.toUri(0).contains(expected[i]));
        }
    }
}
