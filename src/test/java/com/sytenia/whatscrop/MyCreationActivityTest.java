/*
 * Tests MyCreationActivity, which lists the images in the WhatsCrop folder on external storage
 * newest first, opens a preview on tap, supports selecting and deleting, and reloads on restart.
 * Files are written with set modification times so the expected order is fixed; open() waits for
 * the adapter, which appears only after the folder is read in the background. tile() idles the
 * looper briefly so the RecyclerView has bound its holders, and taps go through the activity's
 * dispatchTouchEvent so the item's own touch handling runs.
 */
package com.sytenia.whatscrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {
    MyCreationActivity my;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Writes a 40 by 30 PNG whatever the extension, and sets its modification time so tests
     * control the sort order.
     */
    static File make(String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsCrop");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(modified);
        return f;
    }

    void open() {
        my = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // The adapter is only set after the background read, so the test polls for it.
        TestUtil.waitFor(() -> my.adapter != null);
    }

    View tile(int position) {
        // Advances the looper 100 ms so scheduled layout runs; without a laid-out holder at that
        // position the lookup returns null and the call fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return my.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on the middle of the tile, through the activity's window. */
    void tapItem(int position) {
        View tile = tile(position);
        int[] xy = new int[2];
        tile.getLocationInWindow(xy);
        // The tile's centre in window coordinates, which is what the activity's dispatchTouchEvent
        // receives.
        float x = xy[0] + tile.getWidth() / 2f, y = xy[1] + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        my.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifting 50 ms after the press keeps the gesture a tap, well under the long-press
        // timeout.
        my.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsNewestImagesFirstAndTapOpensPreview() throws Exception {
        File old = make("a.png", 1000000), newer = make("b.jpg", 3000000);
        // The .txt file is not listed although its time falls between the other two, so the list
        // is b.jpg at 3000000 then a.png at 1000000.
        make("c.txt", 2000000);
        open();
        assertEquals(Arrays.asList(newer.getPath(), old.getPath()), my.filePaths);
        ImageView thumbnail = tile(0).findViewById(R.id.iv1);
        // Waits for Glide to load the thumbnail so the tile is fully bound before it is tapped.
        TestUtil.waitFor(() -> thumbnail.getDrawable() != null);
        tapItem(0);
        assertEquals(newer.getPath(), shadowOf(my).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void restartKeepsTheShownListsUntilTheReloadIsShown() throws Exception {
        make("a.png", 1000000);
        ActivityController<MyCreationActivity> controller = Robolectric.buildActivity(MyCreationActivity.class).setup();
        my = controller.get();
        TestUtil.waitFor(() -> my.adapter != null);
        // A second file added after the first load, to be picked up only by the reload on restart.
        make("b.png", 2000000);
        controller.pause().stop().restart();
        // Runs once the reload has read the folder, before its result reaches the main thread.
        CountDownLatch read = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
        // only after the reload's background read queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        read.await();
        // The read is done but its result has not reached the main thread, so the adapter still
        // shows the old single item.
        assertEquals(1, my.recyclerView.getAdapter().getItemCount());
        TestUtil.waitFor(() -> my.recyclerView.getAdapter().getItemCount() == 2);
    }

    @Test
    public void emptyFolderShowsEmptyView() {
        open();
        assertEquals(View.VISIBLE, my.emptyView.getVisibility());
        assertEquals(View.GONE, my.recyclerView.getVisibility());
    }

    @Test
    public void selectAllAndDeleteRemovesTheFiles() throws Exception {
        File a = make("a.png", 1000000), b = make("b.jpg", 2000000);
        open();
        // In select mode, delete with nothing selected only shows a toast.
        my.selectButton.performClick();
        my.deleteAllButton.performClick();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());
        // Tapping position 1, the older a.png, toggles only its check.
        tapItem(1);
        assertEquals(Arrays.asList(false, true), my.checkedStates);
        my.selectAllButton.performClick();
        assertEquals(Arrays.asList(true, true), my.checkedStates);

        // Robolectric's fake media store throws where a device's deletes no rows: take it away
        ShadowContentResolver.registerProviderInternal("media", null);
        my.deleteAllButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> my.emptyView.getVisibility() == View.VISIBLE);
        assertFalse(a.exists() || b.exists());
    }

    @Test
    public void backLeavesSelectModeFirst() throws Exception {
        make("a.png", 1000000);
        open();
        my.selectButton.performClick();
        // The first back only leaves select mode and hides the selection bar; the second finishes.
        my.onBackPressed();
        assertEquals(View.GONE, my.selectionBar.getVisibility());
        assertFalse(my.isFinishing());
        my.onBackPressed();
        assertTrue(my.isFinishing());
    }
}
