/*
 * Starts a crop from the Uri in the launching intent, or, when there is none, asks CropHelper to
 * take a picture from the camera or the gallery instead.
 */
package com.sytenia.whatscrop;

import android.net.Uri;
import android.os.Bundle;

public class CropAreasEditActivity extends BaseCropActivity {
    public int source;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Uri sourceUri = getSourceUri(getIntent());
        if (sourceUri == null) {
            // A missing extra counts as 1, the camera.
            this.source = getIntent().getIntExtra("source", 1);
            if (this.source == 1) {
                CropHelper.cropFromCamera();
            } else {
                CropHelper.cropFromGallery();
            }
            return;
        }
        startCrop(sourceUri, savedState);
    }


}
