/*
 * Tests PermissionActivity.requestPermissionWithRationale for the camera permission with request
 * code 7. When the system says a rationale should be shown, a dialog comes first whose positive
 * button requests the permission and whose negative button finishes the activity; otherwise the
 * request is made at once. ask() keeps the controller in c so a test can drive the lifecycle
 * afterwards.
 */
package com.sytenia.whatscrop;

import static android.Manifest.permission.CAMERA;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    ActivityController<PermissionActivity> c;

    PermissionActivity ask(boolean rationale) {
        c = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity a = c.get();
        // Set before the call so the method sees whether a rationale is needed.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        a.requestPermissionWithRationale(CAMERA, "why", 7);
        return a;
    }

    void click(PermissionActivity a, int button) {
        a.dialog.getButton(button).performClick();
        // Idles so work the click posts has run before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void rationaleDialogRequestsOnOkAndFinishesOnCancel() {
        PermissionActivity a = ask(true);
        assertEquals(a.getString(R.string.permission_title_rationale), shadowOf(a.dialog).getTitle());
        // Nothing is requested while the rationale dialog waits for an answer.
        assertNull(shadowOf(a).getLastRequestedPermission());
        click(a, AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);

        a = ask(true);
        click(a, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutRationaleRequestsDirectly() {
        PermissionsRequest r = shadowOf(ask(false)).getLastRequestedPermission();
        assertEquals(CAMERA, r.requestedPermissions[0]);
        assertEquals(7, r.requestCode);
    }

    @Test
    public void dialogGoesOnStop() {
        PermissionActivity a = ask(true);
        assertTrue(a.dialog.isShowing());
        // Stopping the activity must dismiss its rationale dialog.
        c.pause().stop();
        assertFalse(a.dialog.isShowing());
    }
}
