/*
 * Asks for one runtime permission at a time, first explaining it in a dialog when the system says
 * a rationale is due. requestPermissionWithRationale chooses between that dialog and a direct
 * request. showRationaleDialog builds the dialog and keeps it in the dialog field, which onStop
 * reads to dismiss it when the activity leaves the screen.
 */
package com.sytenia.whatscrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {
    /**
     * Set by showRationaleDialog and null until the first dialog is shown, which is why onStop
     * checks for null before using it.
     */
    public AlertDialog dialog;

    public void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        final boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if (shouldProvideRationale)
            showRationaleDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this,
                                    new String[]{permission},
                                    requestCode);
                        }
                    }, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the rationale closes the activity instead of asking again.
                            finish();
                        }
                    }, getString(android.R.string.cancel));
        else
            ActivityCompat.requestPermissions(PermissionActivity.this,
                    new String[]{permission},
                    requestCode);
    }

    public void showRationaleDialog(String title, String message, DialogInterface.OnClickListener positiveButtonClickListener, String positiveButtonText, DialogInterface.OnClickListener negativeButtonClickListener, String negativeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, positiveButtonClickListener);
        builder.setNegativeButton(negativeButtonText, negativeButtonClickListener);
        dialog = builder.show();
        // Applied after show, so neither the back key nor a touch outside can close the dialog;
        // only its two buttons can.
        dialog.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
