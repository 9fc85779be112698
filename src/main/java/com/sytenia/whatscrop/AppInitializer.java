package com.sytenia.whatscrop;

import android.content.Context;

import com.sytenia.whatscrop.other.BitmapActivity;

/**
 * Start-up work of the application, before any activity runs.
 */
public class AppInitializer {

    /**
     * Opens the shared preferences, so BitmapActivity's static preference methods also work
     * outside an activity, as in DailyNotification.
     */
    public static void initialize(Context context) {
        BitmapActivity.initPreferences(context);
    }
}
