/*
 * Runs the start screen: two buttons open the crop screen with the camera or the gallery as
 * source. A background check compares the installed version name with one read from the app's
 * store page and offers an update dialog when they differ. fetchInstalledVersion fills
 * installedVersion before it starts the task, so onPostExecute has something to compare. The back
 * key shows a rating dialog until the "locked" preference is true.
 */
package com.sytenia.whatscrop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HomeActivity extends AppCompatActivity {
    public LinearLayout cameraButton;
    public LinearLayout galleryButton;
    SharedPreferences prefs;
    public Intent launchIntent;

    String latestVersion;
    String installedVersion;

    /**
     * Reads this package's versionName, then starts VersionCheckTask; that order means
     * installedVersion is set when the task's result arrives.
     */
    private void fetchInstalledVersion() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.installedVersion = packageInfo.versionName;

        new VersionCheckTask().execute();
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update available");
        builder.setMessage("An update for WhatsCrop is available on Play Store.");
        // Opens the store listing for this package through the market: scheme.
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HomeActivity.this.getPackageName())));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO, THANKS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog only closes through one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private class VersionCheckTask extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            try {
                // Runs off the main thread; the version text is taken from the seventh element of
                // class htlgb in the fetched page.
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en").get();
                latestVersion = doc.getElementsByClass("htlgb").get(6).text();
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // The returned object is empty; onPostExecute uses only the shared field.
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (latestVersion != null) {
                // The names are compared for equality ignoring case, not for order, so an
                // installed "1.3" against a listed "1.2" also shows the dialog.
                if (!installedVersion.equalsIgnoreCase(latestVersion)) {
                    //show dialog
                    if (!HomeActivity.this.isFinishing())
                        showUpdateDialog();
                }
            }
            super.onPostExecute(jsonObject);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public final void openCameraCrop() {
        launchIntent = new Intent(this, CropAreasEditActivity.class);
        // 1 selects the camera in CropAreasEditActivity; 2 below selects the gallery.
        launchIntent.putExtra("source", 1);
        startActivity(launchIntent);
    }

    public final void openGalleryCrop() {
        launchIntent = new Intent(this, CropAreasEditActivity.class);
        launchIntent.putExtra("source", 2);
        startActivity(launchIntent);
    }

    @Override
    public void onBackPressed() {
        // Until "locked" is stored as true, back shows the rating dialog instead of closing; the
        // default is false.
        if (!this.prefs.getBoolean("locked", false)) {
            new RatingDialog(this).showRatingDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        fetchInstalledVersion();
        this.cameraButton = findViewById(R.id.pick_from_camera);
        this.galleryButton = findViewById(R.id.pick_from_gallery);
        // prefs is set here, before any back press can read it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.this.openCameraCrop();
            }
        });
        this.galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.this.openGalleryCrop();
            }
        });
    }
}
