/*
 * Full-screen splash that posts LaunchTopRunnable on a handler with a three-second delay; when the
 * runnable fires, it opens TopActivity and finishes the splash. onDestroy removes the pending
 * runnable.
 */
package com.sytenia.whatscrop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    /**
     * Created while the activity is being constructed, so the posted runnable runs on the main
     * thread.
     */
    Handler handler = new Handler();
    LaunchTopRunnable launchTop = new LaunchTopRunnable();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);

        // The delay is in milliseconds, so 3000 is three seconds.
        handler.postDelayed(launchTop, 3000);
    }

    @Override
    public void onDestroy() {
        // A splash left before the delay opens nothing.
        handler.removeCallbacks(launchTop);
        super.onDestroy();
    }

    class LaunchTopRunnable implements Runnable {
        @Override
        public void run() {
            startActivity(new Intent(StartActivity.this, TopActivity.class));
            // Finishing keeps back from TopActivity from returning to the splash.
            finish();
        }
    }

}
