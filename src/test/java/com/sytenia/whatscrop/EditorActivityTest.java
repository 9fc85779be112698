/*
 * Exercises EditorActivity under Robolectric: fitting the picture into the square frame, the blur,
 * gradient, colour, flip, rotate and effect tools, one-, two- and three-finger gestures on the
 * preview, back handling and saving. Each test starts from a 200 by 100 picture in four colour
 * quadrants placed in Assets.defaultImage and three gradient PNGs in files/data/gradient, then
 * opens the editor and idles the main looper so layout and posted work have run. Touches are built
 * as raw multi-pointer MotionEvents so pointer ids and indexes can be set exactly, and Glide is
 * torn down after each test so its loads and caches do not carry into the next.
 */
package com.sytenia.whatscrop;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.YELLOW;
import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Scaling the 2 by 2 bitmap without filtering turns each source pixel into a solid 100 by 50
     * quadrant with no blended edges, so a flip can be checked by one corner pixel.
     */
    @Before
    public void setUp() throws Exception {
        // A 2:1 picture in quadrants: red, green over blue, yellow.
        Assets.defaultImage = Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[]{RED, GREEN, BLUE, YELLOW},
                2, 2, Bitmap.Config.ARGB_8888), 200, 100, false);
        // The gradient tool lists its items from this folder; three copies of the picture give the
        // list at least the second item that the test clicks.
        File gradients = new File(getApplication().getFilesDir(), "data/gradient");
        gradients.mkdirs();
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(gradients, "g" + i + ".png"))) {
                Assets.defaultImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private static EditorActivity open() {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return editor;
    }

    /**
     * Reads the bitmap the preview currently shows; the cast requires the preview to hold a
     * BitmapDrawable.
     */
    private static Bitmap shown(EditorActivity editor) {
        return ((BitmapDrawable) editor.previewImage.getDrawable()).getBitmap();
    }

    /**
     * Assigns pointer ids 0, 1 and 2 by index, which covers up to three pointers.
     */
    private static void touch(View view, int action, float... xy) {
        touch(view, action, new int[]{0, 1, 2}, xy);
    }

    /**
     * Packs the pointer index into the action's index bits; ACTION_POINTER_DOWN (5) for index 1
     * becomes 5 | 1 << 8 = 261.
     */
    private static int pointer(int action, int index) {
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    // Pointer i has the id ids[i] and is at xy[2i], xy[2i + 1].
    private static void touch(View view, int action, int[] ids, float... xy) {
        // One pointer per x, y pair, so n pointers need 2n coordinates and n ids.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Dispatched straight to the view with down and event time 0, so each call is handled on
        // its own coordinates without going through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void toolsEditThePicture() {
        EditorActivity editor = open();
        // The frame is square and the 2:1 picture is fitted to its width, so it shows side wide
        // and side / 2 high.
        int side = editor.editorFrame.getWidth();
        assertEquals(side, editor.editorFrame.getHeight());
        assertEquals(side, shown(editor).getWidth());
        assertEquals(side / 2, shown(editor).getHeight());

        editor.blurButton.performClick();
        // Blur progress is echoed as a percentage label.
        editor.blurSeekBar.setProgress(30);
        assertEquals("30%", editor.blurText.getText().toString());

        editor.gradientButton.performClick();
        // Opening the gradient panel hides the blur panel.
        assertEquals(GONE, editor.blurLayout.getVisibility());
        shadowOf(getMainLooper()).idle();
        // Keeps the blurred background so the wait below can tell when the clicked gradient has
        // replaced it.
        Drawable blurred = editor.backgroundImage.getDrawable();
        editor.gradientList.getChildAt(1).findViewById(R.id.iv2).performClick();
        // Glide loads the gradient off the main thread, so the test polls until a new, non-null
        // drawable is set, then checks the clicked card is marked selected.
        TestUtil.waitFor(() -> editor.backgroundImage.getDrawable() != null && editor.backgroundImage.getDrawable() != blurred);
        assertEquals(editor.getColor(R.color.select),
                ((CardView) editor.gradientList.getChildAt(1)).getCardBackgroundColor().getDefaultColor());
        Drawable gradient = editor.backgroundImage.getDrawable();
        // Clicking the already selected gradient again must leave the same drawable in place, with
        // no reload.
        editor.gradientList.getChildAt(1).findViewById(R.id.iv2).performClick();
        shadowOf(getMainLooper()).idle();
        assertSame(gradient, editor.backgroundImage.getDrawable());

        // Laying out the colour bar reports its first colour, which is dropped.
        editor.colorButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertSame(gradient, editor.backgroundImage.getDrawable());
        View bar = editor.colorSeekBar;
        // Touches the colour bar a third of the way across, one pixel from its top.
        touch(bar, ACTION_DOWN, bar.getWidth() / 3f, 1);
        // Draws the bar into a bitmap so the colour under the touch point can be read back and
        // compared with the chosen background.
        Bitmap drawnBar = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawnBar));
        // The chosen colour replaces the image: the background drawable has no bitmap and the
        // view's background is a ColorDrawable of that colour.
        assertNull(((BitmapDrawable) editor.backgroundImage.getDrawable()).getBitmap());
        assertEquals(drawnBar.getPixel(bar.getWidth() / 3, bar.getHeight() / 2),
                ((ColorDrawable) editor.backgroundImage.getBackground()).getColor());

        // A horizontal flip brings green from the top right to the top left; a vertical flip then
        // brings yellow from the bottom left up to it.
        editor.flipHorizontalButton.performClick();
        assertEquals(GREEN, shown(editor).getPixel(0, 0));
        editor.flipVerticalButton.performClick();
        assertEquals(YELLOW, shown(editor).getPixel(0, 0));

        View top = editor.previewImage;
        // Dragging one finger from (10,10) to (30,40) moves the preview by (20,30).
        touch(top, ACTION_DOWN, 10, 10);
        touch(top, ACTION_MOVE, 30, 40);
        touch(top, ACTION_UP, 30, 40);
        assertEquals(20, top.getTranslationX(), 0.01);
        assertEquals(30, top.getTranslationY(), 0.01);
        // Two fingers start 100 apart; spreading to 400 gives scale 400 / 100 = 2, and bringing
        // them to 10 apart is asserted to give 0.5 rather than 10 / 100 = 0.1.
        touch(top, ACTION_DOWN, 0, 0);
        touch(top, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 0, 100, 0);
        touch(top, ACTION_MOVE, 0, 0, 400, 0);
        assertEquals(2, top.getScaleX(), 0);
        touch(top, ACTION_MOVE, 0, 0, 10, 0);
        assertEquals(0.5, top.getScaleY(), 0);

        editor.rotateButton.performClick();
        // Rotate progress is applied as degrees of rotation.
        editor.rotateSeekBar.setProgress(90);
        assertEquals(90, top.getRotation(), 0);
    }

    @Test
    public void dragAndPinchGoOnWithTheFingersLeftDown() {
        View top = open().previewImage;
        // The second finger drags on when the first lifts.
        touch(top, ACTION_DOWN, 10, 10);
        // Finger 1 goes down at (50,60), then finger 0 lifts; moving finger 1 to (60,80) must move
        // the preview by (10,20), measured from finger 1's own last point.
        touch(top, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 10, 10, 50, 60);
        touch(top, pointer(MotionEvent.ACTION_POINTER_UP, 0), 10, 10, 50, 60);
        touch(top, ACTION_MOVE, new int[]{1}, 60, 80);
        assertEquals(10, top.getTranslationX(), 0.01);
        assertEquals(20, top.getTranslationY(), 0.01);
        touch(top, ACTION_UP, new int[]{1}, 60, 80);

        // Of three fingers, the two left down pinch on when a tracked one lifts.
        touch(top, ACTION_DOWN, 0, 0);
        touch(top, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 0, 100, 0);
        // Finger 2 goes down and lifts again while fingers 0 and 1 stay 100 apart; moving finger 1
        // to 150 then gives scale 150 / 100 = 1.5.
        touch(top, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 0, 0, 100, 0, 50, 50);
        touch(top, pointer(MotionEvent.ACTION_POINTER_UP, 2), 0, 0, 100, 0, 50, 50);
        touch(top, ACTION_MOVE, 0, 0, 150, 0);
        assertEquals(1.5, top.getScaleX(), 0.001);
    }

    @Test
    public void portraitPictureFitsTheSquareFrame() {
        // A 100 by 200 portrait picture is fitted by height, so it shows side high and side / 2
        // wide.
        Assets.defaultImage = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        EditorActivity editor = open();
        int side = editor.editorFrame.getWidth();
        assertEquals(side, shown(editor).getHeight());
        assertEquals(side / 2, shown(editor).getWidth());
    }

    @Test
    public void backClosesThePanelThenAsksToExit() {
        EditorActivity editor = open();
        // GL never draws under Robolectric, so the effect list waits behind its progress bar.
        editor.effectButton.performClick();
        assertEquals(VISIBLE, editor.effectProgressBar.getVisibility());
        assertEquals(GONE, editor.effectList.getVisibility());
        // The first back only closes the open panel and shows no dialog; the second shows an exit
        // dialog whose positive button finishes the editor.
        editor.backButton.performClick();
        assertEquals(GONE, editor.effectLayout.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        editor.backButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void doneSavesThePngAndOpensThePreview() {
        EditorActivity editor = open();
        // Done shows whole in the top bar on the default 320 dp screen.
        Rect shown = new Rect();
        // A visible rect as wide as the button means no part of it is clipped by the top bar.
        editor.doneButton.getGlobalVisibleRect(shown);
        assertEquals(editor.doneButton.getWidth(), shown.width());
        editor.doneButton.performClick();
        // Saving finishes the editor asynchronously, so the test polls before reading the started
        // intent.
        TestUtil.waitFor(editor::isFinishing);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("isEditor", false));
        File file = new File(preview.getStringExtra("path"));
        // The PNG goes to the WhatsCrop folder on external storage as IMG- plus digits, rendered
        // at the frame's width.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WhatsCrop"), file.getParentFile());
        assertTrue(file.getName().matches("IMG-\\d+\\.png"));
        assertEquals(editor.editorFrame.getWidth(), BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void missingPictureIsReported() {
        // With no picture in Assets, opening the editor shows this toast.
        Assets.defaultImage = null;
        open();
        assertEquals("Unable to fetch image, try again", ShadowToast.getTextOfLatestToast());
    }
}
