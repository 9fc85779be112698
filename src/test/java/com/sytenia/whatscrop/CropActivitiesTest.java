/*
 * Drives the crop activities under Robolectric through each way a picture reaches them: an edit
 * intent, a gallery pick, a camera capture, a send share and a get-content request, plus
 * recreation from saved state. Each test writes a blank PNG of known size, lets the crop screen
 * lay out, presses Done through the shared helper and reads the size of the bitmap the crop left
 * in the Assets statics. Since every crop overwrites those statics, each size assertion follows
 * its own Done click.
 */
package com.sytenia.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropActivitiesTest {

    /**
     * Writes a width-by-height ARGB PNG to a new temp file and returns its file URI, so a crop can
     * be checked by its dimensions alone; PNG is lossless, so the quality argument of 100 has no
     * effect.
     */
    static Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Idles the main looper first so posted layout and loading work has run before Done is
     * clicked, then returns the next activity the crop screen started, or null if it started none.
     */
    static Intent done(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnDone).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void editIntentDoneOpensEditorWithWholePicture() throws Exception {
        // With no change to the frame, Done is expected to keep the whole 40 by 30 picture.
        Intent edit = new Intent(Intent.ACTION_EDIT, picture(40, 30));
        Activity crop = Robolectric.buildActivity(CropAreasEditActivity.class, edit).setup().get();
        assertEquals(EditorActivity.class.getName(), done(crop).getComponent().getClassName());
        assertEquals(40, Assets.defaultImage.getWidth());
        assertEquals(30, Assets.defaultImage.getHeight());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void draggingTheFrameCropsThePartOnThePicture() throws Exception {
        Activity crop = Robolectric.buildActivity(CropAreasEditActivity.class,
                new Intent(Intent.ACTION_EDIT, picture(40, 30))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View frame = crop.findViewById(R.id.vFrame);
        // Screen pixels per picture pixel, taken from the frame view's width over the 40-pixel
        // picture width, so touch offsets below can be given in picture pixels.
        float scale = frame.getWidth() / 40f;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A drag of 10 picture pixels to the left, converted to screen pixels, is asserted below
        // to leave a 30 by 30 crop of the 40 by 30 picture.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -10 * scale, 0, 0));
        done(crop);
        assertEquals(30, Assets.defaultImage.getWidth());
        assertEquals(30, Assets.defaultImage.getHeight());
    }

    @Test
    public void galleryPickIsCroppedAndCancelCloses() throws Exception {
        // Source 2 makes the crop screen start a gallery pick during setup instead of reading a
        // picture from the intent; HomeActivityTest pairs the same value with the gallery button.
        Intent pickSource = new Intent().putExtra("source", 2);
        Activity crop = Robolectric.buildActivity(CropAreasEditActivity.class, pickSource).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Delivers the pick result as if the gallery returned a 20 by 10 picture, so Done must
        // crop that picture's full width.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(20, 10)));
        done(crop);
        assertEquals(20, Assets.defaultImage.getWidth());

        // A second screen on the same intent checks cancelling: a RESULT_CANCELED pick with no
        // data must finish it.
        crop = Robolectric.buildActivity(CropAreasEditActivity.class, pickSource).setup().get();
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void cameraGetsFileProviderUriAndItsPictureIsCropped() throws Exception {
        // Built with no intent data or extras, the screen starts a camera capture instead.
        Activity crop = Robolectric.buildActivity(CropAreasEditActivity.class).setup().get();
        Intent capture = shadowOf(crop).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's FileProvider authority so the camera app is allowed to
        // write the capture there.
        assertEquals("com.sytenia.whatscrop.fileprovider", output.getAuthority());
        // Moves a 12 by 8 PNG to files/camera.jpg, where the result handler is expected to read
        // the capture, because the camera result below carries no data.
        new File(picture(12, 8).getPath()).renameTo(new File(crop.getFilesDir(), "camera.jpg"));
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        done(crop);
        assertEquals(12, Assets.defaultImage.getWidth());
    }

    @Test
    public void sendItemOpensSendWithCropAndMissingStreamCloses() throws Exception {
        // EXTRA_STREAM is put as a String rather than a Uri, so the send screen has to accept the
        // URI in string form.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picture(16, 9).toString());
        Activity crop = Robolectric.buildActivity(CropAreasSendActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The send screen uses its own send button and leaves the crop in Assets.sharedBitmap
        // rather than defaultImage.
        crop.findViewById(R.id.send).performClick();
        assertEquals(SendActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertEquals(16, Assets.sharedBitmap.getWidth());

        // A send intent without a stream leaves nothing to crop, so the screen finishes during
        // setup.
        crop = Robolectric.buildActivity(CropAreasSendActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        assertTrue(crop.isFinishing());
    }

    @Test
    public void getContentCropsItsIntentUriReportsNoneAndCropsKeptUriWhenRecreated() throws Exception {
        // Get-content crops the picture named by the intent's data URI.
        Activity crop = Robolectric.buildActivity(CropAreasGetContentActivity.class, new Intent().setData(picture(8, 6)))
                .setup().get();
        done(crop);
        assertEquals(8, Assets.defaultImage.getWidth());

        // With neither intent data nor saved state, the screen shows this toast and finishes.
        crop = Robolectric.buildActivity(CropAreasGetContentActivity.class).setup().get();
        assertEquals("No picture to crop", ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());

        // Restoring from these two saved keys must crop the kept URI by the kept Rect: (2,2)-(7,5)
        // on the 10 by 10 picture gives 7 − 2 = 5 wide and 5 − 2 = 3 high.
        Bundle saved = new Bundle();
        saved.putParcelable("mSourceImageUri", picture(10, 10));
        saved.putParcelable("cropRect", new Rect(2, 2, 7, 5));
        crop = Robolectric.buildActivity(CropAreasGetContentActivity.class).setup(saved).get();
        done(crop);
        assertEquals(5, Assets.defaultImage.getWidth());
        assertEquals(3, Assets.defaultImage.getHeight());
    }
}
