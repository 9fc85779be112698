/*
 * Tests the send screen under Robolectric. A bitmap is put in Assets.sharedBitmap before the
 * activity is built. A send click first meets a package manager that does not know com.whatsapp,
 * then meets one where that package is installed. Last, the media-store write is made to fail, and
 * the test checks that nothing is started and that back press clears the shared bitmap.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {

    /**
     * Registers a PackageInfo that carries only the package name with the shadow package manager,
     * so a lookup of that name by the activity under test finds it.
     */
    static void install(Context context, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void sendAttachesThePictureToWhatsAppAndBackClearsIt() {
        // Set before the activity is built; the last assertions check that back press sets it to
        // null again.
        Assets.sharedBitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();
        send.sendButton.performClick();
        // No package named com.whatsapp is registered yet, so the click only shows this toast and
        // starts nothing.
        assertEquals("Install WhatsApp first", ShadowToast.getTextOfLatestToast());

        install(send, "com.whatsapp");
        // A click on the layout, not the button, leads to the same started intent checked below.
        send.sendLayout.performClick();
        Intent i = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, i.getAction());
        assertEquals("com.whatsapp", i.getPackage());
        assertTrue(i.getDataString().startsWith("content://media/"));
        // Masking with the flag checks only that read permission on the content URI is granted,
        // whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The picture can't be written to the media store: nothing is sent. Without Robolectric's
        // media provider, the resolver gives the new row the id set here.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The supplier below is keyed by the exact URI of row 7 in the external images table, so
        // this id must match the appended "7".
        shadowOf(send.getContentResolver()).setNextDatabaseIdForInserts(7);
        shadowOf(send.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), () -> {
                    throw new SecurityException("denied");
                });
        send.sendButton.performClick();
        // Null here means no new start, because the first intent was already taken off the queue
        // above.
        assertNull(shadowOf(send).getNextStartedActivity());
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());

        send.onBackPressed();
        assertNull(Assets.sharedBitmap);
        assertTrue(send.isFinishing());
    }
}
