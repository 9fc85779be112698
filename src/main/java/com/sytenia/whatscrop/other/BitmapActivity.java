/*
 * Base activity that gives subclasses shared bitmap helpers and app-wide preference access. The
 * preferences and editor are static and are opened under the app name, either by initPreferences
 * or by onCreate. The static accessors need one of those two to have run first. The bitmap helpers
 * crop to a square, blur with RenderScript at a radius derived from a strength value, scale while
 * keeping the aspect ratio, mirror an image and capture a view's drawing cache. blurBitmap relies
 * on the activity field that onCreate sets. The permission helpers request missing runtime
 * permissions and can send the user to this app's settings screen.
 */
package com.sytenia.whatscrop.other;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sytenia.whatscrop.R;

import java.io.File;

public class BitmapActivity extends AppCompatActivity {

    /**
     * Static so the static save and get methods can use it; it is shared by all instances, and the
     * last onCreate or initPreferences call replaces it.
     */
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    public Activity activity;
    public File dataFile;

    /**
     * Lets code outside a BitmapActivity open the same preferences file before saveNotification or
     * getNotification is called.
     */
    public static void initPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void saveNotification(String notificationString) {
        editor.putString("notification", notificationString);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    public static String getNotification() {
        // Returns null when no notification has been saved.
        return preferences.getString("notification", null);
    }

    // Linearly maps valueFrom in [0, maxFrom] onto [min, max].
    public float mapRange(int maxFrom, int valueFrom, float min, float max) {
        // Example: mapRange(50, 25, 1, 25) gives 0.5 * 24 + 1 = 13. A maxFrom of zero makes the
        // float division give Infinity or NaN.
        return (((float) valueFrom / (float) maxFrom) * (max - min) + min);
    }

    public Bitmap cropToSquare(Bitmap bitmap) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // extractThumbnail center-crops to min by min, so a 400x300 bitmap becomes 300x300 taken
        // from the middle 300 columns.
        return ThumbnailUtils.extractThumbnail(bitmap, min, min);
    }

    public Bitmap blurBitmap(Bitmap bmp, float radius) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        // activity is assigned in onCreate, so this needs the activity to have been created.
        RenderScript rs = RenderScript.create(activity);
        Allocation input = Allocation.createFromBitmap(rs, bmp);
        Allocation output = Allocation.createFromBitmap(rs, out);
        // U8_4 matches the 8-bit RGBA layout of ARGB_8888 bitmaps; the intrinsic accepts radii
        // above 0 and up to 25.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(out);
        // Each call creates its own RenderScript context and destroys it here to release native
        // resources.
        rs.destroy();
        return out;
    }

    public Bitmap blurByStrength(Bitmap bitmap, int strength) {

        int radius;
        // The blur radius is capped at 25, so strengths above 50 take a full-radius pass first.
        if (strength > 50) {
            bitmap = blurBitmap(bitmap, 25);
            strength -= 50;
        }

        // Example: strength 80 first gets a radius 25 pass, leaving 30, and mapRange(50, 30, 1,
        // 25) = 15.4 truncates to radius 15. Strength 0 gives radius 1.
        radius = (int) mapRange(50, strength, 1f, 25f);
        return blurBitmap(bitmap, radius);
    }

    public Bitmap scaleToFit(Bitmap srcBmp, int destWidth, int destHeight) {

        // A null bitmap or a non-positive target size returns the input unchanged.
        if (destHeight > 0 && destWidth > 0 && srcBmp != null) {
            int srcHeight;
            int srcWidth;
            float ratio = (float) srcBmp.getWidth() / srcBmp.getHeight();
            // Example: a 1000x500 source (ratio 2) into 300x300 fails this test (1 > 2 is false),
            // so it is scaled to 300x150.
            if ((float) destWidth / destHeight > ratio) {
                srcHeight = destHeight;
                srcWidth = (int) (destHeight * ratio);
            } else {
                srcWidth = destWidth;
                srcHeight = (int) (destWidth / ratio);
            }
            srcBmp = Bitmap.createScaledBitmap(srcBmp, srcWidth, srcHeight, true);
        }
        return srcBmp;
    }

    public Bitmap flipBitmap(Bitmap bitmap, boolean flipHorizontal, boolean flipverical) {
        Matrix matrix = new Matrix();
        // Scaling by -1 around the center mirrors the image in place; with both flags false the
        // matrix is the identity.
        matrix.postScale(flipHorizontal ? -1 : 1, flipverical ? -1 : 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap viewToBitmap(View view) {
        view.postInvalidate();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // Copied before destroyDrawingCache so the returned bitmap outlives the cache.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        return bitmap;
    }

    public void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You have disabled the permissions,\nTo enable the permissions please go to Settings -> Permissions and enable the required Permissions,\npressing OK you will be navigated to Settings screen.");
        builder.setPositiveButton("Allow", new SettingsClickListener(context));
        AlertDialog dialog = builder.show();
        // Tapping outside the dialog dismisses it without opening settings.
        dialog.setCanceledOnTouchOutside(true);
    }

    public boolean checkPermissions(Context context, String[] permissions, int Request_code) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            // The first missing permission causes the whole array to be requested, so context
            // must be an Activity or the cast fails.
            if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, permissions, Request_code);
                // False means a request is pending; the user's answer arrives in the activity's
                // onRequestPermissionsResult with Request_code.
                return false;
            }
        }
        return true;
    }

    public boolean isAppInstalled(String packagename) {
        try {
            // Throws NameNotFoundException when no package with that name is found.
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isSaveDataEnabled() {
        // Stays false until enableSaveData has run.
        return preferences.getBoolean("saveData", false);
    }

    public void enableSaveData() {
        editor.putBoolean("saveData", true);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        activity = this;
        preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Only builds the path; no file is created here.
        dataFile = new File(activity.getFilesDir(), "data");
    }

    class SettingsClickListener implements DialogInterface.OnClickListener {
        final Context context;

        SettingsClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI with this app's name opens its details screen in system settings.
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(i);
            dialog.cancel();
        }
    }
}
