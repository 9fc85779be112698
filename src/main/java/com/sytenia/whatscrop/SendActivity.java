/*
 * Shows the bitmap left in Assets.sharedBitmap, and from either of two send controls saves it to
 * the MediaStore and passes it to a messaging app. onCreate loads a banner and an interstitial ad,
 * copies the shared bitmap into the bitmap field and points both controls at shareToWhatsApp. Back
 * clears the shared bitmap and shows the interstitial only if it has finished loading.
 */
package com.sytenia.whatscrop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;

public class SendActivity extends AppCompatActivity {

    public AdView adView;
    public RelativeLayout sendLayout;
    public Button sendButton;
    public Bitmap bitmap;
    public ImageView shareImage;
    public InterstitialAd interstitialAd;

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * result is true only when the lookup succeeds; it reads no activity state.
     */
    public static boolean isWhatsAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Each call inserts a new MediaStore image titled "Title" and returns the URI of that row, so
     * repeated sends add repeated entries. Returns null when the insert fails.
     */
    public Uri saveBitmapToUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Must run after setContentView because it looks up the banner view; the interstitial loaded
     * here is the one onBackPressed checks.
     */
    public final void initAds() {
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersitials));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public final void shareToWhatsApp() {
        // With no shared bitmap a tap does nothing and shows no message.
        if (bitmap != null) {
            if (isWhatsAppInstalled(this, "com.whatsapp")) {
                // The insert happens on every tap, before the intent is built.
                Uri uri = saveBitmapToUri(this, bitmap);
                if (uri == null) {
                    Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent waIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                waIntent.setDataAndType(uri, "image/*");
                waIntent.putExtra("mimeType", "image/*");
                // Lets the receiving app read the MediaStore URI it is handed.
                waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                waIntent.setPackage("com.whatsapp");
                startActivity(waIntent);
            } else {
                Toast.makeText(this, "Install WhatsApp first", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the static handoff keeps a later opening of this screen from showing a stale
        // image.
        Assets.sharedBitmap = null;
        // An ad that is still loading is skipped rather than waited for.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        initAds();

        shareImage = findViewById(R.id.imgShare);
        sendLayout = findViewById(R.id.btnSend);
        sendButton = findViewById(R.id.send);
        // Reset first, so the bitmap field stays null when nothing was handed over and
        // shareToWhatsApp then does nothing.
        bitmap = null;
        Bitmap bmp = Assets.sharedBitmap;
        if (bmp != null) {
            shareImage.setImageBitmap(bmp);
            bitmap = bmp;
        }

        // Both controls run the same action.
        sendLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 shareToWhatsApp();
             }
         }
        );

        sendButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 shareToWhatsApp();
             }
         }
        );
    }
}
