/*
 * Runs the start screen. On creation it starts a fetch of promoted apps, a background version
 * check, a banner ad and a daily repeating alarm, then wires the photo, creations and menu
 * buttons. The fetch fills the static adsList with entries whose package is not installed and
 * reveals adsImage; tapping that icon opens showAdDialog on a random entry. The photo and
 * creations buttons go through checkPermissions with request codes 51 and 52, and
 * onRequestPermissionsResult maps those codes back to the buttons to repeat the click or explain a
 * denial. Choosing gallery or camera opens CropAreasEditActivity with source 2 or 1, running
 * AssetUnzipTask on data.zip first while isSaveDataEnabled returns false.
 */
package com.sytenia.whatscrop;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sytenia.whatscrop.custom_ads.NativeAdModel;
import com.sytenia.whatscrop.custom_ads.nativead.NativeClient;
import com.sytenia.whatscrop.custom_ads.nativead.NativeService;
import com.sytenia.whatscrop.other.AssetUnzipTask;
import com.sytenia.whatscrop.other.BitmapActivity;
import com.sytenia.whatscrop.other.DailyNotification;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopActivity extends BitmapActivity {

    ImageView selectPhotoButton, myCreationButton, moreButton;

    private AdView bannerAdView;
    SharedPreferences prefs;

    /**
     * Static, so it outlives this activity and is shared by every instance; loadAds clears it on
     * each creation and the network callback refills it later, so it may be empty until that
     * response arrives.
     */
    public static ArrayList<NativeAdModel.Datass> adsList = new ArrayList<>();
    public ImageView adsImage;

    /**
     * latestVersion is written by VersionCheckTask on its background thread and read in
     * onPostExecute; currentVersion is the installed versionName set by checkForUpdate before the
     * task starts.
     */
    String latestVersion;
    String currentVersion;

    private void loadAds() {
        // Cleared before the request so entries from an earlier creation are not offered twice;
        // with no network the list simply stays empty.
        adsList.clear();
        try {
            if (isNetworkAvailable()) {


                Call<NativeAdModel> call_async = NativeClient.Getnative().create(NativeService.class).GetAds();

                call_async.enqueue(new Callback<NativeAdModel>() {
                    @Override
                    public void onFailure(Call<NativeAdModel> call, Throwable t) {
                        Toast.makeText(TopActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<NativeAdModel> call, Response<NativeAdModel> response) {
                        if (response.isSuccessful()) {
                            // A response outside the 2xx range or a false status leaves the list
                            // empty with no message; only an empty data list shows a toast.
                            if (response.body().getStatus()) {
                                if (response.body().getDatass().size() > 0) {
                                    // Only offer apps that are not installed yet
                                    for (int i = 0; i < response.body().getDatass().size(); i++) {
                                        if(!isPackageInstalled(response.body().getDatass().get(i).getAds_package_name())) {
                                            adsList.add(response.body().getDatass().get(i));
                                        }
                                    }

                                    // The icon is only made visible here: with 4 entries of which
                                    // 3 are installed, one remains and the icon appears, while 4
                                    // of 4 installed leaves it as the layout set it.
                                    if (adsList != null && adsList.size() > 0) {
                                        adsImage.setVisibility(View.VISIBLE);
                                    }


                                } else {
                                    Toast.makeText(TopActivity.this, "No Data!", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                });
            }
        } catch (
                NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void checkForUpdate() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The installed version is captured before the task runs so onPostExecute can compare it
        // with the scraped value.
        currentVersion = info.versionName;

        new VersionCheckTask().execute();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The JSONObject result is always empty; the scraped version travels back through the
     * latestVersion field instead.
     */
    private class VersionCheckTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject returnVal = new JSONObject();

            try {
                // Reads the published version from the Play Store page
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en").get();
                // Takes the text of the element at index 6 among those with that class, only when
                // the page has at least seven of them; otherwise, or on an IOException,
                // latestVersion stays null and no dialog appears.
                Elements div = document.getElementsByClass("htlgb");
                if (div.size() > 6) {
                    latestVersion = div.get(6).text();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return returnVal;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Any case-insensitive mismatch shows the dialog: installed 1.2 against published 1.3
            // shows it, equal strings do not. isFinishing keeps the dialog off an activity that is
            // closing.
            if (latestVersion != null && !currentVersion.equalsIgnoreCase(latestVersion))
                if (!isFinishing())
                    showUpdateDialog();
            super.onPostExecute(jsonObject);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private View.OnClickListener createClickListener() {
        return new MainClickListener();
    }

    private void scheduleDailyNotification() {
        Calendar calendar = Calendar.getInstance();
        // Today's date, as day-month-year text, is handed to saveNotification before the time
        // fields are changed; the format reads the current moment, so the later set calls do not
        // affect it.
        String dateTimeDailyNotification = new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
        saveNotification(dateTimeDailyNotification);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(TopActivity.this, DailyNotification.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(TopActivity.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Starts at the next 10:00:00, today or, once that has passed, tomorrow, and repeats every
        // day. Reusing the same PendingIntent (request code 0, FLAG_UPDATE_CURRENT) makes each
        // onCreate replace the earlier alarm rather than add another.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, broadcast);
    }

    private void unpackData() {
        // Unpacking is asynchronous; DataLoadListener continues to the gallery editor only once
        // the task reports its result.
        new AssetUnzipTask(activity, "data.zip", new DataLoadListener()).execute();
    }

    /**
     * Callback for the gallery path: on success it calls enableSaveData and opens the editor with
     * source 2, the same extra the gallery branch of PhotoSourceListener uses when no unpacking is
     * needed; on failure it only shows a toast.
     */
    class DataLoadListener implements AssetUnzipTask.UnzipCallback {
        @Override
        public void onComplete(boolean success) {
            if (success) {
                enableSaveData();
                Intent intent = new Intent(TopActivity.this, CropAreasEditActivity.class);
                intent.putExtra("source", 2);
                startActivity(intent);
            } else
                Toast.makeText(activity, "Data missing", Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update available");
        builder.setMessage("An update for WhatsCrop is available on Play Store.");
        builder.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing for this package through a market: URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("NO, THANKS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    public void showAdDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.customnativedialog, null);

        ImageView ads_media = layout.findViewById(R.id.ads_media);
        ImageView ads_icon = layout.findViewById(R.id.ads_icon);
        TextView ads_name = layout.findViewById(R.id.ads_name);
        TextView installbtn = layout.findViewById(R.id.installbtn);
        ImageView closead = layout.findViewById(R.id.closead);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TopActivity.this);
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        // The transparent window background leaves only the inflated layout visible, without the
        // default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown before the images load; Glide fills the views afterwards because they belong to
        // the dialog's inflated layout.
        if (!isFinishing())
            dialog.show();

        // Callers must ensure adsList is not empty, since nextInt(0) throws; the adsImage click
        // handler only calls this when the size is above zero. With 3 entries index is 0, 1 or 2,
        // and that one index feeds the picture, the name and both click targets.
        Random rand = new Random();
        int index = rand.nextInt(adsList.size());

        Glide.with(TopActivity.this).load(adsList.get(index).getAds_media()).into(ads_media);
        Glide.with(TopActivity.this).load(adsList.get(index).getAds_icon()).into(ads_icon);
        ads_name.setText(adsList.get(index).getAds_name());

        closead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });

        ads_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both the picture and the install button open the entry's URL; if
                    // startActivity throws, the error is only logged and the dialog stays open
                    // because dismiss is never reached.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsList.get(index).getAds_url()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (!isFinishing())
                        dialog.dismiss();
                } catch (Exception ae) {
                    ae.printStackTrace();
                }

            }
        });

        installbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsList.get(index).getAds_url()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (!isFinishing())
                        dialog.dismiss();
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
            }
        });

    }

    /**
     * The result depends only on whether getPackageInfo throws NameNotFoundException.
     */
    public boolean isPackageInstalled(String pkgName) {
        try {
            getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showPhotoDialog() {
        // Untitled dialog that ignores touches outside it; one PhotoSourceListener serves the
        // close, gallery and camera views and tells them apart by identity.
        final Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_photo);
        final ImageView galleryView = dialog.findViewById(R.id.ivGallery);
        final ImageView cameraView = dialog.findViewById(R.id.ivCamera);
        final PhotoSourceListener photoSourceListener = new PhotoSourceListener(galleryView, cameraView, dialog);
        ImageView closeView = dialog.findViewById(R.id.ivClose);
        closeView.setOnClickListener(photoSourceListener);
        galleryView.setOnClickListener(photoSourceListener);
        cameraView.setOnClickListener(photoSourceListener);
        dialog.show();
    }

    /**
     * The close view matches neither branch in onClick, so a tap on it only reaches the dismiss at
     * the end.
     */
    class PhotoSourceListener implements View.OnClickListener {
        final Dialog dialog;
        final ImageView galleryView, cameraView;

        PhotoSourceListener(ImageView galleryView, ImageView cameraView, Dialog dialog) {
            this.galleryView = galleryView;
            this.cameraView = cameraView;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            if (v == galleryView) {
                // While isSaveDataEnabled is false, unpackData runs first and its callback opens
                // the editor; otherwise the editor opens straight away with source 2.
                if (!isSaveDataEnabled()) {
                    unpackData();
                } else {
                    intent = new Intent(TopActivity.this, CropAreasEditActivity.class);
                    intent.putExtra("source", 2);
                    startActivity(intent);
                }
            } else if (v == cameraView) {
                if (!isSaveDataEnabled()) {
                    // Same unpack-then-open flow as unpackData, but this callback opens the editor
                    // with source 1 for the camera.
                    new AssetUnzipTask(activity, "data.zip", new AssetUnzipTask.UnzipCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                enableSaveData();
                                Intent intent = new Intent(TopActivity.this, CropAreasEditActivity.class);
                                intent.putExtra("source", 1);
                                startActivity(intent);
                            } else
                                Toast.makeText(activity, "Data missing", Toast.LENGTH_SHORT).show();
                        }
                    }).execute();
                } else {
                    intent = new Intent(TopActivity.this, CropAreasEditActivity.class);
                    intent.putExtra("source", 1);
                    startActivity(intent);
                }
            }
            // The dialog closes at once for every tap, even while an unpack task is still running;
            // the task callbacks use activity, not this dialog.
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the locked preference false, which is also its default here, back shows
        // RatingDialog instead of leaving; once it is true, back finishes the activity directly.
        if (!prefs.getBoolean("locked", false)) {
            new RatingDialog(TopActivity.this).showRatingDialog();
        } else {
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        // Both start asynchronous work; their results come back later through the Retrofit
        // callback and VersionCheckTask.onPostExecute.
        loadAds();
        checkForUpdate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adsImage = findViewById(R.id.ads);
        bannerAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        selectPhotoButton = findViewById(R.id.ivSelectPhoto);
        myCreationButton = findViewById(R.id.ivMyCreation);
        moreButton = findViewById(R.id.imgMore);
        // Each button gets its own MainClickListener, which tells the buttons apart by comparing
        // the clicked view with these fields.
        selectPhotoButton.setOnClickListener(createClickListener());
        myCreationButton.setOnClickListener(createClickListener());
        moreButton.setOnClickListener(createClickListener());
        // Runs on every creation, so today's date is saved again each time the screen is created.
        scheduleDailyNotification();
        adsImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ad_anim));
        adsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list, whether the fetch has not finished, failed, or found every app
                // installed, shows this toast instead, which keeps showAdDialog from picking from
                // nothing.
                if (adsList.size() == 0) {
                    Toast.makeText(TopActivity.this, "No more apps", Toast.LENGTH_SHORT).show();
                } else {
                    showAdDialog();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the banner ad before the activity itself is torn down.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    class MainClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The two storage-gated buttons only act when checkPermissions returns true; otherwise
            // the action is repeated from onRequestPermissionsResult once request code 51 (photo)
            // or 52 (creations) comes back granted.
            if (v == selectPhotoButton) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (checkPermissions(activity, permissions, 51))
                    showPhotoDialog();
            } else if (v == myCreationButton) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (checkPermissions(activity, permissions, 52))
                    startActivity(new Intent(activity, MyCreationActivity.class));
            } else if (v == moreButton){
                PopupMenu popupMenu = new PopupMenu(activity , moreButton);
                popupMenu.getMenu().add("Rate App");
                popupMenu.getMenu().add("Share App");
                popupMenu.getMenu().add("Privacy Policy");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                       // Items are told apart by their titles, so these strings must match the
                       // ones added above; any other title falls through to the privacy policy
                       // link.
                       if(menuItem.getTitle().toString().equalsIgnoreCase("Rate App"))
                           startActivity(new Intent(
                                   Intent.ACTION_VIEW,
                                   Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                       else if (menuItem.getTitle().toString().equalsIgnoreCase("Share App")){
                           Intent shareIntent = new Intent();
                           shareIntent.setAction(Intent.ACTION_SEND);
                           shareIntent.putExtra(Intent.EXTRA_TEXT, "Try this awesome application " + getString(R.string.app_name) + ". Click the link to download now\n" + "http://play.google.com/store/apps/details?id=" + getPackageName());
                           shareIntent.setType("text/plain");
                           startActivity(shareIntent );
                       }else {
                           startActivity(
                                   new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://apps.example/privacy_policy/privacy_policy.php")));
                       }
                        return true;
                    }
                });
                popupMenu.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the two request codes used by MainClickListener are handled here.
        if (requestCode == 51 || requestCode == 52) {
            boolean granted = false, showRationale = false;
            String perms = "";
            // granted ends up reflecting only the last result, while any denial sets showRationale
            // and perms keeps the last denied permission; with the single storage permission asked
            // for here, both describe that one entry.
            for (int i = 0; i < grantResults.length; i++) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showRationale = true;
                    perms = permissions[i];
                }
            }

            if (showRationale) {
                // When the system says no rationale is due after a denial, showPermissionDialog is
                // used; when one is due, a retry dialog is shown with a message chosen by request
                // code.
                if (!shouldShowRequestPermissionRationale(perms))
                    showPermissionDialog(activity);
                else {
                    String message = requestCode == 52 ?
                            "Without this permission the app is unable to access my creation" :
                            "Without this permission the app is unable to select photo";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle("Permission Denied")
                            .setMessage(message)
                            .setPositiveButton("RE-TRY", new PermissionRetryListener(permissions, requestCode));
                    builder.show();
                }
            }
            // callOnClick re-enters MainClickListener, which calls checkPermissions again before
            // acting.
            if (granted) {
                // Repeat the click that asked for the permission
                ImageView buttonView = null;
                if (requestCode == 51)
                    buttonView = selectPhotoButton;
                else if (requestCode == 52)
                    buttonView = myCreationButton;
                if (buttonView != null)
                    buttonView.callOnClick();
            }
        }
    }

    /**
     * Carries the denied request's permissions and code so that RE-TRY passes them unchanged to
     * checkPermissions.
     */
    class PermissionRetryListener implements DialogInterface.OnClickListener {
        final String[] permissions;
        final int requestCode;

        PermissionRetryListener(String[] permissions, int requestCode) {
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            checkPermissions(activity, permissions, requestCode);
        }
    }
}
