/*
 * Tests PreviewActivity, opened on a file path with an isEditor flag: it shows the picture, shares
 * it through a chooser, deletes it after confirmation and returns to MyCreationActivity, and sets
 * or shares it through one of two app packages chosen by which is installed. setUp writes an 8 by
 * 8 PNG into the app's files folder for each test; started() clicks a view, idles the looper and
 * returns the next started activity, or null.
 */
package com.sytenia.whatscrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    File file;

    @Before
    public void setUp() throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Passes the same path and isEditor extras that EditorActivity sends after saving.
     */
    PreviewActivity open(boolean isEditor) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("path", file.getPath()).putExtra("isEditor", isEditor);
        return Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
    }

    Intent started(PreviewActivity p, int viewId) {
        p.findViewById(viewId).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(p).getNextStartedActivity();
    }

    @Test
    public void showsSharesAndDeletesTheFile() {
        PreviewActivity p = open(true);
        // The preview shows the file's own 8-pixel-wide bitmap.
        assertEquals(8, ((BitmapDrawable) p.ivPreview.getDrawable()).getBitmap().getWidth());

        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file's URI as
        // its stream.
        Intent send = started(p, R.id.ivShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Robolectric's fake media store throws where a device's deletes no rows: take it away
        ShadowContentResolver.registerProviderInternal("media", null);
        p.ivDelete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the delete confirmation's work runs before the file and finish state are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(p.isFinishing());
        assertEquals(MyCreationActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setAndSharePreferWhatsAppBusiness() {
        PreviewActivity p = open(false);
        started(p, R.id.btnSet);
        // With neither package installed, set only shows a toast.
        assertEquals("Whatsapp not installed", ShadowToast.getTextOfLatestToast());
        SendActivityTest.install(p, "com.whatsapp");
        // With only the first package installed, set targets it; once the second is installed it
        // is chosen instead, and the share intent targets it too.
        assertEquals("com.whatsapp", started(p, R.id.btnSet).getPackage());
        SendActivityTest.install(p, "com.whatsapp.w4b");
        assertEquals("com.whatsapp.w4b", started(p, R.id.btnSet).getPackage());
        Intent share = started(p, R.id.btnShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp.w4b", share.getPackage());
        // Back starts nothing and finishes the preview.
        assertNull(started(p, R.id.ivBack));
        assertTrue(p.isFinishing());
    }
}
