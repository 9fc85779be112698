package com.sytenia.whatscrop;

import android.graphics.Bitmap;

/**
 * Pictures handed from the crop screen to the next one: defaultImage to EditorActivity,
 * sharedBitmap to SendActivity.
 */
public class Assets {
    public static Bitmap defaultImage;
    public static Bitmap sharedBitmap;
}
