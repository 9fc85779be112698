package com.sytenia.whatscrop;

import android.widget.Toast;

public class CropErrors {
    /**
     * Tells the user there is no picture and closes the crop activity that is starting.
     */
    public static void reportMissingSource() {
        BaseCropActivity activity = BaseCropActivity.activity;
        Toast.makeText(activity, "No picture to crop", Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
