/*
 * Shows a saved image file whose path arrives in the "path" extra, under a banner ad, with actions
 * to share it, set it as a profile picture through a messaging app, or delete it. onCreate decodes
 * the file and gives each of five views its own ButtonClickListener, which branches on the tapped
 * view; delete goes through a confirmation dialog to DeleteConfirmListener. imagePath is the state
 * every action shares, and it is set in onCreate before any tap can arrive. The back icon, the
 * system back key and a finished delete all end in onBackPressed.
 */
package com.sytenia.whatscrop;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sytenia.whatscrop.other.BitmapActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends BitmapActivity {


    /**
     * Kept in a field so onDestroy can release the ad view it loaded.
     */
    private AdView adView;
    /**
     * ivPreview only displays the image and gets no listener; the other five are told apart in
     * ButtonClickListener by reference comparison.
     */
    ImageView ivBack, ivShare, ivDelete, ivPreview, btnSet, btnShare;
    String imagePath;

    /**
     * Each call returns a new listener, but the listener keeps no state, so all five views behave
     * as if they shared one.
     */
    private View.OnClickListener createClickListener() {
        return new ButtonClickListener();
    }

    @Override
    public void onBackPressed() {
        // The extra defaults to false when it is absent, so only callers that set "isEditor" to
        // true get the creations screen started before this one closes.
        boolean isEditor = getIntent().getBooleanExtra("isEditor", false);
        if (isEditor) {
            Intent intent = new Intent(activity, MyCreationActivity.class);
            startActivity(intent);
        }
        // Called without super, so this activity closes on both branches.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ivBack = findViewById(R.id.ivBack);
        ivShare = findViewById(R.id.ivShare);
        ivDelete = findViewById(R.id.ivDelete);
        ivPreview = findViewById(R.id.ivPreview);
        btnSet = findViewById(R.id.btnSet);
        btnShare = findViewById(R.id.btnShare);

        // Listeners are attached before imagePath is read, but taps cannot be handled until
        // onCreate returns, so every action sees the path.
        ivBack.setOnClickListener(createClickListener());
        ivShare.setOnClickListener(createClickListener());
        ivDelete.setOnClickListener(createClickListener());
        btnSet.setOnClickListener(createClickListener());
        btnShare.setOnClickListener(createClickListener());

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("path");

        // A missing or unreadable file makes decodeFile return null, and the preview then stays
        // blank.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        ivPreview.setImageBitmap(bitmap);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate stopped before the ad view lookup.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == ivBack) {
                // Reuses onBackPressed so the back icon follows the same "isEditor" rule as the
                // system back key.
                onBackPressed();
            } else if (v == ivShare) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id="
                        + getPackageName());
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                startActivity(Intent.createChooser(i, "Share via"));
            } else if (v == ivDelete) {
                AlertDialog.Builder ad = new AlertDialog.Builder(PreviewActivity.this);
                ad.setMessage("Are you sure you want to delete?");
                // Deletion runs only from Yes; No passes a null listener, so the dialog just
                // closes.
                ad.setPositiveButton("Yes", new DeleteConfirmListener());
                ad.setNegativeButton("No", null);
                ad.show();
            } else if (v == btnSet) {
                // The business package is checked first, so it wins when both are installed; only
                // this branch catches a launch failure and shows a toast.
                if (isAppInstalled("com.whatsapp.w4b")) {
                    try {
                        // ACTION_ATTACH_DATA together with setPackage sends the image to that one
                        // app's handler for using an image as a picture.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.setPackage("com.whatsapp.w4b");
                        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                                + getPackageName());
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Unable to set dp, try again", Toast.LENGTH_SHORT).show();
                    }
                } else if (isAppInstalled("com.whatsapp")) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                            + getPackageName());
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, "Whatsapp not installed", Toast.LENGTH_SHORT).show();
                }
            } else if (v == btnShare) {
                // setPackage limits the chooser to that single app, keeping the same package order
                // as the set action.
                if (isAppInstalled("com.whatsapp.w4b")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setPackage("com.whatsapp.w4b");
                        i.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id="
                                + getPackageName());
                        i.setType("image/*");
                        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                        startActivity(Intent.createChooser(i, "Share via"));
                    } catch (Exception e) {
                        Toast.makeText(activity, "Unable to share, try again", Toast.LENGTH_SHORT).show();
                    }
                } else if (isAppInstalled("com.whatsapp")) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setPackage("com.whatsapp");
                    i.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id="
                            + getPackageName());
                    i.setType("image/*");
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    startActivity(Intent.createChooser(i, "Share via"));
                } else {
                    Toast.makeText(activity, "Whatsapp not installed", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Runs only after the user confirms with Yes, and removes both the file and its media
         * index row.
         */
        class DeleteConfirmListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    File fdelete = new File(imagePath);
                    if (fdelete.exists()) {
                        // A file that stays keeps its MediaStore row and this screen.
                        if (!fdelete.delete()) {
                            // The early return keeps the screen open and skips the "Deleted"
                            // toast.
                            Toast.makeText(getApplicationContext(), "Unable to delete, try again", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ContentResolver cr = getApplicationContext().getContentResolver();
                        String elementCanonicalPath = null;
                        try {
                            // The canonical form resolves links and relative segments, which can
                            // differ from the path stored in the media index.
                            elementCanonicalPath = fdelete.getCanonicalPath();
                        } catch (IOException e) {
                            // If canonicalizing fails, the absolute path is used for the first
                            // query as well.
                            elementCanonicalPath = fdelete.getAbsolutePath();
                        }
                        // Remove the media store entry too, falling back to the absolute path
                        Uri uri = MediaStore.Files.getContentUri("external");
                        // Deletes from the Files collection every row whose DATA column equals the
                        // path, and returns how many rows it removed. Example: a path reached
                        // through a link might resolve canonically to /storage/emulated/0/x.jpg;
                        // if no row holds that string, result is 0 and the absolute form is tried
                        // next.
                        int result = cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{elementCanonicalPath});
                        if (result == 0) {
                            String absolutePath = fdelete.getAbsolutePath();
                            // When both strings are equal, the second query would match nothing
                            // again, so it is skipped.
                            if (!absolutePath.equals(elementCanonicalPath)) {
                                cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                            }
                        }

                    }
                    // Shown also when the file was already gone, because the exists branch is then
                    // skipped entirely.
                    Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                    // Closing through onBackPressed sends editor callers back to the creations
                    // list.
                    onBackPressed();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Unable to delete, try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
