package com.sytenia.whatscrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {
    MyCreationActivity my;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    static File make(String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsCrop");
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    void open() {
        my = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        TestUtil.waitFor(() -> my.adapter != null);
    }

    void tapItem(int position) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        my.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv2).performClick();
    }

    @Test
    public void listsNewestImagesFirstAndTapOpensPreview() throws Exception {
        File old = make("a.png", 1000000), newer = make("b.jpg", 3000000);
        make("c.txt", 2000000);
        open();
        assertEquals(Arrays.asList(newer.getPath(), old.getPath()), my.filePaths);
        tapItem(0);
        assertEquals(newer.getPath(), shadowOf(my).getNextStartedActivity().getStringExtra("path"));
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
        my.selectButton.performClick();
        my.deleteAllButton.performClick();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());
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
        my.onBackPressed();
        assertEquals(View.GONE, my.selectionBar.getVisibility());
        assertFalse(my.isFinishing());
        my.onBackPressed();
        assertTrue(my.isFinishing());
    }
}
